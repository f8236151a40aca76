/*
 * Applies one previewed lot correction for a single product inside one transaction. It confirms
 * the audit table exists, then locks the product row, its stock row and all its lots with FOR
 * UPDATE. It checks the locked values against the "before" snapshot carried by the request,
 * rejecting any drift. It then inserts or updates the lot, updates global stock only when the
 * preview changes it, and writes one audit row. Any SQLException stops the sequence, and aplicar
 * rolls back everything written so far.
 */
package relatorio.lotesvalidade.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Objects;

import relatorio.lotesvalidade.model.PreviaSaneamentoLote;
import relatorio.lotesvalidade.model.SolicitacaoSaneamentoLote;

/** Aplica a correção dentro de uma única transação e registra o trilho de auditoria. */
public class SaneamentoLoteValidadeDAO {
    /**
     * Values of the target lot as read under lock. They feed the snapshot comparison and the
     * "before" audit columns; null amounts become zero and null dates stay null.
     */
    private record LoteBloqueado(int idLote, String lote, BigDecimal quantidadeInicial, BigDecimal saldo,
                                 LocalDate fabricacao, LocalDate validade, int status) {}
    /**
     * loteAlvo is null when the request creates a new lot instead of editing one.
     */
    private record EstadoBloqueado(int controlaLote, BigDecimal estoque, BigDecimal totalAtivos,
                                  LoteBloqueado loteAlvo) {}

    static final String SQL_TRAVA_PRODUTO = """
            SELECT lote
              FROM tbl_produto
             WHERE id_produto = ?
             FOR UPDATE
            """;
    static final String SQL_TRAVA_ESTOQUE = """
            SELECT quantidade
              FROM tbl_controleestoque
             WHERE id_produto = ?
             FOR UPDATE
            """;
    /**
     * Locks every lot of the product, not just the target, so the active-lot total compared
     * against the snapshot cannot change before commit.
     */
    static final String SQL_TRAVA_LOTES = """
            SELECT id_lote, lote, quantidade, quant, fabricacao, validade, status
              FROM tbl_lote
             WHERE id_produto = ?
             ORDER BY id_lote
             FOR UPDATE
            """;
    /**
     * The product id and status = 1 guard make the update touch zero rows if the lot was
     * deactivated or belongs to another product.
     */
    static final String SQL_ATUALIZA_LOTE = """
            UPDATE tbl_lote
               SET id_funcionario = ?, salvo = now(), lote = ?, quantidade = ?,
                   quant = ?, fabricacao = ?, validade = ?
             WHERE id_lote = ? AND id_produto = ? AND status = 1
            """;
    /**
     * New lots are always created active, and RETURNING hands back the generated id, so the
     * statement is run with executeQuery.
     */
    static final String SQL_INSERE_LOTE = """
            INSERT INTO tbl_lote
                   (id_produto, id_funcionario, salvo, lote, quantidade, quant,
                    fabricacao, validade, status)
            VALUES (?, ?, now(), ?, ?, ?, ?, ?, 1)
            RETURNING id_lote
            """;
    /**
     * Compare-and-set: the row changes only if quantity still equals the value read under lock.
     */
    static final String SQL_ATUALIZA_ESTOQUE = """
            UPDATE tbl_controleestoque
               SET quantidade = ?
             WHERE id_produto = ? AND quantidade = ?
            """;
    /**
     * Twenty placeholders for the before/after pairs, with criado_em filled by the database clock.
     */
    static final String SQL_AUDITORIA = """
            INSERT INTO tbl_lote_ajuste_auditoria
                   (id_lote,id_produto,id_funcionario,operacao,modo,motivo,
                    lote_antes,lote_depois,
                    quantidade_inicial_antes,quantidade_inicial_depois,
                    fabricacao_antes,fabricacao_depois,
                    validade_antes,validade_depois,
                    saldo_lote_antes,saldo_lote_depois,
                    estoque_antes,estoque_depois,
                    total_lotes_antes,total_lotes_depois,criado_em)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())
            """;

