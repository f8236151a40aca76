/*
 * Holds one item as a mutable bean. The fields hold product identifiers, stored values with a BD
 * suffix, entered values with an Informado suffix, tax codes and amounts, lot data and
 * pending-update flags. The one coordinated step is capturarEstadoOriginal. It copies the current
 * identity and classification fields into the matching Original fields, so callers can compare
 * later edits against that snapshot. Reads of ncm, cest and origem normalize the value, and those
 * normalizations also feed the snapshot. The pending flags and proportion fields are plain
 * storage: no method here reads them or ties them to other fields.
 */
package obdevia.model;

import obdevia.xml.Produto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ItemObdeVia {

    /**
     * Starts at 0 until setIdProduto runs; this class gives 0 no further meaning.
     */
    private int idProduto = 0;
    private String codigoProduto;
    private String produto;
    private String codigoBarras;
    private String localizacao;
    private String codigoFornecedor;
    /**
     * The BD-suffixed values are stored and returned exactly as set, with no rounding or null
     * check.
     */
    private BigDecimal PrecoBD;
    private BigDecimal custoBD;
    private BigDecimal quantidadeValorBD;
    private BigDecimal quantidadeBD;
    private BigDecimal quantidadeInformado;
    /**
     * Both custoInformado and custoTotalInformado keep the full scale they were set with; only
     * their getters round, so the stored value and the value read can differ.
     */
    private BigDecimal custoInformado;
    private BigDecimal custoTotalInformado;
    private BigDecimal margemInformado;
    private BigDecimal precoInformado;
    private BigDecimal proporcao;
    private boolean loteValidade;
    private String ncm;
    private String cest;
    private String cfop;
    private String origem;
    private boolean entradaManual;
    /**
     * The pending flags start false and change only through their setters; nothing in this class
     * reads them.
     */
    private boolean atualizacaoPrecoPendente;
    private boolean atualizacaoTributosPendente;
    private boolean atualizacaoCfopVendaPendente;
    /**
     * Unlike the other Original fields, proporcaoOriginal is set only through its own setter, not
     * by capturarEstadoOriginal.
     */
    private BigDecimal proporcaoOriginal;
    private BigDecimal proporcaoPendente;
    private BigDecimal quantidadeFornecedorBase;
    private int idDistribuidorPendente;
    /**
     * Stays false until the first capturarEstadoOriginal call; until then every Original getter
     * returns null, false or 0.
     */
    private boolean estadoOriginalCapturado;
    private boolean loteValidadeOriginal;
    private String ncmOriginal;
    private String cestOriginal;
    private String cfopOriginal;
    private String origemOriginal;
    private String codigoBarrasOriginal;
    private String codigoProdutoOriginal;
    private String produtoOriginal;
    /**
     * Defaults to an empty string, so getLote returns non-null until setLote(null) is called.
     */
    private String lote = "";
    private Date fabricacao;
    private Date validade;
    /**
     * Final and never reassigned; it only grows through adicionarLoteImportado, and nothing in
     * this class removes entries.
     */
    private final List<LoteObdeVia> lotesImportados = new ArrayList<>();

    public boolean isLoteValidade() {
        return loteValidade;
    }

    public void setLoteValidade(boolean loteValidade) {
        this.loteValidade = loteValidade;
    }
    /**
     * Package-private and created in the constructor, so it is non-null unless setTributo replaces
     * it with null.
     */
    Produto tributo;
    private int tipoLorlanex;
    private int classeLorlanex;
    private String codigoAnvisa;

    public int getTipoLorlanex() {
        return tipoLorlanex;
    }

    public void setTipoLorlanex(int tipoLorlanex) {
        this.tipoLorlanex = tipoLorlanex;
    }

    public int getClasseLorlanex() {
        return classeLorlanex;
    }

    public void setClasseLorlanex(int classeLorlanex) {
        this.classeLorlanex = classeLorlanex;
    }

    public String getCodigoAnvisa() {
        return codigoAnvisa;
    }

    public void setCodigoAnvisa(String codigoAnvisa) {
        this.codigoAnvisa = codigoAnvisa;
    }
    private String cst;
    private String mod;
    private BigDecimal redBCIMCS;
    private BigDecimal icms;
    private BigDecimal valorICMS;
    private BigDecimal bcICMS;
    private String modST;
    private BigDecimal redBCIMCSST;
    private BigDecimal addBCICMSST;
    private BigDecimal icmsst;
    private BigDecimal valorICMSST;
    private BigDecimal bcICMSST;

    private String cstPIS;
    private BigDecimal pisAliq;
    private BigDecimal pisReal;
    private BigDecimal valorPis;

    private String cstCofins;
    private BigDecimal cofinsAliq;
    private BigDecimal cofinsReal;
    private BigDecimal valorCofins;

    private String CodBeneficioFiscal;

    private String cstIPI;
    private BigDecimal IPI;
    private BigDecimal valorIPI;

    public ItemObdeVia() {
        this.tributo = new Produto();
    }

    public BigDecimal getQuantidadeBD() {
        return quantidadeBD;
    }

    public void setQuantidadeBD(BigDecimal quantidadeBD) {
        this.quantidadeBD = quantidadeBD;
    }

    public BigDecimal getPrecoInformado() {
        return precoInformado;
    }

    public void setPrecoInformado(BigDecimal precoInformado) {
        this.precoInformado = precoInformado;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getLocalizacao() {
        return localizacao;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    /**
     * Has a side effect: a null field is replaced with "" in place, so after the first call ncm is
     * never null. Trimming applies only to the returned copy. For example, after setNcm(" 123 "),
     * getNcm() returns "123" while the field still holds " 123 ".
     */
    public String getNcm() {
        if (ncm == null) {
            ncm = "";
        }
        return ncm.trim();
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    /**
     * Same pattern as getNcm: null is stored back as "", and only the returned value is trimmed.
     */
    public String getCest() {
        if (cest == null) {
            cest = "";
        }
        return cest.trim();
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    /**
     * Null is replaced with "1" and stored back. Unlike getNcm and getCest, the value is not
     * trimmed, and an empty string is returned unchanged.
     */
    public String getOrigem() {
        if (origem == null) {
            origem = "1";
        }
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public boolean isEntradaManual() {
        return entradaManual;
    }

    public void setEntradaManual(boolean entradaManual) {
        this.entradaManual = entradaManual;
    }

    /**
     * Passes the current loteValidade, so afterwards isLoteValidadeOriginal and
     * isLoteValidadeCadastroOriginal hold the same value.
     */
    public void capturarEstadoOriginal() {
        capturarEstadoOriginal(loteValidade);
    }

    /**
     * Each call overwrites every snapshot field, so a second call discards the first snapshot.
     * ncm, cest and origem are read through their getters. That makes ncmOriginal and cestOriginal
     * trimmed and non-null, and origemOriginal at least "1". It also writes those defaults into
     * the live fields when they were null. cfop, codigoBarras, codigoProduto and produto are
     * copied raw and may stay null. Because Strings are immutable, later setter calls leave the
     * snapshot untouched.
     */
    public void capturarEstadoOriginal(boolean loteValidadeCadastroOriginal) {
        estadoOriginalCapturado = true;
        loteValidadeOriginal = loteValidade;
        this.loteValidadeCadastroOriginal = loteValidadeCadastroOriginal;
        tipoLorlanexOriginal = tipoLorlanex;
        classeLorlanexOriginal = classeLorlanex;
        ncmOriginal = getNcm();
        cestOriginal = getCest();
        cfopOriginal = cfop;
        origemOriginal = getOrigem();
        codigoBarrasOriginal = codigoBarras;
        codigoProdutoOriginal = codigoProduto;
        produtoOriginal = produto;
    }

    public boolean isEstadoOriginalCapturado() {
        return estadoOriginalCapturado;
    }

    /**
     * Holds the live loteValidade flag as it stood at capture time.
     */
    public boolean isLoteValidadeOriginal() {
        return loteValidadeOriginal;
    }

    /**
     * Takes the value passed to capturarEstadoOriginal, which may differ from the live
     * loteValidade; it is false until a capture runs.
     */
    private boolean loteValidadeCadastroOriginal;
    /**
     * The two int snapshots read 0 before any capture.
     */
    private int tipoLorlanexOriginal;
    private int classeLorlanexOriginal;

    public boolean isLoteValidadeCadastroOriginal() {
        return loteValidadeCadastroOriginal;
    }

    public int getTipoLorlanexOriginal() {
        return tipoLorlanexOriginal;
    }

    public int getClasseLorlanexOriginal() {
        return classeLorlanexOriginal;
    }

    public String getNcmOriginal() {
        return ncmOriginal;
    }

    public String getCestOriginal() {
        return cestOriginal;
    }

    public String getCfopOriginal() {
        return cfopOriginal;
    }

    public String getOrigemOriginal() {
        return origemOriginal;
    }

    public String getCodigoBarrasOriginal() {
        return codigoBarrasOriginal;
    }

    public String getCodigoProdutoOriginal() {
        return codigoProdutoOriginal;
    }

    public String getProdutoOriginal() {
        return produtoOriginal;
    }

    public boolean isAtualizacaoPrecoPendente() {
        return atualizacaoPrecoPendente;
    }

    public void setAtualizacaoPrecoPendente(boolean atualizacaoPrecoPendente) {
        this.atualizacaoPrecoPendente = atualizacaoPrecoPendente;
    }

    public boolean isAtualizacaoTributosPendente() {
        return atualizacaoTributosPendente;
    }

    public void setAtualizacaoTributosPendente(boolean atualizacaoTributosPendente) {
        this.atualizacaoTributosPendente = atualizacaoTributosPendente;
    }

    public boolean isAtualizacaoCfopVendaPendente() {
        return atualizacaoCfopVendaPendente;
    }

    public void setAtualizacaoCfopVendaPendente(boolean atualizacaoCfopVendaPendente) {
        this.atualizacaoCfopVendaPendente = atualizacaoCfopVendaPendente;
    }

    public BigDecimal getProporcaoOriginal() {
        return proporcaoOriginal;
    }

    public void setProporcaoOriginal(BigDecimal proporcaoOriginal) {
        this.proporcaoOriginal = proporcaoOriginal;
    }

    public BigDecimal getProporcaoPendente() {
        return proporcaoPendente;
    }

    public void setProporcaoPendente(BigDecimal proporcaoPendente) {
        this.proporcaoPendente = proporcaoPendente;
    }

    public BigDecimal getQuantidadeFornecedorBase() {
        return quantidadeFornecedorBase;
    }

    public void setQuantidadeFornecedorBase(BigDecimal quantidadeFornecedorBase) {
        this.quantidadeFornecedorBase = quantidadeFornecedorBase;
    }

    public int getIdDistribuidorPendente() {
        return idDistribuidorPendente;
    }

    public void setIdDistribuidorPendente(int idDistribuidorPendente) {
        this.idDistribuidorPendente = idDistribuidorPendente;
    }

    /**
     * Three more pending flags with the same behavior as the earlier ones: default false, changed
     * only by their setters.
     */
    private boolean atualizacaoCadastroPendente;
    private boolean atualizacaoControleLotePendente;
    private boolean atualizacaoProporcaoPendente;

    public boolean isAtualizacaoCadastroPendente() {
        return atualizacaoCadastroPendente;
    }

    public void setAtualizacaoCadastroPendente(boolean atualizacaoCadastroPendente) {
        this.atualizacaoCadastroPendente = atualizacaoCadastroPendente;
    }

    public boolean isAtualizacaoControleLotePendente() {
        return atualizacaoControleLotePendente;
    }

    public void setAtualizacaoControleLotePendente(boolean atualizacaoControleLotePendente) {
        this.atualizacaoControleLotePendente = atualizacaoControleLotePendente;
    }

    public boolean isAtualizacaoProporcaoPendente() {
        return atualizacaoProporcaoPendente;
    }

    public void setAtualizacaoProporcaoPendente(boolean atualizacaoProporcaoPendente) {
        this.atualizacaoProporcaoPendente = atualizacaoProporcaoPendente;
    }

    public BigDecimal getPrecoBD() {
        return PrecoBD;
    }

    public void setPrecoBD(BigDecimal PrecoBD) {
        this.PrecoBD = PrecoBD;
    }

    public BigDecimal getCustoBD() {
        return custoBD;
    }

    public void setCustoBD(BigDecimal custoBD) {
        this.custoBD = custoBD;
    }

    public BigDecimal getQuantidadeValorBD() {
        return quantidadeValorBD;
    }

    public void setQuantidadeValorBD(BigDecimal quantidadeValorBD) {
        this.quantidadeValorBD = quantidadeValorBD;
    }

    public BigDecimal getQuantidadeInformado() {
        return quantidadeInformado;
    }

    public void setQuantidadeInformado(BigDecimal quantidadeInformado) {
        this.quantidadeInformado = quantidadeInformado;
    }

    /**
     * Rounds on every read through arrendodar, e.g. a stored 10.005 reads as 10.01 and 10.004 as
     * 10.00. The field must be set first, because a null value makes setScale throw
     * NullPointerException.
     */
    public BigDecimal getCustoInformado() {
        return arrendodar(custoInformado);
    }

    public void setCustoInformado(BigDecimal custoInformado) {
        this.custoInformado = custoInformado;
    }

    /**
     * Same rounding and precondition as getCustoInformado. For example, a stored 99.995 reads as
     * 100.00.
     */
    public BigDecimal getCustoTotalInformado() {
        return arrendodar(custoTotalInformado);
    }

    public void setCustoTotalInformado(BigDecimal custoTotalInformado) {
        this.custoTotalInformado = custoTotalInformado;
    }

    public BigDecimal getMargemInformado() {
        return margemInformado;
    }

    public void setMargemInformado(BigDecimal margemInformado) {
        this.margemInformado = margemInformado;
    }

    public String getCodigoFornecedor() {
        return codigoFornecedor;
    }

    public void setCodigoFornecedor(String codigoFornecedor) {
        this.codigoFornecedor = codigoFornecedor;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public Date getFabricacao() {
        return fabricacao;
    }

    public void setFabricacao(Date fabricacao) {
        this.fabricacao = fabricacao;
    }

    public Date getValidade() {
        return validade;
    }

    public void setValidade(Date validade) {
        this.validade = validade;
    }

    /**
     * Returns a read-only view, not a copy. Later adicionarLoteImportado calls show through it,
     * and add or remove on the view throws UnsupportedOperationException.
     */
    public List<LoteObdeVia> getLotesImportados() {
        return Collections.unmodifiableList(lotesImportados);
    }

    /**
     * A null argument is ignored without error. Duplicates are kept, and insertion order is
     * preserved.
     */
    public void adicionarLoteImportado(LoteObdeVia loteImportado) {
        if (loteImportado != null) {
            lotesImportados.add(loteImportado);
        }
    }

    /**
     * True after at least one non-null lot has been added.
     */
    public boolean temLotesImportados() {
        return !lotesImportados.isEmpty();
    }

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public BigDecimal getIcms() {
        return icms;
    }

    public void setIcms(BigDecimal icms) {
        this.icms = icms;
    }

    public BigDecimal getIcmsst() {
        return icmsst;
    }

    public void setIcmsst(BigDecimal icmsst) {
        this.icmsst = icmsst;
    }

    public String getCstPIS() {
        return cstPIS;
    }

    public void setCstPIS(String cstPIS) {
        this.cstPIS = cstPIS;
    }

    public String getCstCofins() {
        return cstCofins;
    }

    public void setCstCofins(String cstCofins) {
        this.cstCofins = cstCofins;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public BigDecimal getRedBCIMCS() {
        return redBCIMCS;
    }

    public void setRedBCIMCS(BigDecimal redBCIMCS) {
        this.redBCIMCS = redBCIMCS;
    }

    public BigDecimal getAddBCICMSST() {
        return addBCICMSST;
    }

    public void setAddBCICMSST(BigDecimal addBCICMSST) {
        this.addBCICMSST = addBCICMSST;
    }

    public BigDecimal getPisReal() {
        return pisReal;
    }

    public void setPisReal(BigDecimal pisReal) {
        this.pisReal = pisReal;
    }

    public BigDecimal getCofinsReal() {
        return cofinsReal;
    }

    public void setCofinsReal(BigDecimal cofinsReal) {
        this.cofinsReal = cofinsReal;
    }

    public String getCodBeneficioFiscal() {
        return CodBeneficioFiscal;
    }

    public void setCodBeneficioFiscal(String CodBeneficioFiscal) {
        this.CodBeneficioFiscal = CodBeneficioFiscal;
    }

    public BigDecimal getRedBCIMCSST() {
        return redBCIMCSST;
    }

    public void setRedBCIMCSST(BigDecimal redBCIMCSST) {
        this.redBCIMCSST = redBCIMCSST;
    }

    public BigDecimal getValorICMS() {
        return valorICMS;
    }

    public void setValorICMS(BigDecimal valorICMS) {
        this.valorICMS = valorICMS;
    }

    public BigDecimal getValorICMSST() {
        return valorICMSST;
    }

    public void setValorICMSST(BigDecimal valorICMSST) {
        this.valorICMSST = valorICMSST;
    }

    public BigDecimal getPisAliq() {
        return pisAliq;
    }

    public void setPisAliq(BigDecimal pisAliq) {
        this.pisAliq = pisAliq;
    }

    public BigDecimal getValorPis() {
        return valorPis;
    }

    public void setValorPis(BigDecimal valorPis) {
        this.valorPis = valorPis;
    }

    public BigDecimal getCofinsAliq() {
        return cofinsAliq;
    }

    public void setCofinsAliq(BigDecimal cofinsAliq) {
        this.cofinsAliq = cofinsAliq;
    }

    public BigDecimal getValorCofins() {
        return valorCofins;
    }

    public void setValorCofins(BigDecimal valorCofins) {
        this.valorCofins = valorCofins;
    }

    public String getCstIPI() {
        return cstIPI;
    }

    public void setCstIPI(String cstIPI) {
        this.cstIPI = cstIPI;
    }

    public BigDecimal getIPI() {
        return IPI;
    }

    public void setIPI(BigDecimal IPI) {
        this.IPI = IPI;
    }

    public BigDecimal getValorIPI() {
        return valorIPI;
    }

    public void setValorIPI(BigDecimal valorIPI) {
        this.valorIPI = valorIPI;
    }

    public BigDecimal getBcICMS() {
        return bcICMS;
    }

    public void setBcICMS(BigDecimal bcICMS) {
        this.bcICMS = bcICMS;
    }

    public BigDecimal getBcICMSST() {
        return bcICMSST;
    }

    public void setBcICMSST(BigDecimal bcICMSST) {
        this.bcICMSST = bcICMSST;
    }

    public String getModST() {
        return modST;
    }

    public void setModST(String modST) {
        this.modST = modST;
    }

    /**
     * Like the other proportion fields, stored as given, with no scale or null handling.
     */
    public BigDecimal getProporcao() {
        return proporcao;
    }

    public void setProporcao(BigDecimal proporcao) {
        this.proporcao = proporcao;
    }

    public Produto getTributo() {
        return tributo;
    }

    /**
     * Replaces the Produto created in the constructor; a null argument is stored as is.
     */
    public void setTributo(Produto tributo) {
        this.tributo = tributo;
    }

    /**
     * setScale(2, HALF_UP) returns a new BigDecimal, so the field is never changed. It also pads
     * shorter scales, e.g. 3 becomes 3.00 and 1.5 becomes 1.50.
     */
    private BigDecimal arrendodar(BigDecimal valor) {
        return valor.setScale(2, RoundingMode.HALF_UP);
    }

}
