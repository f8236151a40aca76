/*
 * Orders version strings by their numeric parts only: any run of non-digits acts as a separator,
 * parts are compared left to right, and a missing part counts as 0. All public helpers share
 * partesNumericas, so null or blank input always yields an empty part list.
 */
package core.util;

import java.util.Arrays;

/**
 * Comparador numerico de versoes para decidir atualizacao.
 */
public final class VersaoComparador {

    private VersaoComparador() {
    }

    /**
     * True somente quando a versao publicada eh realmente maior que a instalada.
     */
    public static boolean maiorQue(String novaVersao, String versaoAtual) {
        return comparar(novaVersao, versaoAtual) > 0;
    }

    public static int comparar(String versao1, String versao2) {
        int[] partes1 = partesNumericas(versao1);
        int[] partes2 = partesNumericas(versao2);
        // Example: "1.10" against "1.9" gives [1,10] and [1,9]; the second part decides, 10 > 9,
        // so the result is positive. "2" against "2.0.0" pads with zeros and returns 0.
        int tamanho = Math.max(partes1.length, partes2.length);

        for (int i = 0; i < tamanho; i++) {
            int valor1 = i < partes1.length ? partes1[i] : 0;
            int valor2 = i < partes2.length ? partes2[i] : 0;
            if (valor1 != valor2) {
                return Integer.compare(valor1, valor2);
            }
        }
        return 0;
    }

    public static int primeiroNumero(String versao) {
        int[] partes = partesNumericas(versao);
        return partes.length == 0 ? 0 : partes[0];
    }

    public static boolean isVersaoInteira(String versao) {
        int[] partes = partesNumericas(versao);
        // Zero or one part counts as whole, so null, "" and "7" return true; "5.0.0" returns true
        // and "5.1" returns false.
        if (partes.length < 2) {
            return true;
        }
        for (int i = 1; i < partes.length; i++) {
            if (partes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static int[] partesNumericas(String versao) {
        if (versao == null || versao.isBlank()) {
            return new int[0];
        }

        // A leading non-digit, as in "v3.1", makes split return an empty first element, which the
        // filter drops; a digit run too large for int parses as 0.
        String[] textos = versao.trim().split("[^0-9]+");
        return Arrays.stream(textos)
                .filter(texto -> texto != null && !texto.isBlank())
                .mapToInt(VersaoComparador::parseSeguro)
                .toArray();
    }

    private static int parseSeguro(String texto) {
        try {
            return Integer.parseInt(texto);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
