/*
 * Keeps a single integer version in inf_versao under the fixed key ID_VERSAO_SQL_GLOBAL.
 * getVersaoSQLAtual reads it, ensureRegistroVersaoSQL creates the row if it is missing, and
 * setVersaoSQLAtual overwrites it. The update changes nothing when the row does not exist, so the
 * ensure call has to come first.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class VersaoDao {
    private static final int ID_VERSAO_SQL_GLOBAL = 48116;

    public int getVersaoSQLAtual() throws Exception {
        String sql = "SELECT versao FROM inf_versao WHERE id_versao = ?";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, ID_VERSAO_SQL_GLOBAL);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns 0 when the row is missing. A NULL versao also reads as 0 through getInt.
                return rs.next() ? rs.getInt("versao") : 0;
            }
        }
    }

    public void ensureRegistroVersaoSQL(int versaoInicial) throws Exception {
        String sqlCheck = "SELECT 1 FROM inf_versao WHERE id_versao = ?";
        String sqlInsert = "INSERT INTO inf_versao (id_versao, versao) VALUES (?, ?)";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement psCheck = cx.prepareStatement(sqlCheck)) {
            psCheck.setInt(1, ID_VERSAO_SQL_GLOBAL);
            try (ResultSet rs = psCheck.executeQuery()) {
                // An existing row keeps its current value. versaoInicial is used only when the row
                // is absent, and the check and the insert are two separate statements.
                if (!rs.next()) {
                    try (PreparedStatement psIns = cx.prepareStatement(sqlInsert)) {
                        psIns.setInt(1, ID_VERSAO_SQL_GLOBAL);
                        psIns.setInt(2, versaoInicial);
                        psIns.executeUpdate();
                    }
                }
            }
        }
    }

    public void setVersaoSQLAtual(int novaVersao) throws Exception {
        String sql = "UPDATE inf_versao SET versao = ? WHERE id_versao = ?";
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, novaVersao);
            ps.setInt(2, ID_VERSAO_SQL_GLOBAL);
            // The affected-row count is ignored, so updating a missing row fails silently.
            ps.executeUpdate();
        }
    }
}
