/*
 * Reads and changes the manual confirmation of the initial LORLANEX inventory, weighing it against
 * inventory rows in tbl_historicosngpc. consultar runs one query whose three booleans become a
 * Status, and Status derives whether the inventory counts as sent and whether the manual flag may
 * change. atualizarConfirmacaoAdministrativa validates the justification, then in one transaction
 * locks configuration row id 1, re-reads the status on the same connection, refuses to clear the
 * flag while history blocks it, writes only on a real change, commits and returns a fresh Status.
 * Row id 1 must already exist, or the lock step fails.
 */
package conexao.lorlanex;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Consulta e atualiza a confirmação do inventário inicial LORLANEX,
 * combinando o histórico de remessas com a confirmação administrativa.
 */
public final class ConfiguracaoInventarioLorlanex {

    private static final String RESPONSAVEL_SUPORTE =
            "SUPORTE ACME SOFTWARE";

    /**
     * Always yields exactly one row. A history row counts as accepted when estado is ACEITO, or
     * estado is null with operacao 3, and as in processing for the four listed states, or null
     * estado with operacao 1. Both also require a chave_escopo starting with INVENTARIO:, or a
     * null chave_escopo with operacao 1, 2 or 3. COALESCE turns a null key into an empty string so
     * it fails the LIKE, and turns a missing configuration row into false.
     */
    private static final String SQL_STATUS = """
SELECT
    EXISTS (
        SELECT 1
          FROM tbl_historicosngpc h
         WHERE (h.estado = 'ACEITO'
                OR (h.estado IS NULL AND h.operacao::text = '3'))
           AND (COALESCE(h.chave_escopo, '') LIKE 'INVENTARIO:%'
                OR (h.chave_escopo IS NULL
                    AND h.operacao::text IN ('1', '2', '3')))
    ) AS historico_aceito,
    EXISTS (
        SELECT 1
          FROM tbl_historicosngpc h
         WHERE (h.estado IN ('PREPARANDO', 'INDETERMINADO',
                             'RECEBIDO', 'PROCESSANDO')
                OR (h.estado IS NULL AND h.operacao::text = '1'))
           AND (COALESCE(h.chave_escopo, '') LIKE 'INVENTARIO:%'
                OR (h.chave_escopo IS NULL
                    AND h.operacao::text IN ('1', '2', '3')))
    ) AS historico_em_processamento,
    COALESCE((
        SELECT c.inventario_inicial_aceito_manual
          FROM tbl_lorlanex_inventario_configuracao c
         WHERE c.id = 1
    ), false) AS confirmado_administrativamente
""";

    /**
     * FOR UPDATE holds the row lock until the transaction ends, so a second concurrent update
     * waits here instead of interleaving its read and write.
     */
    private static final String SQL_BLOQUEAR_CONFIGURACAO = """
SELECT inventario_inicial_aceito_manual
  FROM tbl_lorlanex_inventario_configuracao
 WHERE id = 1
 FOR UPDATE
""";

    private static final String SQL_ATUALIZAR = """
UPDATE tbl_lorlanex_inventario_configuracao
   SET inventario_inicial_aceito_manual = ?,
       atualizado_em = now(),
       atualizado_por = ?,
       justificativa = ?
 WHERE id = 1
""";

    private ConfiguracaoInventarioLorlanex() { }

    /**
     * Flags as read by SQL_STATUS; in the derived methods the two history flags outrank the
     * administrative one.
     */
    public record Status(boolean historicoAceito,
                         boolean historicoEmProcessamento,
                         boolean confirmadoAdministrativamente) {

        /**
         * Uma remessa ainda em processamento também é tratada como
         * bloqueante.
         */
        public boolean bloqueadoPorHistorico() {
            return historicoAceito || historicoEmProcessamento;
        }

        public boolean inventarioConsideradoEnviado() {
            return bloqueadoPorHistorico() || confirmadoAdministrativamente;
        }

        public boolean permiteAlterarConfirmacaoAdministrativa() {
            return !bloqueadoPorHistorico();
        }

        /**
         * Checks run in a fixed order and the first true flag wins, e.g. historicoAceito and
         * confirmadoAdministrativamente both true give the history message.
         */
        public String descricaoOrigem() {
            if (historicoAceito) {
                return "Inventário aceito confirmado pelo histórico LORLANEX.";
            }
            if (historicoEmProcessamento) {
                return "Inventário enviado e ainda em processamento. "
                        + "Aguarde o resultado.";
            }
            if (confirmadoAdministrativamente) {
                return "Inventário marcado como aceito pela administração "
                        + "(base legada).";
            }
            return "Nenhum inventário aceito foi identificado nesta base.";
        }
    }

