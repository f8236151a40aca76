/*
 * Formats an instant as a local date-time with offset for the XML, either from a Date in the JVM
 * default zone or in an explicit zone.
 */
package fiscal.nfe.documento;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

public final class DataHoraFiscal {

    /**
     * xxx writes the offset as -03:00, or as +00:00 when the offset is zero.
     */
    private static final DateTimeFormatter FORMATO_XML = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private DataHoraFiscal() {
    }

    public static String formatar(Date data) {
        Objects.requireNonNull(data, "Data fiscal nao informada.");
        // The result depends on the JVM default zone, so the same Date prints different wall times
        // and offsets on machines with different zone settings.
        return formatar(data.toInstant(), ZoneId.systemDefault());
    }

    public static String formatar(Instant instante, ZoneId zona) {
        Objects.requireNonNull(instante, "Instante fiscal nao informado.");
        Objects.requireNonNull(zona, "Fuso horario fiscal nao informado.");
        return FORMATO_XML.format(instante.atZone(zona));
    }

}
