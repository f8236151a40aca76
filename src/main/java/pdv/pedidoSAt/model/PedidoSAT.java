/*
 * Holds one order's data as a mutable bean: an Integer order number plus note number, issue value,
 * amount, status, two XML fields and a receipt, all kept as plain strings. Setters store values as
 * given with no parsing or validation, so any field may be null until it is set.
 */
package pdv.pedidoSAt.model;

public class PedidoSAT {

    /**
     * Integer rather than int, so a record can exist with no order number yet, and getNumeroPedido
     * then returns null.
     */
    private Integer numeroPedido;
    private String numeroNota;
    private String emissao;
    private String valor;
    private String status;
    private String xml;
    private String recibo;
    private String xmlString;

    public String getRecibo() {
        return recibo;
    }

    public void setRecibo(String recibo) {
        this.recibo = recibo;
    }

    public Integer getNumeroPedido() {
        return numeroPedido;
    }

    public void setNumeroPedido(Integer numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public String getNumeroNota() {
        return numeroNota;
    }

    public void setNumeroNota(String numeroNota) {
        this.numeroNota = numeroNota;
    }

    public String getEmissao() {
        return emissao;
    }

    public void setEmissao(String emissao) {
        this.emissao = emissao;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXmlString() {
        return xmlString;
    }

    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }

}
