/*
 * Carries the origin delivery id, the date, the time window and a note for a new delivery attempt.
 */
package operacional.entrega.model;

import java.time.LocalDate;
import java.time.LocalTime;

public record NovaTentativaEntrega(
        int idEntregaOrigem,
        LocalDate data,
        LocalTime horaInicio,
        LocalTime horaFim,
        String observacao
) {
    /**
     * A null note becomes empty; any other note is trimmed.
     */
    public NovaTentativaEntrega {
        observacao = observacao == null ? "" : observacao.trim();
    }
}
