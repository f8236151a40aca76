/*
 * Holds six BigDecimal totals, one for each payment kind, for the cash report.
 * FechamentoCaixaObjeto creates one in its constructor.
 */
package impressao.caixa;

import java.math.BigDecimal;

public class DemonstrativoCaixaObjeto {

    /**
     * Every total starts at BigDecimal.ZERO, so a getter returns a number even if its setter is
     * never called. The setters store what they are given, so passing null replaces the zero with
     * null.
     */
    private BigDecimal posPago = BigDecimal.ZERO;
    private BigDecimal transfBancaria = BigDecimal.ZERO;
    private BigDecimal vrva = BigDecimal.ZERO;
    private BigDecimal credito = BigDecimal.ZERO;
    private BigDecimal debito = BigDecimal.ZERO;
    private BigDecimal dinheiro = BigDecimal.ZERO;

    public BigDecimal getPosPago() {
        return posPago;
    }

    public void setPosPago(BigDecimal posPago) {
        this.posPago = posPago;
    }

    public BigDecimal getTransfBancaria() {
        return transfBancaria;
    }

    public void setTransfBancaria(BigDecimal transfBancaria) {
        this.transfBancaria = transfBancaria;
    }

    public BigDecimal getVrva() {
        return vrva;
    }

    public void setVrva(BigDecimal vrva) {
        this.vrva = vrva;
    }

    public BigDecimal getCredito() {
        return credito;
    }

    public void setCredito(BigDecimal credito) {
        this.credito = credito;
    }

    public BigDecimal getDebito() {
        return debito;
    }

    public void setDebito(BigDecimal debito) {
        this.debito = debito;
    }

    public BigDecimal getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(BigDecimal dinheiro) {
        this.dinheiro = dinheiro;
    }
}
