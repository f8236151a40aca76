/*
 * Row describing an order that is available for delivery. It exposes each component through a
 * get-prefixed accessor as well as the record's own accessor.
 */
package operacional.entrega.model;

import core.model.StatusPedido;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record PedidoDisponivelEntrega(
        int idPedido,
        LocalDateTime dataHora,
        String cliente,
        String documento,
        String produtos,
        BigDecimal valorPedido,
        StatusPedido situacao
) {

    public int getIdPedido() {
        return idPedido;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public String getCliente() {
        return cliente;
    }

    public String getDocumento() {
        return documento;
    }

    public String getProdutos() {
        return produtos;
    }

    public BigDecimal getValorPedido() {
        return valorPedido;
    }

    /**
     * A missing status yields an empty string instead of a description.
     */
    public String getSituacaoDescricao() {
        return situacao == null ? "" : situacao.getDescricao();
    }
}
