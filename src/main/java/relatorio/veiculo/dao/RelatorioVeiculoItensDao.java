/*
 * Reads finalized orders (status 3 or 6) from the stock movement table, joined with orders and
 * products, for a date range given as text, and turns each row into a detail object with quantity,
 * cost, surcharge, discount, revenue and margin. One method lists the movements of a single
 * barcode. The other also joins the vehicle table and sums totals into a total object whose list
 * receives every item. Both append " 00:00" to the start date and " 23:59" to the end date before
 * the database casts them to timestamps.
 */
package relatorio.veiculo.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.veiculo.model.RelatorioVeiculoItensDetalhesObjeto;
import relatorio.veiculo.model.RelatorioVeiculoItensObjetoTotalPedido;

public class RelatorioVeiculoItensDao {

    /**
     * Returns the movements of one barcode ordered by order id. If a SQLException occurs, the
     * message goes to stderr and the method returns the list built up to that point, which may be
     * empty.
     */
    public List<RelatorioVeiculoItensDetalhesObjeto> carregarEstoqueDetalhes(String dataInicial, String dataFinal, String codBarra) {
        List<RelatorioVeiculoItensDetalhesObjeto> listaVeiculo = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("SELECT tbl_estoque.funcao, "
                    + "tbl_pedido.id_pedido, "
                    + "tbl_pedido.datahora, "
                    // Nºs / categorias
                    + "codigofabricante, "
                    + "caracteristicaproduto, "
                    + "tbl_produto.id_produto, "
                    + "codigobarra, "
                    + "grupoproduto, "
                    // Valores
                    + "acrescimo,"
                    + "desconto, "
                    + "precototal, "
                    // Quantidade
                    + "quantidade, "
                    // Total Custo de Mercadoria // comprado
                    + "tbl_estoque.customedio "
                    + "FROM tbl_estoque INNER JOIN tbl_pedido ON tbl_pedido.id_pedido = tbl_estoque.id_pedido "
                    + "INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto "
                    + "WHERE tbl_pedido.datahora >= CAST(? AS timestamp) AND tbl_pedido.datahora <= CAST(? AS timestamp) AND (tbl_pedido.status = 3 OR tbl_pedido.status = 6) "
                    + "AND codigobarra = ? "
                    + "ORDER BY tbl_pedido.id_pedido");

            ps.setString(1, dataInicial + " 00:00");
            ps.setString(2, dataFinal + " 23:59");
            ps.setString(3, codBarra);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                RelatorioVeiculoItensDetalhesObjeto detalhe = new RelatorioVeiculoItensDetalhesObjeto();

                // Relação entre pedidos (Função) **1 = Saída / 2 = Entrada**
                detalhe.setFuncao(rs.getInt("funcao"));

                detalhe.setIdPedido(rs.getString("id_pedido"));
                detalhe.setDatahora(rs.getTimestamp("datahora"));

                BigDecimal quantidade = rs.getBigDecimal("quantidade");
                // Any funcao other than 2 (entrada) makes the quantity negative, so funcao 1 with
                // quantity 3 is stored as -3.
                detalhe.setQuantidade(detalhe.getFuncao() != 2 ? quantidade.multiply(new BigDecimal("-1")) : quantidade);

                // Cost is customedio, or 0.01 when it is null, times the signed quantity. For an
                // outbound movement of 3 at 10.00 this gives -30.00.
                detalhe.setCustoTotal((rs.getBigDecimal("customedio") == null ? new BigDecimal("0.01") : rs.getBigDecimal("customedio")).multiply(detalhe.getQuantidade()));

                // acrescimo and desconto are read as fractions of precototal and rounded half-up
                // to 2 decimals, so 0.05 × 200.00 gives 10.00.
                detalhe.setAcrescimo(rs.getBigDecimal("acrescimo").multiply(rs.getBigDecimal("precototal")).setScale(2, RoundingMode.HALF_UP));

                detalhe.setDesconto(rs.getBigDecimal("desconto").multiply(rs.getBigDecimal("precototal")).setScale(2, RoundingMode.HALF_UP));

                // Revenue is precototal + acrescimo - desconto, so 200.00 + 10.00 - 0.00 gives
                // 210.00.
                detalhe.setFaturamento(rs.getBigDecimal("precototal").add(detalhe.getAcrescimo()).subtract(detalhe.getDesconto()));

                // With the signed cost, margin is 210.00 - (-30.00) = 240.00 in the example above.
                detalhe.setMargem(detalhe.getFaturamento().subtract(detalhe.getCustoTotal()));

                listaVeiculo.add(detalhe);
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_estoque " + e.getMessage());
        }
        return listaVeiculo;

    }

    /**
     * Opens its own connection, closed by the try block, and delegates to the overload. On failure
     * it prints a message and returns a fresh, empty total object.
     */
    public RelatorioVeiculoItensObjetoTotalPedido carregarEstoque(String dataInicial, String dataFinal) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarEstoque(cx, dataInicial, dataFinal);
        } catch (SQLException e) {
            System.err.println("Não foi possível consultar o relatório.");
            return new RelatorioVeiculoItensObjetoTotalPedido();
        }
    }

    /**
     * Uses the caller's connection without closing it and lets SQLException propagate. Rows come
     * ordered by plate and then product id. The vehicle join casts the order's id_veiculo to text
     * and then to integer.
     */
    public RelatorioVeiculoItensObjetoTotalPedido carregarEstoque(Connection cx, String dataInicial, String dataFinal)
            throws SQLException {
        RelatorioVeiculoItensObjetoTotalPedido obj = new RelatorioVeiculoItensObjetoTotalPedido();

        PreparedStatement ps = cx.prepareStatement("SELECT "
                + "descontoreal, "
                + "marca, "
                + "modelo, "
                + "ano, "
                + "placa, "
                // Relação entre pedidos (Função)
                + "tbl_estoque.funcao, "
                // Nºs / categorias
                + "codigofabricante, "
                + "caracteristicaproduto, "
                + "tbl_produto.id_produto, "
                + "codigobarra, "
                + "grupoproduto, "
                // Valores
                + "precototal, "
                // Quantidade
                + "quantidade, "
                // Total Custo de Mercadoria // comprado
                + "tbl_estoque.customedio "
                + "FROM tbl_estoque INNER JOIN tbl_pedido ON tbl_pedido.id_pedido = tbl_estoque.id_pedido "
                + "INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto "
                + "INNER JOIN tbl_veiculo ON tbl_veiculo.id_veiculo = CAST(CAST(tbl_pedido.id_veiculo AS TEXT) AS INTEGER) "
                + "WHERE tbl_pedido.datahora >= CAST(? AS timestamp) AND tbl_pedido.datahora <= CAST(? AS timestamp) AND (tbl_pedido.status = 3 OR tbl_pedido.status = 6) "
                + "ORDER BY placa, tbl_produto.id_produto");

        ps.setString(1, dataInicial + " 00:00");
        ps.setString(2, dataFinal + " 23:59");
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {

            RelatorioVeiculoItensDetalhesObjeto item = new RelatorioVeiculoItensDetalhesObjeto();

            item.setIdProduto(rs.getString("id_produto"));
            item.setCodBarras(rs.getString("codigobarra"));
            item.setGrupoProduto(rs.getString("grupoproduto"));
            // Unlike carregarEstoqueDetalhes, quantity keeps its stored sign here; only the cost
            // below is negated.
            item.setQuantidade(rs.getBigDecimal("quantidade"));

            item.setFuncao(rs.getInt("funcao"));

            BigDecimal custoTotal = (rs.getBigDecimal("customedio") == null ? new BigDecimal("0.01") : rs.getBigDecimal("customedio")).multiply(item.getQuantidade());
            // Only funcao 1 negates the cost. For example, customedio null, quantity 4 and funcao
            // 1 give 0.01 × 4 = 0.04, which becomes -0.04.
            item.setCustoTotal(item.getFuncao() == 1 ? custoTotal.multiply(new BigDecimal("-1")) : custoTotal);
            item.setCodProduto(rs.getString("codigofabricante"));
            item.setCaracteristica(rs.getString("caracteristicaproduto"));

            item.setPlaca(rs.getString("placa"));
            item.setMarca(rs.getString("marca"));
            item.setModelo(rs.getString("modelo"));
            item.setAno(rs.getString("ano"));

            // descontoreal negativo é desconto, positivo é acréscimo
            BigDecimal desconto = rs.getBigDecimal("descontoreal");
            // A descontoreal of -15 is stored as a discount of 15. Zero or a positive value is
            // stored as a surcharge, and the other field is not set.
            if (desconto.compareTo(BigDecimal.ZERO) == -1) {
                item.setDesconto(desconto.negate());
            } else {
                item.setAcrescimo(desconto);
            }

            // With precototal 100 and descontoreal -15, revenue is 100 + 0 - 15 = 85.
            item.setFaturamento(rs.getBigDecimal("precototal").add(item.getAcrescimo()).subtract(item.getDesconto()));
            item.setMargem(item.getFaturamento().subtract(item.getCustoTotal()));

            // Running totals add every row's revenue, margin, unsigned quantity and signed cost.
            obj.setFaturamentoTotal(obj.getFaturamentoTotal().add(item.getFaturamento()));
            obj.setMargemTotal(obj.getMargemTotal().add(item.getMargem()));
            obj.setQuantidadeTotal(obj.getQuantidadeTotal().add(item.getQuantidade()));
            obj.setCustoTotal(obj.getCustoTotal().add(item.getCustoTotal()));

            obj.getListaPedido().add(item);
        }

        return obj;
    }

}
