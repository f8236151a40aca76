/*
 * Normalizes a registration string: null stays null, "ISENTO" is upper-cased and kept, and
 * otherwise dots, hyphens, slashes and whitespace are removed (" 12.345-6 " becomes "123456").
 */
package fiscal.nfe;

import java.util.Locale;

public final class InscricaoEstadualXml {

    private InscricaoEstadualXml() {
    }

    public static String normalizar(String inscricaoEstadual) {
        if (inscricaoEstadual == null) {
            return null;
        }

        String valor = inscricaoEstadual.trim().toUpperCase(Locale.ROOT);
        if ("ISENTO".equals(valor)) {
            return valor;
        }

        return valor.replaceAll("[.\\-/\\s]", "");
    }
}
