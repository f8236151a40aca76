/*
 * Holds the summary of a cash closing as plain strings, one per figure, including
 * recebimentoVendas, semEntrada, outrasEntradas and saidas, which ResumoObjeto computes from its
 * amounts. No formatting, parsing or arithmetic happens here: each setter stores the string as
 * given and the matching getter returns it unchanged. Every field starts as null, so a figure
 * never set reads back as null.
 */
package impressao.caixa;

public class ResumoXML {

    /**
     * Text only; any formatting of the amounts, such as decimal places or a currency symbol, has
     * to be applied before the setter is called, since nothing here changes them.
     */
    private String faturamento;
    private String vendasPospago;
    private String faturamentoLiquido;
    private String troco;
    private String recebimentoPospago;
    private String sangria;
    private String estornoDinheiro;
    private String totalEmCaixa;
    private String creditoLojaUtilizado;
    private String recebimentoVendas;
    private String semEntrada;
    private String outrasEntradas;
    private String saidas;


    public String getCreditoLojaUtilizado() {
        return creditoLojaUtilizado;
    }

    public void setCreditoLojaUtilizado(String valor) {
        this.creditoLojaUtilizado = valor;
    }

    public String getRecebimentoVendas() {
        return recebimentoVendas;
    }

    /**
     * Stores the text as given; nothing ties it to faturamento or semEntrada, so keeping these
     * strings consistent with each other is left to the caller.
     */
    public void setRecebimentoVendas(String valor) {
        this.recebimentoVendas = valor;
    }
    
    public String getSemEntrada() {
        return semEntrada;
    }

    public void setSemEntrada(String valor) {
        this.semEntrada = valor;
    }
    
    public String getOutrasEntradas() {
        return outrasEntradas;
    }

    public void setOutrasEntradas(String valor) {
        this.outrasEntradas = valor;
    }
    
    public String getSaidas() {
        return saidas;
    }

    public void setSaidas(String valor) {
        this.saidas = valor;
    }

    public String getFaturamento() {
        return faturamento;
    }

    public void setFaturamento(String faturamento) {
        this.faturamento = faturamento;
    }

    public String getVendasPospago() {
        return vendasPospago;
    }

    public void setVendasPospago(String vendasPospago) {
        this.vendasPospago = vendasPospago;
    }

    public String getFaturamentoLiquido() {
        return faturamentoLiquido;
    }

    public void setFaturamentoLiquido(String faturamentoLiquido) {
        this.faturamentoLiquido = faturamentoLiquido;
    }

    public String getTroco() {
        return troco;
    }

    public void setTroco(String troco) {
        this.troco = troco;
    }

    public String getRecebimentoPospago() {
        return recebimentoPospago;
    }

    public void setRecebimentoPospago(String recebimentoPospago) {
        this.recebimentoPospago = recebimentoPospago;
    }

    public String getSangria() {
        return sangria;
    }

    public void setSangria(String sangria) {
        this.sangria = sangria;
    }

    public String getEstornoDinheiro() {
        return estornoDinheiro;
    }

    public void setEstornoDinheiro(String estornoDinheiro) {
        this.estornoDinheiro = estornoDinheiro;
    }

    public String getTotalEmCaixa() {
        return totalEmCaixa;
    }

    public void setTotalEmCaixa(String totalEmCaixa) {
        this.totalEmCaixa = totalEmCaixa;
    }
    
}
