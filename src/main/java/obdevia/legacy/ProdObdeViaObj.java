/*
 * Holds one invoice item's stock and tax inputs as plain mutable state. It carries the invoice and
 * product ids with a quantity, and the ICMS and ICMS-ST bases, rates, reductions and margin. For
 * each of PIS, COFINS and IPI it carries a group name, a percentage rate and a rate in reais.
 * Nothing is validated or derived: each getter returns its field, and each setter overwrites it,
 * so callers may fill it field by field in any order. Unset String and BigDecimal fields read as
 * null, and unset int fields read as 0.
 */
package obdevia.legacy;

import java.math.BigDecimal;

public class ProdObdeViaObj {
    // ESTOQUE
    private int idNotaFiscal;
    /**
     * Both ids are primitive ints, so an id that was never set reads as 0 rather than null, and
     * callers cannot tell it apart from an explicit id of 0.
     */
    private int idProduto;
    /**
     * BigDecimal keeps the quantity exact, with no binary rounding; it stays null until set.
     */
    private BigDecimal quantidade;

    // ICMS 
    private String ncm;                         // ex: 84713000
    /**
     * An origin that was never set reads as 0, which also lies inside the 0 to 8 range, so an
     * unset origin looks like an explicit 0.
     */
    private int origem;                         // 0 a 8
    /**
     * Monetary values and both ICMS bases are stored exactly as given; no field here is computed
     * from the others.
     */
    private BigDecimal valorInit;
    private BigDecimal valorTotal;
    private BigDecimal bcIcms;
    private BigDecimal bcIcmsSt;

    /**
     * A String, so a code such as "00" stays distinct from "0".
     */
    private String cst;                         // ex: 00,60,20...
    private BigDecimal aliqIcms;                // ex: 18.00 (%)

    /**
     * Defaults to 0, which is the first entry of the list it indexes, so leaving it unset silently
     * selects that first entry.
     */
    private int indexModDetBcIcms;             // índice da lista (0..)
    private BigDecimal reducaoBcIcms;           // %

    private BigDecimal aliqIcmsSt;
    /**
     * Defaults to 0 in the same way as the ICMS index above.
     */
    private int indexModDetBcIcmsSt;
    private BigDecimal reducaoBcIcmsSt;
    private BigDecimal margValorAdicSt;

    // PIS (grupo e alíquotas)
    private String grupoPis;                    // ex: "PIS ALIQ"
    /**
     * Each tax group has both a percentage rate and a rate in reais; nothing here stops both from
     * being set, or requires either.
     */
    private BigDecimal aliqPercentualPis;       // %
    private BigDecimal aliqReaisPis;            // R$

    // COFINS
    private String grupoCofins;
    private BigDecimal aliqPercentualCofins;
    private BigDecimal aliqReaisCofins;

    // IPI
    private String grupoIpi;
    private BigDecimal aliqPercentualIpi;
    private BigDecimal aliqReaisIpi;

    // --- GETTERS E SETTERS ---
    public int getIdNotaFiscal() { return idNotaFiscal; }
    /**
     * Setters accept any value, including null, with no range checks. BigDecimal is immutable, so
     * keeping the caller's reference cannot let later changes leak in.
     */
    public void setIdNotaFiscal(int idNotaFiscal) { this.idNotaFiscal = idNotaFiscal; }

    public int getIdProduto() { return idProduto; }
    public void setIdProduto(int idProduto) { this.idProduto = idProduto; }

    public BigDecimal getQuantidade() { return quantidade; }
    public void setQuantidade(BigDecimal quantidade) { this.quantidade = quantidade; }
    
    public String getNcm() { return ncm; }
    public void setNcm(String ncm) { this.ncm = ncm; }

    public int getOrigem() { return origem; }
    public void setOrigem(int origem) { this.origem = origem; }

    public BigDecimal getValorInit() { return valorInit; }
    public void setValorInit(BigDecimal valorInit) { this.valorInit = valorInit; }

