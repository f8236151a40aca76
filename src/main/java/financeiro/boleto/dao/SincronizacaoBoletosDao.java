/*
 * Coordinates one row per connection id in tbl_boleto_erp_sincronizacao, so that only one machine
 * holds a time-limited lease to synchronize that connection. The row also throttles remote checks.
 * adquirir creates the row if needed, locks it, and returns a Lease carrying a random owner UUID.
 * The holder then calls iniciarChecagem, observar, renovar and validarGravacao, and finishes with
 * concluir or liberar. Every write after acquisition, except liberar, matches the connection id,
 * the owner and an unexpired lease_ate. Any count other than one becomes a lost-lease error. All
 * times come from the database clock.
 */
package financeiro.boleto.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/// Faz a sincronização em uma máquina de cada vez e limita a frequência de checagens remotas.
public final class SincronizacaoBoletosDao {
    public static final Duration INTERVALO_REMOTO = Duration.ofMinutes(1);
    public static final Duration INTERVALO_CONFERENCIA = Duration.ofHours(6);
    /**
     * Must stay equal to the INTERVAL '3' MINUTE literal in renovar, or the first grant and later
     * renewals give different lengths.
     */
    private static final Duration PRAZO_LEASE = Duration.ofMinutes(3);
    private final BoletosDao.Conexoes conexoes;

    /**
     * dono is the random owner token that the later UPDATEs filter on. agora is database time when
     * the lease was acquired. The revision fields stay null when the row has none.
     */
    public record Lease(UUID conexaoId, UUID dono, Long ultimaRevisao, Long revisaoObservada,
                        Instant ultimaConferencia, boolean checarRemoto, Instant agora) {}

    /**
     * A null lease with ocupada true means an unexpired lease exists. A null lease with ocupada
     * false means the remote check was throttled and forcar was not set.
     */
    public record Aquisicao(Lease lease, boolean ocupada) {}

    public SincronizacaoBoletosDao(BoletosDao.Conexoes conexoes) {
        this.conexoes = conexoes;
    }

