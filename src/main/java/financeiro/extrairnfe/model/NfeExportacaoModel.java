/*
 * A plain mutable bean with one private field per value and a getter and setter that read and
 * write that field directly. Nothing is checked, converted or defaulted, so every field stays null
 * until it is set. Callers fill it one setter at a time and read it back the same way.
 */
package financeiro.extrairnfe.model;

/**
 * Documento fiscal (NF-e ou NFC-e) listado para exportacao, com o XML principal e o auxiliar.
 */
public class NfeExportacaoModel {

    private String serie;
    private String numero;
    private String documento;
    /**
     * The date is kept as text, and no format is parsed or enforced here.
     */
    private String data;
    /**
     * The note value is a BigDecimal, so it keeps whatever scale the caller set and is never
     * rounded here.
     */
    private java.math.BigDecimal valorNota;
    private String pedido;
    /**
     * Both XML documents are held whole as strings, and nothing here checks or parses them.
     */
    private String xmlPrincipal;
    private String xmlAuxiliar;

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public java.math.BigDecimal getValorNota() {
        return valorNota;
    }

    public void setValorNota(java.math.BigDecimal valorNota) {
        this.valorNota = valorNota;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public String getXmlPrincipal() {
        return xmlPrincipal;
    }

    public void setXmlPrincipal(String xmlPrincipal) {
        this.xmlPrincipal = xmlPrincipal;
    }

    public String getXmlAuxiliar() {
        return xmlAuxiliar;
    }

    public void setXmlAuxiliar(String xmlAuxiliar) {
        this.xmlAuxiliar = xmlAuxiliar;
    }
}
