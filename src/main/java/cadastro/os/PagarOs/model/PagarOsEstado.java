/*
 * Mutable state of one order-of-service payment: ids, totals, discount, running amounts per
 * payment method, what is still owed, change and cash kept. Every BigDecimal setter turns null
 * into zero and the string setters turn null into "", so getters never return null. The three
 * lists keep the individual card, bank and post-paid results; callers can only add non-null
 * entries, read read-only views or clear them. Derived values such as faltaReceber, troco and
 * dinheiroReal are not computed here; PagarOsService recomputes them after each change.
 */
package cadastro.os.PagarOs.model;

import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PagarOsEstado {
    private String idOs = "";
    private String idsPedidosVinculados = "";
    /**
     * Sum of the linked orders, which is part of the gross amount.
     */
    private BigDecimal valorTotalPedidos = BigDecimal.ZERO;
    /**
     * Order-of-service amount without the linked orders and before discount; the discount is
     * checked against this value.
     */
    private BigDecimal liquidoOs = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    /**
     * liquidoOs minus the discount.
     */
    private BigDecimal valorLiquidoOs = BigDecimal.ZERO;
    /**
     * valorTotalPedidos plus valorLiquidoOs; it starts as the gross amount and every summary is
     * computed against it.
     */
    private BigDecimal valorTotalAReceber = BigDecimal.ZERO;
    /**
     * Running totals per method; each registered payment adds to one of these.
     */
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal cartao = BigDecimal.ZERO;
    private BigDecimal banco = BigDecimal.ZERO;
    private BigDecimal pospago = BigDecimal.ZERO;
    /**
     * As computed by PagarOsService, at most one of faltaReceber and troco is positive: one holds
     * the shortfall, the other the overpayment.
     */
    private BigDecimal faltaReceber = BigDecimal.ZERO;
    private BigDecimal troco = BigDecimal.ZERO;
    /**
     * Cash actually kept, e.g. 500 paid in cash with 50 of change gives 450.
     */
    private BigDecimal dinheiroReal = BigDecimal.ZERO;
    /**
     * Last method registered or cancelled; a null argument to the setter resets it to DINHEIRO.
     */
    private FormaPagamento formaPagamento = FormaPagamento.DINHEIRO;
    /**
     * Individual results behind the card, bank and post-paid totals; cancelling a method in
     * PagarOsService clears the matching list.
     */
    private final List<PagarCartaoResultado> pagamentosCartao = new ArrayList<>();
    private final List<PagarBancoRetorno> pagamentosBanco = new ArrayList<>();
    private final List<ResultadoPospago> pagamentosPospago = new ArrayList<>();

    public String getIdOs() {
        return idOs;
    }

    public void setIdOs(String idOs) {
        this.idOs = idOs == null ? "" : idOs;
    }

    public String getIdsPedidosVinculados() {
        return idsPedidosVinculados;
    }

    public void setIdsPedidosVinculados(String idsPedidosVinculados) {
        this.idsPedidosVinculados = idsPedidosVinculados == null ? "" : idsPedidosVinculados;
    }

    public BigDecimal getValorTotalPedidos() {
        return valorTotalPedidos;
    }

    public void setValorTotalPedidos(BigDecimal valorTotalPedidos) {
        this.valorTotalPedidos = valor(valorTotalPedidos);
    }

    public BigDecimal getLiquidoOs() {
        return liquidoOs;
    }

    public void setLiquidoOs(BigDecimal liquidoOs) {
        this.liquidoOs = valor(liquidoOs);
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = valor(desconto);
    }

    public BigDecimal getValorLiquidoOs() {
        return valorLiquidoOs;
    }

    public void setValorLiquidoOs(BigDecimal valorLiquidoOs) {
        this.valorLiquidoOs = valor(valorLiquidoOs);
    }

    public BigDecimal getValorTotalAReceber() {
        return valorTotalAReceber;
    }

    public void setValorTotalAReceber(BigDecimal valorTotalAReceber) {
        this.valorTotalAReceber = valor(valorTotalAReceber);
    }

    public BigDecimal getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(BigDecimal dinheiro) {
        this.dinheiro = valor(dinheiro);
    }

    public BigDecimal getCartao() {
        return cartao;
    }

    public void setCartao(BigDecimal cartao) {
        this.cartao = valor(cartao);
    }

    public BigDecimal getBanco() {
        return banco;
    }

    public void setBanco(BigDecimal banco) {
        this.banco = valor(banco);
    }

    public BigDecimal getPospago() {
        return pospago;
    }

    public void setPospago(BigDecimal pospago) {
        this.pospago = valor(pospago);
    }

    public BigDecimal getFaltaReceber() {
        return faltaReceber;
    }

    public void setFaltaReceber(BigDecimal faltaReceber) {
        this.faltaReceber = valor(faltaReceber);
    }

    public BigDecimal getTroco() {
        return troco;
    }

    public void setTroco(BigDecimal troco) {
        this.troco = valor(troco);
    }

    public BigDecimal getDinheiroReal() {
        return dinheiroReal;
    }

    public void setDinheiroReal(BigDecimal dinheiroReal) {
        this.dinheiroReal = valor(dinheiroReal);
    }

    public FormaPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamento formaPagamento) {
        this.formaPagamento = formaPagamento == null ? FormaPagamento.DINHEIRO : formaPagamento;
    }

    public void adicionarPagamentoCartao(PagarCartaoResultado pagamento) {
        // Null results are skipped so the lists never hold null.
        if (pagamento != null) {
            pagamentosCartao.add(pagamento);
        }
    }

    public List<PagarCartaoResultado> getPagamentosCartao() {
        // The view cannot be modified, but it reflects later additions and clears.
        return Collections.unmodifiableList(pagamentosCartao);
    }

    public void limparPagamentosCartao() {
        pagamentosCartao.clear();
    }

    public void adicionarPagamentoBanco(PagarBancoRetorno pagamento) {
        if (pagamento != null) {
            pagamentosBanco.add(pagamento);
        }
    }

    public List<PagarBancoRetorno> getPagamentosBanco() {
        return Collections.unmodifiableList(pagamentosBanco);
    }

    public void limparPagamentosBanco() {
        pagamentosBanco.clear();
    }

    public void adicionarPagamentoPospago(ResultadoPospago pagamento) {
        if (pagamento != null) {
            pagamentosPospago.add(pagamento);
        }
    }

    public List<ResultadoPospago> getPagamentosPospago() {
        return Collections.unmodifiableList(pagamentosPospago);
    }

    public void limparPagamentosPospago() {
        pagamentosPospago.clear();
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
