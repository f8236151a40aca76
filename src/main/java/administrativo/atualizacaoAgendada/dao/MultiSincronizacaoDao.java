/*
 * Keeps a history of outbox ids in multi_sincronizacao. buscarUltimoIdOutbox reads the id on the
 * newest row, and registrarIdOutbox appends a new one and prunes old rows in the same transaction.
 * Pruning starts once the table reaches LIMITE_REGISTROS rows and cuts it back to
 * REGISTROS_MANTIDOS.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MultiSincronizacaoDao {
    private static final int LIMITE_REGISTROS = 2000;
    private static final int REGISTROS_MANTIDOS = 100;

    /**
     * "Newest" follows id_sincronizacao order, not the outbox id value; an empty table gives 0.
     */
    public long buscarUltimoIdOutbox() throws Exception {
        String sql = """
            SELECT id_outbox
            FROM public.multi_sincronizacao
            ORDER BY id_sincronizacao DESC
            LIMIT 1
            """;
        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong("id_outbox") : 0L;
        }
    }

    public void registrarIdOutbox(long idOutbox) throws Exception {
        String sql = """
            INSERT INTO public.multi_sincronizacao (id_outbox)
            VALUES (?)
            """;
        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2) {
            cx.setAutoCommit(false);
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setLong(1, idOutbox);
                ps.executeUpdate();
                // Pruning runs after the insert, so the new row is counted and kept, and a single
                // commit covers both steps.
                limparHistoricoSeNecessario(cx);
                cx.commit();
            } catch (Exception e) {
                rollback(cx, e);
                throw e;
            }
        }
    }

    // Ao atingir LIMITE_REGISTROS, mantem apenas os REGISTROS_MANTIDOS mais recentes
    private void limparHistoricoSeNecessario(Connection cx) throws Exception {
        // Worked trace: limite is the 2000th newest row (offset 1999) and exists only when there
        // are at least 2000 rows; otherwise nothing is deleted. corte is the 100th newest row
        // (offset 99), and deleting ids below it leaves exactly 100 rows, so 2000 rows shrink to
        // 100.
        String sql = """
            WITH limite AS (
                SELECT id_sincronizacao
                  FROM public.multi_sincronizacao
                 ORDER BY id_sincronizacao DESC
                 OFFSET ? LIMIT 1
            ), corte AS (
                SELECT id_sincronizacao
                  FROM public.multi_sincronizacao
                 ORDER BY id_sincronizacao DESC
                 OFFSET ? LIMIT 1
            )
            DELETE FROM public.multi_sincronizacao
             WHERE EXISTS (SELECT 1 FROM limite)
               AND id_sincronizacao < (SELECT id_sincronizacao FROM corte)
            """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, LIMITE_REGISTROS - 1);
            ps.setInt(2, REGISTROS_MANTIDOS - 1);
            ps.executeUpdate();
        }
    }

    /**
     * Keeps the original exception as the one rethrown, with any rollback failure attached as
     * suppressed.
     */
    private void rollback(Connection cx, Exception causa) {
        try {
            cx.rollback();
        } catch (Exception erroRollback) {
            causa.addSuppressed(erroRollback);
        }
    }
}
