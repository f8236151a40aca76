package lorlanex.core;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Calendário operacional da farmácia.
 *
 * Fornece o dia atual na zona de negócio.
 */
public final class DataLorlanex {

    /**
     * A fixed zone keeps "today" independent of the server's default time zone.
     */
    public static final ZoneId ZONA_NEGOCIO = ZoneId.of("America/Sao_Paulo");

    private DataLorlanex() {
    }

    public static LocalDate hoje() {
        return LocalDate.now(ZONA_NEGOCIO);
    }
}
