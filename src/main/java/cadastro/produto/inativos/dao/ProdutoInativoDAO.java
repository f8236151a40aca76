/*
 * Reads inactive products from the database together with their stock and employee data, and turns
 * one product back to active. Each public method opens its own connection from ConexaoBD and
 * closes the connection, statement and result set with try-with-resources. The SQL text comes from
 * static helpers that the data methods call.
 */
package cadastro.produto.inativos.dao;

import cadastro.produto.inativos.model.ProdutoInativo;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

// =========================================================
// ProdutoInativoDAO (ConexaoBD)
// =========================================================
public class ProdutoInativoDAO {
    /**
     * Lists only rows with estatistica 0. The inner joins also drop any product that has no
     * tbl_controleestoque row or whose employee is missing. Rows arrive ordered by grupoproduto.
     */
    static String sqlCarregarTabela() {
        return "SELECT\n" +
                "    tbl_produto.id_produto,\n" +
                "    tbl_produto.codigobarra,\n" +
                "    tbl_produto.codigofabricante,\n" +
                "    tbl_produto.grupoproduto,\n" +
                "    tbl_produto.datahora,\n" +
                "    tbl_produto.atualizacao,\n" +
                "    tbl_produto.caracteristicaproduto,\n" +
                "    tbl_funcionario.nome AS nome_funcionario,\n" +
                "    tbl_controleestoque.customedio,\n" +
                "    tbl_controleestoque.quantidade,\n" +
                "    tbl_produto.preco AS preco\n" +
                "FROM tbl_produto\n" +
                "INNER JOIN tbl_controleestoque\n" +
                "    ON tbl_controleestoque.id_produto = tbl_produto.id_produto\n" +
                "INNER JOIN tbl_funcionario\n" +
                "    ON tbl_funcionario.id_funcionario = tbl_produto.id_funcionario\n" +
                "WHERE tbl_produto.estatistica = 0\n" +
                "ORDER BY tbl_produto.grupoproduto\n";
    }

    /**
     * Setting estatistica to 1 takes the product out of the list query above; the id is bound as a
     * parameter.
     */
    static String sqlHabilitarProduto() {
        return "UPDATE tbl_produto SET estatistica = 1 WHERE id_produto = ?";
    }

    /**
     * Maps a NULL column to null instead of failing on the conversion.
     */
    static LocalDateTime toLocalDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    public List<ProdutoInativo> carregarTabela() throws SQLException {
        List<ProdutoInativo> listaProdutos = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2;
             Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery(sqlCarregarTabela())) {

            while (rs.next()) {
                ProdutoInativo inativo = new ProdutoInativo();
                // getInt returns 0 for an SQL NULL, while the getBigDecimal and getString calls
                // return null.
                inativo.setIdProduto(rs.getInt("id_produto"));
                inativo.setCusto(rs.getBigDecimal("customedio"));
                inativo.setQuant(rs.getBigDecimal("quantidade"));
                inativo.setPreco(rs.getBigDecimal("preco"));
                inativo.setCodigoProduto(rs.getString("codigofabricante"));
                inativo.setCodBarra(rs.getString("codigobarra"));
                // The product name shown in the table comes from the grupoproduto column.
                inativo.setNome(rs.getString("grupoproduto"));
                // The column that the controller labels as the inactivation date is filled from
                // atualizacao.
                inativo.setExcluido(toLocalDateTime(rs.getTimestamp("atualizacao")));
                inativo.setCaracteristica(rs.getString("caracteristicaproduto"));
                inativo.setFuncionario(rs.getString("nome_funcionario"));
                inativo.setDatahora(toLocalDateTime(rs.getTimestamp("datahora")));
                listaProdutos.add(inativo);
            }
        }

        return listaProdutos;
    }

    public void habilitarProduto(int idProduto) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sqlHabilitarProduto())) { // estatistica = 1

            ps.setInt(1, idProduto);
            // The returned row count is not used, so an id that matches no row still returns
            // normally.
            ps.executeUpdate();
        }
    }
}
