/*
 * One line of a romaneio: item code, name, the quantity shown and, optionally, the delivered and
 * undelivered amounts. Instances come from de, built from an EntregaItemDetalhe, or from the
 * constructor.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public class RomaneioEntregaItem {

    private final String codigo;
    private final String produto;
    private final BigDecimal quantidade;
    /**
     * This and the next field are null when de is called with mostrarResultado false, so their
     * getters can return null.
     */
    private final BigDecimal quantidadeEntregue;
    private final BigDecimal quantidadeNaoEntregue;

    public RomaneioEntregaItem(String codigo, String produto, BigDecimal quantidade,
                               BigDecimal quantidadeEntregue, BigDecimal quantidadeNaoEntregue) {
        this.codigo = codigo;
        this.produto = produto;
        this.quantidade = quantidade;
        this.quantidadeEntregue = quantidadeEntregue;
        this.quantidadeNaoEntregue = quantidadeNaoEntregue;
    }

    /**
     * Shows the loaded quantity when it is positive and falls back to the programmed quantity
     * otherwise, so an item with 0 loaded and 5 programmed shows 5. With mostrarResultado false,
     * both result amounts are stored as null instead of being read from the item.
     */
    public static RomaneioEntregaItem de(EntregaItemDetalhe item, boolean mostrarResultado) {
        BigDecimal quantidade = item.getQuantidadeCarregada().signum() > 0
                ? item.getQuantidadeCarregada()
                : item.getQuantidadeProgramada();
        return new RomaneioEntregaItem(item.getCodigo(), item.getProduto(), quantidade,
                mostrarResultado ? item.getQuantidadeEntregue() : null,
                mostrarResultado ? item.getQuantidadeNaoEntregue() : null);
    }

    public String getCodigo() {
        return codigo;
    }

    public String getProduto() {
        return produto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public BigDecimal getQuantidadeEntregue() {
        return quantidadeEntregue;
    }

    public BigDecimal getQuantidadeNaoEntregue() {
        return quantidadeNaoEntregue;
    }
}
