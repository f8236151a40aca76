/*
 * Inclusive date range for a LORLANEX period; the constructor requires both dates to be present
 * and in order, with at most seven days. validarAte also demands that the period has already
 * closed. fimExclusivo gives the upper bound for half-open timestamp queries, and sugerir proposes
 * the next period after the last accepted one.
 */
package lorlanex.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

/**
 * Intervalo inclusivo de movimentação LORLANEX, com no máximo sete dias consecutivos.
 */
public record PeriodoLorlanex(LocalDate inicio, LocalDate fim) {

    public static final int MAXIMO_DIAS = 7;

    public PeriodoLorlanex {
        Objects.requireNonNull(inicio, "Data inicial obrigatoria");
        Objects.requireNonNull(fim, "Data final obrigatoria");
        if (fim.isBefore(inicio)) {
            throw new IllegalArgumentException(
                    "A data final nao pode ser anterior a data inicial.");
        }
        // The +1 counts both ends: the 1st to the 7th gives 6 + 1 = 7 days and is accepted, while
        // the 1st to the 8th gives 8 and is rejected.
        long dias = ChronoUnit.DAYS.between(inicio, fim) + 1L;
        if (dias > MAXIMO_DIAS) {
            throw new IllegalArgumentException(
                    "O periodo LORLANEX deve ter no maximo 7 dias consecutivos.");
        }
    }

    public long quantidadeDias() {
        return ChronoUnit.DAYS.between(inicio, fim) + 1L;
    }

    public void validarAte(LocalDate hoje) {
        Objects.requireNonNull(hoje, "Data atual obrigatoria");
        // Also rejects fim equal to hoje, so the unfinished current day never enters a period.
        if (!fim.isBefore(hoje)) {
            throw new IllegalArgumentException(
                    "A movimentacao LORLANEX so pode terminar em um dia operacional ja "
                            + "encerrado (ate ontem).");
        }
    }

    public LocalDateTime fimExclusivo() {
        // Midnight after the last day, for example 00:00 on the 11th for fim on the 10th. With a
        // "<" comparison this still includes events late on the 10th.
        return fim.plusDays(1L).atStartOfDay();
    }

    public static PeriodoLorlanex sugerir(LocalDate ultimoFimAceito, LocalDate hoje) {
        Objects.requireNonNull(hoje, "Data atual obrigatoria");
        // Worked example with today the 15th: with no previous period the result is the 8th to the
        // 14th; with the last accepted end on the 12th it is the 13th to the 14th, because the
        // 19th is capped.
        LocalDate ultimoDiaFechado = hoje.minusDays(1L);
        LocalDate inicioSugerido = ultimoFimAceito == null
                ? ultimoDiaFechado.minusDays(MAXIMO_DIAS - 1L)
                : ultimoFimAceito.plusDays(1L);
        // When the last accepted end is yesterday or later, the start is today or later. A one-day
        // period is then returned, and validarAte will still reject it.
        if (inicioSugerido.isAfter(ultimoDiaFechado)) {
            return new PeriodoLorlanex(inicioSugerido, inicioSugerido);
        }
        LocalDate fimSugerido = inicioSugerido.plusDays(MAXIMO_DIAS - 1L);
        if (fimSugerido.isAfter(ultimoDiaFechado)) {
            fimSugerido = ultimoDiaFechado;
        }
        return new PeriodoLorlanex(inicioSugerido, fimSugerido);
    }
}
