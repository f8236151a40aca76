/*
 * Sets a product's lot-control flag to 0 or 1 in one transaction. The product row is locked with
 * SELECT ... FOR UPDATE, the update must change exactly that row, and then the change commits. SQL
 * failures roll back and reach the caller wrapped in a RuntimeException.
 */
package obdevia.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ControleLoteProdutoDAO {

    /**
     * Status must be 0 or 1. It is checked before any connection is opened.
     */
    public void atualizarStatus(int status, int idProduto) {
        if (status != 0 && status != 1) {
            throw new IllegalArgumentException("Status de controle de lote invalido.");
        }
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Auto-commit is off so the FOR UPDATE row lock is held until the update commits or
            // rolls back.
            cx.setAutoCommit(false);
            try (PreparedStatement lockProduto = cx.prepareStatement(
                    "SELECT id_produto FROM tbl_produto WHERE id_produto = ? FOR UPDATE");
                 PreparedStatement atualiza = cx.prepareStatement(
                    "UPDATE tbl_produto SET lote = ? WHERE id_produto = ?")) {
                lockProduto.setInt(1, idProduto);
                try (ResultSet rs = lockProduto.executeQuery()) {
                    // A missing product fails here, before anything is written, and the handler
                    // below rolls back the empty transaction.
                    if (!rs.next()) throw new SQLException("Produto nao encontrado.");
                }
                atualiza.setInt(1, status);
                atualiza.setInt(2, idProduto);
                // Any row count other than one is treated as a failure, so the handler below rolls
                // it back.
                if (atualiza.executeUpdate() != 1) {
                    throw new SQLException("O produto mudou durante a alteracao.");
                }
                cx.commit();
            } catch (SQLException ex) {
                // Any failure after the lock undoes the change before the error goes on.
                cx.rollback();
                // If rollback itself throws, that exception replaces this one when the outer catch
                // wraps it.
                throw ex;
            }
        } catch (SQLException e) {
            // Checked SQL errors reach callers as an unchecked RuntimeException.
            throw new RuntimeException("Falha ao atualizar status de lote: " + e.getMessage(), e);
        }
    }

}
