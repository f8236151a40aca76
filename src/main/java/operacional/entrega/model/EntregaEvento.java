/*
 * One entry of a delivery's history: the situation change, its note, the employee and when it
 * happened.
 */
package operacional.entrega.model;

import java.time.LocalDateTime;

public record EntregaEvento(
        SituacaoEntrega situacaoAnterior,
        SituacaoEntrega situacaoNova,
        String observacao,
        String funcionario,
        LocalDateTime dataHora) {
}
