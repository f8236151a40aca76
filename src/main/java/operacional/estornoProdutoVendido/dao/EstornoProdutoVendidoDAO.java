/*
 * Records the return of items from a finished sale inside one database transaction. estornar
 * validates the request, locks each sold row and the original order, and reprices every item from
 * the sold row. It then writes a negative order, a tbl_devolucao header, per-item stock, legacy
 * and return rows, optional cash-flow or store-credit entries, an XML receipt and a legacy troca
 * row, and finally marks the return CONCLUIDA and commits. All steps share one Connection and the
 * EstoqueModel, which is filled in as the steps run, so later steps depend on values set by
 * earlier ones.
 */
package operacional.estornoProdutoVendido.dao;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.model.VendedorModel;

import cadastro.creditoloja.dao.CreditoLojaDAO;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;

import fiscal.xml.cupom.CFe;
import fiscal.xml.cupom.Dest;
import fiscal.xml.cupom.Det;
import fiscal.xml.cupom.Emit;
import fiscal.xml.cupom.Ide;
import fiscal.xml.cupom.InfCFe;
import fiscal.xml.cupom.Pgto;
import fiscal.xml.cupom.Prod;
import fiscal.xml.cupom.Total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import operacional.OperacionalContext;
import operacional.estornoProdutoVendido.model.DevolucaoResultado;
import operacional.estornoProdutoVendido.model.EstoqueModel;
import operacional.estornoProdutoVendido.model.ItemEstorno;
import operacional.estornoProdutoVendido.model.TipoRessarcimento;

/**
 * Holds no fields; each call to estornar opens its own connection.
 */
public class EstornoProdutoVendidoDAO {

  /**
   * Inserts the negative order that mirrors the return. Only eight columns are bound: employee,
   * seller, PF and PJ client, liquid and gross value, dinheiro1 and troca. Status is fixed at 6,
   * the other payment and discount columns at 0, and update at 1. RETURNING id_pedido lets
   * criarPedidoEstorno read the new key from the same statement.
   */
  private static final String INSERT_PEDIDO = """
      INSERT INTO tbl_pedido (
          id_funcionario, id_vendedor, id_clientepf, id_clientepj,
          valorliq, valorbruto, dinheiro1, troca,
          status, acrescimo, desconto, descontor, acrescimor,
          cartaodebito, cartaocredito, cartaovr, cartaova, cheque1, fiado,
          cartaocredito2, cartaocredito3, cartaocredito4, cartaocredito5,
          cartaocredito6, cartaocredito7, cartaocredito8, cartaocredito9,
          cartaocredito10, cartaocredito11, cartaocredito12, update)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?,
              6, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)
      RETURNING id_pedido
      """;

  /**
   * Reads a sold row (funcao 2) only while it belongs to the given order and that order has status
   * 3 or 6. It locks the tbl_estoque row until commit or rollback, so a second return of the same
   * row waits here until the first transaction ends.
   */
  private static final String LOCK_ITEM_ORIGINAL = """
      SELECT e.id_produto,
             e.quantidade,
             e.precototal,
             COALESCE(e.descontoreal, 0) AS desconto_real
        FROM tbl_estoque e
        JOIN tbl_pedido p ON p.id_pedido = e.id_pedido
       WHERE e.id_estoque = ?
         AND e.id_pedido = ?
         AND e.funcao = 2
         AND p.status IN (3, 6)
       FOR UPDATE OF e
      """;

  /**
   * Sums the quantities already returned from one sold row, counting only returns marked
   * CONCLUIDA. COALESCE turns the no-match case into 0, so the query always yields exactly one
   * row.
   */
  private static final String QUANTIDADE_DEVOLVIDA = """
      SELECT COALESCE(SUM(di.quantidade), 0) AS quantidade
        FROM tbl_devolucao_item di
        JOIN tbl_devolucao d ON d.id_devolucao = di.id_devolucao
       WHERE di.id_estoque_original = ?
         AND d.situacao = 'CONCLUIDA'
      """;

