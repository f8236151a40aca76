/*
 * Groups an order's data with its items and addresses for delivery registration.
 */
package operacional.entrega.model;

import java.util.List;

public record PedidoEntregaCadastro(
        PedidoEntregaDados pedido,
        List<ItemEntregaCadastro> itens,
        List<EnderecoEntrega> enderecos
) {

    public PedidoEntregaCadastro {
        // Stores unmodifiable copies, so later changes to the caller's lists do not show here;
        // null lists or elements are rejected.
        itens = List.copyOf(itens);
        enderecos = List.copyOf(enderecos);
    }
}
