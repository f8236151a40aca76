/*
 * Mutable record of one product: descriptive, stock, pricing, lot and tax values sit in plain
 * fields behind getter and setter pairs. No setter validates or converts its input, so most
 * getters return exactly what was stored. Three members derive values instead.
 * getProblemaLoteVenda turns null into an empty string, and temProblemaLoteVenda builds on it to
 * test for non-blank text. getLoteExibicao joins lote and validadeLote into one display string
 * through the shared static date formatter. A new instance has every reference field null, every
 * int zero and every boolean false.
 */
package norvotor.ui.util.pesquisa.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.ImageIcon;

public class ItemPesquisado {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every item;
     * the pattern prints a two-digit day, a two-digit month and a four-digit year separated by
     * slashes.
     */
    private static final DateTimeFormatter FORMATO_VALIDADE_LOTE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * These strings start as null; getters other than getProblemaLoteVenda hand null back
     * unchanged, so callers must check before calling methods on them.
     */
    private String codProduto;
    private String descricao;
    private String produto;
    private String aplicacao;
    private String fabricante;
    private String caracteristica;
    private String codBarras;
    private String localizacao;
    private String unidadeComercial;
    private String lote;
    private String estoque;
    private String balancaCheckout;
    private String problemaLoteVenda;
    /**
     * Stored as an immutable LocalDate and formatted only when getLoteExibicao builds its display
     * text; null means no validity is shown.
     */
    private LocalDate validadeLote;
    /**
     * Primitive ints default to 0 when never set, so an explicit 0 and an unset value read the
     * same.
     */
    private int tiposngpc;
    private int classesngpc;
    private int idProduto;
    /**
     * Boxed Integer lets null mean "not set", distinct from zero; unboxing a null value into an
     * int throws NullPointerException.
     */
    private Integer tipoReceituarioLorlanex;
    private Integer validadeReceitaLorlanexDias;
    /**
     * Primitive booleans read as false until a setter changes them.
     */
    private boolean revisaoRegraLorlanexPendente;
    private boolean atacado;
    private boolean imprimirCozinha;
    private boolean loteValidade;
    private boolean margemAutomaticaAtiva;
    /**
     * Monetary and quantity values start as null; arithmetic on an unset one throws
     * NullPointerException, and equals is scale-sensitive, so compare with compareTo.
     */
    private BigDecimal quantAtacado;
    private BigDecimal precoAtacado;
    private BigDecimal quantRef;
    private BigDecimal preco;
    private BigDecimal custoMedio;

    private BigDecimal margemAutomatica;
    /**
     * Held as strings, so any leading zeros survive and no numeric parsing happens here.
     */
    private String ncm;
    private String cest;
    private String cfop;
    private String origem;
    private String grupoTributario;
    private String idRef;
    private String codigoAnvisa;
    /**
     * Ties this model to Swing's ImageIcon; the getter returns the stored reference itself.
     */
    private ImageIcon imageIcon;
    private String cst;

    private String grupoPis;
    private String grupoCofins;
    private String grupoIpi;

    /**
     * Default to 0 when unset, which is indistinguishable from a stored index 0.
     */
    private int indexModDetBcIcms;
    private int indexModDetBcIcmsSt;

    /**
     * Rates and reductions are kept as given, with no range check or rounding applied by the
     * setters.
     */
    private BigDecimal aliqIcms;
    private BigDecimal reducaoBcIcms;
    private BigDecimal aliqIcmsSt;
    private BigDecimal reducaoBcIcmsSt;
    private BigDecimal margValorAdicSt;
    private BigDecimal aliqPercentualPis;
    private BigDecimal aliqReaisPis;
    private BigDecimal aliqPercentualCofins;
    private BigDecimal aliqReaisCofins;
    private BigDecimal aliqPercentualIpi;
    private BigDecimal aliqReaisIpi;
    private String cbenef;

    private String anp;
    private String descAnp;

    private boolean txServico;

    public boolean isTxServico() {
        return txServico;
    }

    public void setTxServico(boolean txServico) {
        this.txServico = txServico;
    }

    public String getCodProduto() {
        return codProduto;
    }

    public void setCodProduto(String codProduto) {
        this.codProduto = codProduto;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }

    public String getFabricante() {
        return fabricante;
    }

