/*
 * Carries one product record as a mutable bean: identification and text, dimensions, prices and
 * stock, several int flags, supplier and staff links, Lorlanex fields, tax fields and an optional
 * nested nutrition sheet. Accessors only store and return values, with no validation, conversion
 * or cross-field logic, so any consistency between fields rests on whoever fills the object.
 * Wrapper types start as null and primitives as 0 or false, so an unset primitive cannot be told
 * apart from a real zero. No equals or hashCode is declared, so instances compare by identity.
 */
package cadastro.cadastroProduto.model;

import cadastro.cadastroProduto.informacaoNutricional.model.InformacaoNutricionalModel;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Cadastro de um produto (tbl_produto): o que o formulário preenche e o dao grava e lê.
 */
public class ProdutoModel {

    /**
     * Null for a record with no id yet. By contrast, idGrupo and idCategoria are int and read 0
     * when unset.
     */
    private Integer idProduto;
    private String codigoBarra;
    private String codigoFabricante;
    private String produto;
    private String caracteristicaProduto;
    private String fabricante;
    private String descricao;
    private String localizacao;
    private String aplicacao;
    /**
     * A free-text field kept beside informacaoNutricionalDetalhada. The two are stored separately,
     * and nothing here keeps them in step.
     */
    private String infNutricional;
    /**
     * Null when no detailed sheet is attached. The reference is held, not copied, so edits to the
     * sheet made after setting it are seen through this product.
     */
    private InformacaoNutricionalModel informacaoNutricionalDetalhada;
    private String ucom;
    /**
     * Primitive int, so an unset validity and a stored 0 look the same.
     */
    private int validade;
    private String tipoArmazenamento;
    /**
     * Weights, dimensions, prices and stock amounts are BigDecimal, so decimal amounts stay exact:
     * for example, 0.1 added to 0.2 gives exactly 0.3. Each is null until set, so arithmetic on
     * them needs a null check first.
     */
    private BigDecimal pesoLiquido;
    private BigDecimal pesoBruto;
    private BigDecimal comprimento;
    private BigDecimal altura;
    private BigDecimal largura;
    private BigDecimal preco;
    private BigDecimal custoMedio;
    private BigDecimal margem;
    private BigDecimal comissao;
    private BigDecimal quantidade;
    /**
     * estMin and estMax are set independently, and the class never compares one with the other.
     */
    private BigDecimal estMin;
    private BigDecimal estMax;
    /**
     * atacado is an int, while quantAtacado and precoAtacado are nullable BigDecimal. The class
     * neither requires nor clears those amounts based on atacado.
     */
    private int atacado;
    private BigDecimal quantAtacado;
    private BigDecimal precoAtacado;
    /**
     * idReferencia and quantReferencia are both nullable and set independently of each other.
     */
    private Integer idReferencia;
    private BigDecimal quantReferencia;
    /**
     * These int fields start at 0. The class gives their values no meaning and accepts any int.
     */
    private int lote;
    private int balanca;
    private int cozinha;
    private int estatistica;
    /**
     * Primitive, so 0 stands both for unset and for a stored 0. idCategoria has the same int type
     * as Categoria's idCategoria.
     */
    private int idGrupo;
    private int idCategoria;
    /**
     * Nullable, like Fornecedor's Integer id, so a product with no supplier carries null here.
     */
    private Integer idFornecedor;
    private Integer idFuncionario;
    /**
     * Stored beside idFuncionario and never derived from it here.
     */
    private String nomeFuncionario;
    private OffsetDateTime dataHora;
    private OffsetDateTime atualizacao;
    /**
     * The array reference is stored and returned as is, with no copy. Writing into an array the
     * caller passed in or got back therefore changes this product's image too.
     */
    private byte[] imagemByte;
    /**
     * The four Lorlanex values are nullable Integers, each set on its own, and nothing here checks
     * them against one another.
     */
    private Integer tipoLorlanex;
    private Integer classeLorlanex;
    private Integer tipoReceituarioLorlanex;
    private Integer validadeReceitaLorlanexDias;
    /**
     * Primitive, so a new object reads as false until set.
     */
    private boolean revisaoRegraLorlanexPendente;
    private String codAnvisa;
    private String anp;
    private String descAnp;
    /**
     * A Boolean wrapper with three states: true, false or null. isTxServico returns it boxed, so
     * assigning the result to a boolean while it is unset throws NullPointerException.
     */
    private Boolean txServico;
    /**
     * The tax codes here are Strings, so leading zeros survive where an int field would drop them.
     * No format or length check is made.
     */
    private String ncm;
    private String cest;
    private String cfop;
    /**
     * An int starting at 0, so an unset origin and a stored 0 cannot be told apart.
     */
    private int origem;
    private String cbenef;
    private String cstIbsCbs;
    private String cclassTribIbsCbs;
    private String cst;
    /**
     * ICMS rates, MVA and base reductions are nullable BigDecimal, while the two modBc fields
     * below are int and read 0 when unset.
     */
    private BigDecimal icmsAliq;
    private BigDecimal icmsAliqCred;
    private BigDecimal icmsAliqSt;
    private BigDecimal icmsMvaSt;
    private int icmsModBc;
    private int icmsModBcSt;
    private BigDecimal icmsRedBc;
    private BigDecimal icmsRedBcSt;
    private BigDecimal icmsTaxaRedBc;
    /**
     * PIS, COFINS and IPI each keep a group String, a rate and a rate in reais side by side. The
     * class stores all three and never picks which one applies.
     */
    private String grupoPis;
    private BigDecimal pisAliq;
    private BigDecimal pisAliqReais;
    private String grupoCofins;
    private BigDecimal cofinsAliq;
    private BigDecimal cofinsAliqReais;
    private String grupoIpi;
    private BigDecimal ipiAliq;
    private BigDecimal ipiAliqReais;

