/*
 * Imports products from a parsed XML entry in stages: lerXml parses the file, importarXml finds
 * the supplier by CNPJ and builds one editable item per new supplier code with its cost and price,
 * the caller may reprice or link items, and salvarProdutos writes everything in one transaction.
 * Items and the EntradaXML travel together through these stages, because each item's
 * produtoXmlIndex points into that entry's product list. A new product is created only when an
 * item is neither linked nor matched by barcode. In both cases a supplier-code row is recorded,
 * and that row makes later imports skip the code. All database access goes through the DAO.
 */
package cadastro.cadastroprodutoxml.service;

import norvotor.ui.metodos.Validacao;

import cadastro.cadastroProduto.service.CadastroProdutoService;
import cadastro.cadastroprodutoxml.dao.CadastroProdutoXmlDAO;
import cadastro.cadastroprodutoxml.model.CadastroProdutoXmlItem;

import core.model.AppContext;
import core.model.SegmentoRegra;

import obdevia.service.ObdeViaImportacaoRetorno;
import obdevia.xml.EntradaXML;
import obdevia.xml.EntradaXmlParser;
import obdevia.xml.Produto;

import fiscal.util.ValidacaoCFOP;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;

public class CadastroProdutoXmlService {

  private final CadastroProdutoXmlDAO dao;
  private final EntradaXmlParser parser;

  public CadastroProdutoXmlService() {
    this(new CadastroProdutoXmlDAO(), new EntradaXmlParser());
  }

  /**
   * Package-private so a DAO and parser can be supplied directly instead of the defaults.
   */
  CadastroProdutoXmlService(CadastroProdutoXmlDAO dao, EntradaXmlParser parser) {
    this.dao = dao;
    this.parser = parser;
  }

  public BigDecimal carregarMargem() throws SQLException {
    return dao.carregarMargem();
  }

  public void salvarMargem(BigDecimal margem) throws SQLException {
    dao.salvarMargem(margem);
  }

  public List<String> carregarCategorias() throws SQLException {
    return dao.carregarCategorias();
  }

  public EntradaXML lerXml(File arquivo) throws Exception {
    return parser.parse(arquivo);
  }

  /**
   * If no supplier matches the CNPJ, the result has empty lists, idFornecedor 0 and fornecedor
   * "."; salvarProdutos later refuses id 0. Otherwise it skips codes already linked to this
   * supplier. Products whose valid EAN-13 matches an existing product become link-only items. The
   * rest also go to itensPendentes, and every kept item goes to itens.
   */
  public ImportacaoProdutoXml importarXml(EntradaXML xml, BigDecimal margem, String categoriaPadrao)
      throws SQLException {
    ImportacaoProdutoXml importacao = new ImportacaoProdutoXml();
    importacao.setEntradaXml(xml);

    CadastroProdutoXmlDAO.FornecedorXml fornecedor = dao.buscarFornecedorPorCnpj(xml.getCnpj());
    if (fornecedor == null) {
      return importacao;
    }

    importacao.setIdFornecedor(fornecedor.getIdFornecedor());
    importacao.setFornecedor(fornecedor.getFantasia());

    Set<String> codigosXml = new HashSet<>();
    for (int i = 0; i < xml.getListProduto().size(); i++) {
      Produto produto = xml.getListProduto().get(i);
      String codigoFornecedor = produto.getCProd();
      // Set.add returns false on a repeated cProd, so only the first XML product with a given code
      // is imported.
      if (!codigosXml.add(codigoFornecedor)) {
        continue;
      }
      if (dao.existeDistribuidor(importacao.getIdFornecedor(), codigoFornecedor)) {
        continue;
      }

      String codigoBarras = codigoBarrasValidoOuNull(produto.getCodigoBarras());
      Integer idProduto = codigoBarras == null ? null : dao.buscarProdutoPorCodigoBarras(codigoBarras);
      // numero counts kept items while i keeps the XML position: if products 0 and 1 share a code,
      // product 2 becomes item number 2 with produtoXmlIndex 2.
      CadastroProdutoXmlItem item =
          montarItem(importacao.getItens().size() + 1, produto, i, margem, categoriaPadrao);
      if (idProduto != null) {
        item.setIdProdutoVinculado(idProduto);
      } else {
        importacao.getItensPendentes().add(item);
      }
      importacao.getItens().add(item);
    }
    return importacao;
  }

