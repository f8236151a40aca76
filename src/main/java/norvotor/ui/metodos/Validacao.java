/*
 * Stateless checks. CPF and CNPJ strip every non-digit, reject a wrong length or a run of one
 * repeated digit, then compare both check digits computed modulo 11. EAN-13 requires exactly 13
 * digits and compares the last one with digitoEAN13 over the first twelve. The boolean checks
 * return false for null input.
 */
package norvotor.ui.metodos;

/**
 * Validação de documentos (CPF, CNPJ) e de códigos de barras EAN-13.
 */
public class Validacao {

    private Validacao() {
    }

    /**
     * CPF com 11 dígitos (pontuação é ignorada). Sequências de um só dígito, como 111.111.111-11,
     * são recusadas.
     */
    public static boolean isCPFValido(String cpf) {
        String numero = somenteDigitos(cpf);
        if (numero.length() != 11 || numero.chars().distinct().count() == 1) {
            return false;
        }
        // For the first digit, the weights run 10 down to 2 over 9 digits. For the second, they
        // run 11 down to 2 over 10 digits, which includes the first check digit.
        return digitoModulo11(numero, 9, 10) == numero.charAt(9) - '0'
                && digitoModulo11(numero, 10, 11) == numero.charAt(10) - '0';
    }

    /**
     * CNPJ com 14 dígitos (pontuação é ignorada). Sequências de um só dígito são recusadas.
     */
    public static boolean isCNPJValido(String cnpj) {
        String numero = somenteDigitos(cnpj);
        if (numero.length() != 14 || numero.chars().distinct().count() == 1) {
            return false;
        }
        return digitoCnpj(numero, 12) == numero.charAt(12) - '0'
                && digitoCnpj(numero, 13) == numero.charAt(13) - '0';
    }

    /**
     * Dígito verificador do EAN-13 para os 12 primeiros dígitos de codigo: pesos 1 e 3
     * alternados a partir do primeiro.
     */
    public static int digitoEAN13(String codigo) {
        // The caller must pass at least 12 characters, which are read without checking. Example:
        // 400638133393 gives 20 at weight 1 plus 23 × 3 = 69 at weight 3, a sum of 89, so the
        // digit is (10 − 9) % 10 = 1.
        int soma = 0;
        for (int i = 0; i < 12; i++) {
            int digito = codigo.charAt(i) - '0';
            soma += (i % 2 == 0) ? digito : digito * 3;
        }
        // The outer % 10 turns a result of 10 into 0 when the sum is a multiple of 10.
        return (10 - (soma % 10)) % 10;
    }

    /**
     * Exatamente 13 dígitos com o dígito verificador correto.
     */
    public static boolean isValidoEAN13(String codigo) {
        if (codigo == null || !codigo.matches("\\d{13}")) {
            return false;
        }
        return digitoEAN13(codigo) == codigo.charAt(12) - '0';
    }

    /**
     * Como isValidoEAN13, mas recusa um código só de zeros.
     */
    public static boolean isValidoSemZeroEAN13(String codigo) {
        // Thirteen zeros pass isValidoEAN13, because their sum is 0 and the check digit is (10 −
        // 0) % 10 = 0, so this extra test is needed.
        return isValidoEAN13(codigo) && !codigo.matches("0+");
    }

    private static String somenteDigitos(String texto) {
        return texto == null ? "" : texto.replaceAll("\\D", "");
    }

    private static int digitoModulo11(String numero, int quantidade, int pesoInicial) {
        int soma = 0;
        for (int i = 0; i < quantidade; i++) {
            soma += (numero.charAt(i) - '0') * (pesoInicial - i);
        }
        int resto = soma % 11;
        // A remainder of 0 or 1 gives the digit 0; otherwise the digit is 11 minus the remainder.
        // The result is therefore always 0 to 9.
        return resto < 2 ? 0 : 11 - resto;
    }

    private static int digitoCnpj(String numero, int quantidade) {
        int soma = 0;
        // The weights fall to 2 and then restart at 9. For 12 digits they are
        // 5,4,3,2,9,8,7,6,5,4,3,2. For 13 digits they start at 6.
        int peso = quantidade - 7;
        for (int i = 0; i < quantidade; i++) {
            soma += (numero.charAt(i) - '0') * peso;
            peso = peso == 2 ? 9 : peso - 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
