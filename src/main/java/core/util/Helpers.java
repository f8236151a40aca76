package core.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Locale;

/**
 * Pequenas funções de texto usadas nas buscas de pedidos.
 */
public final class Helpers {

    private static final String COM_ACENTO = "áàâãäéèêëíìîïóòôõöúùûüç";
    private static final String SEM_ACENTO = "aaaaaeeeeiiiiooooouuuuc";

    private Helpers() {
    }

    /** null vira "". */
    public static String safe(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Minúsculas e sem os acentos listados, como o translate(lower(...)) das consultas, para que
     * o texto digitado e o do banco se comparem igual.
     */
    public static String normaliza(String texto) {
        StringBuilder saida = new StringBuilder(safe(texto).toLowerCase(Locale.ROOT));
        for (int i = 0; i < saida.length(); i++) {
            int posicao = COM_ACENTO.indexOf(saida.charAt(i));
            if (posicao >= 0) {
                saida.setCharAt(i, SEM_ACENTO.charAt(posicao));
            }
        }
        return saida.toString();
    }

    public static String somenteDigitos(String texto) {
        return safe(texto).replaceAll("\\D", "");
    }

    /**
     * "d/M" ou "d/M/aaaa" (sem o ano, o ano corrente). Uma data que não existe, como 31/02, ou
     * um texto em outro formato dá null.
     */
    public static LocalDate parseData(String texto) {
        String[] partes = safe(texto).trim().split("/");
        if (partes.length < 2 || partes.length > 3) {
            return null;
        }
        try {
            int ano = partes.length == 3 ? Integer.parseInt(partes[2]) : LocalDate.now().getYear();
            return LocalDate.of(ano, Integer.parseInt(partes[1]), Integer.parseInt(partes[0]));
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }
}