    public static Status consultar() throws SQLException {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return consultar(conexao);
        }
    }

    /**
     * Package-private overload that reuses the caller's connection, so inside the update
     * transaction it sees that transaction's own work.
     */
    static Status consultar(Connection conexao) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(SQL_STATUS);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException(
                        "Não foi possível consultar a configuração "
                                + "do inventário LORLANEX.");
            }
            return new Status(
                    rs.getBoolean("historico_aceito"),
                    rs.getBoolean("historico_em_processamento"),
                    rs.getBoolean("confirmado_administrativamente"));
        }
    }

    public static Status atualizarConfirmacaoAdministrativa(
            boolean confirmado,
            String justificativa) throws SQLException {
        // Runs before any connection is opened, so a bad justification never touches the database.
        String motivo = validarJustificativa(justificativa);

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Saved so the finally block puts the connection back into its previous commit mode.
            boolean autoCommitAnterior = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                // Taking the lock first makes a competing call block here until this transaction
                // commits or rolls back.
                boolean valorAnterior = bloquearConfiguracao(cx);
                Status statusAtual = consultar(cx);
                // Only clearing the flag is checked; setting it to true passes even while history
                // blocks.
                validarReversao(confirmado, statusAtual);

                // An unchanged value skips the UPDATE, so atualizado_em, atualizado_por and
                // justificativa keep their old values; the commit still runs and releases the
                // lock.
                if (valorAnterior != confirmado) {
                    try (PreparedStatement ps =
                            cx.prepareStatement(SQL_ATUALIZAR)) {
                        ps.setBoolean(1, confirmado);
                        // O responsável gravado é sempre o mesmo, fixo.
                        ps.setString(2, RESPONSAVEL_SUPORTE);
                        ps.setString(3, motivo);
                        // A count other than one aborts through the catch block, which rolls the
                        // transaction back.
                        if (ps.executeUpdate() != 1) {
                            throw new SQLException(
                                    "A configuração do inventário LORLANEX "
                                            + "não foi encontrada.");
                        }
                    }
                }
                cx.commit();
                // Read after the commit, so the returned Status reflects the value just stored.
                return consultar(cx);
            } catch (Exception e) {
                cx.rollback();
                if (e instanceof SQLException sql) {
                    throw sql;
                }
                throw new SQLException(e.getMessage(), e);
            } finally {
                cx.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Trims before measuring, so surrounding blanks do not count: "   abc   " becomes 3 characters
     * and fails. Null becomes empty and fails. Accepted lengths are 10 to 500 inclusive, and the
     * trimmed text is what gets stored.
     */
    static String validarJustificativa(String justificativa)
            throws SQLException {
        String motivo = justificativa == null
                ? "" : justificativa.trim();
        if (motivo.length() < 10) {
            throw new SQLException("Informe uma justificativa com pelo "
                    + "menos 10 caracteres.");
        }
        if (motivo.length() > 500) {
            throw new SQLException("A justificativa deve possuir no "
                    + "máximo 500 caracteres.");
        }
        return motivo;
    }

    static void validarReversao(boolean confirmado, Status status)
            throws SQLException {
        // A confirmação administrativa não pode ser desfeita enquanto o
        // histórico LORLANEX tiver um inventário aceito ou em processamento.
        if (!confirmado && status.bloqueadoPorHistorico()) {
            throw new SQLException("Não é possível marcar como não enviado: "
                    + "existe um inventário aceito ou ainda em processamento "
                    + "no histórico LORLANEX.");
        }
    }

    /**
     * Returns the stored flag, with SQL NULL read as false by getBoolean; a missing row id 1
     * throws before any write.
     */
    private static boolean bloquearConfiguracao(Connection conexao)
            throws SQLException {
        try (PreparedStatement ps =
                     conexao.prepareStatement(SQL_BLOQUEAR_CONFIGURACAO);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("A configuração do inventário "
                        + "LORLANEX não foi criada.");
            }
            return rs.getBoolean(1);
        }
    }
}
