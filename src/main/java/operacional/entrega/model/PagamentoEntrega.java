/*
 * Holds an order's payment state for a delivery and decides, from the numeric order status,
 * whether the delivery may be concluded. A null order value becomes zero and null billed forms
 * become an empty string.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public record PagamentoEntrega(
        int idPedido,
        int statusPedido,
        BigDecimal valorPedido,
        FormaPagamentoEntrega formaPrevista,
        String formasFaturadas
) {

    public PagamentoEntrega {
        valorPedido = valorPedido == null ? BigDecimal.ZERO : valorPedido;
        formasFaturadas = formasFaturadas == null ? "" : formasFaturadas;
    }

    public boolean precisaReceber() {
        return statusPedido == 2;
    }

    public boolean faturado() {
        return statusPedido == 3 || statusPedido == 6;
    }

    /**
     * Status 2 blocks only when something was delivered, so a conclusion with zero delivered
     * passes. Statuses 3 and 6 pass, and any other status throws.
     */
    public void validarConclusao(BigDecimal quantidadeEntregue) {
        if (precisaReceber()) {
            if (quantidadeEntregue.signum() > 0) {
                throw new IllegalArgumentException(
                        "Receba e fature o pedido inteiro no PDV antes de concluir a entrega.");
            }
            return;
        }
        if (!faturado()) {
            throw new IllegalArgumentException(
                    "O pedido foi cancelado ou alterado. Confira o pedido antes de concluir.");
        }
    }
}