  public void salvarProdutos(EntradaXML xml, ObservableList<CadastroProdutoXmlItem> itens,
      int idFornecedor, ObdeViaImportacaoRetorno retorno) throws Exception {
    // Checked before opening a connection, so an unknown supplier fails without touching the
    // database.
    validarFornecedorParaSalvar(xml, idFornecedor);
    try (Connection cx = dao.abrirConexao()) {
      // Manual commit makes the whole loop atomic: one failing item rolls back products and links
      // already written for earlier items.
      cx.setAutoCommit(false);
      try {
        for (CadastroProdutoXmlItem item : itens) {
          salvarProduto(cx, xml, item, idFornecedor);
        }
        cx.commit();
      } catch (Exception | Error e) {
        try {
          cx.rollback();
        } catch (SQLException rollbackErro) {
          e.addSuppressed(rollbackErro);
        }
        throw e;
      }
    }

    // Runs only after the commit and after the connection is closed; a failure here is wrapped
    // with a message stating the products were already saved.
    if (retorno != null) {
      try {
        retorno.carregarImportacao(xml);
      } catch (RuntimeException e) {
        throw new IllegalStateException(
            "Os produtos e vínculos do XML foram salvos, mas a entrada de estoque não pôde ser carregada.",
            e);
      }
    }
  }

  /**
   * An unlinked item whose (possibly edited) barcode already exists is linked instead of created.
   * The lookup uses the open transaction, so it also sees products inserted for earlier items in
   * this same call.
   */
  private void salvarProduto(Connection cx, EntradaXML xml, CadastroProdutoXmlItem item,
      int idFornecedor) throws SQLException {
    Produto produto = xml.getListProduto().get(item.getProdutoXmlIndex());
    String codigoBarras = codigoBarrasValidoOuNull(item.getCodigoBarras());
    Integer idProduto = item.getIdProdutoVinculado();
    if (idProduto == null && codigoBarras != null) {
      idProduto = dao.buscarProdutoPorCodigoBarras(cx, codigoBarras);
    }

    if (idProduto != null) {
      atualizarCodigoBarrasPendente(cx, item, idProduto);
    } else {
      // In segments that use LORLANEX, a new product cannot be saved until the user confirms its
      // LORLANEX data.
      if (SegmentoRegra.usaLorlanex(AppContext.tipoRamoAtividade)
          && !item.isLorlanexConfirmado()) {
        throw new IllegalArgumentException(
            "Revise e confirme os dados LORLANEX do produto novo antes de salvar.");
      }
      // Runs for every new product, even outside LORLANEX segments, and may rewrite codigoAnvisa
      // and loteValidade before the insert uses them.
      validarDadosLorlanex(item);
      // prepararProduto normalizes the item in place, so the caller's item shows the cleaned
      // values afterwards.
      idProduto = dao.inserirProduto(cx, prepararProduto(item), produto, idFornecedor);
      if (idProduto <= 0) {
        throw new SQLException("Não foi possível cadastrar o produto " + texto(item.getNomeProduto()) + ".");
      }
      // Without a valid EAN-13 the barcode is generated from the new id, which only exists after
      // the insert.
      if (codigoBarras == null) {
        codigoBarras = gerarCodigoBarras(idProduto);
      }
      dao.atualizarCodigoBarras(cx, idProduto, codigoBarras, item.getCustoUnitario());
      dao.atualizarDadosLorlanex(cx, idProduto, item);
    }

    // Recorded for both new and linked products; this row is what existeDistribuidor finds on the
    // next import of the same code.
    dao.inserirDistribuidor(cx, idFornecedor, item.getCodigoFornecedor(), idProduto,
        item.getCodigoNotaFiscal(), proporcao(item.getProporcao()), item.getUnidadeComercial());
  }

  /**
   * Writes the pending barcode onto the linked product, refusing it when a different product
   * already owns it; nothing happens when the pending code is absent or not a valid EAN-13.
   */
  private void atualizarCodigoBarrasPendente(Connection cx, CadastroProdutoXmlItem item, int idProduto)
      throws SQLException {
    String codigoBarras = codigoBarrasValidoOuNull(item.getCodigoBarrasPendenteVinculo());
    if (codigoBarras == null) {
      return;
    }
    Integer produtoComMesmoCodigo = dao.buscarProdutoPorCodigoBarras(cx, codigoBarras);
    // The Integer is unboxed here, so ids are compared by value.
    if (produtoComMesmoCodigo != null && produtoComMesmoCodigo != idProduto) {
      throw new SQLException("O código de barras " + codigoBarras + " já pertence a outro produto.");
    }
    dao.atualizarCodigoBarrasProduto(cx, idProduto, codigoBarras);
  }

