/*
 * Prepares an encrypted copy of every non-empty password in public.tbl_farmaceutico inside a
 * transient table keyed by id_farmaceutico. preparar creates that table, checks that the senha
 * column exists and copies the rows in one transaction, rolling back and rethrowing on any error.
 * limparResiduoAposSucesso drops the table on a fresh connection. Values already encrypted are
 * kept after a decryption check, and plain ones are encrypted with a per-row context. The source
 * table is only read here, never updated.
 */
package administrativo.atualizacaoAgendada.service;

import conexao.DatabaseSettings;

import core.lorlanex.CriptografiaCredencialLorlanex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

final class MigradorSenhaLorlanexService {
    private static final String TABELA_TRANSITORIA =
            "public.tbl_lorlanex_credencial_migracao";

    private final String jdbcUrl;

    MigradorSenhaLorlanexService(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * Opens its own connection with the configured user and password and closes it afterwards.
     */
    int preparar() throws Exception {
        try (Connection connection = DriverManager.getConnection(
                jdbcUrl, DatabaseSettings.getUser(), DatabaseSettings.getSenha())) {
            return preparar(connection);
        }
    }

    /**
     * Works on a caller-supplied connection. Autocommit is switched off for the transaction and
     * restored to its previous value in finally, even after a rollback. When the column is
     * missing, the still-empty transient table is committed and 0 is returned.
     */
    int preparar(Connection connection) throws Exception {
        boolean autoCommitAnterior = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            criarTabelaTransitoria(connection);
            if (!existeColunaSenha(connection)) {
                connection.commit();
                return 0;
            }
            int preparadas = copiarCriptografadas(connection);
            connection.commit();
            return preparadas;
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommitAnterior);
        }
    }

    /**
     * Drops the transient table together with every prepared copy. IF EXISTS makes a repeated call
     * do nothing.
     */
    void limparResiduoAposSucesso() throws Exception {
        try (Connection connection = DriverManager.getConnection(
                jdbcUrl, DatabaseSettings.getUser(), DatabaseSettings.getSenha());
             Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + TABELA_TRANSITORIA);
        }
    }

    private void criarTabelaTransitoria(Connection connection) throws Exception {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABELA_TRANSITORIA + " ("
                + "id_farmaceutico integer PRIMARY KEY, "
                + "senha_criptografada text NOT NULL, "
                + "preparado_em timestamptz NOT NULL DEFAULT now())";
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private boolean existeColunaSenha(Connection connection) throws Exception {
        String sql = "SELECT to_regclass('public.tbl_farmaceutico') IS NOT NULL AND EXISTS ("
                + "SELECT 1 FROM information_schema.columns "
                + "WHERE table_schema='public' "
                + "AND table_name='tbl_farmaceutico' "
                + "AND column_name='senha')";
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            // The query yields one boolean row. to_regclass covers the case where the table itself
            // does not exist, so that case gives false instead of an error.
            return rs.next() && rs.getBoolean(1);
        }
    }

    private int copiarCriptografadas(Connection connection) throws Exception {
        // COALESCE skips both null and empty passwords. FOR UPDATE locks the selected rows until
        // the transaction commits or rolls back.
        String selecionar = "SELECT id_farmaceutico, senha "
                + "FROM public.tbl_farmaceutico WHERE COALESCE(senha, '') <> '' FOR UPDATE";
        String salvar = "INSERT INTO " + TABELA_TRANSITORIA + " ("
                + "id_farmaceutico, senha_criptografada"
                + ") VALUES (?, ?) ON CONFLICT (id_farmaceutico) DO UPDATE SET "
                + "senha_criptografada=EXCLUDED.senha_criptografada, preparado_em=now()";

        int preparadas = 0;
        // Loaded lazily on the first row, so a table with no passwords never loads the default
        // cryptography.
        CriptografiaCredencialLorlanex criptografia = null;
        try (PreparedStatement consulta = connection.prepareStatement(selecionar);
             ResultSet rs = consulta.executeQuery();
             PreparedStatement gravacao = connection.prepareStatement(salvar)) {
            while (rs.next()) {
                String atual = rs.getString("senha");
                if (criptografia == null) {
                    criptografia = CriptografiaCredencialLorlanex.carregarPadrao();
                }
                int idFarmaceutico = rs.getInt("id_farmaceutico");
                String protegida = protegerOuValidar(
                        criptografia, atual, idFarmaceutico);
                gravacao.setInt(1, idFarmaceutico);
                gravacao.setString(2, protegida);
                // All rows go into one batch, which is executed only if at least one row was
                // added. The ON CONFLICT clause turns a rerun into an update of the same id with a
                // fresh preparado_em.
                gravacao.addBatch();
                preparadas++;
            }
            if (preparadas > 0) {
                gravacao.executeBatch();
            }
        }
        return preparadas;
    }

    private String protegerOuValidar(
            CriptografiaCredencialLorlanex criptografia,
            String atual,
            int idFarmaceutico) {
        String contexto = contexto(idFarmaceutico);
        // An already encrypted value is decrypted with this row's context to check that it can be
        // read back. A failure there throws and rolls back the whole preparation. The decrypted
        // characters are wiped and the stored text is returned unchanged.
        if (CriptografiaCredencialLorlanex.estaCriptografado(atual)) {
            char[] conferencia = criptografia.descriptografar(atual, contexto);
            Arrays.fill(conferencia, '\0');
            return atual;
        }
        // The plain password is copied into a char array so it can be zeroed in finally, whether
        // encryption succeeds or throws.
        char[] legado = atual.toCharArray();
        try {
            return criptografia.criptografar(legado, contexto);
        } finally {
            Arrays.fill(legado, '\0');
        }
    }

    /**
     * Ties each value to its row. For example, id 42 gives "tbl_farmaceutico:42", and the
     * decryption check above uses the same string.
     */
    private String contexto(int idFarmaceutico) {
        return "tbl_farmaceutico:" + idFarmaceutico;
    }
}