    public BigDecimal getValorTotal() { return valorTotal; }
    public void setValorTotal(BigDecimal valorTotal) { this.valorTotal = valorTotal; }

    public BigDecimal getBcIcms() { return bcIcms; }
    public void setBcIcms(BigDecimal bcIcms) { this.bcIcms = bcIcms; }

    public BigDecimal getBcIcmsSt() { return bcIcmsSt; }
    public void setBcIcmsSt(BigDecimal bcIcmsSt) { this.bcIcmsSt = bcIcmsSt; }

    public String getCst() { return cst; }
    public void setCst(String cst) { this.cst = cst; }

    public BigDecimal getAliqIcms() { return aliqIcms; }
    public void setAliqIcms(BigDecimal aliqIcms) { this.aliqIcms = aliqIcms; }

    public int getIndexModDetBcIcms() { return indexModDetBcIcms; }
    public void setIndexModDetBcIcms(int indexModDetBcIcms) { this.indexModDetBcIcms = indexModDetBcIcms; }

    public BigDecimal getReducaoBcIcms() { return reducaoBcIcms; }
    public void setReducaoBcIcms(BigDecimal reducaoBcIcms) { this.reducaoBcIcms = reducaoBcIcms; }

    public BigDecimal getAliqIcmsSt() { return aliqIcmsSt; }
    public void setAliqIcmsSt(BigDecimal aliqIcmsSt) { this.aliqIcmsSt = aliqIcmsSt; }

    public int getIndexModDetBcIcmsSt() { return indexModDetBcIcmsSt; }
    public void setIndexModDetBcIcmsSt(int indexModDetBcIcmsSt) { this.indexModDetBcIcmsSt = indexModDetBcIcmsSt; }

    public BigDecimal getReducaoBcIcmsSt() { return reducaoBcIcmsSt; }
    public void setReducaoBcIcmsSt(BigDecimal reducaoBcIcmsSt) { this.reducaoBcIcmsSt = reducaoBcIcmsSt; }

    public BigDecimal getMargValorAdicSt() { return margValorAdicSt; }
    public void setMargValorAdicSt(BigDecimal margValorAdicSt) { this.margValorAdicSt = margValorAdicSt; }

    public String getGrupoPis() { return grupoPis; }
    public void setGrupoPis(String grupoPis) { this.grupoPis = grupoPis; }

    public BigDecimal getAliqPercentualPis() { return aliqPercentualPis; }
    public void setAliqPercentualPis(BigDecimal aliqPercentualPis) { this.aliqPercentualPis = aliqPercentualPis; }

    public BigDecimal getAliqReaisPis() { return aliqReaisPis; }
    public void setAliqReaisPis(BigDecimal aliqReaisPis) { this.aliqReaisPis = aliqReaisPis; }

    public String getGrupoCofins() { return grupoCofins; }
    public void setGrupoCofins(String grupoCofins) { this.grupoCofins = grupoCofins; }

    public BigDecimal getAliqPercentualCofins() { return aliqPercentualCofins; }
    public void setAliqPercentualCofins(BigDecimal aliqPercentualCofins) { this.aliqPercentualCofins = aliqPercentualCofins; }

    public BigDecimal getAliqReaisCofins() { return aliqReaisCofins; }
    public void setAliqReaisCofins(BigDecimal aliqReaisCofins) { this.aliqReaisCofins = aliqReaisCofins; }

    public String getGrupoIpi() { return grupoIpi; }
    public void setGrupoIpi(String grupoIpi) { this.grupoIpi = grupoIpi; }

    public BigDecimal getAliqPercentualIpi() { return aliqPercentualIpi; }
    public void setAliqPercentualIpi(BigDecimal aliqPercentualIpi) { this.aliqPercentualIpi = aliqPercentualIpi; }

    public BigDecimal getAliqReaisIpi() { return aliqReaisIpi; }
    public void setAliqReaisIpi(BigDecimal aliqReaisIpi) { this.aliqReaisIpi = aliqReaisIpi; }
    
}
