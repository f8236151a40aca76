/*
 * Accumulates the money totals of a cash register summary as BigDecimal amounts and per-item
 * breakdown lists, then derives combined figures from them. The constructor starts every amount at
 * zero and every list empty, so the add methods and the derived getters can be called before any
 * setter. The add methods for single amounts sum into a running total, while the set methods
 * replace it outright, so a set after a series of adds discards those adds. The four list add
 * methods either merge an incoming entry into a matching one or append it. Derived getters such as
 * getSemEntrada compute on every call from the current fields.
 */
package impressao.caixa;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ResumoObjeto {

    private BigDecimal faturamento;
    private BigDecimal crediario;
    private BigDecimal faturamentoLiquido;
    private BigDecimal totalCredito;
    private BigDecimal troco;
    private BigDecimal recPosPago;
    private BigDecimal sangria;
    private BigDecimal totalEmCaixa;
    private BigDecimal totalBanco;
    private BigDecimal totalVr;
    private BigDecimal totalDebito;
    private BigDecimal totalDinheiro;
    private BigDecimal recBanco;
    private BigDecimal recCartaoVR;
    private BigDecimal recCartaoCredito;
    private BigDecimal recCartaoDebito;
    private BigDecimal recDinheiro;
    private BigDecimal estorno;
    private BigDecimal estornoDinheiro;
    private BigDecimal creditoLojaUtilizado;
    /**
     * These lists are handed out by their getters as the live objects, so changes made through a
     * getter's result alter this summary directly.
     */
    private ArrayList<DescricaoDemonstrativoCaixa> descBanco;
    private ArrayList<DescricaoDemonstrativoCaixa> descVr;
    private ArrayList<DescricaoDemonstrativoCaixa> descCredito;
    private ArrayList<DescricaoDemonstrativoCaixa> descDebito;

    /**
     * BigDecimal.ZERO is an immutable shared constant, so starting every field on it is harmless:
     * each add replaces the field with a new sum rather than changing ZERO.
     */
    public ResumoObjeto() {
        faturamento = BigDecimal.ZERO;
        crediario = BigDecimal.ZERO;
        faturamentoLiquido = BigDecimal.ZERO;
        totalCredito = BigDecimal.ZERO;
        troco = BigDecimal.ZERO;
        recPosPago = BigDecimal.ZERO;
        sangria = BigDecimal.ZERO;
        totalEmCaixa = BigDecimal.ZERO;
        totalBanco = BigDecimal.ZERO;
        totalVr = BigDecimal.ZERO;
        totalDebito = BigDecimal.ZERO;
        totalDinheiro = BigDecimal.ZERO;
        recBanco = BigDecimal.ZERO;
        recCartaoVR = BigDecimal.ZERO;
        recCartaoCredito = BigDecimal.ZERO;
        recCartaoDebito = BigDecimal.ZERO;
        recDinheiro = BigDecimal.ZERO;
        estorno = BigDecimal.ZERO;
        estornoDinheiro = BigDecimal.ZERO;
        creditoLojaUtilizado = BigDecimal.ZERO;
        descBanco = new ArrayList<DescricaoDemonstrativoCaixa>();
        descVr = new ArrayList<DescricaoDemonstrativoCaixa>();
        descCredito = new ArrayList<DescricaoDemonstrativoCaixa>();
        descDebito = new ArrayList<DescricaoDemonstrativoCaixa>();
    }

    /**
     * The argument is the receiver of add, so a null amount throws NullPointerException before the
     * total changes; otherwise a total of 10.00 plus 2.50 becomes 12.50.
     */
    public void addRecBanco(BigDecimal recBanco) {
        this.recBanco = recBanco.add(this.recBanco);
    }

    public void addRecCartaoDebito(BigDecimal recCartaoDebito) {
        this.recCartaoDebito = recCartaoDebito.add(this.recCartaoDebito);
    }

    public void addRecVr(BigDecimal recCartaoVR) {
        this.recCartaoVR = recCartaoVR.add(this.recCartaoVR);
    }

    public void addRecCredito(BigDecimal recCartaoCredito) {
        this.recCartaoCredito = recCartaoCredito.add(this.recCartaoCredito);
    }

    public void addRecDinheiro(BigDecimal dinheiro) {
        this.recDinheiro = dinheiro.add(this.recDinheiro);
    }

    public BigDecimal getFaturamento() {
        return faturamento;
    }

    public BigDecimal getTroco() {
        return troco;
    }

    public BigDecimal getRecPosPago() {
        return recPosPago;
    }

    public BigDecimal getSangria() {
        return sangria;
    }

    public BigDecimal getTotalEmCaixa() {
        return totalEmCaixa;
    }

    public void setFaturamento(BigDecimal faturamento) {
        this.faturamento = faturamento;
    }

    public void setTroco(BigDecimal troco) {
        this.troco = troco;
    }

    public void setRecPosPago(BigDecimal recPosPago) {
        this.recPosPago = recPosPago;
    }

    public void setSangria(BigDecimal sangria) {
        this.sangria = sangria;
    }

    public void setTotalEmCaixa(BigDecimal totalEmCaixa) {
        this.totalEmCaixa = totalEmCaixa;
    }

    public BigDecimal getFaturamentoLiquido() {
        return faturamentoLiquido;
    }

    public void setFaturamentoLiquido(BigDecimal faturamentoLiquido) {
        this.faturamentoLiquido = faturamentoLiquido;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescDebito() {
        return descDebito;
    }

    public BigDecimal getTotalDinheiro() {
        return totalDinheiro;
    }

    public BigDecimal getTotalDebito() {
        return totalDebito;
    }

    public BigDecimal getTotalCredito() {
        return totalCredito;
    }

    public BigDecimal getTotalVr() {
        return totalVr;
    }

    public BigDecimal getTotalBanco() {
        return totalBanco;
    }

    public BigDecimal getCrediario() {
        return crediario;
    }

    /**
     * Returns the same troco field as getTroco; no separate opening value is kept.
     */
    public BigDecimal getAberturaCaixa() {
        return troco;
    }

    public BigDecimal getEstorno() {
        return estorno;
    }

    public void setEstorno(BigDecimal estorno) {
        this.estorno = estorno;
    }

    public BigDecimal getEstornoDinheiro() {
        return estornoDinheiro;
    }

    public void setEstornoDinheiro(BigDecimal estornoDinheiro) {
        // Null becomes zero here so getSaidas can add this field without throwing; the other plain
        // setters store null as given, and a derived getter reading such a field, for example
        // getSaidas after setSangria(null), throws NullPointerException.
        this.estornoDinheiro = estornoDinheiro == null ? BigDecimal.ZERO : estornoDinheiro;
    }

    public BigDecimal getCreditoLojaUtilizado() {
        return creditoLojaUtilizado;
    }

    public void setCreditoLojaUtilizado(BigDecimal valor) {
        // Null becomes zero for the same reason, since getSemEntrada adds this field.
        this.creditoLojaUtilizado = valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Sum of crediario and creditoLojaUtilizado: with 50 and 20 it returns 70.
     */
    public BigDecimal getSemEntrada() {
        return crediario.add(creditoLojaUtilizado);
    }

    /**
     * Faturamento minus getSemEntrada: with faturamento 300 and the 70 above it returns 230; the
     * result goes negative when the deductions exceed faturamento.
     */
    public BigDecimal getRecebimentoVendas() {
        return faturamento.subtract(getSemEntrada());
    }

    /**
     * Troco plus recPosPago, for example 100 and 40 give 140.
     */
    public BigDecimal getOutrasEntradas() {
        return troco.add(recPosPago);
    }

    /**
     * Sangria plus estornoDinheiro, for example 80 and 15 give 95.
     */
    public BigDecimal getSaidas() {
        return sangria.add(estornoDinheiro);
    }

    public BigDecimal getRecDinheiro() {
        return recDinheiro;
    }

    public BigDecimal getRecCartaoDebito() {
        return recCartaoDebito;
    }

    /**
     * Replaces the running total built by addRecCartaoDebito, dropping every amount added before.
     */
    public void setRecCartaoDebito(BigDecimal recCartaoDebito) {
        this.recCartaoDebito = recCartaoDebito;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescCredito() {
        return descCredito;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescBanco() {
        return descBanco;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescVr() {
        return descVr;
    }

    public BigDecimal getRecCartaoVR() {
        return recCartaoVR;
    }

    public void setRecCartaoVR(BigDecimal recCartaoVR) {
        this.recCartaoVR = recCartaoVR;
    }

    public BigDecimal getRecCartaoCredito() {
        return recCartaoCredito;
    }

    public void setRecCartaoCredito(BigDecimal recCartaoCredito) {
        this.recCartaoCredito = recCartaoCredito;
    }

    public BigDecimal getRecBanco() {
        return recBanco;
    }

    /**
     * Writes recBanco, the same field addRecBanco accumulates and getRecBanco reads, replacing its
     * current total.
     */
    public void setRecCheque(BigDecimal recCheque) {
        this.recBanco = recCheque;
    }

    public void setTotalDinheiro(BigDecimal totalDinheiro) {
        this.totalDinheiro = totalDinheiro;
    }

    /**
     * Merges by id: each existing entry whose id matches gets the incoming valor added, and the
     * loop does not stop at the first match. Only when nothing matches is the incoming object
     * itself appended, so the caller's instance becomes part of the list and later merges change
     * its valor through setValor.
     */
    public void addVr(DescricaoDemonstrativoCaixa descVrV) {
        boolean go = true;
        for (DescricaoDemonstrativoCaixa vr : descVr) {
            if (vr.getId() == descVrV.getId()) {
                vr.setValor(vr.getValor().add(descVrV.getValor()));
                go = false;
            }
        }
        if (go) {
            descVr.add(descVrV);
        }

    }

    /**
     * Same merge rule as addVr, applied to descCredito.
     */
    public void addCredito(DescricaoDemonstrativoCaixa descCreditoV) {
        boolean go = true;
        for (DescricaoDemonstrativoCaixa credito : descCredito) {
            if (credito.getId() == descCreditoV.getId()) {
                credito.setValor(credito.getValor().add(descCreditoV.getValor()));
                go = false;
            }
        }
        if (go) {
            descCredito.add(descCreditoV);
        }

    }

    /**
     * Same merge rule as addVr, applied to descDebito.
     */
    public void addDebito(DescricaoDemonstrativoCaixa descDebitoV) {
        boolean go = true;
        for (DescricaoDemonstrativoCaixa debito : descDebito) {
            if (debito.getId() == descDebitoV.getId()) {
                debito.setValor(debito.getValor().add(descDebitoV.getValor()));
                go = false;
            }
        }
        if (go) {
            descDebito.add(descDebitoV);
        }

    }

    /**
     * Merges by name with equals instead of by id, so entries with different ids but the same name
     * are combined; an existing entry whose getNome returns null throws NullPointerException when
     * compared.
     */
    public void addDescBanco(DescricaoDemonstrativoCaixa descBancoV) {
        boolean go = true;
        for (DescricaoDemonstrativoCaixa banco : descBanco) {
            if (banco.getNome().equals(descBancoV.getNome())) {
                banco.setValor(banco.getValor().add(descBancoV.getValor()));
                go = false;
            }
        }
        if (go) {
            descBanco.add(descBancoV);
        }

    }

    /**
     * Adds to totalDinheiro, which is kept apart from the recDinheiro total that addRecDinheiro
     * builds.
     */
    public void addDinheiro(BigDecimal dinheiro) {
        this.totalDinheiro = dinheiro.add(this.totalDinheiro);
    }

    public void addTotalCredito(BigDecimal credito) {
        this.totalCredito = credito.add(this.totalCredito);
    }

    public void addTotalDebito(BigDecimal debito) {
        this.totalDebito = debito.add(this.totalDebito);
    }

    public void addTotalVr(BigDecimal vr) {
        this.totalVr = vr.add(this.totalVr);
    }

    public void addTotalBanco(BigDecimal banco) {
        this.totalBanco = banco.add(this.totalBanco);
    }

    /**
     * Accumulates into crediario, so it also raises getSemEntrada and lowers getRecebimentoVendas
     * by the same amount.
     */
    public void addTotalCrediario(BigDecimal crediario) {
        this.crediario = crediario.add(this.crediario);
    }

}
