package operacional.entrega.service;

import operacional.entrega.model.FormaPagamentoEntrega;

/** Contrato da baixa financeira integrada à entrega. */
@FunctionalInterface
public interface RecebedorPedidoEntrega {

    /**
     * Receives the callback that completes the delivery along with the payment data.
     */
    void receber(int idPedido, FormaPagamentoEntrega formaPagamento, Runnable concluirEntrega) throws Exception;
}