  /**
   * Passes for any positive id. Otherwise the message includes the CNPJ digits, formatted when
   * there are exactly 14. The identification is dropped when xml is null or the CNPJ has no
   * digits.
   */
  static void validarFornecedorParaSalvar(EntradaXML xml, int idFornecedor) {
    if (idFornecedor > 0) {
      return;
    }
    String cnpj = xml == null ? "" : somenteNumeros(xml.getCnpj());
    String identificacao = cnpj.isBlank() ? "" : " (CNPJ " + formatarCnpj(cnpj) + ")";
    throw new IllegalStateException(
        "Fornecedor do XML" + identificacao + " não está cadastrado.\n"
            + "Cadastre o fornecedor antes de salvar os produtos.");
  }

  private static String somenteNumeros(String valor) {
    return texto(valor).replaceAll("\\D", "");
  }

  /**
   * Example: "11222333000144" becomes "11.222.333/0001-44"; any other length is returned
   * unformatted.
   */
  private static String formatarCnpj(String cnpj) {
    if (cnpj.length() != 14) {
      return cnpj;
    }
    return cnpj.substring(0, 2) + "." + cnpj.substring(2, 5) + "."
        + cnpj.substring(5, 8) + "/" + cnpj.substring(8, 12) + "-"
        + cnpj.substring(12, 14);
  }

  /**
   * margem is a fraction: with 0.30 and unit cost 10.01, 1.30 × 10.01 = 13.013 rounds up to 13.02.
   * It uses the already rounded custoUnitario, while montarItem uses the unrounded cost.
   */
  public void atualizarPrecosPorMargem(ObservableList<CadastroProdutoXmlItem> itens,
      BigDecimal margem) {
    for (CadastroProdutoXmlItem item : itens) {
      BigDecimal preco = BigDecimal.ONE.add(margem).multiply(valor(item.getCustoUnitario()));
      item.setPreco(preco.setScale(2, RoundingMode.UP));
    }
  }

  /**
   * Marks the item as link-only to the chosen product. The XML barcode becomes pending only when
   * it passes Validacao.isValidoSemZeroEAN13 and the chosen product's code does not. A null, zero
   * or negative proporcao becomes 1, so 12 gives "1 PARA 12". The unit is always reset to "UN".
   */
  public void vincularProduto(int idFornecedor, CadastroProdutoXmlItem item,
      int idProdutoSelecionado, String codigoBarrasSelecionado, BigDecimal proporcao)
      throws Exception {
    if (idProdutoSelecionado <= 0) {
      throw new IllegalArgumentException("Informe o produto.");
    }

    boolean codigoCadastrado =
        Validacao.isValidoSemZeroEAN13(texto(codigoBarrasSelecionado).trim());
    boolean codigoFornecedor =
        Validacao.isValidoSemZeroEAN13(texto(item.getCodigoBarras()).trim());
    if (!codigoCadastrado && codigoFornecedor) {
      item.setCodigoBarrasPendenteVinculo(texto(item.getCodigoBarras()).trim());
    } else {
      item.setCodigoBarrasPendenteVinculo(null);
    }
    item.setIdProdutoVinculado(idProdutoSelecionado);
    BigDecimal proporcaoVinculo = valor(proporcao);
    if (proporcaoVinculo.compareTo(BigDecimal.ZERO) <= 0) {
      proporcaoVinculo = BigDecimal.ONE;
    }
    item.setProporcao("1 PARA " + proporcaoVinculo.toPlainString());
    item.setUnidadeComercial("UN");
  }

  public String buscarCestPorNcm(String ncm) throws SQLException {
    return dao.buscarCestPorNcm(ncm);
  }

