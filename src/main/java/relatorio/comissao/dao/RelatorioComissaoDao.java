/*
 * Reads data for a sales commission report through JDBC: the list of sellers, payment totals per
 * seller, one seller's orders, and the stock items of orders, each with a commission computed per
 * item. Most public methods without a Connection parameter open ConexaoBD().conexao_2 in
 * try-with-resources, print any SQLException to stderr and return an empty list, ZERO or " ". The
 * overloads that take a Connection leave it open for the caller and let SQLException propagate. An
 * item's commission is (precototal + descontoreal) multiplied by a rate from taxaDoProduto. Date
 * arguments are strings that Timestamp.valueOf accepts once a time is appended, so yyyy-mm-dd; any
 * other format throws IllegalArgumentException, which the SQLException handlers do not catch.
 */
package relatorio.comissao.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import relatorio.model.RelatorioComissaoEstoqueObjeto;
import relatorio.model.RelatorioComissaoPedidoObjeto;

public class RelatorioComissaoDao {
    /**
     * Divisor that turns a product's comissao percentage into the fraction used as a multiplier.
     */
    private static final BigDecimal CEM = new BigDecimal("100");

    /**
     * Turns SQL NULL (a SUM over no values, or a nullable column) into ZERO, so the setters never
     * get null and the precoTotal + descontoReal addition cannot throw NullPointerException.
     */
    private BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * A non-null product percentage is divided by 100 with MathContext.DECIMAL32 (7 significant
     * digits, HALF_EVEN): 5 becomes 0.05, and 3.333333333 becomes 0.03333333. A null percentage
     * falls back to taxaPadrao, or to ZERO if that is null too. taxaPadrao is returned unscaled,
     * so it is used as the multiplier exactly as given.
     */
    private BigDecimal taxaDoProduto(ResultSet rs, String colunaComissao, BigDecimal taxaPadrao) throws SQLException {
        BigDecimal comissaoProduto = rs.getBigDecimal(colunaComissao);
        if (comissaoProduto == null) {
            return zeroSeNulo(taxaPadrao);
        }
        return comissaoProduto.divide(CEM, MathContext.DECIMAL32);
    }

    /**
     * Returns the names of non-deleted employees flagged vendedor = 1, in whatever order the
     * database returns them. If an error occurs partway through, the names read so far are still
     * returned.
     */
    public List<String> carregarVendedores() {
        List<String> listaVendedores = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx
                    .prepareStatement("SELECT nome FROM tbl_funcionario WHERE vendedor = 1 AND deletado = 0");

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                listaVendedores.add(rs.getString("nome"));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario " + e.getMessage());
        }

