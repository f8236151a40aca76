/*
 * Builds an NFe access key id from a 43-digit base: it appends a modulo-11 check digit and the
 * "NFe" prefix, and returns both the full id and the digit alone.
 */
package fiscal.nfe.documento;

public final class ChaveAcessoNfe {

    private static final int TAMANHO_BASE = 43;

    private ChaveAcessoNfe() {
    }

    public static ChaveGerada gerar(String baseSemDigito) {
        // Null, shorter, longer or punctuated input throws before any arithmetic.
        if (baseSemDigito == null || !baseSemDigito.matches("\\d{" + TAMANHO_BASE + "}"))
            throw new IllegalArgumentException("A base da chave de acesso deve conter " + TAMANHO_BASE + " digitos.");

        int soma = 0;
        int peso = 2;
        // Weights run from 2 to 9 starting at the rightmost digit, then wrap back to 2.
        for (var indice = baseSemDigito.length() - 1; indice >= 0; indice--) {
            soma += Character.digit(baseSemDigito.charAt(indice), 10) * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }

        var resto = soma % 11;
        var digito = 11 - resto;
        // Remainders 0 and 1 give 11 and 10, and both become 0; a remainder of 3 gives 8.
        if (digito >= 10)
            digito = 0;

        var digitoFinal = String.valueOf(digito);
        return new ChaveGerada("NFe" + baseSemDigito + digitoFinal, digitoFinal);
    }

    public record ChaveGerada(String id, String digitoVerificador) {
    }

}
