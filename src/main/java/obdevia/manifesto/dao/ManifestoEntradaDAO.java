/*
 * Marks one manifest row as imported on a connection that the caller supplies and keeps open. It
 * throws SQLException unless exactly one row changes, so a missing NSU (0 rows) or a duplicated
 * one (2 rows) aborts the entry.
 */
package obdevia.manifesto.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ManifestoEntradaDAO {
    public void marcarImportado(Connection cx, long nsu) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_manifesto SET ok = 1 WHERE nsu = ?")) {
            ps.setLong(1, nsu);
            int atualizados = ps.executeUpdate();
            if (atualizados != 1) {
                throw new SQLException("Manifesto NSU " + nsu + " nao foi encontrado para concluir a entrada.");
            }
        }
    }
}
