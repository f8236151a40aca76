/*
 * Stores RTC packages and the sync status through one JDBC Connection supplied by the caller,
 * using PostgreSQL SQL (ON CONFLICT, FOR UPDATE). The status lives in a single row of
 * tbl_rtc_sincronizacao with id 1, and every write upserts that row. aplicar runs inside
 * emTransacao, locks the row and compares the incoming version with the stored one. For a newer
 * version it deactivates the active server rules and packages, then inserts the new package and
 * its rules in one batch and switches RTC on in tbl_dadosdaempresa. desativar also runs in a
 * transaction, while the other writes use the connection's autocommit.
 */
package administrativo.atualizacaoAgendada.rtc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.Objects;

public final class JdbcArmazenamentoPacoteRtc implements ArmazenamentoPacoteRtc {

    /**
     * Owned by the caller and never closed here. emTransacao switches its autocommit off for the
     * duration of aplicar and desativar.
     */
    private final Connection connection;

    public JdbcArmazenamentoPacoteRtc(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "Conexao RTC nao informada.");
    }

    /**
     * Reads without locking. A missing status row yields version 0 and no ETag, the same state
     * desativar writes.
     */
    @Override
    public Estado estado() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT versao_aplicada, etag
                  FROM public.tbl_rtc_sincronizacao
                 WHERE id = 1
                """)) {
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next()
                        ? new Estado(rs.getLong("versao_aplicada"), rs.getString("etag"))
                        : new Estado(0L, null);
            }
        }
    }

    @Override
    public void aplicar(PacoteRtcRemoto pacote, String etag) throws SQLException {
        Objects.requireNonNull(pacote, "Pacote RTC nao informado.");
        emTransacao(() -> {
            // The status row is created first so the FOR UPDATE below always finds a row to lock.
            // The lock is held until commit, so two concurrent applications run one after the
            // other and the second sees the version the first one wrote.
            garantirLinhaSincronizacao();
            Estado atual = estadoBloqueado();
            // Versions only move forward: for example, local 8 and incoming 7 aborts the
            // transaction with nothing changed.
            if (pacote.versao() < atual.versao()) {
                throw new IllegalStateException(
                        "Pacote RTC " + pacote.versao()
                                + " e anterior ao pacote local " + atual.versao() + ".");
            }
            // Receiving the current version again is accepted only when its sha256 equals that of
            // the active package row. If no active row has this version, hashAtual is null and the
            // check throws. On a match only the ETag and status are refreshed.
            if (pacote.versao() == atual.versao()) {
                String hashAtual = hashPacoteAtivo(pacote.versao());
                if (!pacote.sha256().equals(hashAtual)) {
                    throw new IllegalStateException(
                            "Servidor tentou alterar o conteudo da versao RTC "
                                    + pacote.versao() + ".");
                }
                atualizarSincronizacao(pacote.versao(), etag, "SEM_ALTERACAO");
                return;
            }

            // Only rules with origem 'SERVIDOR' are switched off; rules of any other origin stay
            // active.
            executar("UPDATE public.tbl_regra_tributaria_rtc SET ativo = false, atualizado_em = now() WHERE origem = 'SERVIDOR' AND ativo");
            // Packages are deactivated before the delete, so even an active row of the same
            // version gets removed. For example, after desativar, versao_aplicada is 0 while
            // package 5 is still marked active. Re-applying 5 deactivates it, deletes it and
            // inserts it anew.
            executar("UPDATE public.tbl_pacote_rtc SET ativo = false WHERE ativo");
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM public.tbl_pacote_rtc WHERE versao = ? AND NOT ativo")) {
                ps.setLong(1, pacote.versao());
                ps.executeUpdate();
            }

            // The package row goes in before its rules. Any failure from here on, such as a rule
            // with no vigenciaInicio, rolls back every step above.
            inserirPacote(pacote);
            inserirRegras(pacote);
            // Turns RTC on and makes a rule mandatory on every row of tbl_dadosdaempresa, since
            // the update has no WHERE clause.
            executar("UPDATE public.tbl_dadosdaempresa SET rtc_ativo = true, rtc_exigir_regra = true");
            atualizarSincronizacao(pacote.versao(), etag, "ATUALIZADO");
        });
    }

    /**
     * Runs with no transaction and no lock. It rewrites the current version unchanged and replaces
     * the ETag only when a new one is given. It also stamps a success and clears the error.
     */
    @Override
    public void registrarSemAlteracao(String etag) throws SQLException {
        Estado atual = estado();
        atualizarSincronizacao(atual.versao(), etag != null ? etag : atual.etag(), "SEM_ALTERACAO");
    }

    /**
     * Version 0 and a null ETag make the next query send versaoAtual=0 without If-None-Match, so
     * any package above version 0 counts as newer. Stored packages and rules are left as they are;
     * only the company flag is switched off.
     */
    @Override
    public void desativar() throws SQLException {
        emTransacao(() -> {
            executar("UPDATE public.tbl_dadosdaempresa SET rtc_ativo = false");
            atualizarSincronizacao(0L, null, "DESATIVADO");
        });
    }

    /**
     * Stores at most the first 500 characters, so a 1,200-character message is cut to 500. The
     * update sets only the attempt time, status and error, so the applied version, ETag and last
     * success survive an error.
     */
    @Override
    public void registrarErro(String mensagem) throws SQLException {
        String resumida = mensagem == null || mensagem.isBlank()
                ? "Erro RTC sem mensagem."
                : mensagem.substring(0, Math.min(500, mensagem.length()));
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO public.tbl_rtc_sincronizacao
                       (id, ultima_tentativa, status, erro)
                VALUES (1, now(), 'ERRO', ?)
                ON CONFLICT (id) DO UPDATE
                   SET ultima_tentativa = excluded.ultima_tentativa,
                       status = excluded.status,
                       erro = excluded.erro
                """)) {
            ps.setString(1, resumida);
            ps.executeUpdate();
        }
    }

    /**
     * The row is inserted already active. vigenciaInicio and publicadoEm must be present because
     * Date.valueOf and toInstant are called on them directly, while versaoMinimaAplicacao may be
     * null.
     */
    private void inserirPacote(PacoteRtcRemoto pacote) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO public.tbl_pacote_rtc (
                    versao, schema_version, modo, versao_minima_aplicacao,
                    vigencia_inicio, publicado_em, sha256, ativo
                ) VALUES (?, ?, ?, ?, ?, ?, ?, true)
                """)) {
            ps.setLong(1, pacote.versao());
            ps.setString(2, pacote.schemaVersion());
            ps.setString(3, pacote.modo());
            setString(ps, 4, pacote.versaoMinimaAplicacao());
            ps.setDate(5, Date.valueOf(pacote.vigenciaInicio()));
            ps.setTimestamp(6, Timestamp.from(pacote.publicadoEm().toInstant()));
            ps.setString(7, pacote.sha256());
            ps.executeUpdate();
        }
    }

    /**
     * Binds 38 placeholders in the column order of INSERT_REGRA; origem and ativo are literals in
     * the SQL and have no index. A new column needs a setter at the matching position, and the
     * last setter uses i without an increment. All rules go into one batch that is executed once,
     * so an empty list inserts nothing.
     */
    private void inserirRegras(PacoteRtcRemoto pacote) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(INSERT_REGRA)) {
            for (PacoteRtcRemoto.Regra regra : pacote.regras()) {
                int i = 1;
                ps.setString(i++, regra.codigoRegra());
                ps.setLong(i++, pacote.versao());
                ps.setString(i++, regra.descricao());
                ps.setInt(i++, regra.prioridade());
                setString(ps, i++, regra.ncm());
                setString(ps, i++, regra.cest());
                setString(ps, i++, regra.codigoAnp());
                setString(ps, i++, regra.uf());
                setString(ps, i++, regra.crt());
                setString(ps, i++, regra.cfop());
                setString(ps, i++, regra.modeloDocumento());
                ps.setDate(i++, Date.valueOf(regra.vigenciaInicio()));
                setDate(ps, i++, regra.vigenciaFim());
                ps.setString(i++, regra.tipoTributacao());
                setString(ps, i++, regra.grupoMonofasico());
                ps.setString(i++, regra.modoBase());
                ps.setString(i++, regra.cstIbsCbs());
                ps.setString(i++, regra.cClassTribIbsCbs());
                setDecimal(ps, i++, regra.aliquotaIbsUf());
                setDecimal(ps, i++, regra.aliquotaIbsMunicipio());
                setDecimal(ps, i++, regra.aliquotaCbs());
                setDecimal(ps, i++, regra.aliquotaAdRemIbs());
                setDecimal(ps, i++, regra.aliquotaAdRemCbs());
                setDecimal(ps, i++, regra.percentualDiferimentoIbs());
                setDecimal(ps, i++, regra.percentualDiferimentoCbs());
                setString(ps, i++, regra.cstIs());
                setString(ps, i++, regra.cClassTribIs());
                setDecimal(ps, i++, regra.aliquotaIs());
                setString(ps, i++, regra.tratamentoTributario());
                setString(ps, i++, regra.tipoAliquota());
                setDecimal(ps, i++, regra.percentualReducaoIbsUf());
                setDecimal(ps, i++, regra.percentualReducaoIbsMunicipio());
                setDecimal(ps, i++, regra.percentualReducaoCbs());
                setBoolean(ps, i++, regra.exigeGrupoDesoneracao());
                setBoolean(ps, i++, regra.permiteCreditoAdquirenteIbs());
                setBoolean(ps, i++, regra.permiteCreditoAdquirenteCbs());
                setBoolean(ps, i++, regra.permiteCreditoPresumidoFornecedor());
                setBoolean(ps, i, regra.permiteCreditoPresumidoAdquirente());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void garantirLinhaSincronizacao() throws SQLException {
        executar("""
                INSERT INTO public.tbl_rtc_sincronizacao (id)
                VALUES (1)
                ON CONFLICT (id) DO NOTHING
                """);
    }

    /**
     * Same read as estado, but FOR UPDATE only holds its lock inside the transaction opened by
     * emTransacao. A missing row is an error here rather than version 0.
     */
    private Estado estadoBloqueado() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT versao_aplicada, etag
                  FROM public.tbl_rtc_sincronizacao
                 WHERE id = 1
                   FOR UPDATE
                """); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) throw new SQLException("Controle de sincronizacao RTC nao encontrado.");
            return new Estado(rs.getLong("versao_aplicada"), rs.getString("etag"));
        }
    }

    /**
     * Returns null when no active package has this version.
     */
    private String hashPacoteAtivo(long versao) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT sha256
                  FROM public.tbl_pacote_rtc
                 WHERE versao = ?
                   AND ativo
                """)) {
            ps.setLong(1, versao);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Every successful outcome goes through this upsert. Besides version, ETag and status, it
     * stamps both the attempt time and the success time and clears the error column.
     */
    private void atualizarSincronizacao(long versao, String etag, String status) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO public.tbl_rtc_sincronizacao
                       (id, versao_aplicada, etag, ultima_tentativa, ultimo_sucesso, status, erro)
                VALUES (1, ?, ?, now(), now(), ?, NULL)
                ON CONFLICT (id) DO UPDATE
                   SET versao_aplicada = excluded.versao_aplicada,
                       etag = excluded.etag,
                       ultima_tentativa = excluded.ultima_tentativa,
                       ultimo_sucesso = excluded.ultimo_sucesso,
                       status = excluded.status,
                       erro = NULL
                """)) {
            ps.setLong(1, versao);
            setString(ps, 2, etag);
            ps.setString(3, status);
            ps.executeUpdate();
        }
    }

    private void executar(String sql) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    @FunctionalInterface
    private interface OperacaoSql {
        void executar() throws SQLException;
    }

    /**
     * Refuses to start when autocommit is already off, so it never joins or commits a transaction
     * begun elsewhere. It commits on success, rolls back on SQLException or RuntimeException and
     * rethrows, and always turns autocommit back on.
     */
    private void emTransacao(OperacaoSql operacao) throws SQLException {
        boolean autoCommitOriginal = connection.getAutoCommit();
        if (!autoCommitOriginal) {
            throw new SQLException("A conexao RTC deve estar livre antes de iniciar a atualizacao.");
        }
        connection.setAutoCommit(false);
        try {
            operacao.executar();
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * This helper and the three below bind a null value as SQL NULL of the matching JDBC type and
     * otherwise bind the value as is.
     */
    private static void setString(PreparedStatement ps, int indice, String valor) throws SQLException {
        if (valor == null) ps.setNull(indice, Types.VARCHAR);
        else ps.setString(indice, valor);
    }

    private static void setDate(PreparedStatement ps, int indice, LocalDate valor)
            throws SQLException {
        if (valor == null) ps.setNull(indice, Types.DATE);
        else ps.setDate(indice, Date.valueOf(valor));
    }

    private static void setDecimal(PreparedStatement ps, int indice, BigDecimal valor) throws SQLException {
        if (valor == null) ps.setNull(indice, Types.NUMERIC);
        else ps.setBigDecimal(indice, valor);
    }

    private static void setBoolean(PreparedStatement ps, int indice, Boolean valor) throws SQLException {
        if (valor == null) ps.setNull(indice, Types.BOOLEAN);
        else ps.setBoolean(indice, valor);
    }

    private static final String UPSERT_SINCRONIZACAO = """
            INSERT INTO public.tbl_rtc_sincronizacao
                   (id, versao_aplicada, etag, ultima_tentativa, ultimo_sucesso, status, erro)
            VALUES (1, ?, ?, now(), now(), ?, NULL)
            ON CONFLICT (id) DO UPDATE
               SET versao_aplicada = excluded.versao_aplicada,
                   etag = excluded.etag,
                   ultima_tentativa = excluded.ultima_tentativa,
                   ultimo_sucesso = excluded.ultimo_sucesso,
                   status = excluded.status,
                   erro = NULL
            """;

    /**
     * The column list and placeholders must stay in the same order as the setters in
     * inserirRegras. Every inserted rule gets origem 'SERVIDOR' and ativo true, which is exactly
     * what aplicar deactivates for the next version.
     */
    private static final String INSERT_REGRA = """
            INSERT INTO public.tbl_regra_tributaria_rtc (
                codigo_regra, versao_pacote, origem, descricao, ativo, prioridade,
                ncm, cest, codigo_anp, uf, crt, cfop, modelo_documento,
                vigencia_inicio, vigencia_fim, tipo_tributacao, grupo_monofasico,
                modo_base, cst_ibs_cbs, cclasstrib_ibs_cbs,
                aliquota_ibs_uf, aliquota_ibs_municipio, aliquota_cbs,
                aliquota_ad_rem_ibs, aliquota_ad_rem_cbs,
                percentual_diferimento_ibs, percentual_diferimento_cbs,
                cst_is, cclasstrib_is, aliquota_is,
                tratamento_tributario, tipo_aliquota,
                percentual_reducao_ibs_uf, percentual_reducao_ibs_municipio,
                percentual_reducao_cbs, exige_grupo_desoneracao,
                permite_credito_adquirente_ibs, permite_credito_adquirente_cbs,
                permite_credito_presumido_fornecedor,
                permite_credito_presumido_adquirente
            ) VALUES (
                ?, ?, 'SERVIDOR', ?, true, ?,
                ?, ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?,
                ?, ?, ?,
                ?, ?, ?,
                ?, ?,
                ?, ?,
                ?, ?, ?,
                ?, ?,
                ?, ?, ?, ?,
                ?, ?, ?, ?
            )
            """;
}