    /**
     * Opens its own connection, turns off auto-commit, and commits only if every step succeeds.
     * Any exception triggers a rollback. Non-SQL exceptions, such as a NullPointerException from
     * Date.valueOf on a null date, are rethrown wrapped in SQLException. The previous auto-commit
     * setting is restored before the connection closes.
     */
    public void aplicar(PreviaSaneamentoLote previa, int idFuncionario) throws SQLException {
        Objects.requireNonNull(previa, "Prévia obrigatória.");
        if (idFuncionario <= 0) throw new SQLException("Funcionário responsável inválido.");
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                aplicarNaTransacao(cx, previa, idFuncionario);
                cx.commit();
            } catch (Exception e) {
                // Rolling back before rethrowing undoes partial inserts or updates and releases
                // the row locks.
                cx.rollback();
                if (e instanceof SQLException sql) throw sql;
                throw new SQLException(e.getMessage(), e);
            } finally {
                cx.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * The caller must already have auto-commit off; otherwise each statement commits on its own
     * and the FOR UPDATE locks do not hold across the steps. Locking comes before the snapshot
     * check and every check comes before the first write, so nothing can change between comparison
     * and update.
     */
    void aplicarNaTransacao(Connection cx, PreviaSaneamentoLote previa, int idFuncionario)
            throws SQLException {
        Objects.requireNonNull(cx, "Conexão obrigatória.");
        Objects.requireNonNull(previa, "Prévia obrigatória.");
        if (idFuncionario <= 0) throw new SQLException("Funcionário responsável inválido.");
        // Done first so a missing audit table stops the correction before any row is locked or
        // written.
        validarEstruturaAuditoria(cx);

        EstadoBloqueado estado = bloquearEstado(cx, previa.solicitacao().idProduto(), previa.solicitacao().idLote());
        validarSnapshot(previa, estado);
        int idLote = salvarLote(cx, previa.solicitacao(), estado.loteAlvo(), idFuncionario);
        atualizarEstoqueSeNecessario(cx, previa, estado.estoque());
        auditar(cx, previa, idLote, idFuncionario, estado.loteAlvo());
    }

    /** Falha se a tabela de auditoria não existir. */
    private void validarEstruturaAuditoria(Connection cx) throws SQLException {
        // PostgreSQL's to_regclass yields NULL for a missing relation, so the query returns false
        // rather than failing.
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT to_regclass('public.tbl_lote_ajuste_auditoria') IS NOT NULL");
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next() || !rs.getBoolean(1)) {
                throw new SQLException("A estrutura de auditoria de lote ainda não foi instalada. "
                        + "Aplique a migração V19 antes de corrigir.");
            }
        }
    }

    private EstadoBloqueado bloquearEstado(Connection cx, int idProduto, Integer idLote)
            throws SQLException {
        int controlaLote;
        try (PreparedStatement ps = cx.prepareStatement(SQL_TRAVA_PRODUTO)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("Produto não encontrado.");
                // getInt reads a NULL lote flag as 0, which counts as control disabled.
                controlaLote = rs.getInt("lote");
            }
        }
        BigDecimal estoque;
        try (PreparedStatement ps = cx.prepareStatement(SQL_TRAVA_ESTOQUE)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                // A product without a stock row, or with a NULL quantity, cannot be corrected
                // because the stock snapshot could not be compared.
                if (!rs.next() || rs.getBigDecimal("quantidade") == null) {
                    throw new SQLException("Saldo global do produto não encontrado.");
                }
                estoque = rs.getBigDecimal("quantidade");
            }
        }
        BigDecimal totalAtivos = BigDecimal.ZERO;
        LoteBloqueado alvo = null;
        try (PreparedStatement ps = cx.prepareStatement(SQL_TRAVA_LOTES)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                // Sums the balances of status 1 lots, including the target and zero-balance lots,
                // to match total_lotes_ativos in the panel query. For example, active lots with 10
                // and 4 plus an inactive lot with 7 give 14.
                while (rs.next()) {
                    BigDecimal saldo = valor(rs.getBigDecimal("quant"));
                    int status = rs.getInt("status");
                    if (status == 1) totalAtivos = totalAtivos.add(saldo);
                    if (idLote != null && rs.getInt("id_lote") == idLote) {
                        alvo = new LoteBloqueado(rs.getInt("id_lote"), rs.getString("lote"),
                                valor(rs.getBigDecimal("quantidade")), saldo,
                                data(rs.getDate("fabricacao")), data(rs.getDate("validade")), status);
                    }
                }
            }
        }
        // Creating a lot requires lot control to be on. Editing an existing lot is not blocked by
        // this check.
        if (idLote == null && controlaLote != 1) {
            throw new SQLException("Não é permitido criar lote enquanto o controle estiver desativado.");
        }
        if (idLote != null && alvo == null) {
            throw new SQLException("O lote selecionado não existe mais.");
        }
        // Only active lots may be edited, matching the status = 1 guard in SQL_ATUALIZA_LOTE.
        if (alvo != null && alvo.status() != 1) {
            throw new SQLException("Lote inativo não será alterado pelo assistente.");
        }
        return new EstadoBloqueado(controlaLote, estoque, totalAtivos, alvo);
    }

    private void validarSnapshot(PreviaSaneamentoLote previa, EstadoBloqueado estado)
            throws SQLException {
        SolicitacaoSaneamentoLote s = previa.solicitacao();
        // Amounts are compared with compareTo, so a scale difference is not a change. For example,
        // 5.0 and 5.00 match.
        if (estado.controlaLote() != s.controlaLote()
                || estado.estoque().compareTo(s.estoqueAntes()) != 0
                || estado.totalAtivos().compareTo(s.totalLotesAtivosAntes()) != 0) {
            throw new SQLException("Produto, estoque ou lotes mudaram após a análise. "
                    + "Atualize o relatório e gere uma nova prévia.");
        }
        LoteBloqueado alvo = estado.loteAlvo();
        // A new lot has no prior lot values, so only the product-level snapshot applies.
        if (s.idLote() == null) return;
        // Lot names are compared after trimming, and dates with null-aware equals, so a lot that
        // had no date and still has none passes.
        if (!Objects.equals(normalizar(alvo.lote()), normalizar(s.loteAntes()))
                || alvo.quantidadeInicial().compareTo(s.quantidadeInicialAntes()) != 0
                || alvo.saldo().compareTo(s.saldoAntes()) != 0
                || !Objects.equals(alvo.fabricacao(), s.fabricacaoAntes())
                || !Objects.equals(alvo.validade(), s.validadeAntes())) {
            throw new SQLException("O lote mudou após a análise. "
                    + "Atualize o relatório e gere uma nova prévia.");
        }
    }

    /**
     * Returns the id the audit row will reference: the generated id for an insert, or the locked
     * lot's id for an update.
     */
    private int salvarLote(Connection cx, SolicitacaoSaneamentoLote s, LoteBloqueado anterior,
                           int idFuncionario) throws SQLException {
        if (s.idLote() == null) {
            try (PreparedStatement ps = cx.prepareStatement(SQL_INSERE_LOTE)) {
                ps.setInt(1, s.idProduto());
                ps.setInt(2, idFuncionario);
                preencherDadosLote(ps, 3, s);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new SQLException("Falha ao criar o lote saneado.");
                    return rs.getInt(1);
                }
            }
        }
        try (PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZA_LOTE)) {
            ps.setInt(1, idFuncionario);
            // Fills positions 2 to 6, leaving 7 and 8 for the lot and product ids in the WHERE
            // clause.
            preencherDadosLote(ps, 2, s);
            ps.setInt(7, s.idLote());
            ps.setInt(8, s.idProduto());
            // Zero rows means the lot failed the WHERE guard, and the exception makes aplicar roll
            // back.
            if (ps.executeUpdate() != 1) throw new SQLException("O lote mudou durante a correção.");
        }
        return anterior.idLote();
    }

    /**
     * Binds five consecutive parameters starting at inicio, in this order: name, initial quantity,
     * balance, manufacture date, validity date. Both "after" dates must be present, because
     * Date.valueOf throws on null.
     */
    private void preencherDadosLote(PreparedStatement ps, int inicio, SolicitacaoSaneamentoLote s)
            throws SQLException {
        ps.setString(inicio, s.loteDepois());
        ps.setBigDecimal(inicio + 1, s.quantidadeInicialDepois());
        ps.setBigDecimal(inicio + 2, s.saldoDepois());
        ps.setDate(inicio + 3, Date.valueOf(s.fabricacaoDepois()));
        ps.setDate(inicio + 4, Date.valueOf(s.validadeDepois()));
    }

    private void atualizarEstoqueSeNecessario(Connection cx, PreviaSaneamentoLote previa,
                                              BigDecimal estoqueAtual) throws SQLException {
        // No write when the preview leaves stock unchanged by compareTo. For example, stock 12 and
        // preview 12.00 skip the update.
        if (estoqueAtual.compareTo(previa.estoqueDepois()) == 0) return;
        try (PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZA_ESTOQUE)) {
            ps.setBigDecimal(1, previa.estoqueDepois());
            ps.setInt(2, previa.solicitacao().idProduto());
            ps.setBigDecimal(3, estoqueAtual);
            if (ps.executeUpdate() != 1) throw new SQLException("O estoque mudou durante a correção.");
        }
    }

    /**
     * Records INCLUIR when there was no previous lot and ALTERAR otherwise. The stock and total
     * "before" values come from the request, which validarSnapshot already proved equal to the
     * locked values.
     */
    private void auditar(Connection cx, PreviaSaneamentoLote previa, int idLote, int idFuncionario,
                         LoteBloqueado anterior)
            throws SQLException {
        SolicitacaoSaneamentoLote s = previa.solicitacao();
        try (PreparedStatement ps = cx.prepareStatement(SQL_AUDITORIA)) {
            ps.setInt(1, idLote);
            ps.setInt(2, s.idProduto());
            ps.setInt(3, idFuncionario);
            ps.setString(4, anterior == null ? "SANEAMENTO_INCLUIR" : "SANEAMENTO_ALTERAR");
            ps.setString(5, s.modo().name());
            ps.setString(6, s.motivo());
            // For a new lot, the lot, quantity and date "before" columns are null.
            ps.setString(7, anterior == null ? null : anterior.lote());
            ps.setString(8, s.loteDepois());
            ps.setBigDecimal(9, anterior == null ? null : anterior.quantidadeInicial());
            ps.setBigDecimal(10, s.quantidadeInicialDepois());
            ps.setDate(11, anterior != null && anterior.fabricacao() != null
                    ? Date.valueOf(anterior.fabricacao()) : null);
            ps.setDate(12, Date.valueOf(s.fabricacaoDepois()));
            ps.setDate(13, anterior != null && anterior.validade() != null
                    ? Date.valueOf(anterior.validade()) : null);
            ps.setDate(14, Date.valueOf(s.validadeDepois()));
            // A new lot's balance is recorded as starting from zero rather than null, unlike the
            // other "before" columns.
            ps.setBigDecimal(15, anterior == null ? BigDecimal.ZERO : anterior.saldo());
            ps.setBigDecimal(16, s.saldoDepois());
            ps.setBigDecimal(17, s.estoqueAntes());
            ps.setBigDecimal(18, previa.estoqueDepois());
            ps.setBigDecimal(19, s.totalLotesAtivosAntes());
            ps.setBigDecimal(20, previa.totalLotesAtivosDepois());
            if (ps.executeUpdate() != 1) throw new SQLException("Falha ao registrar a auditoria do saneamento.");
        }
    }

    /**
     * Trimming lets a lot name that differs only by surrounding spaces still match the snapshot.
     */
    private String normalizar(String valor) {
        return valor == null ? null : valor.trim();
    }

    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private LocalDate data(Date valor) {
        return valor == null ? null : valor.toLocalDate();
    }

}