    public Aquisicao adquirir(UUID conexao, boolean forcar) throws SQLException {
        // Runs on its own connection before the locking transaction, so the SELECT FOR UPDATE
        // below always has a row to find.
        inicializar(conexao);
        try (Connection cx = conexoes.abrir()) {
            cx.setAutoCommit(false);
            try {
                Lease lease;
                try (PreparedStatement ps = cx.prepareStatement(
                        "SELECT *,current_timestamp AS agora FROM tbl_boleto_erp_sincronizacao "
                                + "WHERE conexao_id=? FOR UPDATE")) {
                    ps.setObject(1, conexao);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) throw new SQLException("Controle de sincronizacao nao encontrado.");
                        Instant agora = rs.getTimestamp("agora").toInstant();
                        Instant ate = instante(rs.getTimestamp("lease_ate"));
                        // The lease counts as held only while lease_ate is strictly after now. If
                        // lease_ate is 10:03 and now is 10:03, the lease is free to take.
                        if (ate != null && ate.isAfter(agora)) {
                            // Committing ends the transaction and releases the row lock before
                            // returning.
                            cx.commit();
                            return new Aquisicao(null, true);
                        }
                        Instant checagem = instante(rs.getTimestamp("ultima_checagem_remota"));
                        // With the last check at 10:00:00, checar is false at 10:00:59 and becomes
                        // true at 10:01:00. A null check time always allows the check.
                        boolean checar = checagem == null || !checagem.plus(INTERVALO_REMOTO).isAfter(agora);
                        if (!forcar && !checar) {
                            cx.commit();
                            return new Aquisicao(null, false);
                        }
                        lease = new Lease(conexao, UUID.randomUUID(), rs.getObject("ultima_revisao", Long.class),
                                rs.getObject("revisao_observada", Long.class),
                                instante(rs.getTimestamp("ultima_conferencia_completa")), checar, agora);
                    }
                }
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_boleto_erp_sincronizacao SET lease_dono=?,lease_ate=? WHERE conexao_id=?")) {
                    ps.setObject(1, lease.dono());
                    // Expiry is based on database time plus PRAZO_LEASE, so clock skew between
                    // machines does not matter.
                    ps.setTimestamp(2, Timestamp.from(lease.agora().plus(PRAZO_LEASE)));
                    ps.setObject(3, conexao);
                    ps.executeUpdate();
                }
                cx.commit();
                return new Aquisicao(lease, false);
            } catch (SQLException | RuntimeException e) {
                cx.rollback();
                throw e;
            }
        }
    }

    private void inicializar(UUID conexao) throws SQLException {
        try (Connection cx = conexoes.abrir()) {
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT 1 FROM tbl_boleto_erp_sincronizacao WHERE conexao_id=?")) {
                ps.setObject(1, conexao);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return;
                }
            }
            try (PreparedStatement ps = cx.prepareStatement(
                    "INSERT INTO tbl_boleto_erp_sincronizacao(conexao_id) VALUES(?)")) {
                ps.setObject(1, conexao);
                ps.executeUpdate();
            } catch (SQLException e) {
                // Ignores only PostgreSQL's unique-violation state, which arises when another
                // machine inserted the same row between the SELECT and the INSERT. Any other error
                // propagates.
                if (!"23505".equals(e.getSQLState())) throw e;
            }
        }
    }

    /**
     * Only the current owner of a live lease can stamp the remote check time. That stamp is what
     * adquirir throttles against.
     */
    public void iniciarChecagem(Lease lease) throws SQLException {
        alterar(lease, "ultima_checagem_remota=current_timestamp", null);
    }

    public void observar(Lease lease, long revisao) throws SQLException {
        // Zero is accepted and only negative revisions are rejected.
        if (revisao < 0) throw new IllegalArgumentException("Revisao invalida.");
        alterar(lease, "revisao_observada=?", revisao);
    }

    private void alterar(Lease lease, String alteracao, Long revisao) throws SQLException {
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement("UPDATE tbl_boleto_erp_sincronizacao SET " + alteracao
                     + " WHERE conexao_id=? AND lease_dono=? AND lease_ate>current_timestamp")) {
            int i = 1;
            // When a revision is given it takes placeholder 1, which shifts the id and owner to 2
            // and 3. Without one, the id and owner are 1 and 2.
            if (revisao != null) ps.setLong(i++, revisao);
            ps.setObject(i++, lease.conexaoId());
            ps.setObject(i, lease.dono());
            exigirDono(ps.executeUpdate());
        }
    }

    public void renovar(Lease lease) throws SQLException {
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement("UPDATE tbl_boleto_erp_sincronizacao "
                     + "SET lease_ate=current_timestamp + INTERVAL '3' MINUTE "
                     + "WHERE conexao_id=? AND lease_dono=? AND lease_ate>current_timestamp")) {
            ps.setObject(1, lease.conexaoId());
            ps.setObject(2, lease.dono());
            exigirDono(ps.executeUpdate());
        }
    }

    /// Bloqueia o controle até o commit da gravação e falha antes se o prazo já terminou.
    public void validarGravacao(Connection cx, Lease lease) throws SQLException {
        if (Thread.currentThread().isInterrupted()) throw new SQLException("Sincronizacao interrompida.");
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT conexao_id FROM tbl_boleto_erp_sincronizacao WHERE conexao_id=? AND lease_dono=? "
                        + "AND lease_ate>current_timestamp FOR UPDATE")) {
            ps.setObject(1, lease.conexaoId());
            ps.setObject(2, lease.dono());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw perdeuLease();
            }
        }
        if (Thread.currentThread().isInterrupted()) throw new SQLException("Sincronizacao interrompida.");
    }

    public void concluir(Lease lease, Long revisao) throws SQLException {
        // Checks for interruption before touching the database, so an interrupted cycle cannot
        // mark itself complete.
        if (Thread.currentThread().isInterrupted()) throw new SQLException("Sincronizacao interrompida.");
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement("UPDATE tbl_boleto_erp_sincronizacao "
                     + "SET ultima_revisao=?,ultima_conferencia_completa=current_timestamp,"
                     + "lease_dono=NULL,lease_ate=NULL WHERE conexao_id=? AND lease_dono=? "
                     + "AND lease_ate>current_timestamp")) {
            if (revisao == null) ps.setNull(1, Types.BIGINT);
            else ps.setLong(1, revisao);
            ps.setObject(2, lease.conexaoId());
            ps.setObject(3, lease.dono());
            exigirDono(ps.executeUpdate());
        }
    }

    /**
     * Clears the lease only when this owner still holds it, even after expiry. If another machine
     * took over, no row matches and nothing happens.
     */
    public void liberar(Lease lease) throws SQLException {
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement("UPDATE tbl_boleto_erp_sincronizacao "
                     + "SET lease_dono=NULL,lease_ate=NULL WHERE conexao_id=? AND lease_dono=?")) {
            ps.setObject(1, lease.conexaoId());
            ps.setObject(2, lease.dono());
            ps.executeUpdate();
        }
    }

    /**
     * Measures against the acquisition time, not the current time. With the last full check at
     * 04:00, a lease acquired at 10:00 is due, and one acquired at 09:59 is not.
     */
    public static boolean conferenciaVencida(Lease lease) {
        return lease.ultimaConferencia() == null
                || !lease.ultimaConferencia().plus(INTERVALO_CONFERENCIA).isAfter(lease.agora());
    }

    private static Instant instante(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }

    /**
     * Zero rows means the owner changed, the lease expired or the row is gone.
     */
    private static void exigirDono(int alteradas) throws SQLException {
        if (alteradas != 1) throw perdeuLease();
    }

    private static SQLException perdeuLease() {
        return new SQLException("Outra maquina assumiu a sincronizacao. O ciclo atual foi interrompido.");
    }
}
