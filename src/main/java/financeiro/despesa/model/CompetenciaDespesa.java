/*
 * Converts "MM/AAAA" text to the first day of that month and back, and works out each
 * installment's month from a starting month. ler and formatar share the strict FORMATO, so a
 * four-digit year written by formatar is read back by ler. daParcela keeps the starting month for
 * every installment (UNICA) or moves it one month per installment (MENSAL).
 */
package financeiro.despesa.model;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public final class CompetenciaDespesa {

    /**
     * STRICT resolution with "uuuu" rejects impossible months such as 13 or 00.
     */
    private static final DateTimeFormatter FORMATO =
            DateTimeFormatter.ofPattern("MM/uuuu")
                    .withResolverStyle(ResolverStyle.STRICT);

    private CompetenciaDespesa() {
    }

    public enum Distribuicao {
        UNICA("Única"),
        MENSAL("Mensal");

        private final String descricao;

        Distribuicao(String descricao) {
            this.descricao = descricao;
        }

        @Override
        public String toString() {
            return descricao;
        }
    }

    public static LocalDate ler(String texto) {
        try {
            // After trimming, the text must be exactly two digits, a slash and four digits, so "
            // 03/2026 " passes and "3/2026" fails.
            if (texto == null || !texto.trim().matches("\\d{2}/\\d{4}")) {
                throw new IllegalArgumentException();
            }
            YearMonth mes = YearMonth.parse(texto.trim(), FORMATO);
            // Year 0000 matches the pattern, so it is rejected here.
            if (mes.getYear() < 1) {
                throw new IllegalArgumentException();
            }
            return mes.atDay(1);
        } catch (DateTimeParseException | IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Informe a competência no formato MM/AAAA, por exemplo 01/2027.");
        }
    }

    public static String formatar(LocalDate data) {
        // For example, 2026-03-17 gives "03/2026", and null gives "".
        return data == null ? "" : YearMonth.from(data).format(FORMATO);
    }

    public static LocalDate daParcela(
            LocalDate inicial,
            int numero,
            Distribuicao distribuicao) {
        // Installment numbers start at 1.
        if (inicial == null || numero < 1 || distribuicao == null) {
            throw new IllegalArgumentException(
                    "Informe a competência inicial e sua distribuição.");
        }

        YearMonth mes = YearMonth.from(inicial);
        if (distribuicao == Distribuicao.MENSAL) {
            // For example, a start of 2026-11-10 with installment 3 gives November plus 2 months,
            // which is 2027-01-01.
            mes = mes.plusMonths(numero - 1L);
        }

        if (mes.getYear() < 1 || mes.getYear() > 9999) {
            throw new IllegalArgumentException(
                    "A competência deve ter um ano entre 0001 e 9999.");
        }
        return mes.atDay(1);
    }
}
