/*
 * Applies the reset as one PostgreSQL DO block in a single transaction, either on its own
 * connection or on one supplied by the caller.
 */
package administrativo.atualizacaoAgendada.service;

import conexao.DatabaseSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Resets invalid LORLANEX classification in both product tables to 0/0. Valid ranges are classesngpc
 * 0–2 and tiposngpc 0–1. Both fields are reset even when only one is invalid, and a rerun changes
 * nothing.
 */
final class NormalizadorClassificacaoLorlanexLegadaService {
    /**
     * Each UPDATE is guarded by to_regclass, so a database missing either table skips that part
     * instead of failing. NULL is tested explicitly because NOT IN alone never matches a NULL
     * column.
     */
    private static final String SQL_NORMALIZACAO = """
            DO $normalizacao$
            BEGIN
                IF to_regclass('public.tbl_produto') IS NOT NULL THEN
                    UPDATE public.tbl_produto
                       SET classesngpc = 0,
                           tiposngpc = 0
                     WHERE classesngpc IS NULL
                        OR classesngpc NOT IN (0, 1, 2)
                        OR tiposngpc IS NULL
                        OR tiposngpc NOT IN (0, 1);
                END IF;

                IF to_regclass('public.tbl_prodmultlojas') IS NOT NULL THEN
                    UPDATE public.tbl_prodmultlojas
                       SET classesngpc = 0,
                           tiposngpc = 0
                     WHERE classesngpc IS NULL
                        OR classesngpc NOT IN (0, 1, 2)
                        OR tiposngpc IS NULL
                        OR tiposngpc NOT IN (0, 1);
                END IF;
            END
            $normalizacao$;
            """;

    private final String jdbcUrl;

    NormalizadorClassificacaoLorlanexLegadaService(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * Opens a connection with the configured credentials and closes it when done.
     */
    void normalizar() throws Exception {
        try (Connection connection = DriverManager.getConnection(
                jdbcUrl, DatabaseSettings.getUser(), DatabaseSettings.getSenha())) {
            normalizar(connection);
        }
    }

    /**
     * Autocommit is turned off so both updates commit or roll back together. The caller's previous
     * setting is restored in finally, even when the error is rethrown.
     */
    void normalizar(Connection connection) throws Exception {
        boolean autoCommitAnterior = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.execute(SQL_NORMALIZACAO);
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommitAnterior);
        }
    }
}
