/*
 * Immutable record linking a recebimento id to client, duplicatas text, employee, terminal,
 * timestamp, motivo and the amount debitoReposto; no component is validated.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record EstornoDuplicataModel(
        int id,
        int recebimento,
        String cliente,
        String duplicatas,
        String funcionario,
        int terminal,
        LocalDateTime dataHora,
        String motivo,
        BigDecimal debitoReposto) {
}