  /**
   * Unit cost is the unit price plus each line total spread over the quantity (ICMS ST, IPI, II,
   * FCP ST, other, freight, insurance), minus discount and returned IPI. Example: price 10,
   * quantity 4, freight 2, discount 1 gives 10 + 0.5 − 0.25 = 10.25.
   */
  private CadastroProdutoXmlItem montarItem(int numero, Produto produto, int produtoXmlIndex,
      BigDecimal margem, String categoriaPadrao) {
    CadastroProdutoXmlItem item = new CadastroProdutoXmlItem();
    item.setNumero(numero);
    item.setNomeProduto(produto.getProduto());
    item.setCodigoBarras(produto.getCodigoBarras());
    item.setUnidadeComercial(produto.getuCom());

    BigDecimal quantidade = valor(produto.getQuantidade());
    BigDecimal custoBrutoDoItem = valor(produto.getPrecoUnitario())
        .add(custoPorQuantidade(produto.getvICMSST(), quantidade))
        .add(custoPorQuantidade(produto.getvIPI(), quantidade))
        .add(custoPorQuantidade(produto.getvII(), quantidade))
        .add(custoPorQuantidade(produto.getvFCPST(), quantidade))
        .add(custoPorQuantidade(produto.getvOutro(), quantidade))
        .add(custoPorQuantidade(produto.getvFrete(), quantidade))
        .add(custoPorQuantidade(produto.getvSeg(), quantidade))
        .subtract(custoPorQuantidade(produto.getvDesc(), quantidade))
        .subtract(custoPorQuantidade(produto.getvIPIDevol(), quantidade));

    // Each value is rounded up separately from the unrounded cost. With 10.25, quantity 4 and
    // margin 0.30, this gives custoBruto 41.00, custoUnitario 10.25 and preco 13.325 → 13.33.
    item.setCustoBruto(custoBrutoDoItem.multiply(quantidade).setScale(2, RoundingMode.UP));
    item.setCustoUnitario(custoBrutoDoItem.setScale(2, RoundingMode.UP));
    item.setPreco(custoBrutoDoItem.multiply(valor(margem).add(BigDecimal.ONE))
        .setScale(2, RoundingMode.UP));

    item.setNcm(produto.getNcm());
    item.setCest(produto.getCEST());
    item.setCfopFornecedor(produto.getCFOP());
    item.setCfop(ValidacaoCFOP.cfopSaida(produto.getCFOP()));
    item.setOrigem(produto.getOrig());
    item.setProporcao("1 PARA 1");
    item.setCategoria(categoriaPadrao);
    item.setLoteValidade(produto.getcProdANVISA() != null || !produto.getRastros().isEmpty());
    item.setCodigoNotaFiscal(produto.getCProd());
    item.setCodigoFornecedor(produto.getCProd());
    item.setCodigoProduto(produto.getCProd());
    item.setCodigoAnvisa(produto.getcProdANVISA());
    item.setProdutoXmlIndex(produtoXmlIndex);
    return item;
  }

  /**
   * Mutates and returns the same item: upper-cases and trims. limparTexto also strips apostrophes,
   * which the product name keeps. codigoProduto additionally loses dots and slashes.
   */
  private CadastroProdutoXmlItem prepararProduto(CadastroProdutoXmlItem item) {
    item.setNomeProduto(texto(item.getNomeProduto()).toUpperCase().trim());
    item.setUnidadeComercial(texto(item.getUnidadeComercial()).toUpperCase().trim());
    item.setCodigoProduto(
        limparTexto(item.getCodigoProduto()).replace(".", "").replace("/", ""));
    item.setCaracteristica(limparTexto(item.getCaracteristica()));
    item.setFabricante(limparTexto(item.getFabricante()));
    item.setLocalizacaoEstoque(limparTexto(item.getLocalizacaoEstoque()));
    item.setCodigoAnvisa(limparTexto(item.getCodigoAnvisa()));
    return item;
  }