  /**
   * Maps a missing seller, or one whose id is 0 or negative, to null, which callers bind as SQL
   * NULL through setObject with Types.INTEGER. An id of 7 passes through as 7.
   */
  static Integer idVendedorParaBanco(VendedorModel vendedor) {
    return vendedor != null && vendedor.getIdVendedor() > 0
        ? vendedor.getIdVendedor()
        : null;
  }

  /**
   * Negates by multiplying by -1, which keeps the scale, so 12.50 becomes -12.50. A null value
   * throws NullPointerException.
   */
  static BigDecimal valorNegativo(BigDecimal valor) {
    return valor.multiply(new BigDecimal("-1"));
  }

  /**
   * The preco column of the return's stock row receives the item's negated total, not the unit
   * price. A total of 30.00 gives -30.00, the same value bound to precototal.
   */
  static BigDecimal precoEstoqueParaInsercao(ItemEstorno itemEstorno) {
    return valorNegativo(itemEstorno.getPrecoTotal());
  }

  /**
   * Trims and upper-cases the justification, giving an empty string for null. It is used for
   * tbl_devolucao, tbl_estorno and the XML obs, while inserirTrocaLegada only trims.
   */
  static String justificativaEstorno(String justificativa) {
    return textoTrim(justificativa).toUpperCase();
  }

  /**
   * Null-safe trim on which the other text helpers here build.
   */
  static String textoTrim(String texto) {
    return texto == null ? "" : texto.trim();
  }

  static String nomeVendedor(VendedorModel vendedor) {
    return vendedor == null ? "" : textoTrim(vendedor.getNome());
  }

  /**
   * An empty or blank product code becomes two spaces in the XML cProd element; any other code is
   * used trimmed.
   */
  static String codigoProdutoXml(ItemEstorno itemEstorno) {
    String codigo = textoTrim(itemEstorno.getCodigoProduto());
    return codigo.isEmpty() ? "  " : codigo;
  }

  /**
   * The original order id as text, written to tbl_troca.pedido and to the XML infAdic field.
   */
  static String referenciaPedidoOriginal(int idPedidoOriginal) {
    return String.valueOf(idPedidoOriginal);
  }

  /**
   * Runs every step on one connection with auto-commit off, and the order matters. Items must be
   * repriced before somarItens, and the total must be set before the order insert reads its
   * negative. The new order id must be on the model before the devolucao header, the movements and
   * the XML use it, and the XML must exist before the legacy troca row stores it.
   * concluirDevolucao runs last, so a failure anywhere leaves no CONCLUIDA return.
   */
  public DevolucaoResultado estornar(EstoqueModel estoqueModel) throws SQLException {
    // Input is checked before a connection is opened, so a rejected request never reaches the
    // database.
    validarEntrada(estoqueModel);
    try (Connection cx = new ConexaoBD().conexao_2) {
      cx.setAutoCommit(false);
      try {
        validarEAtualizarItens(cx, estoqueModel);
        carregarClienteOriginal(cx, estoqueModel);
        estoqueModel.setValorTotal(somarItens(estoqueModel.getLista()));
        int idPedidoEstorno = criarPedidoEstorno(cx, estoqueModel);
        estoqueModel.setIdPedido(idPedidoEstorno);
        int idDevolucao = inserirDevolucao(cx, estoqueModel);
        inserirMovimentosEItens(cx, estoqueModel, idDevolucao);
        gerarCreditoSeNecessario(cx, estoqueModel, idDevolucao);
        String xml = criarXML(cx, estoqueModel);
        estoqueModel.setXml(xml);
        inserirTrocaLegada(cx, estoqueModel);
        concluirDevolucao(cx, idDevolucao, estoqueModel);
        cx.commit();
        return new DevolucaoResultado(idDevolucao, estoqueModel.getIdPedido(),
            estoqueModel.getTipoRessarcimento(), estoqueModel.getValorTotal(),
            estoqueModel.getIdClientePf(), estoqueModel.getIdClientePj(),
            estoqueModel.getNomeCliente(), xml);
      } catch (SQLException | RuntimeException e) {
        // Catching RuntimeException too means a failure in XStream or model code also undoes every
        // insert and releases the row locks before the error is rethrown.
        cx.rollback();
        throw e;
      } finally {
        // Auto-commit is restored before try-with-resources closes the connection.
        cx.setAutoCommit(true);
      }
    }
  }