    public Integer getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(Integer idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
    }

    public String getCodigoFabricante() {
        return codigoFabricante;
    }

    public void setCodigoFabricante(String codigoFabricante) {
        this.codigoFabricante = codigoFabricante;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getCaracteristicaProduto() {
        return caracteristicaProduto;
    }

    public void setCaracteristicaProduto(String caracteristicaProduto) {
        this.caracteristicaProduto = caracteristicaProduto;
    }

    public String getFabricante() {
        return fabricante;
    }

    public void setFabricante(String fabricante) {
        this.fabricante = fabricante;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getLocalizacao() {
        return localizacao;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }

    public String getInfNutricional() {
        return infNutricional;
    }

    public void setInfNutricional(String infNutricional) {
        this.infNutricional = infNutricional;
    }

    public InformacaoNutricionalModel getInformacaoNutricionalDetalhada() {
        return informacaoNutricionalDetalhada;
    }

    /**
     * Accepts null, which detaches any sheet held before.
     */
    public void setInformacaoNutricionalDetalhada(InformacaoNutricionalModel informacaoNutricionalDetalhada) {
        this.informacaoNutricionalDetalhada = informacaoNutricionalDetalhada;
    }

    public String getUcom() {
        return ucom;
    }

    public void setUcom(String ucom) {
        this.ucom = ucom;
    }

    public int getValidade() {
        return validade;
    }

    public void setValidade(int validade) {
        this.validade = validade;
    }

    public String getTipoArmazenamento() {
        return tipoArmazenamento;
    }

    public void setTipoArmazenamento(String tipoArmazenamento) {
        this.tipoArmazenamento = tipoArmazenamento;
    }

    public BigDecimal getPesoLiquido() {
        return pesoLiquido;
    }

    public void setPesoLiquido(BigDecimal pesoLiquido) {
        this.pesoLiquido = pesoLiquido;
    }

    public BigDecimal getPesoBruto() {
        return pesoBruto;
    }

    public void setPesoBruto(BigDecimal pesoBruto) {
        this.pesoBruto = pesoBruto;
    }

    public BigDecimal getComprimento() {
        return comprimento;
    }

    public void setComprimento(BigDecimal comprimento) {
        this.comprimento = comprimento;
    }

    public BigDecimal getAltura() {
        return altura;
    }

    public void setAltura(BigDecimal altura) {
        this.altura = altura;
    }

    public BigDecimal getLargura() {
        return largura;
    }

    public void setLargura(BigDecimal largura) {
        this.largura = largura;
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

    public BigDecimal getMargem() {
        return margem;
    }

    public void setMargem(BigDecimal margem) {
        this.margem = margem;
    }

    public BigDecimal getComissao() {
        return comissao;
    }

    public void setComissao(BigDecimal comissao) {
        this.comissao = comissao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    /**
     * Stored as given. Setting it does not adjust estMin, estMax or any other field.
     */
    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getEstMin() {
        return estMin;
    }

    public void setEstMin(BigDecimal estMin) {
        this.estMin = estMin;
    }

    public BigDecimal getEstMax() {
        return estMax;
    }

    public void setEstMax(BigDecimal estMax) {
        this.estMax = estMax;
    }

    public int getAtacado() {
        return atacado;
    }

    public void setAtacado(int atacado) {
        this.atacado = atacado;
    }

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

    public Integer getIdReferencia() {
        return idReferencia;
    }

    public void setIdReferencia(Integer idReferencia) {
        this.idReferencia = idReferencia;
    }

    public BigDecimal getQuantReferencia() {
        return quantReferencia;
    }

    public void setQuantReferencia(BigDecimal quantReferencia) {
        this.quantReferencia = quantReferencia;
    }

    public int getLote() {
        return lote;
    }

    public void setLote(int lote) {
        this.lote = lote;
    }

    public int getBalanca() {
        return balanca;
    }

    public void setBalanca(int balanca) {
        this.balanca = balanca;
    }

    public int getCozinha() {
        return cozinha;
    }

    public void setCozinha(int cozinha) {
        this.cozinha = cozinha;
    }

    public int getEstatistica() {
        return estatistica;
    }

    public void setEstatistica(int estatistica) {
        this.estatistica = estatistica;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(int idGrupo) {
        this.idGrupo = idGrupo;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public Integer getIdFornecedor() {
        return idFornecedor;
    }

    public void setIdFornecedor(Integer idFornecedor) {
        this.idFornecedor = idFornecedor;
    }

    public Integer getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(Integer idFuncionario) {
        this.idFuncionario = idFuncionario;
    }

    public String getNomeFuncionario() {
        return nomeFuncionario;
    }

    public void setNomeFuncionario(String nomeFuncionario) {
        this.nomeFuncionario = nomeFuncionario;
    }

    public OffsetDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(OffsetDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public OffsetDateTime getAtualizacao() {
        return atualizacao;
    }

    public void setAtualizacao(OffsetDateTime atualizacao) {
        this.atualizacao = atualizacao;
    }

    public byte[] getImagemByte() {
        return imagemByte;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up here.
     */
    public void setImagemByte(byte[] imagemByte) {
        this.imagemByte = imagemByte;
    }

    public Integer getTipoLorlanex() {
        return tipoLorlanex;
    }

    public void setTipoLorlanex(Integer tipoLorlanex) {
        this.tipoLorlanex = tipoLorlanex;
    }

    public Integer getClasseLorlanex() {
        return classeLorlanex;
    }

    public void setClasseLorlanex(Integer classeLorlanex) {
        this.classeLorlanex = classeLorlanex;
    }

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

    public String getCodAnvisa() {
        return codAnvisa;
    }

    public void setCodAnvisa(String codAnvisa) {
        this.codAnvisa = codAnvisa;
    }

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

    public Boolean isTxServico() {
        return txServico;
    }

    public void setTxServico(Boolean txServico) {
        this.txServico = txServico;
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

    public int getOrigem() {
        return origem;
    }

    public void setOrigem(int origem) {
        this.origem = origem;
    }

    public String getCbenef() {
        return cbenef;
    }

    public void setCbenef(String cbenef) {
        this.cbenef = cbenef;
    }

    public String getCstIbsCbs() {
        return cstIbsCbs;
    }

    public void setCstIbsCbs(String cstIbsCbs) {
        this.cstIbsCbs = cstIbsCbs;
    }

    public String getCclassTribIbsCbs() {
        return cclassTribIbsCbs;
    }

    public void setCclassTribIbsCbs(String cclassTribIbsCbs) {
        this.cclassTribIbsCbs = cclassTribIbsCbs;
    }

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public BigDecimal getIcmsAliq() {
        return icmsAliq;
    }

    public void setIcmsAliq(BigDecimal icmsAliq) {
        this.icmsAliq = icmsAliq;
    }

    public BigDecimal getIcmsAliqCred() {
        return icmsAliqCred;
    }

    public void setIcmsAliqCred(BigDecimal icmsAliqCred) {
        this.icmsAliqCred = icmsAliqCred;
    }

    public BigDecimal getIcmsAliqSt() {
        return icmsAliqSt;
    }

    public void setIcmsAliqSt(BigDecimal icmsAliqSt) {
        this.icmsAliqSt = icmsAliqSt;
    }

    public BigDecimal getIcmsMvaSt() {
        return icmsMvaSt;
    }

    public void setIcmsMvaSt(BigDecimal icmsMvaSt) {
        this.icmsMvaSt = icmsMvaSt;
    }

    public int getIcmsModBc() {
        return icmsModBc;
    }

    public void setIcmsModBc(int icmsModBc) {
        this.icmsModBc = icmsModBc;
    }

    public int getIcmsModBcSt() {
        return icmsModBcSt;
    }

    public void setIcmsModBcSt(int icmsModBcSt) {
        this.icmsModBcSt = icmsModBcSt;
    }

    public BigDecimal getIcmsRedBc() {
        return icmsRedBc;
    }

    public void setIcmsRedBc(BigDecimal icmsRedBc) {
        this.icmsRedBc = icmsRedBc;
    }

    public BigDecimal getIcmsRedBcSt() {
        return icmsRedBcSt;
    }

    public void setIcmsRedBcSt(BigDecimal icmsRedBcSt) {
        this.icmsRedBcSt = icmsRedBcSt;
    }

    public BigDecimal getIcmsTaxaRedBc() {
        return icmsTaxaRedBc;
    }

    public void setIcmsTaxaRedBc(BigDecimal icmsTaxaRedBc) {
        this.icmsTaxaRedBc = icmsTaxaRedBc;
    }

    public String getGrupoPis() {
        return grupoPis;
    }

    public void setGrupoPis(String grupoPis) {
        this.grupoPis = grupoPis;
    }

    public BigDecimal getPisAliq() {
        return pisAliq;
    }

    public void setPisAliq(BigDecimal pisAliq) {
        this.pisAliq = pisAliq;
    }

    public BigDecimal getPisAliqReais() {
        return pisAliqReais;
    }

    public void setPisAliqReais(BigDecimal pisAliqReais) {
        this.pisAliqReais = pisAliqReais;
    }

    public String getGrupoCofins() {
        return grupoCofins;
    }

    public void setGrupoCofins(String grupoCofins) {
        this.grupoCofins = grupoCofins;
    }

    public BigDecimal getCofinsAliq() {
        return cofinsAliq;
    }

    public void setCofinsAliq(BigDecimal cofinsAliq) {
        this.cofinsAliq = cofinsAliq;
    }

    public BigDecimal getCofinsAliqReais() {
        return cofinsAliqReais;
    }

    public void setCofinsAliqReais(BigDecimal cofinsAliqReais) {
        this.cofinsAliqReais = cofinsAliqReais;
    }

    public String getGrupoIpi() {
        return grupoIpi;
    }

    public void setGrupoIpi(String grupoIpi) {
        this.grupoIpi = grupoIpi;
    }

    public BigDecimal getIpiAliq() {
        return ipiAliq;
    }

    public void setIpiAliq(BigDecimal ipiAliq) {
        this.ipiAliq = ipiAliq;
    }

    public BigDecimal getIpiAliqReais() {
        return ipiAliqReais;
    }

    /**
     * Like every setter here, it replaces one value without touching atualizacao, so any timestamp
     * change is the caller's job.
     */
    public void setIpiAliqReais(BigDecimal ipiAliqReais) {
        this.ipiAliqReais = ipiAliqReais;
    }
}
