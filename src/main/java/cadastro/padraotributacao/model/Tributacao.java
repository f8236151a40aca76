/*
 * Holds one set of default tax values. The three BigDecimal rates are never null, because the
 * constructor and every setter pass them through valorOuZero, turning null into zero. The PIS and
 * COFINS group fields are plain ints with no range check.
 */
package cadastro.padraotributacao.model;

import java.math.BigDecimal;

public class Tributacao {

    private BigDecimal icms;
    private int pisGrupo;
    private BigDecimal pis;
    private int cofinsGrupo;
    private BigDecimal cofins;

    public Tributacao(BigDecimal icms, int pisGrupo, BigDecimal pis, int cofinsGrupo, BigDecimal cofins) {
        this.icms = valorOuZero(icms);
        this.pisGrupo = pisGrupo;
        this.pis = valorOuZero(pis);
        this.cofinsGrupo = cofinsGrupo;
        this.cofins = valorOuZero(cofins);
    }

    /**
     * Builds an all-zero instance, used by the DAO as the result when no row exists.
     */
    public Tributacao() {
        this(BigDecimal.ZERO, 0, BigDecimal.ZERO, 0, BigDecimal.ZERO);
    }

    /**
     * For example, null yields BigDecimal.ZERO, while a non-null value such as 18 is returned as
     * the same instance.
     */
    public static BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    public BigDecimal getIcms() {
        return icms;
    }

    public void setIcms(BigDecimal icms) {
        this.icms = valorOuZero(icms);
    }

    public int getPisGrupo() {
        return pisGrupo;
    }

    public void setPisGrupo(int pisGrupo) {
        this.pisGrupo = pisGrupo;
    }

    public BigDecimal getPis() {
        return pis;
    }

    public void setPis(BigDecimal pis) {
        this.pis = valorOuZero(pis);
    }

    public int getCofinsGrupo() {
        return cofinsGrupo;
    }

    public void setCofinsGrupo(int cofinsGrupo) {
        this.cofinsGrupo = cofinsGrupo;
    }

    public BigDecimal getCofins() {
        return cofins;
    }

    public void setCofins(BigDecimal cofins) {
        this.cofins = valorOuZero(cofins);
    }

}
