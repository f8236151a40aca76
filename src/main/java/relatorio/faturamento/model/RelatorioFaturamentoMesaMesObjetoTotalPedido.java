/*
 * Holds one set of period totals split by payment form, along with a plain list of
 * RelatorioFaturamentoMesaMesObjetoPedido entries. Its amount fields mirror those of
 * RelFaturamento, with cheque where that class has banco, but it has no order count and computes
 * nothing. There are no summed credit, card or average-ticket getters, so any such figure must be
 * built by the caller from the individual getters. Every amount starts at BigDecimal.ZERO and
 * changes only through its setter.
 */
package relatorio.faturamento.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RelatorioFaturamentoMesaMesObjetoTotalPedido {

    /**
     * Period label stored as given, without parsing or validation.
     */
    private String dataHora;
    /**
     * The zero defaults let callers accumulate with getX().add(value) followed by setX without a
     * null check; passing null to a setter removes that guarantee for that field.
     */
    private BigDecimal faturamentoBruto = BigDecimal.ZERO;
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal pospago = BigDecimal.ZERO;
    /**
     * Named cheque here, while the matching field in RelFaturamento is banco, so code copying
     * between the two classes has to map that name.
     */
    private BigDecimal cheque = BigDecimal.ZERO;
    private BigDecimal valeAlimentacao = BigDecimal.ZERO;
    private BigDecimal valeRefeicao = BigDecimal.ZERO;
    /**
     * Twelve separate credit slots; no method in this class adds them up.
     */
    private BigDecimal credito1 = BigDecimal.ZERO;
    private BigDecimal credito2 = BigDecimal.ZERO;
    private BigDecimal credito3 = BigDecimal.ZERO;
    private BigDecimal credito4 = BigDecimal.ZERO;
    private BigDecimal credito5 = BigDecimal.ZERO;
    private BigDecimal credito6 = BigDecimal.ZERO;
    private BigDecimal credito7 = BigDecimal.ZERO;
    private BigDecimal credito8 = BigDecimal.ZERO;
    private BigDecimal credito9 = BigDecimal.ZERO;
    private BigDecimal credito10 = BigDecimal.ZERO;
    private BigDecimal credito11 = BigDecimal.ZERO;
    private BigDecimal credito12 = BigDecimal.ZERO;
    /**
     * faturamento and faturamentoBruto are independent values; neither is derived from the other
     * or from the entries in listaPedido.
     */
    private BigDecimal faturamento = BigDecimal.ZERO;
    /**
     * somaAcresc, somaDesc and valorLiq are likewise kept exactly as set, with no check that they
     * agree with the other amounts.
     */
    private BigDecimal somaAcresc = BigDecimal.ZERO;
    private BigDecimal somaDesc = BigDecimal.ZERO;
    private BigDecimal debito = BigDecimal.ZERO;
    private BigDecimal valorLiq = BigDecimal.ZERO;

    /**
     * Starts as an empty ArrayList rather than an observable list, so changes to it notify no
     * listener.
     */
    private List<RelatorioFaturamentoMesaMesObjetoPedido> listaPedido = new ArrayList<>();

    public String getDataHora() {
        return dataHora;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    public BigDecimal getFaturamentoBruto() {
        return faturamentoBruto;
    }

    public void setFaturamentoBruto(BigDecimal faturamentoBruto) {
        this.faturamentoBruto = faturamentoBruto;
    }

    public BigDecimal getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(BigDecimal dinheiro) {
        this.dinheiro = dinheiro;
    }

    public BigDecimal getPospago() {
        return pospago;
    }

    public void setPospago(BigDecimal pospago) {
        this.pospago = pospago;
    }

    public BigDecimal getCheque() {
        return cheque;
    }

    public void setCheque(BigDecimal cheque) {
        this.cheque = cheque;
    }

    public BigDecimal getValeAlimentacao() {
        return valeAlimentacao;
    }

    public void setValeAlimentacao(BigDecimal valeAlimentacao) {
        this.valeAlimentacao = valeAlimentacao;
    }

    public BigDecimal getValeRefeicao() {
        return valeRefeicao;
    }

    public void setValeRefeicao(BigDecimal valeRefeicao) {
        this.valeRefeicao = valeRefeicao;
    }

    public BigDecimal getCredito1() {
        return credito1;
    }

    public void setCredito1(BigDecimal credito1) {
        this.credito1 = credito1;
    }

    public BigDecimal getCredito2() {
        return credito2;
    }

    public void setCredito2(BigDecimal credito2) {
        this.credito2 = credito2;
    }

    public BigDecimal getCredito3() {
        return credito3;
    }

    public void setCredito3(BigDecimal credito3) {
        this.credito3 = credito3;
    }

    public BigDecimal getCredito4() {
        return credito4;
    }

    public void setCredito4(BigDecimal credito4) {
        this.credito4 = credito4;
    }

    public BigDecimal getCredito5() {
        return credito5;
    }

    public void setCredito5(BigDecimal credito5) {
        this.credito5 = credito5;
    }

    public BigDecimal getCredito6() {
        return credito6;
    }

    public void setCredito6(BigDecimal credito6) {
        this.credito6 = credito6;
    }

    public BigDecimal getCredito7() {
        return credito7;
    }

    public void setCredito7(BigDecimal credito7) {
        this.credito7 = credito7;
    }

    public BigDecimal getCredito8() {
        return credito8;
    }

    public void setCredito8(BigDecimal credito8) {
        this.credito8 = credito8;
    }

    public BigDecimal getCredito9() {
        return credito9;
    }

    public void setCredito9(BigDecimal credito9) {
        this.credito9 = credito9;
    }

    public BigDecimal getCredito10() {
        return credito10;
    }

    public void setCredito10(BigDecimal credito10) {
        this.credito10 = credito10;
    }

    public BigDecimal getCredito11() {
        return credito11;
    }

    public void setCredito11(BigDecimal credito11) {
        this.credito11 = credito11;
    }

    public BigDecimal getCredito12() {
        return credito12;
    }

    public void setCredito12(BigDecimal credito12) {
        this.credito12 = credito12;
    }

    public BigDecimal getFaturamento() {
        return faturamento;
    }

    public void setFaturamento(BigDecimal faturamento) {
        this.faturamento = faturamento;
    }

    public BigDecimal getSomaAcresc() {
        return somaAcresc;
    }

    public void setSomaAcresc(BigDecimal somaAcresc) {
        this.somaAcresc = somaAcresc;
    }

    public BigDecimal getSomaDesc() {
        return somaDesc;
    }

    public void setSomaDesc(BigDecimal somaDesc) {
        this.somaDesc = somaDesc;
    }

    public BigDecimal getDebito() {
        return debito;
    }

    public void setDebito(BigDecimal debito) {
        this.debito = debito;
    }

    public BigDecimal getValorLiq() {
        return valorLiq;
    }

    public void setValorLiq(BigDecimal valorLiq) {
        this.valorLiq = valorLiq;
    }

    /**
     * Returns the list itself, so callers add entries in place.
     */
    public List<RelatorioFaturamentoMesaMesObjetoPedido> getListaPedido() {
        return listaPedido;
    }

    /**
     * Replaces the reference wholesale; a null argument makes getListaPedido return null
     * afterwards.
     */
    public void setListaPedido(List<RelatorioFaturamentoMesaMesObjetoPedido> listaPedido) {
        this.listaPedido = listaPedido;
    }

}
