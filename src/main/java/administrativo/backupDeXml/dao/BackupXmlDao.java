/*
 * Reads and writes the XML backup folder as the informacao text of the inf_versao row keyed by
 * ID_LOCAL_BACKUP_XML. It also clears the backup flag columns on tbl_nfe and tbl_consultapedido.
 * Each method asks the provider for a fresh connection and closes it, with its statement, in
 * try-with-resources.
 */
package administrativo.backupDeXml.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class BackupXmlDao {

    public static final int ID_LOCAL_BACKUP_XML = 27524;

    static final String SQL_BUSCAR_LOCAL =
        "select informacao from inf_versao where id_versao = ?";

    static final String SQL_INSERIR_LOCAL =
        "insert into inf_versao (id_versao, informacao) values (?, ?)";

    static final String SQL_ATUALIZAR_LOCAL =
        "update inf_versao set informacao = ? where id_versao = ?";

    private final ConnectionProvider connectionProvider;

    /**
     * Each getConnection call on this default provider builds a new ConexaoBD and hands back its
     * conexao_2. The package-private constructor below accepts any other provider.
     */
    public BackupXmlDao() {
        this(() -> new ConexaoBD().conexao_2);
    }

    BackupXmlDao(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /**
     * Returns the value from the first matching row, or null when the row does not exist. The
     * service treats null and blank alike.
     */
    public String buscarLocal() throws Exception {
        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement ps = cx.prepareStatement(SQL_BUSCAR_LOCAL)) {

            ps.setInt(1, ID_LOCAL_BACKUP_XML);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("informacao");
                }
            }
        }

        return null;
    }

    public void inserirLocal(String local) throws Exception {
        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement ps = cx.prepareStatement(SQL_INSERIR_LOCAL)) {

            ps.setInt(1, ID_LOCAL_BACKUP_XML);
            ps.setString(2, local);
            ps.executeUpdate();
        }
    }

    /**
     * Only changes an existing row. If the row was never inserted, the update matches zero rows
     * and the path is not stored.
     */
    public void atualizarLocal(String local) throws Exception {
        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZAR_LOCAL)) {

            ps.setString(1, local);
            ps.setInt(2, ID_LOCAL_BACKUP_XML);
            ps.executeUpdate();
        }
    }

    /**
     * Sets the chosen column to 0 on every row of both tables, sending both statements in one
     * execute call.
     */
    public void resetarEnvio(String colunaBackup) throws Exception {
        validarColunaBackup(colunaBackup);

        String sql =
            "update tbl_nfe set " + colunaBackup + " = 0; "
            + "update tbl_consultapedido set " + colunaBackup + " = 0;";

        try (Connection cx = connectionProvider.getConnection();
             Statement st = cx.createStatement()) {

            st.execute(sql);
        }
    }

    // The column name is concatenated into the SQL, so only known columns are accepted.
    private void validarColunaBackup(String colunaBackup) {
        if (!"backup".equals(colunaBackup)
                && !"backup1".equals(colunaBackup)
                && !"backup2".equals(colunaBackup)) {
            throw new IllegalArgumentException("Coluna de backup invalida: " + colunaBackup);
        }
    }
}