        return listaVendedores;
    }

    /**
     * Returns the name from the first matching row. It returns a single space, not null, both when
     * no employee has that id and when the query fails.
     */
    public String retornarNomeFuncionario(int idFuncionario) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT nome FROM tbl_funcionario WHERE id_funcionario = ?");
            ps.setInt(1, idFuncionario);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("nome");
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario " + e.getMessage());
        }
        return " ";
    }

    /**
     * Passing 0 as idVendedor makes the overload below leave out the seller filter, so every
     * seller is totalled.
     */
    public List<RelatorioComissaoPedidoObjeto> carregarSomatoriaPedidos(String dataInicial, String dataFinal) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarSomatoriaPedidos(cx, dataInicial, dataFinal, 0);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Produces one row per employee name with the sums of the order payment columns; cartao adds
     * fifteen card columns per order before summing. Because of GROUP BY nome, sellers who share a
     * name are merged into one row. Orders whose id_vendedor matches no employee are grouped under
     * a null name because of the LEFT JOIN. A non-zero idVendedor is concatenated as an int
     * literal, so it can only add digits and a minus sign to the SQL.
     */
    public List<RelatorioComissaoPedidoObjeto> carregarSomatoriaPedidos(Connection cx, String dataInicial, String dataFinal, int idVendedor)
            throws SQLException {
        List<RelatorioComissaoPedidoObjeto> listaVendedores = new ArrayList<>();
        PreparedStatement ps = cx.prepareStatement(
                "SELECT SUM(cartaocredito+cartaocredito2+cartaocredito3+cartaocredito4 + cartaocredito5+cartaocredito6 +" +
                        "cartaocredito7+cartaocredito8+cartaocredito9+cartaocredito10+cartaocredito11+cartaocredito12+ cartaova+" +
                        "cartaovr+cartaodebito) AS cartao, SUM(valorbruto) AS valorbruto, SUM(dinheiro1) AS dinheiro, " +
                        "SUM(fiado) AS pospago,SUM(cheque1) AS cheque, SUM(descontor) AS desc, SUM(acrescimor) AS acresc, " +
                        "SUM(valorliq) AS val, nome FROM tbl_pedido LEFT JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = " +
                        "tbl_pedido.id_vendedor WHERE (tbl_pedido.status = 3 OR tbl_pedido.status = 6) "
                        + "AND datahora >= ? AND datahora <= ?  "
                        + (idVendedor == 0 ? "" : "AND tbl_pedido.id_vendedor = " + idVendedor + " ")
                        + "GROUP BY nome ORDER BY nome ");
        // The bounds are inclusive and built as yyyy-mm-dd 00:01:00 and yyyy-mm-dd 23:59:00.
        // Orders stamped from 00:00:00 to 00:00:59 on the first day, or after 23:59:00 on the last
        // day, fall outside the range.
        ps.setTimestamp(1, Timestamp.valueOf(dataInicial + " 00:01:00"));
        ps.setTimestamp(2, Timestamp.valueOf(dataFinal + " 23:59:00"));

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            RelatorioComissaoPedidoObjeto item = new RelatorioComissaoPedidoObjeto();
            item.setNome(rs.getString("nome"));
            // Every sum goes through zeroSeNulo, so a group whose column holds only NULLs reports
            // 0 instead of null.
            item.setValorBruto(zeroSeNulo(rs.getBigDecimal("valorbruto")));
            item.setDinheiro(zeroSeNulo(rs.getBigDecimal("dinheiro")));
            item.setCartao(zeroSeNulo(rs.getBigDecimal("cartao")));
            item.setCheque(zeroSeNulo(rs.getBigDecimal("cheque")));
            item.setPospago(zeroSeNulo(rs.getBigDecimal("pospago")));
            item.setAcresc(zeroSeNulo(rs.getBigDecimal("acresc")));
            item.setDesc(zeroSeNulo(rs.getBigDecimal("desc")));
            item.setValor(zeroSeNulo(rs.getBigDecimal("val")));
            listaVendedores.add(item);
        }
        return listaVendedores;
    }

    /**
     * Opens its own connection for the overload below. An SQLException gives an empty list, so a
     * failure looks the same as a seller with no orders.
     */
    public List<RelatorioComissaoPedidoObjeto> carregarPedidos(String dataInicial, String dataFinal, int idVendedor) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarPedidos(cx, dataInicial, dataFinal, idVendedor);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }

    /**
     * Lists one seller's orders with status 3 or 6 in the date range, sorted by id_pedido. The
     * client is the PF name when id_clientepf > 0, otherwise the PJ fantasia when id_clientepj >
     * 0, otherwise an empty string; cpf follows the same precedence with cpf or cnpj. Only id,
     * cliente, cpf and datahora are copied into each item.
     */
    public List<RelatorioComissaoPedidoObjeto> carregarPedidos(Connection cx, String dataInicial, String dataFinal, int idVendedor)
            throws SQLException {
        List<RelatorioComissaoPedidoObjeto> listaVendedores = new ArrayList<>();
        PreparedStatement ps = cx.prepareStatement(
                "SELECT acrescimo, desconto, id_pedido, datahora, valorliq,"
                        + "(CASE WHEN id_clientepf > 0 "
                        + "THEN (SELECT nome from tbl_clientepf WHERE id_clientepf = tbl_pedido.id_clientepf) "
                        + "WHEN id_clientepj> 0  "
                        + "THEN (SELECT fantasia FROM tbl_clientepj WHERE id_clientepj = tbl_pedido.id_clientepj) "
                        + "ELSE '' END) AS cliente,"
                        + "(CASE WHEN id_clientepf > 0  "
                        + "THEN (SELECT cpf FROM tbl_clientepf WHERE id_clientepf = tbl_pedido.id_clientepf) "
                        + "WHEN id_clientepj > 0  "
                        + "THEN (SELECT cnpj FROM tbl_clientepj WHERE id_clientepj = tbl_pedido.id_clientepj) "
                        + "ELSE '' END) AS cpf  FROM tbl_pedido WHERE (status = 3 OR status = 6) "
                        + "AND datahora >= ? AND datahora <= ? AND id_vendedor = ? ORDER BY id_pedido");
        ps.setTimestamp(1, Timestamp.valueOf(dataInicial + " 00:01:00"));
        ps.setTimestamp(2, Timestamp.valueOf(dataFinal + " 23:59:00"));
        ps.setInt(3, idVendedor);
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            RelatorioComissaoPedidoObjeto item = new RelatorioComissaoPedidoObjeto();
            item.setIdPedido(rs.getInt("id_pedido"));
            item.setCliente(rs.getString("cliente"));
            item.setCpf(rs.getString("cpf"));
            item.setDataHora(rs.getTimestamp("datahora"));
            listaVendedores.add(item);
        }
        return listaVendedores;
    }

    /**
     * Loads the items of a single order, each joined with its product. The columns are read by
     * name from SELECT *. Example: precototal 90 and descontoreal 10 give precoLiq 100; product
     * comissao 5 gives a rate of 0.05, so the commission is 5.00. Quantity is stored but plays no
     * part in the commission.
     */
    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorPedido(int idPedido, BigDecimal taxaPadrao) {
        List<RelatorioComissaoEstoqueObjeto> listaVendedores = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_estoque "
                    + "INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto "
                    + "WHERE id_pedido = ?");
            ps.setInt(1, idPedido);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                RelatorioComissaoEstoqueObjeto item = new RelatorioComissaoEstoqueObjeto();
                item.setIdPedido(idPedido);
                item.setPrecoTotal(zeroSeNulo(rs.getBigDecimal("precototal")));
                item.setDescontoReal(zeroSeNulo(rs.getBigDecimal("descontoreal")));
                item.setQuantidade(zeroSeNulo(rs.getBigDecimal("quantidade")));
                item.setCodigoBarra(rs.getString("codigobarra"));
                item.setCodigoFabricante(rs.getString("codigofabricante"));
                item.setProduto(rs.getString("grupoproduto"));
                item.setCaracteristicaProduto(rs.getString("caracteristicaproduto"));
                // Net price adds descontoreal back onto precototal, and the commission is taken on
                // that sum.
                BigDecimal precoLiquido = item.getPrecoTotal().add(item.getDescontoReal());
                item.setPrecoLiq(precoLiquido);
                BigDecimal taxa = taxaDoProduto(rs, "comissao", taxaPadrao);
                item.setComissao(precoLiquido.multiply(taxa));
                item.setTaxa(taxa);
                listaVendedores.add(item);
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_pedido" + e.getMessage());
        }
        return listaVendedores;
    }

    /**
     * Does in one query what carregarPedidos followed by carregarEstoquePorPedido does per order.
     * It returns every item of the seller's orders with status 3 or 6 in the range, sorted by
     * order and then by stock row. The product percentage is aliased comissao_produto, so
     * taxaDoProduto reads it under that name.
     */
    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorVendedor(String dataInicial, String dataFinal, int idVendedor, BigDecimal taxaPadrao) {
        List<RelatorioComissaoEstoqueObjeto> listaItens = new ArrayList<>();
        String sql = """
                SELECT tbl_pedido.id_pedido,
                       tbl_estoque.precototal,
                       tbl_estoque.descontoreal,
                       tbl_estoque.quantidade,
                       tbl_produto.codigobarra,
                       tbl_produto.codigofabricante,
                       tbl_produto.grupoproduto,
                       tbl_produto.caracteristicaproduto,
                       tbl_produto.comissao AS comissao_produto
                  FROM tbl_pedido
                  INNER JOIN tbl_estoque ON tbl_estoque.id_pedido = tbl_pedido.id_pedido
                  INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto
                 WHERE (tbl_pedido.status = 3 OR tbl_pedido.status = 6)
                   AND tbl_pedido.datahora >= ?
                   AND tbl_pedido.datahora <= ?
                   AND tbl_pedido.id_vendedor = ?
                 ORDER BY tbl_pedido.id_pedido, tbl_estoque.id_estoque
                """;

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(dataInicial + " 00:01:00"));
            ps.setTimestamp(2, Timestamp.valueOf(dataFinal + " 23:59:00"));
            ps.setInt(3, idVendedor);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RelatorioComissaoEstoqueObjeto item = new RelatorioComissaoEstoqueObjeto();
                    item.setIdPedido(rs.getInt("id_pedido"));
                    item.setPrecoTotal(zeroSeNulo(rs.getBigDecimal("precototal")));
                    item.setDescontoReal(zeroSeNulo(rs.getBigDecimal("descontoreal")));
                    item.setQuantidade(zeroSeNulo(rs.getBigDecimal("quantidade")));
                    item.setCodigoBarra(rs.getString("codigobarra"));
                    item.setCodigoFabricante(rs.getString("codigofabricante"));
                    item.setProduto(rs.getString("grupoproduto"));
                    item.setCaracteristicaProduto(rs.getString("caracteristicaproduto"));

                    BigDecimal precoLiquido = item.getPrecoTotal().add(item.getDescontoReal());
                    BigDecimal taxa = taxaDoProduto(rs, "comissao_produto", taxaPadrao);
                    item.setPrecoLiq(precoLiquido);
                    item.setTaxa(taxa);
                    item.setComissao(precoLiquido.multiply(taxa));

                    listaItens.add(item);
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_estoque " + e.getMessage());
        }

        return listaItens;
    }


    /**
     * Splits the ids into batches of at most 900, one query and one connection per batch. Example:
     * 2000 ids give the ranges 0–900, 900–1800 and 1800–2000, so three queries run. A null or
     * empty list returns an empty list before any query runs.
     */
    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorPedidos(List<Integer> idsPedidos, BigDecimal taxaPadrao) {
        List<RelatorioComissaoEstoqueObjeto> listaItens = new ArrayList<>();
        if (idsPedidos == null || idsPedidos.isEmpty()) {
            return listaItens;
        }

        final int tamanhoLote = 900;
        for (int inicio = 0; inicio < idsPedidos.size(); inicio += tamanhoLote) {
            int fim = Math.min(inicio + tamanhoLote, idsPedidos.size());
            listaItens.addAll(carregarEstoquePorPedidosLote(idsPedidos.subList(inicio, fim), taxaPadrao));
        }

        // sem resultado em lote: consulta pedido a pedido
        if (listaItens.isEmpty()) {
            // Runs only when the batches together returned nothing, including when every batch
            // failed and logged its error. If any batch returned rows, a failed batch is not
            // retried here. This fallback opens one connection per order.
            for (Integer idPedido : idsPedidos) {
                listaItens.addAll(carregarEstoquePorPedido(idPedido, taxaPadrao));
            }
        }

        return listaItens;
    }

    /**
     * Builds one placeholder per id, so 3 ids give IN (?,?,?). The list must not be empty, because
     * an empty IN () is not valid SQL; carregarEstoquePorPedidos guarantees this. Errors are
     * logged and give an empty list, which triggers the caller's per-order fallback when no other
     * batch returned rows.
     */
    private List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorPedidosLote(List<Integer> idsPedidos, BigDecimal taxaPadrao) {
        List<RelatorioComissaoEstoqueObjeto> listaItens = new ArrayList<>();
        String marcadores = String.join(",", Collections.nCopies(idsPedidos.size(), "?"));
        String sql = """
                SELECT tbl_estoque.id_pedido,
                       tbl_estoque.precototal,
                       tbl_estoque.descontoreal,
                       tbl_estoque.quantidade,
                       tbl_produto.codigobarra,
                       tbl_produto.codigofabricante,
                       tbl_produto.grupoproduto,
                       tbl_produto.caracteristicaproduto,
                       tbl_produto.comissao AS comissao_produto
                  FROM tbl_estoque
                  INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto
                 WHERE tbl_estoque.id_pedido IN (%s)
                 ORDER BY tbl_estoque.id_pedido, tbl_estoque.id_estoque
                """.formatted(marcadores);

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            for (int i = 0; i < idsPedidos.size(); i++) {
                // JDBC parameter indexes start at 1, so id i is bound to placeholder i + 1, in the
                // same order as the markers.
                ps.setInt(i + 1, idsPedidos.get(i));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RelatorioComissaoEstoqueObjeto item = new RelatorioComissaoEstoqueObjeto();
                    item.setIdPedido(rs.getInt("id_pedido"));
                    item.setPrecoTotal(zeroSeNulo(rs.getBigDecimal("precototal")));
                    item.setDescontoReal(zeroSeNulo(rs.getBigDecimal("descontoreal")));
                    item.setQuantidade(zeroSeNulo(rs.getBigDecimal("quantidade")));
                    item.setCodigoBarra(rs.getString("codigobarra"));
                    item.setCodigoFabricante(rs.getString("codigofabricante"));
                    item.setProduto(rs.getString("grupoproduto"));
                    item.setCaracteristicaProduto(rs.getString("caracteristicaproduto"));

                    BigDecimal precoLiquido = item.getPrecoTotal().add(item.getDescontoReal());
                    BigDecimal taxa = taxaDoProduto(rs, "comissao_produto", taxaPadrao);
                    item.setPrecoLiq(precoLiquido);
                    item.setTaxa(taxa);
                    item.setComissao(precoLiquido.multiply(taxa));
                    listaItens.add(item);
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_estoque por pedidos " + e.getMessage());
        }

        return listaItens;
    }

    /**
     * Same query as the private batch version, but it uses the caller's connection. It closes only
     * its own statement and result set, and it propagates SQLException instead of logging it. It
     * does not split the list into batches, and an empty list produces IN () with nothing inside,
     * so callers must pass between one id and the size their database accepts.
     */
    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorPedidosLote(
            Connection cx,
            List<Integer> idsPedidos,
            BigDecimal taxaPadrao) throws SQLException {
        List<RelatorioComissaoEstoqueObjeto> listaItens = new ArrayList<>();
        String marcadores = String.join(",", Collections.nCopies(idsPedidos.size(), "?"));
        String sql = """
                SELECT tbl_estoque.id_pedido,
                       tbl_estoque.precototal,
                       tbl_estoque.descontoreal,
                       tbl_estoque.quantidade,
                       tbl_produto.codigobarra,
                       tbl_produto.codigofabricante,
                       tbl_produto.grupoproduto,
                       tbl_produto.caracteristicaproduto,
                       tbl_produto.comissao AS comissao_produto
                  FROM tbl_estoque
                  INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto
                 WHERE tbl_estoque.id_pedido IN (%s)
                 ORDER BY tbl_estoque.id_pedido, tbl_estoque.id_estoque
                """.formatted(marcadores);

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (int i = 0; i < idsPedidos.size(); i++) {
                ps.setInt(i + 1, idsPedidos.get(i));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RelatorioComissaoEstoqueObjeto item = new RelatorioComissaoEstoqueObjeto();
                    item.setIdPedido(rs.getInt("id_pedido"));
                    item.setPrecoTotal(zeroSeNulo(rs.getBigDecimal("precototal")));
                    item.setDescontoReal(zeroSeNulo(rs.getBigDecimal("descontoreal")));
                    item.setQuantidade(zeroSeNulo(rs.getBigDecimal("quantidade")));
                    item.setCodigoBarra(rs.getString("codigobarra"));
                    item.setCodigoFabricante(rs.getString("codigofabricante"));
                    item.setProduto(rs.getString("grupoproduto"));
                    item.setCaracteristicaProduto(rs.getString("caracteristicaproduto"));

                    BigDecimal precoLiquido = item.getPrecoTotal().add(item.getDescontoReal());
                    BigDecimal taxa = taxaDoProduto(rs, "comissao_produto", taxaPadrao);
                    item.setPrecoLiq(precoLiquido);
                    item.setTaxa(taxa);
                    item.setComissao(precoLiquido.multiply(taxa));
                    listaItens.add(item);
                }
            }
        }

        return listaItens;
    }

    /**
     * Company-wide commission value, read on a fresh connection. It becomes ZERO if the query
     * fails.
     */
    public BigDecimal retornarComissao() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return retornarComissao(cx);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return BigDecimal.ZERO;
        }
    }

    /**
     * Reads comissao from the first row of tbl_dadosdaempresa, with no ORDER BY. It returns ZERO
     * when the table has no rows and null when the column is SQL NULL. The value is returned as
     * stored, without the division by 100 that taxaDoProduto applies to product percentages.
     */
    public BigDecimal retornarComissao(Connection cx) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT comissao FROM tbl_dadosdaempresa");
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getBigDecimal("comissao");
        }
        return BigDecimal.ZERO;
    }
}
