/*
 * Core order fields for a delivery: id, numeric status, individual or company customer ids,
 * customer name, main address and order value.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public record PedidoEntregaDados(
        int idPedido,
        int status,
        Integer idClientePf,
        Integer idClientePj,
        String cliente,
        EnderecoEntrega enderecoPrincipal,
        BigDecimal valorPedido
) {

    /**
     * For callers without an order value, which then defaults to zero.
     */
    public PedidoEntregaDados(
            int idPedido,
            int status,
            Integer idClientePf,
            Integer idClientePj,
            String cliente,
            EnderecoEntrega enderecoPrincipal
    ) {
        this(idPedido, status, idClientePf, idClientePj, cliente, enderecoPrincipal, BigDecimal.ZERO);
    }
}
