/*
 * Writes purchase orders to the database. inserirOrdemCompra adds one tbl_ordemcompra header row
 * and one tbl_produtoordemcompra row per item, all in a single transaction. atualizarOrdemCompra
 * rewrites only the header columns of an existing order. Each call opens its own connection from
 * ConexaoBD, so no state is shared between calls.
 */
package financeiro.gerarordemcompra.dao;

import conexao.ConexaoBD;

import financeiro.gerarordemcompra.model.OrdemCompra;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;

public class OrdemCompraGerarDAO {

    /**
     * Returns the generated id_ordemcompra. The header valor is stored exactly as passed and is
     * not derived from the items. An empty itens list still commits an order that has no item
     * rows.
     */
    public Integer inserirOrdemCompra(
            LocalDate data,
            String fornecedor,
            String obs,
            BigDecimal valor,
            int idFuncionario,
            List<OrdemCompra> itens) throws Exception {

        Integer idOrdem = null;

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Autocommit is off so that the header and every item row commit together. If any
            // insert fails, rollback also removes the header, and the exception is rethrown to the
            // caller.
            cx.setAutoCommit(false);
            try {

            // 1. Inserir a ordem de compra
            PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_ordemcompra
                    (previsao, fornecedor, obs, valor, id_funcionario)
                VALUES
                    (?, ?, ?, ?, ?)
                RETURNING id_ordemcompra
                """);

            ps.setDate(1, Date.valueOf(data));
            ps.setString(2, fornecedor);
            ps.setString(3, obs);
            ps.setBigDecimal(4, valor);
            ps.setInt(5, idFuncionario);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                idOrdem = rs.getInt("id_ordemcompra");
            }

            // Covers the case where RETURNING yields no row, which would leave no id for the items
            // to link to. Throwing here triggers the rollback below.
            if (idOrdem == null) {
                throw new Exception("Erro ao gerar ID da ordem de compra");
            }

            // 2. Inserir cada item da lista
            PreparedStatement psItem = cx.prepareStatement("""
                INSERT INTO tbl_produtoordemcompra
                    (id_produto, quantidade, custofornecedor, custototal, id_ordemcompra)
                VALUES
                    (?, ?, ?, ?, ?)
                """);

            for (OrdemCompra oc : itens) {
                psItem.setInt(1, oc.getIdProduto());
                psItem.setBigDecimal(2, oc.getQuantComprar());  // quantidade do item
                psItem.setBigDecimal(3, oc.getCustoFornecedor());
                psItem.setBigDecimal(4, oc.getCustoCompra());
                psItem.setInt(5, idOrdem);
                psItem.executeUpdate();
            }
            cx.commit();
            } catch (Exception e) {
                cx.rollback();
                throw e;
            }
        }

        return idOrdem;
    }

    /**
     * Changes only the header columns of the row matched by idOrdem and leaves item rows
     * untouched. An id that matches no row updates nothing and raises no error, because the update
     * count is ignored.
     */
    public void atualizarOrdemCompra(int idOrdem, LocalDate data, String fornecedor, String obs, BigDecimal valor, int idFuncionario) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_ordemcompra
                SET previsao = ?,
                    fornecedor = ?,
                    obs = ?,
                    valor = ?,
                    id_funcionario = ?
                WHERE id_ordemcompra = ?
                """);

            ps.setDate(1, Date.valueOf(data));
            ps.setString(2, fornecedor);
            ps.setString(3, obs);
            ps.setBigDecimal(4, valor);
            ps.setInt(5, idFuncionario);
            ps.setInt(6, idOrdem);

            ps.executeUpdate();
        }
    }

}
