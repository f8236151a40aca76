/*
 * Lists, counts, reloads and cancels point-of-sale orders stored in tbl_pedido. montarConsulta
 * turns the screen filter into one parameterized WHERE clause, which the keyset-paged listing and
 * the count both reuse so their results agree. retornoCarrinho rebuilds a Carrinho on one
 * connection in a fixed order: order header, then vehicle, then customer, then grouped items. The
 * later steps depend on ids set by the header step. deletarUmRegistro and deletarTudo open a
 * transaction with auto-commit off and hand each order to deletarUmRegistroComCx, which leaves
 * commit or rollback to them.
 */
package pdv.buscarpedido.dao;

import conexao.ConexaoBD;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;
import core.carrinho.model.Veiculo;
import core.estoque.ReposicaoLoteEstorno;
import core.model.SessaoAplicacao;
import core.model.TipoPedido;
import core.lorlanex.PoliticaCancelamentoLorlanex;
import core.util.Helpers;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import operacional.entrega.service.CancelamentoPedidoEntrega;

import pdv.buscarpedido.model.BuscarPedido;
import pdv.cliente.ClientePdvMapper;

import lorlanex.venda.VendaLorlanexRepository;

public class BuscarPedidoDAO {

   /**
    * Shared FROM clause. The LEFT JOINs keep orders that have no PF or no PJ customer, and the
    * aliases p, pf and pj are what the select lists, COLUNAS_PESQUISAVEIS and the WHERE from
    * montarConsulta refer to.
    */
   private static final String FROM_PEDIDOS =
           """
         FROM tbl_pedido p
         LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
         LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
         """;
   /**
    * Builds one lowercase, accent-free text per order from its id, table, date as DD/MM/YYYY
    * HH24:MI, net value with both dot and comma decimals, names, documents, and the documents as
    * digits only. concat_ws skips NULLs, so a PJ order still matches on PJ columns. translate
    * replaces characters by position, so both strings must keep the same length (23 each). For
    * example "123.456.789-00" also appears as "12345678900", so typing only digits finds it.
    */
   private static final String COLUNAS_PESQUISAVEIS =
          "translate(lower(concat_ws(' ', p.id_pedido::text, p.mesa::text,\n"
          + "    to_char(p.datahora, 'DD/MM/YYYY HH24:MI'), p.valorliq::text,\n"
          + "    replace(p.valorliq::text, '.', ','), pf.nome, pj.fantasia,\n"
          + "    pf.cpf, pj.cnpj,\n"
          + "    regexp_replace(concat_ws('', pf.cpf, pj.cnpj), '[^0-9]', '', 'g'))),\n"
          + "    'áàâãäéèêëíìîïóòôõöúùûüç', 'aaaaaeeeeiiiiooooouuuuc')\n";

   /**
    * Holds the WHERE fragment and its values in the same order as the ? placeholders, so that
    * aplicarParametros can bind them positionally.
    */
   record ConsultaBusca(String where, List<Object> parametros) {}

