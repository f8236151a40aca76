/*
 * Mutable holder for one SPED note item: every field is private and has a plain getter and setter,
 * and no method computes, validates or converts anything. Callers fill an instance field by field
 * and read it back when writing records, so any total or tax amount here is exactly what the
 * caller stored. String and BigDecimal fields stay null until set, while indEmit starts at 0.
 * Readers must therefore treat null as not filled rather than as zero.
 */
package financeiro.sped.objeto;

import java.math.BigDecimal;

/**
 * Item de nota do SPED (registros 0200, C170 e, somado, C190).
 */
public class Produto {

    /**
     * Item number kept as text and never parsed, so any numeric ordering of items is left to the
     * caller.
     */
    private String numItem;
    private String idProduto;
    private String codItem;
    private String nome;
    private String descrCompl;
    /**
     * Quantity and the amounts are BigDecimal with whatever scale the caller gave: 1.5 and 1.50
     * are equal by compareTo but not by equals.
     */
    private BigDecimal qtd;
    private String unid;
    /**
     * vlItem and vlDesc are stored separately and nothing here subtracts one from the other. An
     * item of 100.00 with a 5.00 discount keeps 100.00 in vlItem, so a net value has to be worked
     * out by the reader.
     */
    private BigDecimal vlItem;
    private BigDecimal vlDesc;
    private String indMov;
    private String origem;
    private String cstIcms;
    private String cfop;
    /**
     * The ICMS base, rate and value are independent fields. Nothing checks that vlIcms matches
     * vlBcIcms times aliqIcms over 100, so each of the three must be set on its own.
     */
    private BigDecimal vlBcIcms;
    private BigDecimal aliqIcms;
    private BigDecimal vlIcms;
    /**
     * The ST base, rate and value follow the same rule: they are stored as given and never
     * recomputed from each other.
     */
    private BigDecimal vlBcIcmsSt;
    private BigDecimal aliqSt;
    private BigDecimal vlIcmsSt;
    private String indApur;
    private String cstIpi;
    private BigDecimal vlBcIpi;
    private BigDecimal vlIpi;
    /**
     * PIS keeps both aliqPisPercentual and aliqPisReais. Both may be set at once, and this class
     * does not choose between them or zero the other.
     */
    private String cstPis;
    private BigDecimal vlBcPis;
    private BigDecimal aliqPisPercentual;
    private BigDecimal aliqPisReais;
    private BigDecimal vlPis;
    /**
     * COFINS mirrors the PIS fields one for one, with the same lack of cross-checks.
     */
    private String cstCofins;
    private BigDecimal vlBcCofins;
    private BigDecimal aliqCofinsPercentual;
    private BigDecimal aliqCofinsReais;
    private BigDecimal vlCofins;
    private String codCta;
    private String codObs;
    /**
     * vlOpr and vlRedBc are plain stored amounts. No summing across items happens in this class,
     * so any C190 total must be added up by whoever reads several instances.
     */
    private BigDecimal vlOpr;
    private BigDecimal vlRedBc;
    private String codSit;
    /**
     * indEmit is the only primitive field. It can never be null and reads 0 until set, so a stored
     * 0 looks the same as an unset value.
     */
    private int indEmit;
    private String codBarra;
    private String codNcm;
    private String cest;
    private String uf;

    public String getNumItem() {
        return numItem;
    }

    /**
     * Setters store the given reference unchanged, with no trim and no null check. An empty string
     * stays empty and a null clears the field.
     */
    public void setNumItem(String numItem) {
        this.numItem = numItem;
    }

