/*
 * Record carrying one lot: its code, quantity, fabricacao and validade dates.
 */
package obdevia.model;

import java.math.BigDecimal;
import java.util.Date;

public record LoteObdeVia(
        String lote,
        BigDecimal quantidade,
        Date fabricacao,
        Date validade
) {
}