   /** Monta a busca textual com parâmetros, sem juntar strings vindas da tela. */
   static ConsultaBusca montarConsulta(Integer numPedido, TipoPedido tipo, String filtro) {
      // The status condition always comes first, so parameter 1 is always tipo.getAtivo(). Callers
      // add their own placeholders after the whole list.
      StringBuilder where = new StringBuilder(" WHERE p.status = ?");
      List<Object> parametros = new ArrayList<>();
      parametros.add(tipo.getAtivo());
      // A typed number matches either the order id or the table. The table is bound as text, so 15
      // gives id_pedido = 15 OR mesa = '15'.
      if (numPedido != null) {
         where.append(" AND (p.id_pedido = ? OR p.mesa = ?)");
         parametros.add(numPedido);
         parametros.add(String.valueOf(numPedido));
      }
      // A null or blank filter stops here with only the status and number conditions. List.copyOf
      // makes the record's list unmodifiable.
      String texto = filtro == null ? "" : filtro.trim();
      if (texto.isEmpty()) {
         return new ConsultaBusca(where.toString(), List.copyOf(parametros));
      }
      // Each whitespace-separated token adds its own AND condition, so every token must match. A
      // lone "R$" is skipped, so "R$ 50" searches only for 50.
      for (String token : texto.split("\\s+")) {
         if (token.equalsIgnoreCase("R$")) {
            continue;
         }
         // The -1 limit keeps empty pieces. "10-" becomes ["10", ""], which fails both range
         // patterns and falls through to text search. "1-2-3" has three pieces and is also
         // searched as text.
         String[] extremos = token.split("-", -1);
         // A date range such as "1/3-15/3" or one with four-digit years. If Helpers.parseData
         // returns null for either end, the token cannot match the value patterns because of the
         // '/', so it ends up as a text search.
         if (extremos.length == 2 && extremos[0].matches("\\d{1,2}/\\d{1,2}(/\\d{4})?")
                 && extremos[1].matches("\\d{1,2}/\\d{1,2}(/\\d{4})?")) {
            LocalDate inicio = Helpers.parseData(extremos[0]);
            LocalDate fim = Helpers.parseData(extremos[1]);
            if (inicio != null && fim != null) {
               // Intervalo semiaberto que inclui o dia final inteiro.
               where.append(" AND p.datahora >= ? AND p.datahora < ?");
               // For day D to day E the bounds are >= start of D and < start of E+1, so orders at
               // any time on E are included.
               parametros.add(Timestamp.valueOf(inicio.atStartOfDay()));
               parametros.add(Timestamp.valueOf(fim.plusDays(1).atStartOfDay()));
               continue;
            }
         }
         // A value range such as "10-20,50" becomes BETWEEN 10 AND 20.50, inclusive at both ends.
         // Comma is turned into a dot before BigDecimal parses it, and the bounds are used in the
         // order typed.
         if (extremos.length == 2 && extremos[0].matches("\\d+([.,]\\d{1,2})?")
                 && extremos[1].matches("\\d+([.,]\\d{1,2})?")) {
            where.append(" AND p.valorliq BETWEEN ? AND ?");
            parametros.add(new BigDecimal(extremos[0].replace(',', '.')));
            parametros.add(new BigDecimal(extremos[1].replace(',', '.')));
         } else if (token.matches("(>=|>|<=|<)\\d+([.,]\\d{1,2})?")) {
            // Two-character operators are checked first so ">=" is not cut to ">". The regex above
            // limits the operator appended to the SQL text to >=, >, <= or <. For example "<=99,9"
            // gives valorliq <= 99.9.
            String operador = token.startsWith(">=") || token.startsWith("<=")
                    ? token.substring(0, 2) : token.substring(0, 1);
            where.append(" AND p.valorliq ").append(operador).append(" ?");
            parametros.add(new BigDecimal(token.substring(operador.length()).replace(',', '.')));
         } else {
            where.append(" AND (position(? in ").append(COLUNAS_PESQUISAVEIS).append(") > 0");
            parametros.add(Helpers.normaliza(token));
            // A Brazilian-formatted amount such as "1.234,56" would not appear in valorliq::text
            // ("1234.56"). So it is also ORed as an exact match on 1234.56, and either side is
            // enough.
            if (token.matches("\\d{1,3}(\\.\\d{3})+(,\\d{1,2})?")) {
               // Também compara com valor formatado no padrão brasileiro.
               where.append(" OR p.valorliq = ?");
               parametros.add(new BigDecimal(token.replace(".", "").replace(',', '.')));
            }
            where.append(')');
         }
      }
      return new ConsultaBusca(where.toString(), List.copyOf(parametros));
   }

   /**
    * Binds each value with setObject at positions 1, 2, ... and returns the next free index. With
    * three values it returns 4, where the caller continues with the cursor and limit.
    */
   private static int aplicarParametros(PreparedStatement ps, List<Object> parametros) throws SQLException {
      int indice = 1;
      for (Object parametro : parametros) {
         ps.setObject(indice++, parametro);
      }
      return indice;
   }

