/*
 * Static helpers for report totals: null-to-zero, percentage shares and in-memory paging.
 */
package relatorio.consulta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public final class Agregados {
    private Agregados() {
    }

    public static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    public static BigDecimal percentual(BigDecimal parte, BigDecimal total) {
        // Returns null when total is zero or negative. Otherwise the result has six decimals,
        // rounded HALF_UP; for example, 1 of 3 gives 33.333333.
        return total.signum() <= 0 ? null : parte.multiply(BigDecimal.valueOf(100))
                .divide(total, 6, RoundingMode.HALF_UP);
    }

    public static <T> List<T> pagina(List<T> todos, int pagina, int tamanho) {
        // Long arithmetic keeps a large page times size from overflowing int. A start at or past
        // the end yields an empty list.
        long inicio = (long) pagina * tamanho;
        return inicio >= todos.size() ? List.of() : List.copyOf(todos.subList((int) inicio,
                (int) Math.min(todos.size(), inicio + tamanho)));
    }

    public static boolean mais(long total, int pagina, int tamanho) {
        // For example, page 1, size 10 and total 25 give 20 < 25, so true.
        return ((long) pagina + 1L) * tamanho < total;
    }
}