    public void setFabricante(String fabricante) {
        this.fabricante = fabricante;
    }

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public String getLocalizacao() {
        return localizacao;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    public String getUnidadeComercial() {
        return unidadeComercial;
    }

    public void setUnidadeComercial(String unidadeComercial) {
        this.unidadeComercial = unidadeComercial;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public LocalDate getValidadeLote() {
        return validadeLote;
    }

    public void setValidadeLote(LocalDate validadeLote) {
        this.validadeLote = validadeLote;
    }

    /**
     * Never returns null: an unset or null-assigned value comes back as an empty string.
     */
    public String getProblemaLoteVenda() {
        return problemaLoteVenda == null ? "" : problemaLoteVenda;
    }

    /**
     * Accepts null and stores it as-is; the getter above masks it.
     */
    public void setProblemaLoteVenda(String problemaLoteVenda) {
        this.problemaLoteVenda = problemaLoteVenda;
    }

    /**
     * Uses isBlank, so whitespace-only text counts as no problem: "   " gives false, while "
     * vencido " gives true.
     */
    public boolean temProblemaLoteVenda() {
        return !getProblemaLoteVenda().isBlank();
    }

    /**
     * Lote sem espaços nas pontas, seguido da validade quando houver lote e validade.
     */
    public String getLoteExibicao() {
        // A null lot is treated like an empty one, so the result is never null.
        String loteSeguro = lote == null ? "" : lote.trim();

        // A validity without a lot is never shown. A blank lot with a date returns "", and a lot "
        // L12 " with no date returns "L12".
        if (loteSeguro.isEmpty() || validadeLote == null) {
            return loteSeguro;
        }

        // The separator is a space, an em dash and a space, not an ASCII hyphen. With a date set,
        // "  L12 " becomes "L12 — " followed by the date as day/month/year.
        return loteSeguro + " — " + FORMATO_VALIDADE_LOTE.format(validadeLote);
    }

    /**
     * Stock arrives as text, so any numeric use needs parsing by the caller.
     */
    public String getEstoque() {
        return estoque;
    }

    public void setEstoque(String estoque) {
        this.estoque = estoque;
    }

    public String getBalancaCheckout() {
        return balancaCheckout;
    }

    public void setBalancaCheckout(String balancaCheckout) {
        this.balancaCheckout = balancaCheckout;
    }

    public int getTiposngpc() {
        return tiposngpc;
    }

    public void setTiposngpc(int tiposngpc) {
        this.tiposngpc = tiposngpc;
    }

    public int getClassesngpc() {
        return classesngpc;
    }

    public void setClassesngpc(int classesngpc) {
        this.classesngpc = classesngpc;
    }

    /**
     * May return null; assigning it to an int unboxes it and throws NullPointerException when
     * unset.
     */
    public Integer getTipoReceituarioLorlanex() {
        return tipoReceituarioLorlanex;
    }

    public void setTipoReceituarioLorlanex(Integer tipoReceituarioLorlanex) {
        this.tipoReceituarioLorlanex = tipoReceituarioLorlanex;
    }

    public Integer getValidadeReceitaLorlanexDias() {
        return validadeReceitaLorlanexDias;
    }

    public void setValidadeReceitaLorlanexDias(Integer validadeReceitaLorlanexDias) {
        this.validadeReceitaLorlanexDias = validadeReceitaLorlanexDias;
    }

    public boolean isRevisaoRegraLorlanexPendente() {
        return revisaoRegraLorlanexPendente;
    }

    public void setRevisaoRegraLorlanexPendente(boolean revisaoRegraLorlanexPendente) {
        this.revisaoRegraLorlanexPendente = revisaoRegraLorlanexPendente;
    }

    public String getCodigoAnvisa() {
        return codigoAnvisa;
    }

    public void setCodigoAnvisa(String codigoAnvisa) {
        this.codigoAnvisa = codigoAnvisa;
    }

    public boolean isAtacado() {
        return atacado;
    }

    public void setAtacado(boolean atacado) {
        this.atacado = atacado;
    }

    public boolean isImprimirCozinha() {
        return imprimirCozinha;
    }

    public void setImprimirCozinha(boolean imprimirCozinha) {
        this.imprimirCozinha = imprimirCozinha;
    }

    /**
     * This flag is not consulted by getLoteExibicao, which decides from lote and validadeLote
     * alone.
     */
    public boolean isLoteValidade() {
        return loteValidade;
    }

    public void setLoteValidade(boolean loteValidade) {
        this.loteValidade = loteValidade;
    }

    public boolean isMargemAutomaticaAtiva() {
        return margemAutomaticaAtiva;
    }

    public void setMargemAutomaticaAtiva(boolean margemAutomaticaAtiva) {
        this.margemAutomaticaAtiva = margemAutomaticaAtiva;
    }

    /**
     * Nothing here links these wholesale values to the atacado flag; each setter works
     * independently.
     */
    public BigDecimal getQuantAtacado() {
        return quantAtacado;
    }

    public void setQuantAtacado(BigDecimal quantAtacado) {
        this.quantAtacado = quantAtacado;
    }

    public BigDecimal getPrecoAtacado() {
        return precoAtacado;
    }

    public void setPrecoAtacado(BigDecimal precoAtacado) {
        this.precoAtacado = precoAtacado;
    }

    public BigDecimal getQuantRef() {
        return quantRef;
    }

    public void setQuantRef(BigDecimal quantRef) {
        this.quantRef = quantRef;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getCustoMedio() {
        return custoMedio;
    }

    public void setCustoMedio(BigDecimal custoMedio) {
        this.custoMedio = custoMedio;
    }

    public BigDecimal getMargemAutomatica() {
        return margemAutomatica;
    }

    public void setMargemAutomatica(BigDecimal margemAutomatica) {
        this.margemAutomatica = margemAutomatica;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCest() {
        return cest;
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getGrupoTributario() {
        return grupoTributario;
    }

    public void setGrupoTributario(String grupoTributario) {
        this.grupoTributario = grupoTributario;
    }

    public String getIdRef() {
        return idRef;
    }

    public void setIdRef(String idRef) {
        this.idRef = idRef;
    }

    public ImageIcon getImageIcon() {
        return imageIcon;
    }

    public void setImageIcon(ImageIcon imageIcon) {
        this.imageIcon = imageIcon;
    }

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public String getGrupoPis() {
        return grupoPis;
    }

    public void setGrupoPis(String grupoPis) {
        this.grupoPis = grupoPis;
    }

    public String getGrupoCofins() {
        return grupoCofins;
    }

    public void setGrupoCofins(String grupoCofins) {
        this.grupoCofins = grupoCofins;
    }

    public String getGrupoIpi() {
        return grupoIpi;
    }

    public void setGrupoIpi(String grupoIpi) {
        this.grupoIpi = grupoIpi;
    }

    public int getIndexModDetBcIcms() {
        return indexModDetBcIcms;
    }

    public void setIndexModDetBcIcms(int indexModDetBcIcms) {
        this.indexModDetBcIcms = indexModDetBcIcms;
    }

    public int getIndexModDetBcIcmsSt() {
        return indexModDetBcIcmsSt;
    }

    public void setIndexModDetBcIcmsSt(int indexModDetBcIcmsSt) {
        this.indexModDetBcIcmsSt = indexModDetBcIcmsSt;
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getReducaoBcIcms() {
        return reducaoBcIcms;
    }

    public void setReducaoBcIcms(BigDecimal reducaoBcIcms) {
        this.reducaoBcIcms = reducaoBcIcms;
    }

    public BigDecimal getAliqIcmsSt() {
        return aliqIcmsSt;
    }

    public void setAliqIcmsSt(BigDecimal aliqIcmsSt) {
        this.aliqIcmsSt = aliqIcmsSt;
    }

    public BigDecimal getReducaoBcIcmsSt() {
        return reducaoBcIcmsSt;
    }

    public void setReducaoBcIcmsSt(BigDecimal reducaoBcIcmsSt) {
        this.reducaoBcIcmsSt = reducaoBcIcmsSt;
    }

    public BigDecimal getMargValorAdicSt() {
        return margValorAdicSt;
    }

    public void setMargValorAdicSt(BigDecimal margValorAdicSt) {
        this.margValorAdicSt = margValorAdicSt;
    }

    public BigDecimal getAliqPercentualPis() {
        return aliqPercentualPis;
    }

    public void setAliqPercentualPis(BigDecimal aliqPercentualPis) {
        this.aliqPercentualPis = aliqPercentualPis;
    }

    public BigDecimal getAliqReaisPis() {
        return aliqReaisPis;
    }

    public void setAliqReaisPis(BigDecimal aliqReaisPis) {
        this.aliqReaisPis = aliqReaisPis;
    }

    public BigDecimal getAliqPercentualCofins() {
        return aliqPercentualCofins;
    }

    public void setAliqPercentualCofins(BigDecimal aliqPercentualCofins) {
        this.aliqPercentualCofins = aliqPercentualCofins;
    }

    public BigDecimal getAliqReaisCofins() {
        return aliqReaisCofins;
    }

    public void setAliqReaisCofins(BigDecimal aliqReaisCofins) {
        this.aliqReaisCofins = aliqReaisCofins;
    }

    public BigDecimal getAliqPercentualIpi() {
        return aliqPercentualIpi;
    }

    public void setAliqPercentualIpi(BigDecimal aliqPercentualIpi) {
        this.aliqPercentualIpi = aliqPercentualIpi;
    }

    public BigDecimal getAliqReaisIpi() {
        return aliqReaisIpi;
    }

    public void setAliqReaisIpi(BigDecimal aliqReaisIpi) {
        this.aliqReaisIpi = aliqReaisIpi;
    }

    public String getCbenef() {
        return cbenef;
    }

    public void setCbenef(String cbenef) {
        this.cbenef = cbenef;
    }

    /**
     * descAnp is stored separately and is never derived from this value.
     */
    public String getAnp() {
        return anp;
    }

    public void setAnp(String anp) {
        this.anp = anp;
    }

    public String getDescAnp() {
        return descAnp;
    }

    public void setDescAnp(String descAnp) {
        this.descAnp = descAnp;
    }

}