   /**
    * Keyset paging: pass a null cursor for the first page, then the datahora and id of the
    * previous page's last row. The cursor applies only when both are non-null, and limit is the
    * page size.
    */
   public ObservableList<BuscarPedido> pedidosEmAbertoPage(
           Integer numPedido, TipoPedido tipo, String filtro,
           int limit, LocalDateTime cursorDatahora, Integer cursorId) throws SQLException {

      ObservableList<BuscarPedido> lista = FXCollections.observableArrayList();
      // COALESCE prefers the PF name, document and phone, and uses the PJ ones when the PF join
      // found nothing.
      String select =
              """
              SELECT p.xml, p.id_pedido, p.mesa, p.datahora, p.valorliq,
                     COALESCE(pf.nome, pj.fantasia)  AS cliente,
                     COALESCE(pf.cpf,  pj.cnpj)      AS cpfcnpj,
                     COALESCE(pf.tel1, pj.tel1)      AS telefone
              """;
      ConsultaBusca consulta = montarConsulta(numPedido, tipo, filtro);
      // Mirrors ORDER BY datahora DESC, id DESC and keeps only rows strictly after the cursor. The
      // id tiebreak keeps orders that share a timestamp from being skipped or repeated between
      // pages.
      String filtroCursor = (cursorDatahora != null && cursorId != null)
              ? " AND (p.datahora < ? OR (p.datahora = ? AND p.id_pedido < ?))" : "";
      String orderLimit = " ORDER BY p.datahora DESC, p.id_pedido DESC LIMIT ?";
      String sql = select + FROM_PEDIDOS + consulta.where() + filtroCursor + orderLimit;

      try (Connection cx = new ConexaoBD().conexao_2;
           PreparedStatement ps = cx.prepareStatement(sql)) {
         // Binding must follow the SQL text order: search values first, then the cursor (datahora
         // twice, then id), then limit as the last placeholder.
         int i = aplicarParametros(ps, consulta.parametros());
         if (cursorDatahora != null && cursorId != null) {
            ps.setTimestamp(i++, Timestamp.valueOf(cursorDatahora));
            ps.setTimestamp(i++, Timestamp.valueOf(cursorDatahora));
            ps.setInt(i++, cursorId);
         }
         ps.setInt(i, limit);

         try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
               BuscarPedido p = new BuscarPedido();
               p.setIdPedido(rs.getInt("id_pedido"));
               // inteiroOuNull keeps a NULL table as null rather than the 0 getInt would give, and
               // accepts numeric or text column values.
               p.setComanda(inteiroOuNull(rs, "mesa"));
               Timestamp ts = rs.getTimestamp("datahora");
               p.setData(ts != null ? ts.toLocalDateTime() : null);
               p.setValor(rs.getBigDecimal("valorliq"));
               p.setCliente(rs.getString("cliente"));
               p.setCpfcnpj(rs.getString("cpfcnpj"));
               p.setTelefone(rs.getString("telefone"));
               p.setXml(rs.getString("xml"));
               lista.add(p);
            }
         }
      }
      return lista;
   }


   /**
    * Uses the same montarConsulta output as the page query, without cursor or limit, so the total
    * matches the paged results for the same filter.
    */
   public int contarPedidosEmAberto(Integer numPedido, TipoPedido tipo, String filtro) throws SQLException {
      ConsultaBusca consulta = montarConsulta(numPedido, tipo, filtro);
      String sql = "SELECT COUNT(*) " + FROM_PEDIDOS + consulta.where();

      try (Connection cx = new ConexaoBD().conexao_2;
           PreparedStatement ps = cx.prepareStatement(sql)) {
         aplicarParametros(ps, consulta.parametros());
         try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
         }
      }
   }

   /**
    * Cancels one order in its own transaction. On any exception the rollback runs, with a rollback
    * failure attached as suppressed, and the original exception is rethrown. Close errors in
    * finally are ignored.
    */
   public PoliticaCancelamentoLorlanex.ResultadoCancelamento deletarUmRegistro(int idResp, int idPedido, TipoPedido tipo) throws Exception {
      Connection cx = null;
      try {
         cx = new ConexaoBD().conexao_2;
         cx.setAutoCommit(false);

         PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado =
                 deletarUmRegistroComCx(cx, idResp, idPedido, tipo);

         cx.commit();
         return resultado;

      } catch (Exception e) {
         if (cx != null) try { cx.rollback(); } catch (SQLException ex) { e.addSuppressed(ex); }
         throw e;
      } finally {
         if (cx != null) try { cx.close(); } catch (SQLException ignored) {}
      }
   }

   /**
    * Locks every order in the active status with FOR UPDATE and cancels each one on the same
    * connection. The single commit is reached only if every order succeeded, and the first
    * exception stops the loop.
    */
   public void deletarTudo(int idResp, TipoPedido tipo) throws Exception {
      try (Connection cx = new ConexaoBD().conexao_2) {
         cx.setAutoCommit(false);
         try (PreparedStatement ps = cx.prepareStatement(
                 "SELECT id_pedido FROM tbl_pedido WHERE status = ? FOR UPDATE")) {
            ps.setInt(1, tipo.getAtivo());
            try (ResultSet rs = ps.executeQuery()) {
               int count = 0;
               while (rs.next()) {
                  int idPedido = rs.getInt(1);
                  deletarUmRegistroComCx(cx, idResp, idPedido, tipo);
                  count++;
               }
            }
         }
         cx.commit();
      }
   }

   /**
    * The correlated subquery fetches the seller's name, or '' when the order has no seller. If no
    * order row is found, the cart keeps only its id, the vehicle and customer steps find nothing
    * to load, and items are still queried by the id.
    */
   public Carrinho retornoCarrinho(int pedido, TipoPedido tipoPedido) throws SQLException {
      Carrinho cart = new Carrinho();
      cart.setIdPedido(pedido);
      final String SQL =
              "select (case when id_vendedor notnull  then\n(select nome from tbl_funcionario where id_funcionario = id_vendedor)  else '' end) as vendedor,\n" +
              "idcliente, id_clientepf, id_clientepj, id_vendedor, mesa, id_veiculo, obs, km from tbl_pedido where id_pedido = ?\n";

      try (Connection cx = new ConexaoBD().conexao_2) {
         // 1° pedido
         try (PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setInt(1, pedido);
            try (ResultSet rs = ps.executeQuery()) {
               if (rs.next()) {
                  // idClientePedido picks the customer id by precedence, while the PF and PJ ids
                  // are stored separately for carregarCliente to choose the table.
                  cart.getCliente().setIdCliente(idClientePedido(rs));
                  cart.getCliente().setIdClientePF(inteiroOuNull(rs, "id_clientepf"));
                  cart.getCliente().setIdClientePJ(inteiroOuNull(rs, "id_clientepj"));
                  // The budget flag comes from the caller's tipoPedido, not from the order row.
                  cart.setOrcamento(tipoPedido == TipoPedido.ORCAMENTO);
                  cart.getVendedor().setIdVendedor(inteiroOuNull(rs, "id_vendedor"));

                  cart.setIdMesa(inteiroOuNull(rs, "mesa"));
                  cart.setObservacao(rs.getString("obs"));

                  cart.getVeiculo().setIdVeiculo(inteiroOuNull(rs, "id_veiculo"));
                  cart.getVeiculo().setKM(rs.getString("km"));
                  cart.getVendedor().setNomeVendedor(rs.getString("vendedor"));
               }
            }
         }

         // 2° veículo
         carregarVeiculo(cx, cart);

         // 3° cliente
         carregarCliente(cx, cart);

         // 4° itens
         retornoItem(cx,cart,pedido);
      }

      return cart;
   }

   /**
    * Does nothing without a vehicle id. Otherwise it fills the same Veiculo instance the cart
    * holds, and when no tbl_veiculo row exists only the id and km set from the order remain.
    */
   private static void carregarVeiculo(Connection cx, Carrinho cart) throws SQLException {
      Veiculo veiculo = cart.getVeiculo();
      if (veiculo == null || veiculo.getIdVeiculo() == null) {
         return;
      }

      final String sql = """
            SELECT placa, marca, modelo, ano, cor, frota, chassi, motorista, cpf
              FROM tbl_veiculo
             WHERE id_veiculo = ?
             """;

      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, veiculo.getIdVeiculo());
         try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
               preencherVeiculo(rs, veiculo);
            }
         }
      }
   }

   /**
    * Copies the nine vehicle columns by name, so any query passed here must select them under
    * these names.
    */
   static void preencherVeiculo(ResultSet rs, Veiculo veiculo) throws SQLException {
      veiculo.setPlaca(rs.getString("placa"));
      veiculo.setMarca(rs.getString("marca"));
      veiculo.setModelo(rs.getString("modelo"));
      veiculo.setAno(rs.getString("ano"));
      veiculo.setCor(rs.getString("cor"));
      veiculo.setFrota(rs.getString("frota"));
      veiculo.setChassi(rs.getString("chassi"));
      veiculo.setMotorista(rs.getString("motorista"));
      veiculo.setCpf(rs.getString("cpf"));
   }

   /**
    * Precedence: a non-zero idcliente, then the PF id, then the PJ id. With idcliente 0, PF null
    * and PJ 7 the result is 7, and 0 counts as absent.
    */
   private static Integer idClientePedido(ResultSet rs) throws SQLException {
      Integer idCliente = inteiroOuNull(rs, "idcliente");
      if (idCliente != null && idCliente != 0) {
         return idCliente;
      }
      Integer idClientePF = inteiroOuNull(rs, "id_clientepf");
      if (idClientePF != null) {
         return idClientePF;
      }
      return inteiroOuNull(rs, "id_clientepj");
   }

   /**
    * A numeric column goes through Number.intValue, so a decimal such as 12.9 becomes 12. Text is
    * trimmed, so " 12 " gives 12 and a blank gives null. Any other text throws an SQLException
    * naming the column.
    */
   private static Integer inteiroOuNull(ResultSet rs, String coluna) throws SQLException {
      Object valor = rs.getObject(coluna);
      if (valor == null) {
         return null;
      }
      if (valor instanceof Number numero) {
         return numero.intValue();
      }

      String texto = valor.toString().trim();
      if (texto.isEmpty()) {
         return null;
      }
      try {
         return Integer.valueOf(texto);
      } catch (NumberFormatException e) {
         throw new SQLException("Valor inválido para " + coluna + ": " + texto, e);
      }
   }

   private void retornoItem(Connection cx, Carrinho cart, int pedido) throws SQLException {
      /**-----------------------------------------------------------------
       *                         ITENS DO PEDIDO
       * --------------------------------------------------------------*/
      final String sql = """
            SELECT a.obs, a.descontoreal, a.id_vendedoritem,
                   COALESCE(a.id_lorlanex_ref::text, a.id_snpgc) AS id_lorlanex,
                   a.quantidade AS qtd, a.precototal AS preco_total, a.preco AS preco_unit,
                   b.codigobarra AS cod_barras, b.codigofabricante AS cod_fabricante,
                   b.grupoproduto AS nome_produto, b.grupoproduto AS grupo_produto,
                   a.id_produto AS id_produto, b.ucom, c.quantidade AS estoque_atual,
                   c.customedio, b.txservico, b.ncm, b.cest, b.cfop, b.origem,
                   b.cst, b.icmsaliq, b.icmsaliqst, b.icmsmvast, b.icmsmodbc,
                   b.icmsmodbcst, b.icmsredbc, b.icmsredbcst,
                   b.grupoipi, b.ipialiq, b.ipialiqreais,
                   b.grupopis, b.pisaliq, b.pisaliqreais,
                   b.grupocofins, b.cofinsaliq, b.cofinsaliqreais, b.cbenef,
                   b.anp, b.descanp
              FROM tbl_estoque a
              JOIN tbl_produto b ON a.id_produto = b.id_produto
              JOIN tbl_controleestoque c ON a.id_produto = c.id_produto
              LEFT JOIN tbl_funcionario f ON a.id_vendedoritem = f.id_funcionario
             WHERE a.id_pedido = ?
             ORDER BY a.id_estoque
             """;

      // Agrupa linhas do mesmo item lógico, somando quantidade e desconto.
      Map<String, ListProd> itensLogicos = new LinkedHashMap<>();
      // The inner join to tbl_controleestoque drops any item whose product has no stock-control
      // row. The COALESCE prefers id_lorlanex_ref over the legacy text column.
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         // The order id is the only parameter. Rows come back ordered by id_estoque, which fixes
         // which row is first for each logical item.
         ps.setInt(1, pedido);
         try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
               ListProd prod = produtoDoResultSet(rs);
               String chave = prod.getIdProduto() + "\u001F" + prod.getIdLORLANEX()
                       + "\u001F" + prod.getPrecoUni().stripTrailingZeros().toPlainString()
                       + "\u001F" + prod.getObservacao() + "\u001F" + rs.getObject("id_vendedoritem");
               ListProd existente = itensLogicos.get(chave);
               // The first row of a key keeps all its fields. Later rows with that key only add
               // their quantity and discount to it, and LinkedHashMap keeps first-seen order.
               if (existente == null) {
                  itensLogicos.put(chave, prod);
               } else {
                  existente.setQuantidade(existente.getQuantidade().add(prod.getQuantidade()));
                  existente.setDescAcrescReal(existente.getDescAcrescReal().add(prod.getDescAcrescReal()));
               }
            }
         }
      }
      // Items reach the cart only after every row has been read and merged.
      itensLogicos.values().forEach(cart::addListaProdutoVend);
   }


   /**
    * Maps one row of the items query by its column aliases. Tax rates and cost go through
    * decimalOuZero, so NULL becomes 0, while text columns stay null and getInt turns a NULL modBC
    * into 0.
    */
   static ListProd produtoDoResultSet(ResultSet rs) throws SQLException {
      ListProd prod = new ListProd();
      prod.setDescAcrescReal(rs.getBigDecimal("descontoreal"));
      prod.setCodBarras(rs.getString("cod_barras"));
      prod.setCodProduto(rs.getString("cod_fabricante"));
      prod.setProduto(rs.getString("nome_produto"));
      prod.setQuantidade(rs.getBigDecimal("qtd"));
      prod.setPrecoUni(rs.getBigDecimal("preco_unit"));
      prod.setIdProduto(rs.getInt("id_produto"));
      prod.setIdLORLANEX(rs.getString("id_lorlanex"));
      prod.setUnComerc(rs.getString("ucom"));
      prod.setObservacao(rs.getString("obs"));
      prod.setEstoqueAtual(rs.getBigDecimal("estoque_atual"));
      prod.setProdEstaNaListaDeCompararQt(true);
      prod.setTxServico(rs.getBoolean("txservico"));
      prod.setNcm(rs.getString("ncm"));
      prod.setCest(rs.getString("cest"));
      prod.setCfop(rs.getString("cfop"));
      prod.setOrigem(rs.getString("origem"));
      prod.setCst(rs.getString("cst"));
      // =============================== ICMS ===============================
      prod.setAliqIcms(decimalOuZero(rs, "icmsaliq"));
      // modBC
      prod.setIndexModDetBcIcms(rs.getInt("icmsmodbc"));
      // pRedBC (porcentagem de redução da BC)
      prod.setReducaoBcIcms(decimalOuZero(rs, "icmsredbc"));

      // =============================== ICMS-ST ============================
      // pICMSST
      prod.setAliqIcmsSt(decimalOuZero(rs, "icmsaliqst"));
      // modBCST
      prod.setIndexModDetBcIcmsSt(rs.getInt("icmsmodbcst"));
      // pRedBCST (% redução da BC ST)
      prod.setReducaoBcIcmsSt(decimalOuZero(rs, "icmsredbcst"));
      // MVA (pMVAST)
      prod.setMargValorAdicSt(decimalOuZero(rs, "icmsmvast"));

      // =============================== PIS ===============================
      // CST do PIS (xx)
      prod.setCstPis(rs.getString("grupopis"));
      // Alíquota PIS (percentual)
      prod.setAliqPercentualPis(decimalOuZero(rs, "pisaliq"));
      // Alíquota PIS (em reais por unidade)
      prod.setAliqReaisPis(decimalOuZero(rs, "pisaliqreais"));

      // =============================== COFINS ============================
      // CST do COFINS (xx)
      prod.setCstCofins(rs.getString("grupocofins"));
      // Alíquota COFINS (percentual)
      prod.setAliqPercentualCofins(decimalOuZero(rs, "cofinsaliq"));
      // Alíquota COFINS (reais por unidade)
      prod.setAliqReaisCofins(decimalOuZero(rs, "cofinsaliqreais"));

      // =============================== IPI ================================
      // CST do IPI (xx)
      prod.setCstIpi(rs.getString("grupoipi"));
      // Alíquota IPI (percentual)
      prod.setAliqPercentualIpi(decimalOuZero(rs, "ipialiq"));
      // Alíquota IPI (reais por unidade)
      prod.setAliqReaisIpi(decimalOuZero(rs, "ipialiqreais"));

      //outros
      prod.setCusto(decimalOuZero(rs, "customedio"));
      prod.setCbenef(rs.getString("cbenef"));
      prod.setAnp(rs.getString("anp"));
      prod.setDescAnp(rs.getString("descanp"));
      return prod;
   }

   /**
    * Returns BigDecimal.ZERO for a NULL column, so later arithmetic on the rate needs no null
    * check.
    */
   private static BigDecimal decimalOuZero(ResultSet rs, String coluna) throws SQLException {
      BigDecimal valor = rs.getBigDecimal(coluna);
      return valor == null ? BigDecimal.ZERO : valor;
   }

   /**
    * A PF id wins over a PJ id. Only when both are null is the generic id tried, first against
    * tbl_clientepf and, if no row is found, against tbl_clientepj, and only when it is greater
    * than 0.
    */
   private void carregarCliente(Connection cx, Carrinho cart) throws SQLException {
      Integer idClientePF = cart.getCliente().getIdClientePF();
      if (idClientePF != null) {
         carregarClientePessoaFisica(cx, cart, idClientePF);
         return;
      }

      Integer idClientePJ = cart.getCliente().getIdClientePJ();
      if (idClientePJ != null) {
         carregarClientePessoaJuridica(cx, cart, idClientePJ);
         return;
      }

      // Sem PF nem PJ definidos: tenta o id do cliente como PF e depois como PJ.
      Integer idCliente = cart.getCliente().getIdCliente();
      if (idCliente != null && idCliente > 0) {
         if (!carregarClientePessoaFisica(cx, cart, idCliente)) {
            carregarClientePessoaJuridica(cx, cart, idCliente);
         }
      }
   }

   /**
    * Returns false and leaves the cart untouched when there is no row, which lets carregarCliente
    * fall back to the PJ table. On a hit it sets ids, CPF and name, then
    * ClientePdvMapper.bancoCliente reads the same row and connection.
    */
   private boolean carregarClientePessoaFisica(Connection cx, Carrinho cart, int idClientePF) throws SQLException {
      final String sql = """
         SELECT *
         FROM tbl_clientepf
         WHERE id_clientepf = ?
         """;

      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idClientePF);
         try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
               return false;
            }

            cart.getCliente().setIdCliente(idClientePF);
            cart.getCliente().setIdClientePF(idClientePF);
            cart.getCliente().setCPF(texto(rs, "cpf"));
            cart.getCliente().setNomeCliente(nomeCliente(texto(rs, "nome")));
            ClientePdvMapper.bancoCliente(cart.getCliente(), cx, rs);
            return true;
         }
      }
   }

   private boolean carregarClientePessoaJuridica(Connection cx, Carrinho cart, int idClientePJ) throws SQLException {
      final String sql = """
         SELECT *
         FROM tbl_clientepj
         WHERE id_clientepj = ?
         """;

      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idClientePJ);
         try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
               return false;
            }

            cart.getCliente().setIdCliente(idClientePJ);
            cart.getCliente().setIdClientePJ(idClientePJ);
            // The PJ document is stored through the same setCPF used for PF customers, and the
            // name comes from fantasia.
            cart.getCliente().setCPF(texto(rs, "cnpj"));
            cart.getCliente().setNomeCliente(nomeCliente(texto(rs, "fantasia")));
            ClientePdvMapper.bancoCliente(cart.getCliente(), cx, rs);
            return true;
         }
      }
   }

   /**
    * texto turns a NULL name into "", which this maps to null. "Jo" and "*Consumidor" also give
    * null, while "Ana" is kept.
    */
   private static String nomeCliente(String nome) {
      // Nomes muito curtos ou iniciados por '*' não são usados.
      if (nome.length() <= 2 || nome.startsWith("*")) {
         return null;
      }
      return nome;
   }

   private static String texto(ResultSet rs, String coluna) throws SQLException {
      String valor = rs.getString(coluna);
      return valor == null ? "" : valor;
   }

   /**
    * Exige status 3 e situação REGISTRADO.
    * @param statusPedido status do pedido.
    * @param situacaoLorlanex situação do controle apontado pela vinculação.
    * @return true somente quando o status é 3 e a situação é REGISTRADO.
    */
   static boolean deveRegistrarEstornoLorlanex(int statusPedido, String situacaoLorlanex) {
      // The situation is trimmed and compared case-insensitively, and null counts as not
      // registered. Status 3 with " registrado " gives true; status 2 with any situation gives
      // false.
      return statusPedido == 3
              && "REGISTRADO".equalsIgnoreCase(
                      situacaoLorlanex == null ? "" : situacaoLorlanex.trim());
   }

   /**
    * id_lorlanex_ref wins when present. In the legacy column " 12 " counts, but "ABC" does not.
    */
   private static boolean possuiReferenciaLorlanex(Integer idLorlanexRef, String idLorlanexLegado) {
      // Na coluna legada, só valores numéricos contam como referência.
      return idLorlanexRef != null || (idLorlanexLegado != null && idLorlanexLegado.trim().matches("\\d+"));
   }

   /**
    * Clears both reference columns of an original sale row and tags it CANCELAMENTO_RASCUNHO, so
    * the row no longer points at any LORLANEX record.
    */
   private static void marcarCancelamentoRascunho(Connection cx, int idEstoque) throws SQLException {
      String sql = "UPDATE tbl_estoque SET id_lorlanex_ref = NULL, id_snpgc = NULL, "
              + "evento_lorlanex = 'CANCELAMENTO_RASCUNHO' WHERE id_estoque = ?";
      try (PreparedStatement ps = cx.prepareStatement(sql)) {
         ps.setInt(1, idEstoque);
         ps.executeUpdate();
      }
   }

   /**
    * Runs entirely on the caller's connection and never commits. The order matters: lock and check
    * the order, validate LORLANEX, reverse stock, detach stock rows, mark the order removed, then
    * purge orphan drafts. Any exception leaves the caller to roll everything back.
    */
   private PoliticaCancelamentoLorlanex.ResultadoCancelamento deletarUmRegistroComCx(Connection cx, int idResp, int idPedido, TipoPedido tipo) throws Exception {

      // 1) trava o pedido e valida que o status atual é o ativo
      try (PreparedStatement ps = cx.prepareStatement(
              "SELECT status FROM tbl_pedido WHERE id_pedido = ? FOR UPDATE")) {
         // The FOR UPDATE lock lasts until the caller commits or rolls back. A concurrent
         // cancellation of the same order waits, then sees the removed status and fails the check
         // below.
         ps.setInt(1, idPedido);
         try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) throw new SQLException("Pedido inexistente: " + idPedido);
            int st = rs.getInt(1);
            if (st != tipo.getAtivo())
               throw new SQLException("Status inválido para estorno. Atual=" + st
                       + " Esperado=" + tipo.getAtivo());
         }
      }

      // Valida o cancelamento no LORLANEX antes dos estornos.
      PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado =
              PoliticaCancelamentoLorlanex.validarCancelamento(cx, idPedido);

      // 2) Estoque
      if (tipo == TipoPedido.PEDIDO) {
         // For a sale, linked deliveries are cancelled first, in the same transaction, before
         // stock is reversed.
         CancelamentoPedidoEntrega.cancelarVinculadas(cx, idPedido, idResp);

         // Selects only sale rows (funcao 2) and locks just those estoque rows, in id_produto then
         // id_estoque order. The legacy id_snpgc text is cast only when it is all digits, so a
         // non-numeric value yields no LORLANEX match instead of a cast error.
         try (PreparedStatement sel = cx.prepareStatement(
                 "SELECT e.id_estoque, e.id_produto, e.quantidade, e.preco, e.precototal, " +
                         "       e.id_snpgc, e.id_lote, e.id_lorlanex_ref, e.evento_lorlanex, " +
                         "       p.status AS pedido_status, s.situacao AS situacao_lorlanex " +
                         "FROM tbl_estoque e " +
                         "JOIN tbl_pedido p ON p.id_pedido = e.id_pedido " +
                         "LEFT JOIN tbl_lorlanex s ON s.id_lorlanex = e.id_lorlanex_ref " +
                         " OR (e.id_lorlanex_ref IS NULL AND CASE WHEN btrim(e.id_snpgc) ~ '^[0-9]+$' " +
                         " THEN btrim(e.id_snpgc)::numeric ELSE NULL END = s.id_lorlanex) " +
                         "WHERE e.id_pedido = ? AND e.funcao = 2 " +
                         "ORDER BY e.id_produto, e.id_estoque FOR UPDATE OF e")) {

            // Each selected sale row gets one reversal row with funcao 1 and the same quantity and
            // prices. Its value is the product's current average cost from tbl_controleestoque,
            // and its operator is SessaoAplicacao.idFunc.
            sel.setInt(1, idPedido);
            try (ResultSet rs = sel.executeQuery()) {
               int count = 0;
               try (PreparedStatement ins = cx.prepareStatement(
                       "INSERT INTO tbl_estoque (id_produto, funcao, quantidade, preco, precototal, id_pedido, "
                               + " valor, id_func, id_snpgc, id_lote, id_lorlanex_ref, evento_lorlanex, "
                               + " id_estoque_origem_estorno, ajuste_lorlanex_pendente, motivo_ajuste_lorlanex) "
                               + "VALUES (?, 1, ?, ?, ?, ?, (SELECT customedio FROM tbl_controleestoque WHERE id_produto = ?), ?, "
                               + "?, ?, ?, ?, ?, ?, ?)")) {
                  while (rs.next()) {
                     count++;
                     int idProduto = rs.getInt("id_produto");
                     BigDecimal quantidade = rs.getBigDecimal("quantidade");
                     Integer idLote = inteiroOuNull(rs, "id_lote");
                     // The lot snapshot is taken before the insert and passed to
                     // corrigirAposEstorno after it, so these two calls must stay around the
                     // insert in this order.
                     ReposicaoLoteEstorno.Snapshot snapshotLote =
                             ReposicaoLoteEstorno.bloquearAntesDoEstorno(
                                     cx, idProduto, idLote, quantidade);
                     Integer idLorlanexRef = inteiroOuNull(rs, "id_lorlanex_ref");
                     String idLorlanexLegado = rs.getString("id_snpgc");
                     boolean possuiReferencia = possuiReferenciaLorlanex(idLorlanexRef, idLorlanexLegado);
                     // Só período registrado preserva o vínculo ativo; rascunho fica histórico.
                     boolean estornoRegulatorio = possuiReferencia
                             && deveRegistrarEstornoLorlanex(
                                     rs.getInt("pedido_status"), rs.getString("situacao_lorlanex"));
                     // A pending adjustment is set only for regulatory reversals that resultado
                     // flags for this id_estoque, and only then is the reason text filled.
                     boolean ajustePendente = estornoRegulatorio
                             && resultado.exigeAjustePendente(rs.getInt("id_estoque"));
                     if (possuiReferencia && !estornoRegulatorio) {
                        marcarCancelamentoRascunho(cx, rs.getInt("id_estoque"));
                     }

                     ins.setInt(1, idProduto);
                     ins.setBigDecimal(2, quantidade);
                     ins.setBigDecimal(3, rs.getBigDecimal("preco"));
                     ins.setBigDecimal(4, rs.getBigDecimal("precototal"));
                     ins.setInt(5, idPedido);
                     ins.setInt(6, idProduto);
                     ins.setInt(7, SessaoAplicacao.idFunc);
                     ins.setString(8, estornoRegulatorio ? idLorlanexLegado : null);
                     // The lot comes from the snapshot returned by bloquearAntesDoEstorno, not
                     // straight from the original row.
                     ins.setObject(9, snapshotLote.idLote(), java.sql.Types.INTEGER);
                     ins.setObject(10, estornoRegulatorio ? idLorlanexRef : null, java.sql.Types.INTEGER);
                     ins.setString(11, estornoRegulatorio ? rs.getString("evento_lorlanex")
                             : (possuiReferencia ? "CANCELAMENTO_RASCUNHO" : null));
                     ins.setObject(12, estornoRegulatorio ? rs.getInt("id_estoque") : null,
                             java.sql.Types.INTEGER);
                     ins.setBoolean(13, ajustePendente);
                     ins.setString(14, ajustePendente
                             ? "Venda original incluida em periodo LORLANEX enviado ou em processamento."
                             : null);
                     // Anything other than exactly one inserted row throws, and the exception
                     // leaves the whole cancellation to the caller's rollback.
                     if (ins.executeUpdate() != 1) {
                        throw new SQLException("Falha ao registrar o estorno de estoque do produto "
                                + idProduto + ".");
                     }
                     ReposicaoLoteEstorno.corrigirAposEstorno(cx, snapshotLote);
                  }
               }
            }
         }

         //Substitui o vínculo com o pedido por uma chave histórica em obs
         try (PreparedStatement materializaChave = cx.prepareStatement(
                 "UPDATE tbl_estoque SET id_pedido = NULL, obs = ? WHERE id_pedido = ?")) {
            materializaChave.setString(1, "PED. " + idPedido);
            materializaChave.setInt(2, idPedido);
            materializaChave.executeUpdate();
         }
      } else if (tipo == TipoPedido.ORCAMENTO) {
         // For a budget, the funcao 3 rows have their references cleared and are tagged, then they
         // are deleted. Any other type changes no stock here.
         try (PreparedStatement limpa = cx.prepareStatement(
                 "UPDATE tbl_estoque SET id_lorlanex_ref = NULL, id_snpgc = NULL, "
                         + "evento_lorlanex = 'CANCELAMENTO_RASCUNHO' "
                         + "WHERE id_pedido = ? AND funcao = 3")) {
            limpa.setInt(1, idPedido);
            limpa.executeUpdate();
         }
         try (PreparedStatement remove = cx.prepareStatement(
                 "DELETE FROM tbl_estoque WHERE id_pedido = ? AND funcao = 3")) {
            remove.setInt(1, idPedido);
            remove.executeUpdate();
         }
      }

      // 3) pedido
      int n;
      // Marks the order removed with tipo.getRemovido() and records who removed it. A row count
      // other than 1 throws so the caller rolls back.
      try (PreparedStatement upd = cx.prepareStatement(
              "UPDATE tbl_pedido SET respdelete = ?, status = ? WHERE id_pedido = ?")) {
         upd.setInt(1, idResp);
         upd.setInt(2, tipo.getRemovido());
         upd.setInt(3, idPedido);
         n = upd.executeUpdate();
      }
      if (n != 1) throw new SQLException("UPDATE inconsistente: linhas=" + n + " id=" + idPedido);

      // 4) exclui rascunhos LORLANEX órfãos
      VendaLorlanexRepository.excluirRascunhosOrfaos(cx);
      return resultado;
   }

}
