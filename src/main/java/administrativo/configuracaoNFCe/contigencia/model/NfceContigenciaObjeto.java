/*
 * A hand-written bean for one NFC-e row on the contingency screen, made only of plain get/set
 * pairs with no validation or conversion. Each getter returns the stored reference itself, so a
 * caller sharing the Timestamp or BigDecimal sees the same object. The ints serie and idPedido
 * default to 0 and every other field to null until set.
 */
package administrativo.configuracaoNFCe.contigencia.model;

/**
 * NFC-e de tbl_consultapedido mostrada na tela de contingencia.
 */
public class NfceContigenciaObjeto {

    private int serie;
    private String nota;
    private String status;
    /**
     * A java.sql.Timestamp, unlike emissao, which is kept as text.
     */
    private java.sql.Timestamp salvo;
    private java.math.BigDecimal valor;
    private String pedido;
    private String arquivo;
    private int idPedido;
    private String xml;
    private String recibo;
    /**
     * Held as a String, so this class does no date parsing or checking of it.
     */
    private String emissao;

    public int getSerie() {
        return serie;
    }

    public void setSerie(int serie) {
        this.serie = serie;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public java.sql.Timestamp getSalvo() {
        return salvo;
    }

    public void setSalvo(java.sql.Timestamp salvo) {
        this.salvo = salvo;
    }

    public java.math.BigDecimal getValor() {
        return valor;
    }

    public void setValor(java.math.BigDecimal valor) {
        this.valor = valor;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getRecibo() {
        return recibo;
    }

    public void setRecibo(String recibo) {
        this.recibo = recibo;
    }

    public String getEmissao() {
        return emissao;
    }

    public void setEmissao(String emissao) {
        this.emissao = emissao;
    }
}
