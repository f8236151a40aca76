/*
 * Holds one cash-closing record as twenty String fields, set all at once by the constructor or one
 * at a time through getters and setters. No field is parsed or computed here, so every amount and
 * timestamp stays as the caller's text. The class never checks that totals agree with their parts.
 */
package relatorio;

public class ListFechamentoCx {

    /**
     * id is text too, so comparing or sorting records by it follows string order, where "10" comes
     * before "9".
     */
    private String id;
    private String status;
    /**
     * abertura, fechamento and aberturaCx are three separate fields; setting one never updates
     * another.
     */
    private String abertura;
    private String fechamento;
    private String operadorCx;
    /**
     * operadorCx and respFechamentoCx are independent fields and may hold the same name.
     */
    private String respFechamentoCx;
    private String aberturaCx;
    /**
     * totalFaturado, totalCaixa and totalFaltando are stored as given, not derived from
     * recebidoPospago, vendaPospago, sangria or the per-method fields. A caller that changes a
     * component must also set the matching total itself.
     */
    private String totalFaturado;
    private String recebidoPospago;
    private String vendaPospago;
    private String sangria;
    private String totalCaixa;
    /**
     * dinheiro, cartao and cheque each appear twice, once with the Inf suffix here and once with
     * the Falt suffix below. This gives two parallel triples that only the caller keeps in step.
     */
    private String dinheiroInf;
    private String cartaoInf;
    private String chequeInf;
    private String dinheiroFalt;
    private String cartaoFalt;
    private String chequeFalt;
    private String totalFaltando;
    /**
     * Free text, stored without any length or content check.
     */
    private String ocorrencia;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAbertura() {
        return abertura;
    }

    public void setAbertura(String abertura) {
        this.abertura = abertura;
    }

    public String getFechamento() {
        return fechamento;
    }

    public void setFechamento(String fechamento) {
        this.fechamento = fechamento;
    }

    public String getOperadorCx() {
        return operadorCx;
    }

    public void setOperadorCx(String operadorCx) {
        this.operadorCx = operadorCx;
    }

    public String getRespFechamentoCx() {
        return respFechamentoCx;
    }

    public void setRespFechamentoCx(String respFechamentoCx) {
        this.respFechamentoCx = respFechamentoCx;
    }

    public String getAberturaCx() {
        return aberturaCx;
    }

    public void setAberturaCx(String aberturaCx) {
        this.aberturaCx = aberturaCx;
    }

    public String getTotalFaturado() {
        return totalFaturado;
    }

    public void setTotalFaturado(String totalFaturado) {
        this.totalFaturado = totalFaturado;
    }

    public String getRecebidoPospago() {
        return recebidoPospago;
    }

    public void setRecebidoPospago(String recebidoPospago) {
        this.recebidoPospago = recebidoPospago;
    }

    public String getVendaPospago() {
        return vendaPospago;
    }

    public void setVendaPospago(String vendaPospago) {
        this.vendaPospago = vendaPospago;
    }

    public String getSangria() {
        return sangria;
    }

    public void setSangria(String sangria) {
        this.sangria = sangria;
    }

    public String getTotalCaixa() {
        return totalCaixa;
    }

    public void setTotalCaixa(String totalCaixa) {
        this.totalCaixa = totalCaixa;
    }

    public String getDinheiroInf() {
        return dinheiroInf;
    }

    public void setDinheiroInf(String dinheiroInf) {
        this.dinheiroInf = dinheiroInf;
    }

    public String getCartaoInf() {
        return cartaoInf;
    }

    public void setCartaoInf(String cartaoInf) {
        this.cartaoInf = cartaoInf;
    }

    public String getChequeInf() {
        return chequeInf;
    }

    public void setChequeInf(String chequeInf) {
        this.chequeInf = chequeInf;
    }

    public String getDinheiroFalt() {
        return dinheiroFalt;
    }

    public void setDinheiroFalt(String dinheiroFalt) {
        this.dinheiroFalt = dinheiroFalt;
    }

    public String getCartaoFalt() {
        return cartaoFalt;
    }

    public void setCartaoFalt(String cartaoFalt) {
        this.cartaoFalt = cartaoFalt;
    }

    public String getChequeFalt() {
        return chequeFalt;
    }

    public void setChequeFalt(String chequeFalt) {
        this.chequeFalt = chequeFalt;
    }

    public String getTotalFaltando() {
        return totalFaltando;
    }

    public void setTotalFaltando(String totalFaltando) {
        this.totalFaltando = totalFaltando;
    }

    public String getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(String ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    /**
     * Takes all twenty values positionally, in declaration order. Every parameter is a String, so
     * passing cartaoInf where chequeInf belongs, or any other transposition, compiles and silently
     * lands in the wrong field. Any change to the field list must be mirrored here and at every
     * call site.
     */
    public ListFechamentoCx(String id, String status, String abertura, String fechamento, String operadorCx, String respFechamentoCx, String aberturaCx, String totalFaturado, String recebidoPospago, String vendaPospago, String sangria, String totalCaixa, String dinheiroInf, String cartaoInf, String chequeInf, String dinheiroFalt, String cartaoFalt, String chequeFalt, String totalFaltando, String ocorrencia) {
        this.id = id;
        this.status = status;
        this.abertura = abertura;
        this.fechamento = fechamento;
        this.operadorCx = operadorCx;
        this.respFechamentoCx = respFechamentoCx;
        this.aberturaCx = aberturaCx;
        this.totalFaturado = totalFaturado;
        this.recebidoPospago = recebidoPospago;
        this.vendaPospago = vendaPospago;
        this.sangria = sangria;
        this.totalCaixa = totalCaixa;
        this.dinheiroInf = dinheiroInf;
        this.cartaoInf = cartaoInf;
        this.chequeInf = chequeInf;
        this.dinheiroFalt = dinheiroFalt;
        this.cartaoFalt = cartaoFalt;
        this.chequeFalt = chequeFalt;
        this.totalFaltando = totalFaltando;
        this.ocorrencia = ocorrencia;
    }

}