  /**
   * Checks tipo (0 or 1) and classe (0 to 2). Any classe above 0 replaces codigoAnvisa with the
   * result of CadastroProdutoService.validarCodigoRegulatorioLorlanex and forces loteValidade.
   * Only tipo 0 with classe 2 keeps the receituário fields, requiring a type of 1 to 4 and a
   * validity of 1 to 30 days.
   */
  public static void validarDadosLorlanex(CadastroProdutoXmlItem item) {
    int tipo = item.getTipoLorlanex();
    int classe = item.getClasseLorlanex();
    if (tipo != 0 && tipo != 1) {
      throw new IllegalArgumentException(
          "Selecione o tipo LORLANEX: Medicamento ou Insumo.");
    }
    if (classe < 0 || classe > 2) {
      throw new IllegalArgumentException("Selecione uma classe terapêutica válida.");
    }

    if (classe > 0) {
      item.setCodigoAnvisa(CadastroProdutoService.validarCodigoRegulatorioLorlanex(
          item.getCodigoAnvisa(), tipo));
      item.setLoteValidade(true);
    }

    boolean exigeReceituario = tipo == 0 && classe == 2;
    if (!exigeReceituario) {
      item.setTipoReceituarioLorlanex(null);
      item.setValidadeReceitaLorlanexDias(null);
      return;
    }
    Integer tipoReceituario = item.getTipoReceituarioLorlanex();
    if (tipoReceituario == null || tipoReceituario < 1 || tipoReceituario > 4) {
      throw new IllegalArgumentException(
          "Informe o receituário exigido para o medicamento controlado.");
    }
    Integer validade = item.getValidadeReceitaLorlanexDias();
    if (validade == null || validade < 1 || validade > 30) {
      throw new IllegalArgumentException(
          "Informe a validade da receita controlada entre 1 e 30 dias.");
    }
  }

  /**
   * Null values or a null or zero quantity give 0 instead of an ArithmeticException. Division
   * keeps 7 significant digits, so 10 / 3 gives 3.333333.
   */
  private BigDecimal custoPorQuantidade(BigDecimal valor, BigDecimal quantidade) {
    if (valor == null || quantidade == null
        || quantidade.compareTo(BigDecimal.ZERO) == 0) {
      return BigDecimal.ZERO;
    }
    return valor.divide(quantidade, MathContext.DECIMAL32);
  }

  /**
   * Null, any length other than 13, or a failed Validacao.isValidoEAN13 check all yield null.
   */
  private static String codigoBarrasValidoOuNull(String codigoBarras) {
    if (codigoBarras == null || codigoBarras.length() != 13
        || !Validacao.isValidoEAN13(codigoBarras)) {
      return null;
    }
    return codigoBarras;
  }

  /**
   * Pads the id to 12 digits and appends the check digit; an int has at most 10 digits, so the
   * prefix is always 12 long (id 42 gives "000000000042" plus its digit).
   */
  private static String gerarCodigoBarras(int idProduto) {
    String codigo = String.format("%012d", idProduto);
    return codigo + Validacao.digitoEAN13(codigo);
  }

  /**
   * "1 PARA 2,5" becomes 2.5; null or unparseable text falls back to 1 through the catch.
   */
  private static BigDecimal proporcao(String texto) {
    try {
      return new BigDecimal(texto.replace("1 PARA ", "").replace(",", ".").trim());
    } catch (Exception e) {
      return BigDecimal.ONE;
    }
  }

  private static BigDecimal valor(BigDecimal valor) {
    return valor == null ? BigDecimal.ZERO : valor;
  }

  private static String texto(String texto) {
    return texto == null ? "" : texto;
  }

  private static String limparTexto(String texto) {
    return texto(texto).toUpperCase().trim().replace("'", "");
  }

  /**
   * Result of importarXml; itensPendentes holds the same objects as itens that have no linked
   * product.
   */
  public static class ImportacaoProdutoXml {

    private EntradaXML entradaXml;
    private int idFornecedor;
    private String fornecedor = ".";
    private final List<CadastroProdutoXmlItem> itens = new ArrayList<>();
    private final List<CadastroProdutoXmlItem> itensPendentes = new ArrayList<>();

    public EntradaXML getEntradaXml() {
      return entradaXml;
    }

    public void setEntradaXml(EntradaXML entradaXml) {
      this.entradaXml = entradaXml;
    }

    public int getIdFornecedor() {
      return idFornecedor;
    }

    public void setIdFornecedor(int idFornecedor) {
      this.idFornecedor = idFornecedor;
    }

    public String getFornecedor() {
      return fornecedor;
    }

    public void setFornecedor(String fornecedor) {
      this.fornecedor = fornecedor;
    }

    public List<CadastroProdutoXmlItem> getItens() {
      return itens;
    }

    public List<CadastroProdutoXmlItem> getItensPendentes() {
      return itensPendentes;
    }
  }
}
