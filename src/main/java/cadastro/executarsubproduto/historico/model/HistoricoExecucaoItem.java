/*
 * Immutable row for one item of a recorded execution, with its operation, quantity, unit and total
 * cost, and product identification.
 */
package cadastro.executarsubproduto.historico.model;

import java.math.BigDecimal;

public record HistoricoExecucaoItem(
        int idProduto,
        String operacao,
        BigDecimal quantidade,
        BigDecimal custoUnitario,
        BigDecimal custoTotal,
        String codigoBarras,
        String codigoProduto,
        String produto,
        String caracteristica) {
}
