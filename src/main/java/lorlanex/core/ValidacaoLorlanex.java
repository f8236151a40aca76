/*
 * Static helpers that check and normalize LORLANEX fields before they are stored or sent. Most
 * public methods return the normalized value or throw IllegalArgumentException with a message for
 * the user. CPF and CNPJ accept bare digits or one exact mask, then go through a length test, a
 * repeated-digit test and two check digits that share one mod-11 routine. The other methods cover
 * notification numbers, MS registrations, units, DCB codes, batches, quantities and prescription
 * validity by therapeutic class.
 */
package lorlanex.core;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;

/**
 * Validações e normalizações comuns usadas antes de persistir ou transmitir dados LORLANEX.
 *
 * A origem pode aceitar máscaras de digitação, mas a estrutura deve obedecer exatamente
 * aos padrões documentados.
 */
public final class ValidacaoLorlanex {

    private ValidacaoLorlanex() {
    }

    /** Aceita de 1 a 14 dígitos ou o formato oficial 0000.0-00.0000000. */
    public static String notificacao(String valor) {
        String informado = valor == null ? "" : valor.trim();
        String normalizado;
        if (informado.matches("[0-9]{1,14}")) {
            normalizado = informado;
        } else if (informado.matches("[0-9]{4}\\.[0-9]-[0-9]{2}\\.[0-9]{7}")) {
            // The mask holds 4 + 1 + 2 + 7 = 14 digits, so stripping the dots and the dash leaves
            // exactly 14 digits.
            normalizado = informado.replace(".", "").replace("-", "");
        } else {
            throw new IllegalArgumentException(
                    "O número da notificação deve conter de 1 a 14 dígitos ou usar "
                            + "o formato oficial 0000.0-00.0000000.");
        }
        if (normalizado.isEmpty() || normalizado.length() > 14) {
            throw new IllegalArgumentException(
                    "O número da notificação deve conter de 1 a 14 dígitos.");
        }
        return normalizado;
    }