    public String getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(String idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodItem() {
        return codItem;
    }

    public void setCodItem(String codItem) {
        this.codItem = codItem;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescrCompl() {
        return descrCompl;
    }

    public void setDescrCompl(String descrCompl) {
        this.descrCompl = descrCompl;
    }

    public BigDecimal getQtd() {
        return qtd;
    }

    /**
     * No scale, sign or range check: a negative or zero quantity is stored as passed.
     */
    public void setQtd(BigDecimal qtd) {
        this.qtd = qtd;
    }

    public String getUnid() {
        return unid;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public BigDecimal getVlItem() {
        return vlItem;
    }

    public void setVlItem(BigDecimal vlItem) {
        this.vlItem = vlItem;
    }

    public BigDecimal getVlDesc() {
        return vlDesc;
    }

    public void setVlDesc(BigDecimal vlDesc) {
        this.vlDesc = vlDesc;
    }

    public String getIndMov() {
        return indMov;
    }

    public void setIndMov(String indMov) {
        this.indMov = indMov;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getCstIcms() {
        return cstIcms;
    }

    public void setCstIcms(String cstIcms) {
        this.cstIcms = cstIcms;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public BigDecimal getVlBcIcms() {
        return vlBcIcms;
    }

    public void setVlBcIcms(BigDecimal vlBcIcms) {
        this.vlBcIcms = vlBcIcms;
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getVlIcms() {
        return vlIcms;
    }

    public void setVlIcms(BigDecimal vlIcms) {
        this.vlIcms = vlIcms;
    }

    public BigDecimal getVlBcIcmsSt() {
        return vlBcIcmsSt;
    }

    public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
        this.vlBcIcmsSt = vlBcIcmsSt;
    }

    public BigDecimal getAliqSt() {
        return aliqSt;
    }

    public void setAliqSt(BigDecimal aliqSt) {
        this.aliqSt = aliqSt;
    }

    public BigDecimal getVlIcmsSt() {
        return vlIcmsSt;
    }

    public void setVlIcmsSt(BigDecimal vlIcmsSt) {
        this.vlIcmsSt = vlIcmsSt;
    }

    public String getIndApur() {
        return indApur;
    }

    public void setIndApur(String indApur) {
        this.indApur = indApur;
    }

    public String getCstIpi() {
        return cstIpi;
    }

    public void setCstIpi(String cstIpi) {
        this.cstIpi = cstIpi;
    }

    public BigDecimal getVlBcIpi() {
        return vlBcIpi;
    }

    public void setVlBcIpi(BigDecimal vlBcIpi) {
        this.vlBcIpi = vlBcIpi;
    }

    public BigDecimal getVlIpi() {
        return vlIpi;
    }

    public void setVlIpi(BigDecimal vlIpi) {
        this.vlIpi = vlIpi;
    }

    public String getCstPis() {
        return cstPis;
    }

    public void setCstPis(String cstPis) {
        this.cstPis = cstPis;
    }

    public BigDecimal getVlBcPis() {
        return vlBcPis;
    }

    public void setVlBcPis(BigDecimal vlBcPis) {
        this.vlBcPis = vlBcPis;
    }

    public BigDecimal getAliqPisPercentual() {
        return aliqPisPercentual;
    }

    public void setAliqPisPercentual(BigDecimal aliqPisPercentual) {
        this.aliqPisPercentual = aliqPisPercentual;
    }

    public BigDecimal getAliqPisReais() {
        return aliqPisReais;
    }

    public void setAliqPisReais(BigDecimal aliqPisReais) {
        this.aliqPisReais = aliqPisReais;
    }

    public BigDecimal getVlPis() {
        return vlPis;
    }

    public void setVlPis(BigDecimal vlPis) {
        this.vlPis = vlPis;
    }

    public String getCstCofins() {
        return cstCofins;
    }

    public void setCstCofins(String cstCofins) {
        this.cstCofins = cstCofins;
    }

    public BigDecimal getVlBcCofins() {
        return vlBcCofins;
    }

    public void setVlBcCofins(BigDecimal vlBcCofins) {
        this.vlBcCofins = vlBcCofins;
    }

    public BigDecimal getAliqCofinsPercentual() {
        return aliqCofinsPercentual;
    }

    public void setAliqCofinsPercentual(BigDecimal aliqCofinsPercentual) {
        this.aliqCofinsPercentual = aliqCofinsPercentual;
    }

    public BigDecimal getAliqCofinsReais() {
        return aliqCofinsReais;
    }

    public void setAliqCofinsReais(BigDecimal aliqCofinsReais) {
        this.aliqCofinsReais = aliqCofinsReais;
    }

    public BigDecimal getVlCofins() {
        return vlCofins;
    }

    public void setVlCofins(BigDecimal vlCofins) {
        this.vlCofins = vlCofins;
    }

    public String getCodCta() {
        return codCta;
    }

    public void setCodCta(String codCta) {
        this.codCta = codCta;
    }

    public String getCodObs() {
        return codObs;
    }

    public void setCodObs(String codObs) {
        this.codObs = codObs;
    }

    public BigDecimal getVlOpr() {
        return vlOpr;
    }

    public void setVlOpr(BigDecimal vlOpr) {
        this.vlOpr = vlOpr;
    }

    public BigDecimal getVlRedBc() {
        return vlRedBc;
    }

    public void setVlRedBc(BigDecimal vlRedBc) {
        this.vlRedBc = vlRedBc;
    }

    public String getCodSit() {
        return codSit;
    }

    public void setCodSit(String codSit) {
        this.codSit = codSit;
    }

    public int getIndEmit() {
        return indEmit;
    }

    /**
     * Any int is accepted, and no set of allowed values is enforced here.
     */
    public void setIndEmit(int indEmit) {
        this.indEmit = indEmit;
    }

    public String getCodBarra() {
        return codBarra;
    }

    public void setCodBarra(String codBarra) {
        this.codBarra = codBarra;
    }

    public String getCodNcm() {
        return codNcm;
    }

    public void setCodNcm(String codNcm) {
        this.codNcm = codNcm;
    }

    public String getCest() {
        return cest;
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    public String getUf() {
        return uf;
    }

    /**
     * Stored as given, with no length check and no case normalisation.
     */
    public void setUf(String uf) {
        this.uf = uf;
    }
}
