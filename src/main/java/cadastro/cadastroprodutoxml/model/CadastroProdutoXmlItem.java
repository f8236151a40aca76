/*
 * Mutable holder for one product row taken from an imported XML entry, carrying the values a user
 * can review and edit before saving: descriptive and fiscal data, computed cost and price,
 * LORLANEX classification, and an optional link to an existing product.
 * CadastroProdutoXmlService.montarItem fills it from the XML product. The save step then reads it
 * back to either insert a new product or only record a supplier link. Nearly every member is a
 * plain get/set pair; isSomenteVinculo is the one derived value.
 */
package cadastro.cadastroprodutoxml.model;

import java.math.BigDecimal;

public class CadastroProdutoXmlItem {

  /**
   * 1-based position among the items kept by importarXml; skipped duplicates leave no gap, so it
   * can differ from produtoXmlIndex.
   */
  private int numero;
  private String nomeProduto;
  private String codigoBarras;
  private String unidadeComercial;
  /**
   * Money fields start at zero rather than null, but the setters accept null; the service reads
   * custoUnitario through valor(), which turns null into zero.
   */
  private BigDecimal custoBruto = BigDecimal.ZERO;
  private BigDecimal custoUnitario = BigDecimal.ZERO;
  private BigDecimal preco = BigDecimal.ZERO;
  private String ncm;
  private String cest;
  private String cfopFornecedor;
  /**
   * cfopFornecedor keeps the supplier's code as read from the XML, while cfop holds the value
   * derived from it by ValidacaoCFOP.cfopSaida.
   */
  private String cfop;
  private String origem;
  /**
   * Text in the form "1 PARA n". The service parses the number after "1 PARA " when saving the
   * supplier link and falls back to 1 when it cannot.
   */
  private String proporcao = "1 PARA 1";
  private String categoria;
  /**
   * Set when the XML product has an ANVISA code or rastros, and forced to true by
   * validarDadosLorlanex for any classe above 0.
   */
  private boolean loteValidade;
  /**
   * montarItem fills codigoNotaFiscal, codigoFornecedor and codigoProduto from the same cProd;
   * codigoFornecedor is the key checked and recorded for the supplier link.
   */
  private String codigoNotaFiscal;
  private String codigoFornecedor;
  private String codigoProduto;
  private String caracteristica;
  private String fabricante;
  private String localizacaoEstoque;
  private String codigoAnvisa;
  /**
   * Primitive ints default to 0, which validarDadosLorlanex accepts: tipo must be 0 or 1 and
   * classe 0 to 2.
   */
  private int tipoLorlanex;
  private int classeLorlanex;
  /**
   * Nullable on purpose: both receituário fields are cleared to null unless tipo is 0 and classe
   * is 2.
   */
  private Integer tipoReceituarioLorlanex;
  private Integer validadeReceitaLorlanexDias;
  /**
   * Must be true before a new, unlinked product can be saved in segments where
   * SegmentoRegra.usaLorlanex holds.
   */
  private boolean lorlanexConfirmado;

  /**
   * Index into the EntradaXML product list that salvarProduto uses to fetch the original Produto,
   * so the item must be saved with the same EntradaXML it was built from.
   */
  private int produtoXmlIndex;
  private Integer idProdutoVinculado;
  /**
   * Valid EAN-13 to be written onto the linked product at save time; set by vincularProduto and
   * null when nothing should be updated.
   */
  private String codigoBarrasPendenteVinculo;

  /**
   * These three text fields start empty instead of null; the other strings stay null until set.
   */
  public CadastroProdutoXmlItem() {
    this.caracteristica = "";
    this.fabricante = "";
    this.localizacaoEstoque = "";
  }

  public int getNumero() {
    return numero;
  }

  public void setNumero(int numero) {
    this.numero = numero;
  }

  public String getNomeProduto() {
    return nomeProduto;
  }

  public void setNomeProduto(String nomeProduto) {
    this.nomeProduto = nomeProduto;
  }

  public String getCodigoBarras() {
    return codigoBarras;
  }