    public static String cpf(String valor) {
        String normalizado = documentoNumerico(
                valor,
                "CPF",
                "[0-9]{11}",
                "[0-9]{3}\\.[0-9]{3}\\.[0-9]{3}-[0-9]{2}");
        // The repeated-digit test rejects values such as 11111111111, whose check digits would
        // otherwise pass: 1 × (10 + … + 2) = 54, 54 % 11 = 10, and 11 − 10 = 1.
        if (normalizado.length() != 11 || digitosRepetidos(normalizado)) {
            throw new IllegalArgumentException("CPF do responsável técnico é inválido.");
        }
        // Weights 10 down to 2 give the tenth digit; digitosVerificadoresValidos derives weights
        // 11 down to 2 for the eleventh.
        if (!digitosVerificadoresValidos(normalizado, new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2 })) {
            throw new IllegalArgumentException("CPF do responsável técnico é inválido.");
        }
        return normalizado;
    }

    public static String email(String valor) {
        String normalizado = valor == null ? "" : valor.trim().toLowerCase(Locale.ROOT);
        int arroba = normalizado.indexOf('@');
        if (arroba <= 0
                || arroba != normalizado.lastIndexOf('@')
                || arroba == normalizado.length() - 1
                || normalizado.indexOf('.', arroba) < arroba + 2) {
            throw new IllegalArgumentException(
                    "Informe um e-mail válido do responsável técnico.");
        }
        return normalizado;
    }

    public static String cnpj(String valor) {
        String normalizado = documentoNumerico(
                valor,
                "CNPJ",
                "[0-9]{14}",
                "[0-9]{2}\\.[0-9]{3}\\.[0-9]{3}/[0-9]{4}-[0-9]{2}");
        if (normalizado.length() != 14 || digitosRepetidos(normalizado)) {
            throw new IllegalArgumentException("CNPJ do estabelecimento é inválido.");
        }
        // Twelve weights give the thirteenth digit; the second pass prepends 6 for the fourteenth.
        if (!digitosVerificadoresValidos(
                normalizado,
                new int[] { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 })) {
            throw new IllegalArgumentException("CNPJ do estabelecimento é inválido.");
        }
        return normalizado;
    }

    public static String registroMedicamento(String valor) {
        String informado = valor == null ? "" : valor.trim();
        // Digits, dots, hyphens, slashes and whitespace are accepted, and only the digits are
        // kept. Those digits must start with 1 and number 13 or 14.
        if (informado.isEmpty() || !informado.matches("[0-9.\\-/\\s]+")) {
            throw new IllegalArgumentException(
                    "Registro MS deve conter somente dígitos ou pontuação de formatação.");
        }
        String normalizado = somenteDigitos(informado);
        if (!normalizado.matches("1\\d{12,13}")) {
            throw new IllegalArgumentException(
                    "O registro MS deve iniciar por 1 e conter 13 ou 14 dígitos.");
        }
        return normalizado;
    }

    public static String unidadeMedicamento(String valor) {
        String normalizada = textoObrigatorio(valor, "Unidade comercial").toUpperCase(Locale.ROOT);
        // Exact match after trimming and uppercasing; any other text, including "FR." or an
        // unknown unit, maps to "1".
        return switch (normalizada) {
            case "FR", "FRASCO", "FRASCOS" -> "2";
            default -> "1";
        };
    }

    public static String codigoDcb(String valor) {
        String normalizado = identificadorSomenteDigitos(valor, "Código DCB");
        // Only unmasked digits, exactly five of them; "01234" keeps its leading zero because it
        // stays a string.
        if (normalizado.length() != 5) {
            throw new IllegalArgumentException("O código DCB deve conter 5 dígitos.");
        }
        return normalizado;
    }

    public static String lote(String valor) {
        String normalizado = textoObrigatorio(valor, "Lote").toUpperCase(Locale.ROOT);
        if (normalizado.length() > 20) {
            throw new IllegalArgumentException("O lote deve conter no máximo 20 caracteres.");
        }
        return normalizado;
    }

    public static BigDecimal quantidade(BigDecimal valor) {
        // Zero and negative values are rejected. stripTrailingZeros turns 2.500 into 2.5 and 10.0
        // into 1E+1.
        if (valor == null || valor.signum() <= 0) {
            throw new IllegalArgumentException("A quantidade deve ser maior que zero.");
        }
        return valor.stripTrailingZeros();
    }

    public static BigDecimal quantidadeMedicamento(BigDecimal valor) {
        BigDecimal normalizado = quantidade(valor);
        // After stripping, any fraction leaves a positive scale, so 1.5 fails. 12.00 (becoming 12)
        // and 100 (becoming 1E+2, scale −2) pass, and 999999 caps the value at six digits.
        if (normalizado.scale() > 0 || normalizado.compareTo(new BigDecimal("999999")) > 0) {
            throw new IllegalArgumentException(
                    "A quantidade de medicamento deve ser um inteiro positivo de até 6 dígitos.");
        }
        return normalizado;
    }

    public static void validadeReceita(
            LocalDate dataReceita,
            LocalDate dataVenda,
            int classeTerapeutica) {
        // Without an explicit value, class 2 uses 30 days and class 1 uses the non-prolonged
        // limit.
        validadeReceita(dataReceita, dataVenda, classeTerapeutica, 30, false);
    }

    public static void validadeReceita(
            LocalDate dataReceita,
            LocalDate dataVenda,
            int classeTerapeutica,
            int validadeControladoDias) {
        validadeReceita(
                dataReceita,
                dataVenda,
                classeTerapeutica,
                validadeControladoDias,
                false);
    }

    /**
     * Aplica a validade da receita por classe terapêutica.
     *
     * Antimicrobianos valem até 10 dias, ou até 90 dias em tratamento prolongado.
     * Medicamentos controlados usam a validade informada, de 1 a 30 dias.
     */
    public static void validadeReceita(
            LocalDate dataReceita,
            LocalDate dataVenda,
            int classeTerapeutica,
            int validadeControladoDias,
            boolean usoProlongadoAntimicrobiano) {
        Objects.requireNonNull(dataReceita, "Data da receita obrigatoria");
        Objects.requireNonNull(dataVenda, "Data da venda obrigatoria");
        if (dataReceita.isAfter(dataVenda)) {
            throw new IllegalArgumentException(
                    "A data da receita nao pode ser posterior a data da venda.");
        }

        // Class 1 picks 10 or 90 days. Class 2 takes the caller's 1 to 30 days. Any other class is
        // rejected.
        int validadeDias = switch (classeTerapeutica) {
            case 1 -> usoProlongadoAntimicrobiano ? 90 : 10;
            case 2 -> {
                if (validadeControladoDias < 1 || validadeControladoDias > 30) {
                    throw new IllegalArgumentException(
                            "Validade do receituario controlado invalida.");
                }
                yield validadeControladoDias;
            }
            default -> throw new IllegalArgumentException(
                    "Classe terapeutica invalida para validar a receita.");
        };

        // The sale may fall on the last valid day: with 10 days, a prescription dated the 1st is
        // accepted up to the 11th and rejected on the 12th.
        if (dataVenda.isAfter(dataReceita.plusDays(validadeDias))) {
            throw new IllegalArgumentException(
                    classeTerapeutica == 1
                            ? "A receita de antimicrobiano ultrapassou a validade de "
                                    + validadeDias + " dias."
                            : "A receita de medicamento controlado ultrapassou a validade de "
                                    + validadeDias + " dias.");
        }
    }

    public static String textoObrigatorio(String valor, String campo) {
        String normalizado = valor == null ? "" : valor.trim();
        if (normalizado.isEmpty()) {
            throw new IllegalArgumentException(campo + " é obrigatório.");
        }
        return normalizado;
    }

    public static String somenteDigitos(String valor) {
        return valor == null ? "" : valor.replaceAll("\\D", "");
    }

    private static String documentoNumerico(
            String valor,
            String campo,
            String formatoDigitos,
            String formatoMascara) {
        String informado = valor == null ? "" : valor.trim();
        // Bare digits are tried first, and a mask must match in full. A partial mask such as
        // "123.45678901" is rejected instead of being stripped.
        if (informado.matches(formatoDigitos)) {
            return informado;
        }
        if (informado.matches(formatoMascara)) {
            return informado.replaceAll("\\D", "");
        }
        throw new IllegalArgumentException(
                campo + " deve conter somente dígitos ou usar a máscara oficial exata.");
    }

    private static String identificadorSomenteDigitos(String valor, String campo) {
        String informado = valor == null ? "" : valor.trim();
        if (!informado.matches("[0-9]+")) {
            throw new IllegalArgumentException(campo + " deve conter somente dígitos.");
        }
        return informado;
    }

    private static boolean digitosRepetidos(String valor) {
        // True when every character equals the first one; CPF and CNPJ call it only after
        // confirming the length.
        return valor.chars().allMatch(digito -> digito == valor.charAt(0));
    }

    private static boolean digitosVerificadoresValidos(
            String documento,
            int[] pesosPrimeiro) {
        // base is the number of digits the first check digit covers, 9 for CPF and 12 for CNPJ;
        // that check digit sits at index base.
        int base = pesosPrimeiro.length;
        int primeiro = calcularDigito(documento, pesosPrimeiro, base);
        if (primeiro != documento.charAt(base) - '0') {
            return false;
        }
        int[] pesosSegundo = new int[pesosPrimeiro.length + 1];
        // The second weight set is the first one with a leading weight one higher: 10..2 becomes
        // 11,10..2, and 5,4,3,2,9..2 becomes 6,5,4,3,2,9..2.
        pesosSegundo[0] = pesosPrimeiro[0] + 1;
        System.arraycopy(pesosPrimeiro, 0, pesosSegundo, 1, pesosPrimeiro.length);
        int segundo = calcularDigito(documento, pesosSegundo, base + 1);
        return segundo == documento.charAt(base + 1) - '0';
    }

    private static int calcularDigito(String documento, int[] pesos, int quantidade) {
        int soma = 0;
        for (int i = 0; i < quantidade; i++) {
            soma += (documento.charAt(i) - '0') * pesos[i];
        }
        int resto = soma % 11;
        // A remainder of 0 or 1 gives check digit 0, any other remainder gives 11 minus it: a sum
        // of 54 leaves 10, giving 1.
        return resto < 2 ? 0 : 11 - resto;
    }
}
