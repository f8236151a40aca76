/*
 * Records payment data on one tbl_contaspg row chosen by id, overwriting value, paid value, note
 * and payment date in a single UPDATE.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * DAO da despesa/conta a pagar.
 */
public class DespesaDAO {

    public boolean atualizarPagamento(int idContasPg, BigDecimal valor, BigDecimal valorPago, String observacao,
                                      LocalDate dataPagamento) {
        final String sql = "UPDATE tbl_contaspg SET valor = ?, valorpg = ?, texto = ?, pagou = ? WHERE id_contaspg = ?";

        try (Connection con = new ConexaoBD().conexao_2;
             PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setBigDecimal(1, valor);
            stmt.setBigDecimal(2, valorPago);
            // A null note is stored as an empty string, and other notes are trimmed. A null date
            // writes SQL NULL into pagou.
            stmt.setString(3, observacao != null ? observacao.trim() : "");
            stmt.setDate(4, dataPagamento != null ? Date.valueOf(dataPagamento) : null);
            stmt.setInt(5, idContasPg);

            // True only when a row with this id exists and was updated. A missing id or an
            // SQLException gives false.
            return stmt.executeUpdate() > 0;

        } catch (SQLException e) {
            System.err.println("Erro ao atualizar pagamento: " + e.getMessage());
            return false;
        }
    }
}