  public void setCodigoBarras(String codigoBarras) {
    this.codigoBarras = codigoBarras;
  }

  public String getUnidadeComercial() {
    return unidadeComercial;
  }

  public void setUnidadeComercial(String unidadeComercial) {
    this.unidadeComercial = unidadeComercial;
  }

  public BigDecimal getCustoBruto() {
    return custoBruto;
  }

  public void setCustoBruto(BigDecimal custoBruto) {
    this.custoBruto = custoBruto;
  }

  public BigDecimal getCustoUnitario() {
    return custoUnitario;
  }

  public void setCustoUnitario(BigDecimal custoUnitario) {
    this.custoUnitario = custoUnitario;
  }

  public BigDecimal getPreco() {
    return preco;
  }

  public void setPreco(BigDecimal preco) {
    this.preco = preco;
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

  public String getCfopFornecedor() {
    return cfopFornecedor;
  }

  public void setCfopFornecedor(String cfopFornecedor) {
    this.cfopFornecedor = cfopFornecedor;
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

  public String getProporcao() {
    return proporcao;
  }

  public void setProporcao(String proporcao) {
    this.proporcao = proporcao;
  }

  public String getCategoria() {
    return categoria;
  }

  public void setCategoria(String categoria) {
    this.categoria = categoria;
  }

  public boolean isLoteValidade() {
    return loteValidade;
  }

  public void setLoteValidade(boolean loteValidade) {
    this.loteValidade = loteValidade;
  }

  public String getCodigoNotaFiscal() {
    return codigoNotaFiscal;
  }

  public void setCodigoNotaFiscal(String codigoNotaFiscal) {
    this.codigoNotaFiscal = codigoNotaFiscal;
  }

  public String getCodigoFornecedor() {
    return codigoFornecedor;
  }

  public void setCodigoFornecedor(String codigoFornecedor) {
    this.codigoFornecedor = codigoFornecedor;
  }

  public String getCodigoProduto() {
    return codigoProduto;
  }

  public void setCodigoProduto(String codigoProduto) {
    this.codigoProduto = codigoProduto;
  }

  public String getCaracteristica() {
    return caracteristica;
  }

  public void setCaracteristica(String caracteristica) {
    this.caracteristica = caracteristica;
  }

  public String getFabricante() {
    return fabricante;
  }

  public void setFabricante(String fabricante) {
    this.fabricante = fabricante;
  }

  public String getLocalizacaoEstoque() {
    return localizacaoEstoque;
  }

  public void setLocalizacaoEstoque(String localizacaoEstoque) {
    this.localizacaoEstoque = localizacaoEstoque;
  }

  public String getCodigoAnvisa() {
    return codigoAnvisa;
  }

  public void setCodigoAnvisa(String codigoAnvisa) {
    this.codigoAnvisa = codigoAnvisa;
  }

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

  public boolean isLorlanexConfirmado() {
    return lorlanexConfirmado;
  }

  public void setLorlanexConfirmado(boolean lorlanexConfirmado) {
    this.lorlanexConfirmado = lorlanexConfirmado;
  }

  public int getProdutoXmlIndex() {
    return produtoXmlIndex;
  }

  public void setProdutoXmlIndex(int produtoXmlIndex) {
    this.produtoXmlIndex = produtoXmlIndex;
  }

  public Integer getIdProdutoVinculado() {
    return idProdutoVinculado;
  }

  public void setIdProdutoVinculado(Integer idProdutoVinculado) {
    this.idProdutoVinculado = idProdutoVinculado;
  }

  public String getCodigoBarrasPendenteVinculo() {
    return codigoBarrasPendenteVinculo;
  }

  public void setCodigoBarrasPendenteVinculo(String codigoBarrasPendenteVinculo) {
    this.codigoBarrasPendenteVinculo = codigoBarrasPendenteVinculo;
  }

  /**
   * True only for a positive id; null, zero or negative means a new product will be created.
   */
  public boolean isSomenteVinculo() {
    return idProdutoVinculado != null && idProdutoVinculado > 0;
  }
}
