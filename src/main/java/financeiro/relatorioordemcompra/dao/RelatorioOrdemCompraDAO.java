package financeiro.relatorioordemcompra.dao;

import conexao.ConexaoBD;

import financeiro.relatorioordemcompra.model.OrdemCompraModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and deletes purchase orders for the report screen.
 */
public class RelatorioOrdemCompraDAO {

    /**
     * Carrega as ordens de compra cadastradas no
     * banco de dados.
     *
     * @return lista das 300 ordens de compra mais recentes
     * @throws SQLException se algum erro acontecer
     *                      durante a consulta
     */
    public List<OrdemCompraModel> carregar()
            throws SQLException {

        // Opens a connection for this call only and closes it on return. The overload taking a
        // connection leaves it open for the caller.
        try (Connection cx =
                     new ConexaoBD().conexao_2) {
            return carregar(cx);
        }
    }

    /**
     * Carrega as ordens de compra cadastradas no
     * banco de dados.
     *
     * @param cx conexão
     * @return lista das 300 ordens de compra mais recentes
     * @throws SQLException se algum erro acontecer
     *                      durante a consulta
     */
    public List<OrdemCompraModel> carregar(Connection cx)
            throws SQLException {

        List<OrdemCompraModel> lista =
                new ArrayList<>();

        // Orders whose employee row is missing are dropped by the inner join. Only the 300 newest
        // by data are returned, so the screen's text filter never sees older orders.
        PreparedStatement ps =
                cx.prepareStatement("""
                        SELECT *
                        FROM tbl_ordemcompra
                        INNER JOIN tbl_funcionario
                            ON tbl_funcionario.id_funcionario = tbl_ordemcompra.id_funcionario
                        ORDER BY data DESC
                        LIMIT 300
                        """);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {

            OrdemCompraModel oc =
                    new OrdemCompraModel();

            oc.setId(rs.getInt("id_ordemcompra"));

            oc.setFornecedor(
                    rs.getString("fornecedor"));

            oc.setObs(rs.getString("obs"));

            oc.setValor(rs.getBigDecimal("valor"));

            oc.setPrevisaoEntrada(
                    rs.getDate("previsao")
                            .toLocalDate());

            // "nome" comes from the joined tbl_funcionario row and is shown as the Cadastrado
            // column.
            oc.setCadastrado(rs.getString("nome"));

            // The same data column drives the ordering above, so the list runs from the most
            // recent modification down.
            oc.setUltimaModificacao(
                    rs.getTimestamp("data")
                            .toLocalDateTime());

            lista.add(oc);
        }

        return lista;
    }

    /**
     * Deleta a ordem de compra.
     *
     * @param idOrdemCompra Id
     * @throws SQLException se algum erro acontecer
     * durante a exclusão
     */
    public void deletar(int idOrdemCompra)
            throws SQLException {

        try (Connection cx =
                     new ConexaoBD().conexao_2) {

            // Deletes only the tbl_ordemcompra row. This statement does not touch item rows in
            // tbl_produtoordemcompra.
            PreparedStatement ps =
                    cx.prepareStatement("""
                            DELETE FROM tbl_ordemcompra
                            WHERE id_ordemcompra = ?
                            """);

            ps.setInt(1, idOrdemCompra);

            // The affected-row count is ignored, so an id with no matching row completes without
            // error.
            ps.executeUpdate();
        }
    }
}
