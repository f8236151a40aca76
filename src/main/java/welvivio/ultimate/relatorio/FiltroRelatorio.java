/*
 * Matches a report filter against several values as a substring, ignoring accents and case, and
 * adds a digit-only fallback so a typed number also matches formatted text.
 */
package welvivio.ultimate.relatorio;

import java.text.Normalizer;
import java.util.Locale;

public final class FiltroRelatorio {

    private FiltroRelatorio() {
    }

    public static boolean corresponde(String filtro, Object... valores) {

        String procurado = normalizar(filtro);

        // A blank filter matches every row.
        if (procurado.isBlank())
            return true;

        // Filtro numerico tambem casa com valores formatados (pontos, tracos, barras)
        boolean procurarDigitos = procurado.chars().allMatch(Character::isDigit);

        for (Object valor : valores) {

            String candidato = normalizar(valor);

            if (candidato.contains(procurado))
                return true;

            // Example: the filter 12345678 does not appear in 12.345.678-9 as typed, but stripping
            // the candidate to 123456789 makes it match.
            if (procurarDigitos && somenteDigitos(candidato).contains(procurado))
                return true;
        }

        return false;
    }

    public static String normalizar(Object valor) {

        // After NFD decomposition the combining marks are removed, so São Paulo and SAO PAULO both
        // become sao paulo.
        if (valor == null)
            return "";

        // Remove acentos e ignora maiusculas/minusculas
        return Normalizer.normalize(valor.toString(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    private static String somenteDigitos(String valor) {

        return valor.replaceAll("\\D", "");
    }
}
