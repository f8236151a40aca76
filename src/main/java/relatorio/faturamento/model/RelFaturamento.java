/*
 * Carries the totals of a billing report for one period label: the amounts split by payment form,
 * adjustment sums, an order count and the orders behind them in an observable list. Every amount
 * starts at BigDecimal.ZERO, so callers can accumulate with add at once. Three values are computed
 * on each read instead of stored: the twelve credit slots summed, a card total built on that sum,
 * and the average ticket from faturamento and the order count. Nothing keeps the stored totals
 * consistent with one another or with the list; each is set on its own.
 */
package relatorio.faturamento.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RelFaturamento {

    /**
     * Period label kept as plain text; nothing here parses or formats it.
     */
    private String dataHora;
    /**
     * getCredito, getCartao and getTicketMedio rely on these zero defaults; a setter given null
     * makes those sums throw NullPointerException.
     */
    private BigDecimal faturamentoBruto = BigDecimal.ZERO;
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal pospago = BigDecimal.ZERO;
    private BigDecimal banco = BigDecimal.ZERO;
    private BigDecimal valeAlimentacao = BigDecimal.ZERO;
    private BigDecimal valeRefeicao = BigDecimal.ZERO;
    /**
     * Twelve credit slots held apart and added together only in getCredito.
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
     * faturamento, not faturamentoBruto, is the dividend in getTicketMedio.
     */
    private BigDecimal faturamento = BigDecimal.ZERO;
    private BigDecimal somaAcresc = BigDecimal.ZERO;
    private BigDecimal somaDesc = BigDecimal.ZERO;
    private BigDecimal debito = BigDecimal.ZERO;
    private BigDecimal valorLiq = BigDecimal.ZERO;

    /**
     * Divisor in getTicketMedio; a count of zero or below yields a zero ticket instead of a
     * division.
     */
    private int quantidadePedidos;

    /**
     * Starts as an empty observable list, so getListaPedido returns null only after setListaPedido
     * is given null.
     */
    private ObservableList<RegistroFaturamento> listaPedido = FXCollections.observableArrayList();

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

    public BigDecimal getBanco() {
        return banco;
    }

    /**
     * The parameter is named cheque, but the value is stored in banco.
     */
    public void setBanco(BigDecimal cheque) {
        this.banco = cheque;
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

    public int getQuantidadePedidos() {
        return quantidadePedidos;
    }

    public void setQuantidadePedidos(int quantidadePedidos) {
        this.quantidadePedidos = quantidadePedidos;
    }

    /**
     * Average per order: faturamento divided by quantidadePedidos, rounded to 2 decimals half-up.
     * For example, 100.00 over 3 orders gives 33.33, and 0.05 over 2 gives 0.025, which rounds to
     * 0.03.
     */
    public BigDecimal getTicketMedio() {
        // Without this guard, divide would throw ArithmeticException when there are no orders.
        if (quantidadePedidos <= 0) {
            return BigDecimal.ZERO;
        }
        return faturamento.divide(BigDecimal.valueOf(quantidadePedidos), 2, RoundingMode.HALF_UP);
    }

    /**
     * Returns the live list, so entries added by callers change this report directly.
     */
    public ObservableList<RegistroFaturamento> getListaPedido() {
        return listaPedido;
    }

    /**
     * Swaps the reference; listeners attached to the previous list stay on that list.
     */
    public void setListaPedido(ObservableList<RegistroFaturamento> listaPedido) {
        this.listaPedido = listaPedido;
    }

    /**
     * Sum of credito1 to credito12 on each call. With 50 in credito1, 30 in credito3 and the rest
     * zero, the result is 80.
     */
    public BigDecimal getCredito() {
        return credito1.add(credito2).add(credito3).add(credito4).add(credito5).add(credito6).add(credito7).add(credito8).add(credito9).add(credito10).add(credito11).add(credito12);
    }

    /**
     * Card total: debito plus every credit slot plus valeAlimentacao and valeRefeicao, leaving out
     * dinheiro, pospago and banco. With debito 10, credits 80 and 5 in each voucher, the result is
     * 100.
     */
    public BigDecimal getCartao() {
        return debito.add(getCredito()).add(valeAlimentacao).add(valeRefeicao);
    }

}
