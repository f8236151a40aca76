/*
 * Immutable record grouping three BigDecimal totals, named like the matching LocalizarOsItem
 * amounts.
 */
package cadastro.os.localizar.model;

import java.math.BigDecimal;

public record LocalizarOsResumo(
        BigDecimal valorPedidoVinculado,
        BigDecimal valorLiquidoServico,
        BigDecimal valorBruto) {
}
