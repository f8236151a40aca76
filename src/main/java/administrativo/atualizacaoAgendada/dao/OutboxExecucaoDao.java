/*
 * Guards against concurrent runs with a session-level PostgreSQL advisory lock keyed by two ints.
 * tentarIniciar returns an instance that owns the locking connection, or null if another session
 * holds the lock. close releases the lock and then closes that connection, so the connection must
 * stay open the whole time the lock is held.
 */
package administrativo.atualizacaoAgendada.dao;

import conexao.ConexaoBD;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class OutboxExecucaoDao implements AutoCloseable {
    // Chaves da trava advisory usada pela sincronizacao Welvivio.
    private static final int DOMINIO = 1095520833;
    private static final int EXECUCAO = 1;

    private final ConexaoBD banco;

    private OutboxExecucaoDao(ConexaoBD banco) {
        this.banco = banco;
    }

    public static OutboxExecucaoDao tentarIniciar() throws Exception {
        ConexaoBD banco = new ConexaoBD();
        boolean adquirido = false;

        try {
            try (PreparedStatement ps = banco.conexao_2.prepareStatement(
                    "SELECT pg_try_advisory_lock(?, ?)")) {
                ps.setInt(1, DOMINIO);
                ps.setInt(2, EXECUCAO);

                try (ResultSet rs = ps.executeQuery()) {
                    adquirido = rs.next() && rs.getBoolean(1);
                }
            }

            return adquirido ? new OutboxExecucaoDao(banco) : null;
        } finally {
            // When the lock is not acquired, or the query throws, the connection is closed here.
            // On success, ownership passes to the returned object.
            if (!adquirido) {
                banco.close();
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Resources close in reverse order, so the unlock statement runs and closes before the
        // ConexaoBD does. The connection is still closed when the SQLException below is thrown.
        try (ConexaoBD fecharBanco = banco;
             PreparedStatement ps = banco.conexao_2.prepareStatement(
                     "SELECT pg_advisory_unlock(?, ?)")) {
            ps.setInt(1, DOMINIO);
            ps.setInt(2, EXECUCAO);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !rs.getBoolean(1)) {
                    throw new SQLException("Trava da sincronizacao Welvivio nao estava ativa.");
                }
            }
        }
    }
}
