/*
 * Immutable batch record (lot, quantity, manufacture and expiry dates); Produto.addRastro copies
 * only the first one added into its lot string fields.
 */
package obdevia.xml;

import java.math.BigDecimal;
import java.time.LocalDate;

public record Rastro(
        String lote,
        BigDecimal quantidade,
        LocalDate fabricacao,
        LocalDate validade
) {
}
