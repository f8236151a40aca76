/*
 * Mutable holder for one row of the invoiced or cancelled order query: number, issue date, status,
 * net value and stored XML.
 */
package pdv.pedidoFaturado.model;

/**
 * Pedido faturado ou cancelado listado na consulta do PDV.
 */
public class ConsultarPedidoFaturado {

    private Integer numeroPedido;
    /**
     * The issue date is held as text, not as a date type, so it sorts as a string.
     */
    private String emissao;
    private String status;
    /**
     * The net value is also text, already formatted. Any arithmetic on it needs parsing first.
     */
    private String valorLiquido;
    private String xml;

    public Integer getNumeroPedido() {
        return numeroPedido;
    }

    public void setNumeroPedido(Integer numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public String getEmissao() {
        return emissao;
    }

    public void setEmissao(String emissao) {
        this.emissao = emissao;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(String valorLiquido) {
        this.valorLiquido = valorLiquido;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