  /**
   * Rejects a missing model, an order id of 0 or below, a null or empty item list, a blank
   * justification and a missing refund type. Each is raised as SQLException, so callers handle one
   * exception type.
   */
  private void validarEntrada(EstoqueModel estoqueModel) throws SQLException {
    if (estoqueModel == null || estoqueModel.getIdPedidoOriginal() <= 0) {
      throw new SQLException("Informe e carregue o pedido original.");
    }
    if (estoqueModel.getLista() == null || estoqueModel.getLista().isEmpty()) {
      throw new SQLException("Selecione ao menos um item para devolução.");
    }
    if (textoTrim(estoqueModel.getJustificativa()).isEmpty()) {
      throw new SQLException("Informe a justificativa da devolução.");
    }
    if (estoqueModel.getTipoRessarcimento() == null) {
      throw new SQLException("Selecione como o valor será devolvido ao cliente.");
    }
  }

  /**
   * For each item, checks its id and a positive quantity, locks its sold row and compares the
   * request with what remains. With 5 sold and 2 already returned, 3 are available, and asking for
   * 4 throws. Items that pass are overwritten with figures read from the database: sold, returned
   * and available quantities, net unit price and total. The first failing item stops the loop, and
   * estornar rolls back.
   */
  private void validarEAtualizarItens(Connection cx, EstoqueModel estoqueModel)
      throws SQLException {
    for (ItemEstorno item : estoqueModel.getLista()) {
      if (item.getIdEstoqueOriginal() <= 0 ||
          item.getQuantidade() == null ||
          item.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
        throw new SQLException("Item ou quantidade inválida para devolução.");
      }
      try (PreparedStatement ps = cx.prepareStatement(LOCK_ITEM_ORIGINAL)) {
        ps.setInt(1, item.getIdEstoqueOriginal());
        ps.setInt(2, estoqueModel.getIdPedidoOriginal());
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            throw new SQLException("O item não pertence ao pedido finalizado informado.");
          }
          int idProduto = rs.getInt("id_produto");
          BigDecimal vendida = rs.getBigDecimal("quantidade");
          BigDecimal devolvida = quantidadeJaDevolvida(cx, item.getIdEstoqueOriginal());
          BigDecimal disponivel = vendida.subtract(devolvida);
          // Compares the caller's product id with the product on the locked sold row.
          if (item.getIdProduto() != idProduto) {
            throw new SQLException("O produto selecionado não corresponde ao item vendido.");
          }
          if (item.getQuantidade().compareTo(disponivel) > 0) {
            throw new SQLException("Quantidade de " + item.getProduto()
                + " excede o saldo disponível de " + disponivel.toPlainString() + ".");
          }
          // The net unit price comes from ConsultaDevolucaoDAO using the sold quantity, the row's
          // total and its real discount (0 when NULL, through COALESCE). The refund total comes
          // from that price and the requested quantity.
          BigDecimal precoLiquido = ConsultaDevolucaoDAO.precoUnitarioLiquido(vendida,
              rs.getBigDecimal("precototal"), rs.getBigDecimal("desconto_real"));
          item.setQuantidadeVendida(vendida);
          item.setQuantidadeDevolvida(devolvida);
          item.setQuantidadeDisponivel(disponivel);
          item.setPreco(precoLiquido);
          item.setPrecoTotal(ConsultaDevolucaoDAO.valorDevolucao(precoLiquido, item.getQuantidade()));
        }
      }
    }
  }

  private BigDecimal quantidadeJaDevolvida(Connection cx, int idEstoqueOriginal)
      throws SQLException {
    try (PreparedStatement ps = cx.prepareStatement(QUANTIDADE_DEVOLVIDA)) {
      ps.setInt(1, idEstoqueOriginal);
      try (ResultSet rs = ps.executeQuery()) {
        // The result of next is not checked because the aggregate always returns one row.
        rs.next();
        return rs.getBigDecimal("quantidade");
      }
    }
  }

  /**
   * Locks the original order with FOR SHARE and confirms it still has status 3 or 6. Client ids
   * already on the model are kept; only when neither is set are both copied from the order, where
   * NULL columns stay null. A CREDITO refund then needs at least one client, from either source.
   */
  private void carregarClienteOriginal(Connection cx, EstoqueModel estoqueModel)
      throws SQLException {
    String sql = """
        SELECT id_clientepf, id_clientepj
          FROM tbl_pedido
         WHERE id_pedido = ?
           AND status IN (3, 6)
         FOR SHARE
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, estoqueModel.getIdPedidoOriginal());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          throw new SQLException("O pedido original não está disponível para devolução.");
        }
        if (!temCliente(estoqueModel)) {
          estoqueModel.setIdClientePf(inteiroOuNull(rs, "id_clientepf"));
          estoqueModel.setIdClientePj(inteiroOuNull(rs, "id_clientepj"));
        }
      }
    }
    if (estoqueModel.getTipoRessarcimento() == TipoRessarcimento.CREDITO
        && !temCliente(estoqueModel)) {
      throw new SQLException("Informe o cliente para gerar crédito da loja.");
    }
  }

  /**
   * Only CREDITO refunds create store credit. It is written through CreditoLojaDAO on the same
   * connection with the return id, so it commits or rolls back with the rest.
   */
  private void gerarCreditoSeNecessario(
      Connection cx, EstoqueModel estoqueModel, int idDevolucao) throws SQLException {
    if (estoqueModel.getTipoRessarcimento() != TipoRessarcimento.CREDITO) {
      return;
    }
    new CreditoLojaDAO().creditarDevolucao(cx, estoqueModel.getIdClientePf(),
        estoqueModel.getIdClientePj(), estoqueModel.getValorTotal(), idDevolucao,
        estoqueModel.getIdFuncionario());
  }

  /**
   * Binds the negated total to valorliq and valorbruto. dinheiro1 carries it only for DINHEIRO
   * refunds and is 0 otherwise, and troca is always 0. A total of 45.00 paid back in cash gives
   * -45.00 in all three columns.
   */
  private int criarPedidoEstorno(Connection cx, EstoqueModel estoqueModel)
      throws SQLException {
    try (PreparedStatement ps = cx.prepareStatement(INSERT_PEDIDO)) {
      BigDecimal totalNegativo = estoqueModel.getValorTotalNegativo();
      ps.setInt(1, estoqueModel.getIdFuncionario());
      ps.setObject(2, idVendedorParaBanco(estoqueModel.getVendedor()), Types.INTEGER);
      ps.setObject(3, estoqueModel.getIdClientePf(), Types.INTEGER);
      ps.setObject(4, estoqueModel.getIdClientePj(), Types.INTEGER);
      ps.setBigDecimal(5, totalNegativo);
      ps.setBigDecimal(6, totalNegativo);
      ps.setBigDecimal(7, valorDinheiroPedido(
          estoqueModel.getTipoRessarcimento(), totalNegativo));
      ps.setBigDecimal(8, BigDecimal.ZERO);
      // The RETURNING clause yields one row for the inserted order, which is why executeQuery is
      // used here.
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt("id_pedido");
      }
    }
  }

  /**
   * Creates the header as INICIADA, with no troca situation and 0 troca value available;
   * concluirDevolucao later moves it to CONCLUIDA. The refund type is stored by its enum name.
   */
  private int inserirDevolucao(Connection cx, EstoqueModel estoqueModel)
      throws SQLException {
    String sql = """
        INSERT INTO tbl_devolucao (
            id_pedido_original, id_pedido_estorno, id_funcionario_operador,
            justificativa, valor_total, situacao, tipo_ressarcimento,
            situacao_troca, valor_troca_disponivel, id_clientepf, id_clientepj)
        VALUES (?, ?, ?, ?, ?, 'INICIADA', ?, ?, ?, ?, ?)
        RETURNING id_devolucao
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, estoqueModel.getIdPedidoOriginal());
      ps.setInt(2, estoqueModel.getIdPedido());
      ps.setInt(3, estoqueModel.getIdFuncionario());
      ps.setString(4, justificativaEstorno(estoqueModel.getJustificativa()));
      ps.setBigDecimal(5, estoqueModel.getValorTotal());
      ps.setString(6, estoqueModel.getTipoRessarcimento().name());
      ps.setNull(7, Types.VARCHAR);
      ps.setBigDecimal(8, BigDecimal.ZERO);
      ps.setObject(9, estoqueModel.getIdClientePf(), Types.INTEGER);
      ps.setObject(10, estoqueModel.getIdClientePj(), Types.INTEGER);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt("id_devolucao");
      }
    }
  }

  /**
   * Writes up to four rows per item, in list order. These are a cash-flow entry (only for
   * DINHEIRO), the return's stock row on the new order, a legacy tbl_estorno row and the
   * tbl_devolucao_item row. That last row counts toward quantidadeJaDevolvida once the header is
   * CONCLUIDA.
   */
  private void inserirMovimentosEItens(
      Connection cx, EstoqueModel estoqueModel, int idDevolucao) throws SQLException {
    for (ItemEstorno item : estoqueModel.getLista()) {
      if (deveMovimentarCaixa(estoqueModel.getTipoRessarcimento())) {
        inserirFluxoCaixa(cx, estoqueModel, item);
      }
      inserirItemPedidoEstorno(cx, estoqueModel, item);
      inserirEstornoLegado(cx, estoqueModel, item);
      inserirItemDevolucao(cx, idDevolucao, item);
    }
  }

  /**
   * Only DINHEIRO moves the cash flow; every other refund type leaves it untouched.
   */
  static boolean deveMovimentarCaixa(TipoRessarcimento tipoRessarcimento) {
    return tipoRessarcimento == TipoRessarcimento.DINHEIRO;
  }

  static BigDecimal valorDinheiroPedido(
      TipoRessarcimento tipoRessarcimento, BigDecimal valorNegativo) {
    return deveMovimentarCaixa(tipoRessarcimento) ? valorNegativo : BigDecimal.ZERO;
  }

  private static boolean temCliente(EstoqueModel estoqueModel) {
    return estoqueModel.getIdClientePf() != null
        || estoqueModel.getIdClientePj() != null;
  }

  /**
   * Adds one negative cash-flow entry per item on the new order. Three items refunded in cash give
   * three rows holding the negated item totals. The payment option and status are bound as the
   * fixed values 1 and 1.
   */
  private void inserirFluxoCaixa(Connection cx, EstoqueModel estoqueModel,
      ItemEstorno item) throws SQLException {
    String sql = """
        INSERT INTO tbl_fluxocx
            (id_pedido, valor, id_funcionario, id_opcaopg, status)
        VALUES (?, ?, ?, 1, 1)
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, estoqueModel.getIdPedido());
      ps.setBigDecimal(2, valorNegativo(item.getPrecoTotal()));
      ps.setInt(3, estoqueModel.getIdFuncionario());
      ps.executeUpdate();
    }
  }

  private void inserirItemPedidoEstorno(Connection cx,
      EstoqueModel estoqueModel, ItemEstorno item) throws SQLException {
    // funcao is 1 here, unlike the funcao 2 of sold rows. valor takes the product's customedio. It
    // is NULL when tbl_controleestoque has no row for the product, and the statement fails if
    // there is more than one. customedio repeats the sold row's cost, which the margin subtracts.
    String sql = """
        INSERT INTO tbl_estoque (
            funcao, statuscx, id_produto, quantidade, valor, customedio, id_pedido,
            preco, precototal, descontoreal, id_func, id_operadorcx)
        VALUES (?, 1, ?, ?,
                (SELECT customedio FROM tbl_controleestoque WHERE id_produto = ?),
                (SELECT customedio FROM tbl_estoque WHERE id_estoque = ?),
                ?, ?, ?, 0, ?, ?)
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, 1);
      ps.setInt(2, item.getIdProduto());
      ps.setBigDecimal(3, item.getQuantidade());
      ps.setInt(4, item.getIdProduto());
      ps.setInt(5, item.getIdEstoqueOriginal());
      ps.setInt(6, estoqueModel.getIdPedido());
      ps.setBigDecimal(7, precoEstoqueParaInsercao(item));
      ps.setBigDecimal(8, valorNegativo(item.getPrecoTotal()));
      ps.setInt(9, estoqueModel.getIdFuncionario());
      ps.setInt(10, estoqueModel.getIdFuncionario());
      ps.executeUpdate();
    }
  }

  /**
   * The legacy row keeps the positive item total and the upper-cased justification, and it carries
   * neither the order id nor the return id.
   */
  private void inserirEstornoLegado(Connection cx, EstoqueModel estoqueModel,
      ItemEstorno item) throws SQLException {
    String sql = """
        INSERT INTO tbl_estorno (
            id_produto, quantidade, valorestorno, id_funcionario, justificativa)
        VALUES (?, ?, ?, ?, ?)
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, item.getIdProduto());
      ps.setBigDecimal(2, item.getQuantidade());
      ps.setBigDecimal(3, item.getPrecoTotal());
      ps.setInt(4, estoqueModel.getIdFuncionario());
      ps.setString(5, justificativaEstorno(estoqueModel.getJustificativa()));
      ps.executeUpdate();
    }
  }

  /**
   * Destination is always ESTOQUE_NORMAL. The unit price and total are the values set by
   * validarEAtualizarItens.
   */
  private void inserirItemDevolucao(Connection cx, int idDevolucao,
      ItemEstorno item) throws SQLException {
    String sql = """
        INSERT INTO tbl_devolucao_item (
            id_devolucao, id_estoque_original, id_produto, quantidade,
            preco_unitario_liquido, valor_total, destino)
        VALUES (?, ?, ?, ?, ?, ?, ?)
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, idDevolucao);
      ps.setInt(2, item.getIdEstoqueOriginal());
      ps.setInt(3, item.getIdProduto());
      ps.setBigDecimal(4, item.getQuantidade());
      ps.setBigDecimal(5, item.getPreco());
      ps.setBigDecimal(6, item.getPrecoTotal());
      ps.setString(7, "ESTOQUE_NORMAL");
      ps.executeUpdate();
    }
  }

  /**
   * Moves the header to CONCLUIDA only while it is still INICIADA, and rewrites the order id and
   * total. Any update count other than 1 throws, which makes estornar roll back the whole return.
   */
  private void concluirDevolucao(Connection cx, int idDevolucao,
      EstoqueModel estoqueModel) throws SQLException {
    String sql = """
        UPDATE tbl_devolucao
           SET situacao = 'CONCLUIDA',
               id_pedido_estorno = ?,
               valor_total = ?
         WHERE id_devolucao = ?
           AND situacao = 'INICIADA'
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setInt(1, estoqueModel.getIdPedido());
      ps.setBigDecimal(2, estoqueModel.getValorTotal());
      ps.setInt(3, idDevolucao);
      if (ps.executeUpdate() != 1) {
        throw new SQLException("Não foi possível concluir a devolução.");
      }
    }
  }

  /**
   * Needs the XML already on the model. The pedido column stores the original order id as text,
   * the justification is trimmed without upper-casing, and the seller is NULL when
   * idVendedorParaBanco returns null.
   */
  private void inserirTrocaLegada(Connection cx, EstoqueModel estoqueModel)
      throws SQLException {
    String sql = """
        INSERT INTO tbl_troca
            (id_vendedor, id_funcionario, valor, pedido, just, xml)
        VALUES (?, ?, ?, ?, ?, ?)
        """;
    try (PreparedStatement ps = cx.prepareStatement(sql)) {
      ps.setObject(1, idVendedorParaBanco(estoqueModel.getVendedor()), Types.INTEGER);
      ps.setInt(2, estoqueModel.getIdFuncionario());
      ps.setBigDecimal(3, estoqueModel.getValorTotal());
      ps.setString(4, referenciaPedidoOriginal(estoqueModel.getIdPedidoOriginal()));
      ps.setString(5, textoTrim(estoqueModel.getJustificativa()));
      ps.setString(6, estoqueModel.getXml());
      ps.executeUpdate();
    }
  }

  /**
   * Sums the item totals and rounds once at the end to 2 places, half up. For example, 10.005 and
   * 4.10 give 14.105, stored as 14.11.
   */
  private BigDecimal somarItens(ArrayList<ItemEstorno> itens) {
    return itens.stream().map(ItemEstorno::getPrecoTotal).reduce(BigDecimal.ZERO, BigDecimal::add)
        .setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * getInt returns 0 for SQL NULL, so wasNull tells an absent client apart from an id of 0.
   */
  private static Integer inteiroOuNull(ResultSet rs, String coluna) throws SQLException {
    int valor = rs.getInt(coluna);
    return rs.wasNull() ? null : valor;
  }

  /**
   * Fills the issuer from the first row of tbl_dadosdaempresa and sets the title ESTORNO. With no
   * rows, the title is the only field set.
   */
  private Emit emitente(Connection cx) throws SQLException {
    try (PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_dadosdaempresa");
        ResultSet rs = ps.executeQuery()) {
      Emit emit = new Emit();
      emit.setTitulo("ESTORNO");
      if (rs.next()) {
        emit.setxNome(rs.getString("razaosocial"));
        emit.setxFat(rs.getString("fantasia"));
        emit.setCNPJ(rs.getString("cnpj"));
        emit.setIE(rs.getString("ie"));
        emit.setxLgr(rs.getString("endereco"));
        emit.setNro(rs.getString("numero"));
        emit.setxBairro(rs.getString("bairro"));
        emit.setxMun(rs.getString("cidade"));
        emit.setFone(rs.getString("tel1"));
        emit.setFone2(rs.getString("tel2"));
      }
      return emit;
    }
  }

  /**
   * Builds the receipt, numbering items from 1 in list order. Each unit price is shown rounded to
   * 2 places, while the item total is shown as stored, and the payment total is the return total
   * rounded to 2 places. The new order id, the employee name from OperacionalContext, the seller,
   * the original order id and the current time fill the header fields.
   */
  private String criarXML(Connection cx, EstoqueModel estoqueModel) throws SQLException {
    CFe cfe = new CFe();
    InfCFe infCFe = new InfCFe();
    cfe.addInfCFe(infCFe);
    infCFe.addEmit(emitente(cx));
    int numeroItem = 1;
    for (ItemEstorno item : estoqueModel.getLista()) {
      Det det = new Det();
      det.setnItem(String.valueOf(numeroItem++));
      infCFe.addIde(det);
      Prod prod = new Prod();
      det.addProd(prod);
      prod.setcProd(codigoProdutoXml(item));
      prod.setxProd(item.getProduto());
      prod.setqCom(item.getQuantidade().toPlainString());
      prod.setvUnCom(item.getPreco().setScale(2, RoundingMode.HALF_UP).toPlainString());
      prod.setuCom("UN");
      prod.setvTotal(item.getPrecoTotal().toPlainString());
    }
    // The Total element is added with no values set.
    infCFe.addTotal(new Total());
    Pgto pgto = new Pgto();
    infCFe.addPgto(pgto);
    pgto.setvTotal(estoqueModel.getValorTotal().setScale(2, RoundingMode.HALF_UP).toPlainString());
    infCFe.setPedido(String.valueOf(estoqueModel.getIdPedido()));
    infCFe.setFuncionario(OperacionalContext.nomeFuncionario);
    infCFe.setVendedor(nomeVendedor(estoqueModel.getVendedor()));
    infCFe.setInfAdic(referenciaPedidoOriginal(estoqueModel.getIdPedidoOriginal()));
    infCFe.setDatahora(Datas.dataHoraView(new Date()));
    infCFe.setObs(justificativaEstorno(estoqueModel.getJustificativa()));
    // XStream reads the annotations on the model classes, and the aliases give those classes their
    // element names.
    XStream xStream = new XStream(new StaxDriver());
    xStream.autodetectAnnotations(true);
    xStream.alias("CFe", CFe.class);
    xStream.alias("ide", Ide.class);
    xStream.alias("emit", Emit.class);
    xStream.alias("det", Det.class);
    xStream.alias("dest", Dest.class);
    // Strips the XML declaration when it appears in exactly this form, so the stored text starts
    // at the CFe element.
    return xStream.toXML(cfe)
        .replace("<?xml version='1.0' encoding='UTF-8'?>", "");
  }
}
