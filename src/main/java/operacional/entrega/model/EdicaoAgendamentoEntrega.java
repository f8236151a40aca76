/*
 * Carries a delivery's id with its new address, date and time window, without any normalization or
 * validation.
 */
package operacional.entrega.model;

import java.time.LocalDate;
import java.time.LocalTime;

public record EdicaoAgendamentoEntrega(
        int idEntrega,
        EnderecoEntrega endereco,
        LocalDate data,
        LocalTime horaInicio,
        LocalTime horaFim) {
}
