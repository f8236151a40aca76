/*
 * Holds ten BigDecimal amounts for a cash closing, arranged as two groups of five payment kinds:
 * values with the suffix Inf and values with the suffix Quebra. Every amount starts at
 * BigDecimal.ZERO. Nothing here computes the Quebra values from the Inf ones, so callers set both
 * groups.
 */
package impressao.caixa;

import java.math.BigDecimal;

public class FechamentoObjeto {

    /**
     * These five kinds (transfBancaria, vr, debito, credito, dinheiro) differ from
     * DemonstrativoCaixaObjeto, which has posPago and names its kind vrva.
     */
    private BigDecimal transfBancariaInf = BigDecimal.ZERO;
    private BigDecimal vrInf = BigDecimal.ZERO;
    private BigDecimal debitoInf = BigDecimal.ZERO;
    private BigDecimal creditoInf = BigDecimal.ZERO;
    private BigDecimal dinheiroInf = BigDecimal.ZERO;
    /**
     * Each Quebra field pairs by kind with an Inf field above. Both start at zero, so an amount
     * that is never set reads as 0.
     */
    private BigDecimal transfBancariaQuebra = BigDecimal.ZERO;
    private BigDecimal vrQuebra = BigDecimal.ZERO;
    private BigDecimal debitoQuebra = BigDecimal.ZERO;
    private BigDecimal creditoQuebra = BigDecimal.ZERO;
    private BigDecimal dinheiroQuebra = BigDecimal.ZERO;

    public BigDecimal getTransfBancariaInf() {
        return transfBancariaInf;
    }

    /**
     * Stores its argument as given. A null here replaces the default zero with null.
     */
    public void setTransfBancariaInf(BigDecimal transfBancariaInf) {
        this.transfBancariaInf = transfBancariaInf;
    }

    public BigDecimal getVrInf() {
        return vrInf;
    }

    public void setVrInf(BigDecimal vrInf) {
        this.vrInf = vrInf;
    }

    public BigDecimal getDebitoInf() {
        return debitoInf;
    }

    public void setDebitoInf(BigDecimal debitoInf) {
        this.debitoInf = debitoInf;
    }

    public BigDecimal getCreditoInf() {
        return creditoInf;
    }

    public void setCreditoInf(BigDecimal creditoInf) {
        this.creditoInf = creditoInf;
    }

    public BigDecimal getDinheiroInf() {
        return dinheiroInf;
    }

    public void setDinheiroInf(BigDecimal dinheiroInf) {
        this.dinheiroInf = dinheiroInf;
    }
    /**
     * This getter and those below only return the stored value and do no arithmetic.
     */
    public BigDecimal getTransfBancariaQuebra() {
        return transfBancariaQuebra;
    }

    public void setTransfBancariaQuebra(BigDecimal transfBancariaQuebra) {
        this.transfBancariaQuebra = transfBancariaQuebra;
    }

    public BigDecimal getVrQuebra() {
        return vrQuebra;
    }

    public void setVrQuebra(BigDecimal vrQuebra) {
        this.vrQuebra = vrQuebra;
    }

    public BigDecimal getDebitoQuebra() {
        return debitoQuebra;
    }

    public void setDebitoQuebra(BigDecimal debitoQuebra) {
        this.debitoQuebra = debitoQuebra;
    }

    public BigDecimal getCreditoQuebra() {
        return creditoQuebra;
    }

    public void setCreditoQuebra(BigDecimal creditoQuebra) {
        this.creditoQuebra = creditoQuebra;
    }

    public BigDecimal getDinheiroQuebra() {
        return dinheiroQuebra;
    }

    public void setDinheiroQuebra(BigDecimal dinheiroQuebra) {
        this.dinheiroQuebra = dinheiroQuebra;
    }
}
