/*
 * Reads and writes one date string kept in the inf_versao table under the ID_VERSAO_BACKUP key.
 * Every method opens its own ConexaoBD and closes it through try-with-resources.
 * inserirDataUltimoEnvio only creates the row, and atualizarDataUltimoEnvio only changes it.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BackupDao {

    /**
     * Key of the inf_versao row that holds the last-send date.
     */
    private static final int ID_VERSAO_BACKUP = 4854841;

    /* ================= SELECT ================= */

    public String buscarDataUltimoEnvio() throws Exception {

        String sql = "SELECT informacao FROM inf_versao WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            ps.setInt(1, ID_VERSAO_BACKUP);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The stored text is returned unchanged; null means either no row or a row
                    // whose informacao is null.
                    return rs.getString("informacao");
                }
            }
        }

        return null;
    }

    /* ================= INSERT ================= */

    public void inserirDataUltimoEnvio(String dataISO) throws Exception {

        // The insert is skipped when the row exists, so repeated calls never add a duplicate key
        // and never overwrite a stored date.
        if (existeRegistro()) {
            return;
        }

        String insert =
            "INSERT INTO inf_versao (id_versao, informacao) VALUES (?, ?)";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(insert)
        ) {
            ps.setInt(1, ID_VERSAO_BACKUP);
            ps.setString(2, dataISO);
            ps.executeUpdate();
        }
    }

    /* ================= UPDATE ================= */

    public void atualizarDataUltimoEnvio(String dataISO) throws Exception {

        String update =
            "UPDATE inf_versao SET informacao = ? WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(update)
        ) {
            ps.setString(1, dataISO);
            ps.setInt(2, ID_VERSAO_BACKUP);
            // If the row does not exist yet, this update matches zero rows and changes nothing.
            ps.executeUpdate();
        }
    }

    /* ================= EXISTE ================= */

    private boolean existeRegistro() throws Exception {

        String check =
            "SELECT 1 FROM inf_versao WHERE id_versao = ?";

        try (
            ConexaoBD db = new ConexaoBD();
            Connection cx = db.conexao_2;
            PreparedStatement ps = cx.prepareStatement(check)
        ) {
            ps.setInt(1, ID_VERSAO_BACKUP);

            try (ResultSet rs = ps.executeQuery()) {
                // True when at least one row has the key.
                return rs.next();
            }
        }
    }
}
