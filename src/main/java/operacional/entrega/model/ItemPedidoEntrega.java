/*
 * Immutable snapshot of one order item's identifiers, name and sold, returned and available
 * quantities, which ItemEntregaCadastro copies.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public record ItemPedidoEntrega(
        int idEstoque,
        int idProduto,
        String codigo,
        String produto,
        BigDecimal quantidadeVendida,
        BigDecimal quantidadeDevolvida,
        BigDecimal quantidadeDisponivel
) {
}
