/*
 * One item of a delivery with the quantities it moved through: taken by the client, scheduled,
 * loaded, delivered and not delivered. Only the delivered and not-delivered amounts change, and
 * only through definirQuantidadeEntregue, which sets them so they add up to the loaded quantity.
 * Null quantities become zero on construction, and the setter rejects null, so the quantity
 * getters never return null.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public class EntregaItemDetalhe {

    /**
     * May be null, and paraTransporte then treats the item as not transported.
     */
    private final Integer idEntregaItem;
    private final int idPedidoLogisticaItem;
    private final String codigo;
    private final String produto;
    private final BigDecimal quantidadeRetiradaCliente;
    private final BigDecimal quantidadeProgramada;
    private final BigDecimal quantidadeCarregada;
    private BigDecimal quantidadeEntregue;
    private BigDecimal quantidadeNaoEntregue;

    public EntregaItemDetalhe(Integer idEntregaItem,
                              int idPedidoLogisticaItem,
                              String codigo,
                              String produto,
                              BigDecimal quantidadeRetiradaCliente,
                              BigDecimal quantidadeProgramada,
                              BigDecimal quantidadeCarregada,
                              BigDecimal quantidadeEntregue,
                              BigDecimal quantidadeNaoEntregue) {
        this.idEntregaItem = idEntregaItem;
        this.idPedidoLogisticaItem = idPedidoLogisticaItem;
        this.codigo = codigo;
        this.produto = produto;
        this.quantidadeRetiradaCliente = valor(quantidadeRetiradaCliente);
        this.quantidadeProgramada = valor(quantidadeProgramada);
        this.quantidadeCarregada = valor(quantidadeCarregada);
        this.quantidadeEntregue = valor(quantidadeEntregue);
        this.quantidadeNaoEntregue = valor(quantidadeNaoEntregue);
    }

    public void definirQuantidadeEntregue(BigDecimal quantidade) {
        BigDecimal limite = quantidadeCarregada;
        // The loaded quantity is the upper bound, not the scheduled one. With 8 loaded, 0 to 8 are
        // accepted and 9 throws.
        if (quantidade == null || quantidade.signum() < 0 || quantidade.compareTo(limite) > 0) {
            throw new IllegalArgumentException(
                    "Informe uma quantidade entre zero e "
                            + limite.stripTrailingZeros().toPlainString() + ".");
        }
        this.quantidadeEntregue = quantidade;
        // For example, 8 loaded and 5 delivered leave 3 not delivered, and ConclusaoEntrega then
        // requires a reason.
        this.quantidadeNaoEntregue = limite.subtract(quantidade);
    }

    public boolean paraTransporte() {
        // An item needs a delivery item id and a positive scheduled quantity to count in the
        // ConclusaoEntrega totals.
        return idEntregaItem != null && quantidadeProgramada.signum() > 0;
    }

    public BigDecimal getQuantidadePendente() {
        // The result is clamped at zero: 10 scheduled and 12 delivered give 0, not -2.
        return quantidadeProgramada.subtract(quantidadeEntregue).max(BigDecimal.ZERO);
    }

    public Integer getIdEntregaItem() {
        return idEntregaItem;
    }

    public int getIdPedidoLogisticaItem() {
        return idPedidoLogisticaItem;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getProduto() {
        return produto;
    }

    public BigDecimal getQuantidadeRetiradaCliente() {
        return quantidadeRetiradaCliente;
    }

    public BigDecimal getQuantidadeProgramada() {
        return quantidadeProgramada;
    }

    public BigDecimal getQuantidadeCarregada() {
        return quantidadeCarregada;
    }

    public BigDecimal getQuantidadeEntregue() {
        return quantidadeEntregue;
    }

    public BigDecimal getQuantidadeNaoEntregue() {
        return quantidadeNaoEntregue;
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
