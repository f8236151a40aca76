/*
 * Plain data holder for one card payment installment. It carries the gross amount, the net amount,
 * the machine fee, the card type, the machine, the due date and a note. It implements Cloneable so
 * installment lists can be copied without the copies sharing a mutable Date.
 */
package core.carrinho.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Uma parcela de pagamento em cartão: valores bruto e líquido, taxa da máquina, forma
 * (débito/crédito), máquina, vencimento (compensação) e observação.
 */
public class ListCartao implements Cloneable {

    /**
     * The gross amount, net amount and fee are each set on their own. This class does not compute
     * the net from the gross and the fee, and does not check that they agree.
     */
    private BigDecimal valorBruto;
    private BigDecimal valorLiquido;
    private BigDecimal taxa;
    /**
     * The payment form and the machine are free-text Strings.
     */
    private String formaPagamento;
    private String maquina;
    /**
     * java.util.Date is mutable, so clone gives the copy its own instance.
     */
    private Date dataVencimento;
    private String obs;

    public BigDecimal getValorBruto() {
        return valorBruto;
    }

    public void setValorBruto(BigDecimal valorBruto) {
        this.valorBruto = valorBruto;
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(BigDecimal valorLiquido) {
        this.valorLiquido = valorLiquido;
    }

    public BigDecimal getTaxa() {
        return taxa;
    }

    public void setTaxa(BigDecimal taxa) {
        this.taxa = taxa;
    }

    public String getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(String formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public String getMaquina() {
        return maquina;
    }

    public void setMaquina(String maquina) {
        this.maquina = maquina;
    }

    public Date getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(Date dataVencimento) {
        // Stores the caller's Date object itself, so later changes to that object show up here.
        this.dataVencimento = dataVencimento;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    /**
     * Cópia independente: as datas, mutáveis, são copiadas; os demais valores são imutáveis.
     */
    @Override
    public ListCartao clone() {
        try {
            ListCartao copia = (ListCartao) super.clone();
            // A null due date stays null in the copy. Otherwise the copy gets its own Date, so
            // changing one installment's date does not touch the other.
            copia.dataVencimento = dataVencimento == null ? null : (Date) dataVencimento.clone();
            return copia;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable, so reaching it is treated as
            // a broken assumption.
            throw new AssertionError(e);
        }
    }
}
