/*
 * Reads and writes, through JDBC, the controlled-drug movement data behind a LORLANEX report.
 * Public methods that touch the database open their own connection from ConexaoBD and close it
 * when done. carregar gathers company header data, invoice-based entries, sales with their
 * estornos, and losses for a period into one MovimentacaoLorlanexResult. It overlays the newest
 * active tbl_correcaosngpc row on quantity, unit, lote, registration and loss reason, and drops
 * hidden rows. The write methods each run in one transaction that rolls back on any exception and
 * appends an audit row; most first lock tbl_historicosngpc and refuse dates inside a reserved,
 * in-progress or accepted period. Transmission state lives in that same table as reservations
 * keyed by "MOVIMENTACAO:" plus the payload hash: reservarEnvio inserts a PREPARANDO row, and
 * salvarHistoricoEnvio, cancelarReserva and marcarReservaIndeterminada act on it only while it is
 * still PREPARANDO.
 */
package lorlanex.movimentacaoLorlanex.dao;

import conexao.ConexaoBD;

import core.estoque.RetiradaLoteReversaoEstorno;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lorlanex.LorlanexContext;
import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.core.PeriodoLorlanex;
import lorlanex.movimentacaoLorlanex.model.CampoCorrecaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.CorrecaoLegadaLorlanex;
import lorlanex.movimentacaoLorlanex.model.HistoricoMovimentacaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexResult;
import lorlanex.movimentacaoLorlanex.model.NotaFiscalLorlanexDados;
import lorlanex.movimentacaoLorlanex.model.VendaLorlanexDados;
import lorlanex.service.ResultadoOperacaoLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.ResultadoTransmissao;

/** Carrega, corrige e transmite movimentações LORLANEX. */
public class MovimentacaoLorlanexDAO {

    /**
     * Lateral join fragment that attaches at most one correction to each lote row l: the newest
     * active one. Rows under review or with status 0 are skipped, and a null status counts as
     * active. Sorting by atualizado_em, then criado_em, then chave_correcao, all descending, makes
     * the pick deterministic when timestamps tie or are null. Because it is a LEFT JOIN ... ON
     * true, a lote without any correction still appears, with every cor column null, and the
     * COALESCE calls in the select lists fall back to the stored values.
     */
    private static final String CORRECAO_LOTE = """
            LEFT JOIN LATERAL (
                SELECT c.*
                  FROM tbl_correcaosngpc c
                 WHERE c.origem = 'LOTE' AND c.id_lote = l.id_lote
                   AND NOT c.revisao_pendente
                   AND COALESCE(c.status, 1) <> 0
              ORDER BY c.atualizado_em DESC NULLS LAST,
                       c.criado_em DESC NULLS LAST,
                       c.chave_correcao DESC
                 LIMIT 1
            ) cor ON true
            """;

    /**
     * Same pick as CORRECAO_LOTE, but keyed on the stock row e.id_estoque with origem ESTOQUE. A
     * query that splices it in must alias tbl_estoque as e and must not already use the alias cor.
     */
    private static final String CORRECAO_ESTOQUE = """
            LEFT JOIN LATERAL (
                SELECT c.*
                  FROM tbl_correcaosngpc c
                 WHERE c.origem = 'ESTOQUE' AND c.id_estoque = e.id_estoque
                   AND NOT c.revisao_pendente
                   AND COALESCE(c.status, 1) <> 0
              ORDER BY c.atualizado_em DESC NULLS LAST,
                       c.criado_em DESC NULLS LAST,
                       c.chave_correcao DESC
                 LIMIT 1
            ) cor ON true
            """;

    /**
     * Filter fragment that starts with AND, so it must follow an existing WHERE condition. It
     * drops a lote once a hiding row exists for it: a correction with origem LOTE, no id_estoque
     * and status 0. Unlike CORRECAO_LOTE it ignores revisao_pendente, so a status-0 row still
     * under review also hides the lote.
     */
    private static final String NAO_OCULTADO_LOTE = """
                   AND NOT EXISTS (
                       SELECT 1
                         FROM tbl_correcaosngpc oculta
                        WHERE oculta.origem = 'LOTE'
                          AND oculta.id_lote = l.id_lote
                          AND oculta.id_estoque IS NULL
                          AND COALESCE(oculta.status, 1) = 0
                   )
            """;

    /**
     * Counterpart of NAO_OCULTADO_LOTE for stock rows aliased e. The hiding row must have origem
     * ESTOQUE, the same id_estoque and a null id_lote.
     */
    private static final String NAO_OCULTADO_ESTOQUE = """
                   AND NOT EXISTS (
                       SELECT 1
                         FROM tbl_correcaosngpc oculta
                        WHERE oculta.origem = 'ESTOQUE'
                          AND oculta.id_estoque = e.id_estoque
                          AND oculta.id_lote IS NULL
                          AND COALESCE(oculta.status, 1) = 0
                   )
            """;

    /** Monta todos os movimentos do periodo. */
    public MovimentacaoLorlanexResult carregar(PeriodoLorlanex periodo) {
        // A null period fails fast with a NullPointerException before any connection is opened.
        // Every later failure is caught below and reported through the result instead of being
        // thrown.
        Objects.requireNonNull(periodo, "Periodo obrigatorio");
        MovimentacaoLorlanexResult resultado = new MovimentacaoLorlanexResult();
        // All loaders share this one connection. The try-with-resources closes it after the last
        // query or on failure.
        try (Connection conexao = new ConexaoBD().conexao_2) {
            // The header is loaded first. Entries, sales and losses are then appended to the same
            // list in that order, so the list is grouped by kind, each group sorted by its own
            // query's ORDER BY rather than merged by date.
            carregarCabecalho(conexao, resultado);
            carregarEntradas(conexao, periodo, resultado);
            carregarVendas(conexao, periodo, resultado);
            carregarPerdas(conexao, periodo, resultado);
            carregarAjustesPendentes(conexao, resultado);
            // Counted once all three loaders have filled the list. carregarAjustesPendentes adds
            // no items, so this count is only the listed movements.
            resultado.setQuantidadeLinhas(resultado.getLista().size());
            // cadastroInvalido detects the fallback labels written by itemComum and tipoLorlanex, so
            // this error depends on their text prefixes.
            if (resultado.getLista().stream().anyMatch(this::cadastroInvalido)) {
                resultado.setErroMensagem("Existem produtos com tipo ou classe "
                        + "LORLANEX inválidos. Corrija o cadastro antes de gerar "
                        + "a movimentação.");
            }
        } catch (Exception e) {
            // Any exception ends here, including one thrown halfway through the loaders. Items
            // already added stay in the list and the text from mensagem is set as the error, so
            // callers must check the error message before trusting the list.
            resultado.setErroMensagem("Erro ao carregar a movimentacao LORLANEX: "
                    + mensagem(e));
        }
        return resultado;
    }

    /**
     * Wraps the two dates into a PeriodoLorlanex and delegates. Any exception thrown while
     * building the period propagates to the caller instead of being stored in a result.
     */
    public MovimentacaoLorlanexResult carregar(LocalDate inicio, LocalDate fim) {
        return carregar(new PeriodoLorlanex(inicio, fim));
    }

    /**
     * Lists the audit trail of corrections made within the period, newest first. Each audit row is
     * joined back to its lote or stock movement to describe product, kind of movement, lote and
     * reference. The period filters a.criado_em, the moment the audit row was written, not the
     * date of the movement itself.
     */
    public List<HistoricoMovimentacaoLorlanex> carregarHistorico(
            PeriodoLorlanex periodo) throws SQLException {
        Objects.requireNonNull(periodo, "Periodo obrigatorio");
        // The movimento CASE tests origem LOTE first, then a PERDA evento, then funcao 1, so the
        // estorno of a loss is labelled PERDA, not ESTORNO. ocultado_atualmente reads the current
        // correction row through atual, so it reflects the present state rather than the state at
        // audit time. periodo_editavel repeats the blocking test of validarPeriodoPermitido on the
        // movement date: invoice date, else lote salvo, for lotes, and datahora for stock rows.
        // Callers thus know beforehand whether a write would be accepted.
        String sql = """
                   SELECT a.criado_em,
                          a.chave_correcao,
                          a.origem,
                          a.id_estoque,
                          a.id_lote,
                          a.id_funcionario,
                          f.nome AS funcionario,
                          a.campo,
                          a.valor_anterior,
                          a.valor_novo,
                          a.motivo,
                          COALESCE(p_lote.grupoproduto, p_estoque.grupoproduto,
                                   'Produto não localizado') AS produto,
                          CASE
                              WHEN a.origem = 'LOTE' THEN 'ENTRADA ESTOQUE'
                              WHEN e.evento_lorlanex LIKE 'PERDA%' THEN 'PERDA'
                              WHEN e.funcao = 1 THEN 'ESTORNO'
                              ELSE 'SAÍDA VENDA'
                          END AS movimento,
                          COALESCE(l.lote, lote_estoque.lote, '') AS lote,
                          COALESCE(nf.notafiscal, CAST(e.id_pedido AS text),
                                   e.id_lorlanex_ref::text, e.id_snpgc, '') AS referencia,
                          COALESCE(CASE WHEN a.origem = 'LOTE'
                                        THEN l.id_notafiscal::text END, '') AS id_entrada,
                          (a.campo = 'OCULTACAO' AND a.valor_novo = '0') AS evento_ocultacao,
                          (COALESCE(atual.status, 1) = 0
                           AND NOT COALESCE(atual.revisao_pendente, false)) AS ocultado_atualmente,
                          NOT EXISTS (
                              SELECT 1
                                FROM public.tbl_historicosngpc h
                               WHERE (CASE WHEN a.origem = 'LOTE'
                                           THEN COALESCE(nf.datahora, l.salvo)::date
                                           ELSE e.datahora::date END)
                                     BETWEEN h.inicioref AND h.fimref
                                 AND (
                                      h.estado IN ('PREPARANDO', 'INDETERMINADO',
                                                   'RECEBIDO', 'PROCESSANDO', 'ACEITO')
                                      OR (h.estado IS NULL AND h.operacao::text = '6')
                                 )
                          ) AS periodo_editavel
                     FROM public.tbl_correcaosngpc_auditoria a
                LEFT JOIN public.tbl_correcaosngpc atual
                       ON atual.chave_correcao = a.chave_correcao
                LEFT JOIN public.tbl_funcionario f
                       ON f.id_funcionario = a.id_funcionario
                LEFT JOIN public.tbl_lote l
                       ON a.origem = 'LOTE' AND l.id_lote = a.id_lote
                LEFT JOIN public.tbl_produto p_lote
                       ON p_lote.id_produto = l.id_produto
                LEFT JOIN public.tbl_notafiscal nf
                       ON nf.id_notafiscal = l.id_notafiscal
                LEFT JOIN public.tbl_estoque e
                       ON a.origem = 'ESTOQUE' AND e.id_estoque = a.id_estoque
                LEFT JOIN public.tbl_produto p_estoque
                       ON p_estoque.id_produto = e.id_produto
                LEFT JOIN public.tbl_lote lote_estoque
                       ON lote_estoque.id_lote = e.id_lote
                    WHERE a.criado_em >= ? AND a.criado_em < ?
                 ORDER BY a.criado_em DESC, a.id_auditoria DESC
                """;
        List<HistoricoMovimentacaoLorlanex> historico = new ArrayList<>();
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            // Binds the two timestamps of the half-open range: midnight of inicio, inclusive, up
            // to fimExclusivo, exclusive.
            definirPeriodo(ps, periodo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Timestamp data = rs.getTimestamp("criado_em");
                    // getInt returns 0 for an SQL null, and the fallback below reads 0 as an
                    // unidentified employee.
                    int idFuncionario = rs.getInt("id_funcionario");
                    String campo = rs.getString("campo");
                    String valorNovo = rs.getString("valor_novo");
                    boolean ocultadoAtualmente = rs.getBoolean("ocultado_atualmente");
                    String funcionario = rs.getString("funcionario");
                    // A missing or blank employee name becomes a placeholder. Id 0, which includes
                    // null, gives "Não identificado"; any other id, e.g. 42, gives "Funcionário
                    // #42".
                    if (funcionario == null || funcionario.isBlank()) {
                        funcionario = idFuncionario == 0
                                ? "Não identificado"
                                : "Funcionário #" + idFuncionario;
                    }
                    // Both old and new values pass through formatarValorHistorico, so hiding
                    // events show words instead of "0" and "1". The id columns are read with
                    // getObject and cast so that a null id stays null instead of becoming 0.
                    historico.add(new HistoricoMovimentacaoLorlanex(
                            data == null ? null : data.toLocalDateTime(),
                            funcionario,
                            descricaoAcaoHistorico(campo, valorNovo, ocultadoAtualmente),
                            rs.getString("produto"),
                            rs.getString("movimento"), rs.getString("lote"),
                            rs.getString("referencia"), rs.getString("id_entrada"),
                            formatarValorHistorico(campo, rs.getString("valor_anterior")),
                            formatarValorHistorico(campo, valorNovo),
                            rs.getString("motivo"), rs.getString("chave_correcao"),
                            rs.getString("origem"),
                            (Integer) rs.getObject("id_estoque"),
                            (Integer) rs.getObject("id_lote"),
                            rs.getBoolean("evento_ocultacao"),
                            ocultadoAtualmente,
                            rs.getBoolean("periodo_editavel")));
                }
            }
        }
        return historico;
    }

    /** Reverte um estorno de venda LORLANEX registrando um novo movimento de saída. */
    public int reverterEstornoLorlanex(int idEstoqueEstorno, String motivo)
            throws SQLException {
        // Reverses an estorno by inserting a new sale movement, all in one transaction. The order
        // is: lock periods, load and lock the estorno with its exact original sale, check the
        // original's period, make sure no reversal exists, check the overall balance, snapshot the
        // lots, insert, correct the lots, audit.
        Objects.requireNonNull(motivo, "Motivo da reversao obrigatorio");
        int idReversao;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            // Saved so the finally block can restore the previous mode whether the work commits or
            // rolls back.
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                // Taken first. The SHARE lock blocks inserts, updates and deletes on
                // tbl_historicosngpc until this transaction ends, so the period state checked next
                // cannot change before commit.
                bloquearHistorico(conexao);
                EstornoParaReversao estorno = carregarEstornoParaReversao(
                        conexao, idEstoqueEstorno);
                // This guard is the inverse of the usual one: the reversal is allowed only when
                // the original sale already lies in a reserved, in-progress or accepted period.
                // validarPeriodoPermitido is not used here, since it refuses exactly those dates.
                if (!estorno.originalEmPeriodoEnviado()) {
                    throw new SQLException("A reversao especial so e permitida quando "
                            + "a venda original pertence a um periodo LORLANEX reservado "
                            + "ou enviado.");
                }
                // Runs after FOR UPDATE has locked the estorno row. Two concurrent reversals of
                // the same estorno therefore queue on that lock, and the second one finds the
                // first one's committed movement here and fails.
                validarReversaoAindaInexistente(conexao, idEstoqueEstorno);
                // Checks the product's total balance against the full quantity before any per-lot
                // logic, locking that tbl_controleestoque row.
                validarSaldoGeralParaReversao(conexao, estorno.idProduto(),
                        estorno.quantidade());
                // The snapshot is taken before the insert and handed to corrigirAposReversao after
                // it. Both calls use this connection inside this transaction, so their lot changes
                // commit or roll back together with the reversal movement.
                RetiradaLoteReversaoEstorno.Snapshot snapshot =
                        RetiradaLoteReversaoEstorno.bloquearAntesDaReversao(
                                conexao, estorno.idProduto(), estorno.idLote(),
                                estorno.quantidade());
                idReversao = inserirMovimentoReversao(
                        conexao, estorno, idEstoqueEstorno);
                RetiradaLoteReversaoEstorno.corrigirAposReversao(
                        conexao, snapshot);
                // The audit row is the last write. If it fails, the rollback also undoes the
                // reversal movement and the lot corrections.
                auditarReversaoEstorno(conexao, idEstoqueEstorno,
                        idReversao, motivo);
                conexao.commit();
            } catch (Exception e) {
                // Any failure, checked or not, rolls back. SQLExceptions are rethrown unchanged so
                // their messages reach the caller; anything else is wrapped with a generic message
                // and keeps the cause.
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel reverter o estorno e "
                        + "corrigir o estoque.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
        return idReversao;
    }

    /**
     * Finds the estorno only when it is a funcao 1 VENDA row whose id_estoque_origem_estorno
     * points at a funcao 2 VENDA sale with the same product, quantity and lote. A null lote
     * matches a null lote through IS NOT DISTINCT FROM. FOR UPDATE OF both rows keeps them
     * unchanged until the reversal ends. A partial match, e.g. an estorno of 2 units against an
     * original of 3, returns no row and fails with the not-found message.
     */
    private static EstornoParaReversao carregarEstornoParaReversao(
            Connection conexao, int idEstoqueEstorno) throws SQLException {
        String sql = """
                SELECT estorno.id_produto,
                       estorno.quantidade,
                       estorno.preco,
                       estorno.precototal,
                       estorno.valor,
                       estorno.id_lote,
                       p.grupoproduto,
                       EXISTS (
                           SELECT 1
                             FROM public.tbl_historicosngpc h
                            WHERE original.datahora::date BETWEEN h.inicioref AND h.fimref
                              AND (
                                   h.estado IN ('PREPARANDO', 'INDETERMINADO',
                                                'RECEBIDO', 'PROCESSANDO', 'ACEITO')
                                   OR (h.estado IS NULL AND h.operacao::text = '6')
                              )
                       ) AS original_em_periodo_enviado
                  FROM public.tbl_estoque estorno
                  JOIN public.tbl_estoque original
                    ON original.id_estoque = estorno.id_estoque_origem_estorno
                   AND original.funcao = 2
                   AND original.id_produto = estorno.id_produto
                   AND original.quantidade = estorno.quantidade
                   AND original.id_lote IS NOT DISTINCT FROM estorno.id_lote
                  JOIN public.tbl_produto p
                    ON p.id_produto = estorno.id_produto
                 WHERE estorno.id_estoque = ?
                   AND estorno.funcao = 1
                   AND estorno.evento_lorlanex = 'VENDA'
                   AND original.evento_lorlanex = 'VENDA'
                 FOR UPDATE OF estorno, original
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idEstoqueEstorno);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Estorno LORLANEX ou venda original exata "
                            + "nao encontrados.");
                }
                // id_lote is read with getObject so a movement without a lote keeps null.
                // definirNullable later writes that null as SQL NULL in the reversal.
                return new EstornoParaReversao(rs.getInt("id_produto"),
                        rs.getBigDecimal("quantidade"), rs.getBigDecimal("preco"),
                        rs.getBigDecimal("precototal"), rs.getBigDecimal("valor"),
                        (Integer) rs.getObject("id_lote"),
                        rs.getString("grupoproduto"),
                        rs.getBoolean("original_em_periodo_enviado"));
            }
        }
    }

    /**
     * Throws when a reversal movement already points at this estorno. The check relies on the same
     * link that inserirMovimentoReversao writes and carregarVendas filters on.
     */
    private static void validarReversaoAindaInexistente(
            Connection conexao, int idEstoqueEstorno) throws SQLException {
        String sql = """
                SELECT 1
                  FROM public.tbl_estoque
                 WHERE funcao = 2
                   AND evento_lorlanex = 'REVERSAO_ESTORNO_LORLANEX'
                   AND id_estoque_origem_estorno = ?
                 LIMIT 1
                 FOR UPDATE
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idEstoqueEstorno);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new SQLException("Este estorno ja foi revertido.");
                }
            }
        }
    }

    /**
     * Requires a positive quantity and a stored balance at least that large. With saldo 5 and
     * quantidade 3 it passes; with saldo 2 it throws. A null on either side, or a quantity of 0,
     * also throws. The row lock keeps the balance from changing until the reversal commits.
     */
    private static void validarSaldoGeralParaReversao(Connection conexao,
            int idProduto, BigDecimal quantidade) throws SQLException {
        String sql = """
                SELECT quantidade FROM public.tbl_controleestoque
                 WHERE id_produto = ? FOR UPDATE
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Saldo geral do produto nao encontrado.");
                }
                BigDecimal saldo = rs.getBigDecimal("quantidade");
                if (saldo == null || quantidade == null
                        || quantidade.signum() <= 0
                        || saldo.compareTo(quantidade) < 0) {
                    throw new SQLException("O estoque atual nao possui saldo "
                            + "suficiente para reverter o estorno.");
                }
            }
        }
    }

    /**
     * Inserts the reversal as funcao 2 with evento REVERSAO_ESTORNO_LORLANEX and
     * id_estoque_origem_estorno pointing at the estorno. carregarVendas uses exactly that link to
     * stop listing the estorno. Prices and lote are copied from the estorno, and the row starts
     * without a pending adjustment.
     */
    private static int inserirMovimentoReversao(Connection conexao,
            EstornoParaReversao estorno, int idEstoqueEstorno)
            throws SQLException {
        String sql = """
                INSERT INTO public.tbl_estoque
                    (id_produto, funcao, quantidade, preco, precototal, valor,
                     id_func, id_lote, evento_lorlanex, obs,
                     id_estoque_origem_estorno, ajuste_lorlanex_pendente,
                     motivo_ajuste_lorlanex)
                VALUES (?, 2, ?, ?, ?, ?, ?, ?, 'REVERSAO_ESTORNO_LORLANEX', ?,
                        ?, false, NULL)
                RETURNING id_estoque
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, estorno.idProduto());
            ps.setBigDecimal(2, estorno.quantidade());
            ps.setBigDecimal(3, estorno.preco());
            ps.setBigDecimal(4, estorno.precoTotal());
            ps.setBigDecimal(5, estorno.valor());
            // definirFuncionario binds NULL when the session employee id is missing or not
            // numeric, so the movement is still inserted without an author.
            definirFuncionario(ps, 6);
            definirNullable(ps, 7, estorno.idLote());
            // obs records the estorno id as text, e.g. "REVERSAO DO ESTORNO LORLANEX 123".
            ps.setString(8, "REVERSAO DO ESTORNO LORLANEX " + idEstoqueEstorno);
            ps.setInt(9, idEstoqueEstorno);
            // RETURNING makes the INSERT produce a result set, hence executeQuery rather than
            // executeUpdate.
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("O movimento de reversao do estoque "
                            + "nao foi registrado.");
                }
                return rs.getInt("id_estoque");
            }
        }
    }

    /**
     * The audit row uses the key "ESTOQUE:<id of the estorno>", the same form as a correction of
     * that stock row, so carregarHistorico lists it under the estorno. There
     * descricaoAcaoHistorico shows campo REVERSAO_ESTORNO as "Estorno revertido".
     */
    private static void auditarReversaoEstorno(Connection conexao,
            int idEstoqueEstorno, int idMovimentoReversao, String motivo)
            throws SQLException {
        String sql = """
                INSERT INTO public.tbl_correcaosngpc_auditoria
                    (chave_correcao, origem, id_estoque, id_lote, campo,
                     valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, 'ESTOQUE', ?, NULL, 'REVERSAO_ESTORNO',
                        'Estorno ativo', ?, ?, ?, now())
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setString(1, "ESTOQUE:" + idEstoqueEstorno);
            ps.setInt(2, idEstoqueEstorno);
            ps.setString(3, "Revertido pelo movimento " + idMovimentoReversao);
            ps.setString(4, motivo);
            definirFuncionario(ps, 5);
            // Exactly one inserted row is required. Anything else throws, and the caller's
            // rollback undoes the whole reversal.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("A reversao do estorno nao foi auditada.");
            }
        }
    }

    /**
     * Overload with no new value. For OCULTACAO, a null value reads as "Registro ocultado".
     */
    static String descricaoAcaoHistorico(String campo) {
        return descricaoAcaoHistorico(campo, null);
    }

    /**
     * Passes ocultadoAtualmente as true, so a hiding event never gets the "(Revertido)" suffix
     * through this overload.
     */
    static String descricaoAcaoHistorico(String campo, String valorNovo) {
        return descricaoAcaoHistorico(campo, valorNovo, true);
    }

    /**
     * Turns an audit campo into a label. For OCULTACAO the new value decides: "1" means the record
     * was unhidden, and anything else, including null, means it was hidden. A campo not listed is
     * shown with underscores replaced by spaces, e.g. "TIPO_DOCUMENTO" becomes "TIPO DOCUMENTO". A
     * null campo gives a generic label.
     */
    static String descricaoAcaoHistorico(String campo, String valorNovo,
            boolean ocultadoAtualmente) {
        if (campo == null) {
            return "Alteração registrada";
        }
        String base = switch (campo) {
            case "OCULTACAO" -> "1".equals(valorNovo)
                    ? "Ocultação revertida"
                    : "Registro ocultado";
            case "QUANTIDADE" -> "Quantidade alterada";
            case "UNIDADE_COMERCIAL" -> "Unidade alterada";
            case "LOTE" -> "Lote alterado";
            case "REGISTRO_MS" -> "Registro MS/DCB alterado";
            case "MOTIVO_PERDA" -> "Motivo da perda alterado";
            case "REVISAO_LEGADA" -> "Correção antiga revisada";
            case "REVERSAO_ESTORNO" -> "Estorno revertido";
            default -> campo.replace('_', ' ');
        };
        // Only the hiding event itself ("0") is tagged, and only when the record is no longer
        // hidden. The later unhiding event ("1") keeps its plain label.
        if ("OCULTACAO".equals(campo) && "0".equals(valorNovo)
                && !ocultadoAtualmente) {
            return base + " (Revertido)";
        }
        return base;
    }

    /**
     * Only OCULTACAO values are translated. "0" shows as "Ocultado"; any other value shows as
     * "Visível", including null and the "AUSENTE" or "NULL" texts written by ocultarMovimentacao.
     * Values of other campos pass through unchanged.
     */
    static String formatarValorHistorico(String campo, String valor) {
        if (!"OCULTACAO".equals(campo)) {
            return valor;
        }
        return "0".equals(valor) ? "Ocultado" : "Visível";
    }

    /**
     * The CNPJ comes from the first row of tbl_dadosdaempresa, with no ORDER BY, and is not set at
     * all when the table is empty. The responsible pharmacists are loaded afterwards on the same
     * connection.
     */
    private void carregarCabecalho(Connection conexao,
            MovimentacaoLorlanexResult resultado) throws SQLException {
        String sql = "SELECT cnpj FROM tbl_dadosdaempresa LIMIT 1";
        try (PreparedStatement ps = conexao.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                resultado.setCnpj(rs.getString("cnpj"));
            }
        }
        resultado.setResponsaveisTecnicos(carregarResponsaveisTecnicos(conexao));
    }

    /**
     * Counts every stock row flagged with a pending adjustment, with no date filter, so the number
     * covers all periods, not just the one loaded. carregarVendas leaves such rows out of its
     * listing.
     */
    private void carregarAjustesPendentes(Connection conexao,
            MovimentacaoLorlanexResult resultado) throws SQLException {
        String sql = "SELECT count(*) FROM tbl_estoque WHERE ajuste_lorlanex_pendente";
        try (PreparedStatement ps = conexao.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                resultado.setQuantidadeAjustesLorlanexPendentes(rs.getInt(1));
            }
        }
    }

    /**
     * Loads only the pharmacists with ids 1 and 2, in id order. The list has zero, one or two
     * entries, depending on which of those rows exist.
     */
    private List<FarmaceuticoLorlanexDados> carregarResponsaveisTecnicos(
            Connection conexao) throws SQLException {
        String sql = """
                SELECT id_farmaceutico, nome, cpf, email
                  FROM tbl_farmaceutico
                 WHERE id_farmaceutico IN (1, 2)
                 ORDER BY id_farmaceutico
                """;
        List<FarmaceuticoLorlanexDados> responsaveis = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                responsaveis.add(new FarmaceuticoLorlanexDados(
                        rs.getInt("id_farmaceutico"), rs.getString("nome"),
                        rs.getString("cpf"), rs.getString("email")));
            }
        }
        return responsaveis;
    }

    /**
     * Lists stock entries: one item per lote whose invoice is dated in the period, for products
     * with a nonzero classesngpc. Lotes of an invoice that has a row in
     * tbl_estorno_entrada_estoque are skipped, and so are hidden lotes. The newest active
     * correction overrides unit, registration, quantity and lote.
     */
    private void carregarEntradas(Connection conexao, PeriodoLorlanex periodo,
            MovimentacaoLorlanexResult resultado) throws SQLException {
        // The inner JOIN on tbl_notafiscal means a lote without an invoice is never listed; the
        // supplier join is LEFT, so a missing supplier leaves cnpj_fornecedor null. NULLIF(cor.x,
        // '') makes an empty-string correction fall back to the stored value. A quantity corrected
        // to 0 is kept, because only a null quantidadex falls back.
        String sql = """
                   SELECT l.id_lote, p.id_produto,
                          COALESCE(NULLIF(cor.uncomx, ''), p.ucom) AS unidade,
                          nf.datahora AS data_recebimento,
                          p.classesngpc, p.tiposngpc, p.grupoproduto,
                          p.codigobarra,
                          COALESCE(NULLIF(cor.msx, ''), p.codanvisa) AS registro,
                          COALESCE(cor.quantidadex, l.quantidade) AS quantidade,
                          l.id_notafiscal,
                          nf.notafiscal AS numero_nota_fiscal,
                          COALESCE(NULLIF(cor.lotex, ''), l.lote) AS lote,
                          fornecedor.cnpj AS cnpj_fornecedor
                     FROM tbl_lote l
                     JOIN tbl_produto p ON p.id_produto = l.id_produto
                      JOIN tbl_notafiscal nf ON nf.id_notafiscal = l.id_notafiscal
                LEFT JOIN tbl_fornecedorpj fornecedor
                       ON fornecedor.id_fornecedorpj = nf.id_fornecedor
                """ + CORRECAO_LOTE + """
                 WHERE p.classesngpc <> 0
                   AND nf.datahora >= ? AND nf.datahora < ?
                 """
                + "    AND l.id_notafiscal IS NOT NULL\n"
                + "   AND NOT EXISTS (\n"
                + "       SELECT 1\n"
                + "         FROM tbl_estorno_entrada_estoque estorno_entrada\n"
                + "        WHERE estorno_entrada.id_notafiscal = l.id_notafiscal\n"
                + "   )\n"
                + NAO_OCULTADO_LOTE
                + """
                ORDER BY nf.datahora, l.id_notafiscal, l.id_lote
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            // Binds placeholders 1 and 2 to the period bounds for nf.datahora. This query has no
            // other placeholders.
            definirPeriodo(ps, periodo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MovimentacaoLorlanexObj item = itemComum(rs);
                    item.setStatus("ENTRADA ESTOQUE");
                    // Entries are dated by the invoice datahora. The inner join and the period
                    // filter guarantee a non-null timestamp here.
                    item.setDataCadastro(rs.getTimestamp("data_recebimento")
                            .toLocalDateTime());
                    // The invoice id is stored both as pedido and as idEntrada, as text. That is
                    // the form buscarNotas compares against id_notafiscal::text.
                    item.setPedido(rs.getString("id_notafiscal"));
                    item.setNumeroNotaFiscal(rs.getString("numero_nota_fiscal"));
                    item.setIdEntrada(rs.getString("id_notafiscal"));
                    // ReferenciaCorrecao.de resolves an item to "LOTE:<id>" only when idLote is
                    // positive and idEstoque is not, so corrections of entries are keyed by lote.
                    item.setIdLote(rs.getInt("id_lote"));
                    resultado.getLista().add(item);
                }
            }
        }
    }

    /**
     * Items from this loader carry idEstoque, so their corrections and hiding use the key
     * "ESTOQUE:<id>" even when the movement has a lote.
     */
    private void carregarVendas(Connection conexao, PeriodoLorlanex periodo,
            MovimentacaoLorlanexResult resultado) throws SQLException {
        // Lists sales (funcao 2) and their estornos (funcao 1). Legacy rows without evento_lorlanex
        // count as sales only when id_snpgc is all digits. Every row needs an LORLANEX id, taken from
        // id_lorlanex_ref or else from the numeric id_snpgc. Three kinds of row are left out: rows
        // with a pending adjustment, estornos already undone by a REVERSAO_ESTORNO_LORLANEX movement,
        // and sales whose estorno has a pending adjustment. Reversal movements never match the
        // evento filter, so they are never listed.
        String sql = """
                   SELECT e.id_estoque, p.id_produto,
                          COALESCE(e.id_lorlanex_ref::text,
                              CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc END) AS id_lorlanex,
                          COALESCE(NULLIF(cor.uncomx, ''), p.ucom) AS unidade,
                          e.id_pedido,
                          CASE WHEN e.funcao = 1 THEN 'ESTORNO' ELSE 'SAIDA VENDA' END AS movimento,
                          COALESCE(NULLIF(cor.lotex, ''), l.lote) AS lote,
                          COALESCE(cor.quantidadex, e.quantidade) AS quantidade,
                          p.codigobarra,
                          COALESCE(NULLIF(cor.msx, ''), p.codanvisa) AS registro,
                           p.grupoproduto, p.tiposngpc, p.classesngpc, e.datahora,
                           fornecedor.cnpj AS cnpj_fornecedor,
                          COALESCE(e.id_lorlanex_ref::text,
                               CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc END,
                               e.id_pedido::text,
                               NULLIF(btrim(e.obs), '')) AS referencia_estorno,
                          e.id_estoque_origem_estorno,
                          original.datahora AS data_movimento_original,
                          EXISTS (
                              SELECT 1
                                FROM public.tbl_historicosngpc h
                               WHERE original.datahora::date BETWEEN h.inicioref AND h.fimref
                                 AND (
                                      h.estado IN ('PREPARANDO', 'INDETERMINADO',
                                                   'RECEBIDO', 'PROCESSANDO', 'ACEITO')
                                      OR (h.estado IS NULL AND h.operacao::text = '6')
                                 )
                          ) AS original_em_periodo_enviado
                     FROM tbl_estoque e
                     JOIN tbl_produto p ON p.id_produto = e.id_produto
                 LEFT JOIN tbl_pedido ped ON ped.id_pedido = e.id_pedido
                 LEFT JOIN tbl_estoque original
                        ON original.id_estoque = e.id_estoque_origem_estorno
                LEFT JOIN tbl_lote l ON l.id_lote = e.id_lote
                LEFT JOIN tbl_notafiscal nf ON nf.id_notafiscal = l.id_notafiscal
                LEFT JOIN tbl_fornecedorpj fornecedor
                       ON fornecedor.id_fornecedorpj = nf.id_fornecedor
                """ + CORRECAO_ESTOQUE + """
                 WHERE (e.evento_lorlanex = 'VENDA'
                        OR (e.evento_lorlanex IS NULL AND e.id_snpgc ~ '^[0-9]+$'))
                   AND COALESCE(e.id_lorlanex_ref::text,
                           CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc END) IS NOT NULL
                   AND NOT COALESCE(e.ajuste_lorlanex_pendente, false)
                   AND NOT EXISTS (
                       SELECT 1
                         FROM tbl_estoque reversao
                        WHERE reversao.funcao = 2
                          AND reversao.evento_lorlanex = 'REVERSAO_ESTORNO_LORLANEX'
                          AND reversao.id_estoque_origem_estorno = e.id_estoque
                   )
                   AND NOT (e.funcao = 2 AND EXISTS (
                       SELECT 1
                         FROM tbl_estoque ajuste
                        WHERE ajuste.funcao = 1
                          AND ajuste.ajuste_lorlanex_pendente
                          AND ajuste.id_estoque_origem_estorno = e.id_estoque
                   ))
                   AND e.datahora >= ? AND e.datahora < ?
                   AND p.classesngpc <> 0
                   AND e.funcao IN (1, 2)
                 """
                + "    AND (e.funcao = 1\n"
                + "         OR ped.status = 3\n"
                + "        OR EXISTS (\n"
                + "            SELECT 1\n"
                + "              FROM tbl_estoque r\n"
                + "             WHERE r.funcao = 1\n"
                + "               AND NOT COALESCE(r.ajuste_lorlanex_pendente, false)\n"
                + "               AND r.id_produto = e.id_produto\n"
                + "               AND r.quantidade = e.quantidade\n"
                + "               AND r.id_lote IS NOT DISTINCT FROM e.id_lote\n"
                + "               AND COALESCE(r.id_lorlanex_ref::text,\n"
                + "                     CASE WHEN r.id_snpgc ~ '^[0-9]+$' THEN r.id_snpgc END)\n"
                + "                   = COALESCE(e.id_lorlanex_ref::text,\n"
                + "                     CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc END)\n"
                + "               AND r.evento_lorlanex IS NOT DISTINCT FROM e.evento_lorlanex\n"
                + "                AND r.datahora >= ? AND r.datahora < ?))\n"
                + NAO_OCULTADO_ESTOQUE
                + """
                ORDER BY e.datahora, id_lorlanex, e.id_estoque
                """;
        // An estorno row is always listed. A sale is listed when its order has status 3, or when a
        // matching, non-pending estorno is dated in the same period; matching means same product,
        // quantity, lote, LORLANEX id and evento. This way a sale and its estorno are reported
        // together.
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            // Placeholders 1 and 2 are the outer e.datahora range. Placeholders 3 and 4 carry the
            // same bounds for r.datahora in the matching-estorno subquery, which comes later in
            // the SQL text, so this binding order must follow the text order.
            definirPeriodo(ps, periodo);
            // Built the same way as in definirPeriodo, so a sale and its matching estorno must
            // fall in the same half-open range.
            ps.setTimestamp(3, Timestamp.valueOf(
                    periodo.inicio().atStartOfDay()));
            ps.setTimestamp(4, Timestamp.valueOf(periodo.fimExclusivo()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MovimentacaoLorlanexObj item = itemComum(rs);
                    // movimento is "ESTORNO" for funcao 1 and "SAIDA VENDA" otherwise. The
                    // estorno-only fields below are filled for the former only.
                    item.setStatus(rs.getString("movimento"));
                    item.setDataCadastro(rs.getTimestamp("datahora")
                            .toLocalDateTime());
                    item.setPedido(rs.getString("id_pedido"));
                    // idLorlanex is id_lorlanex_ref as text or, for legacy rows, the all-digit
                    // id_snpgc. The WHERE clause guarantees one of them is present.
                    item.setIdLorlanex(rs.getString("id_lorlanex"));
                    item.setIdEstoque(rs.getInt("id_estoque"));
                    // referencia_estorno tries, in order, id_lorlanex_ref, an all-digit id_snpgc,
                    // id_pedido, and a trimmed non-empty obs. For example, a row with null
                    // id_lorlanex_ref and id_snpgc "123" gives "123".
                    item.setReferenciaEstorno(rs.getString("referencia_estorno"));
                    if ("ESTORNO".equals(item.getStatus())) {
                        item.setOperacaoEstornada("SAIDA VENDA");
                        // getObject keeps a legacy estorno without an origin link as null rather
                        // than 0.
                        item.setIdEstoqueOrigemEstorno(
                                (Integer) rs.getObject("id_estoque_origem_estorno"));
                        Timestamp original = rs.getTimestamp("data_movimento_original");
                        // Without a linked original, the LEFT JOIN yields null here.
                        // original_em_periodo_enviado is then false, because BETWEEN on a null
                        // date matches no history row.
                        item.setDataMovimentoOriginal(
                                original == null ? null : original.toLocalDateTime());
                        item.setMovimentoOriginalEmPeriodoEnviado(
                                rs.getBoolean("original_em_periodo_enviado"));
                    }
                    resultado.getLista().add(item);
                }
            }
        }
    }

    /**
     * Lists losses ("SAIDA PERDA", funcao 2) and their estornos (funcao 1) in the period. A row
     * qualifies by a PERDA_MOTIVO_1 to PERDA_MOTIVO_10 or PERDA_VENCIMENTO evento. A legacy row
     * with no evento qualifies when its id_snpgc is "venc" in any letter case, ignoring
     * surrounding spaces. This query has no filter on pending adjustments or on reversal links.
     */
    private void carregarPerdas(Connection conexao,
            PeriodoLorlanex periodo, MovimentacaoLorlanexResult resultado)
            throws SQLException {
        // motivo_perda prefers a corrected value; otherwise it is the number at the end of the
        // evento, e.g. PERDA_MOTIVO_7 gives 7. PERDA_VENCIMENTO and legacy "venc" rows have no
        // WHEN branch, so they yield null.
        String sql = """
                   SELECT e.id_estoque, e.id_pedido, p.id_produto,
                          CASE WHEN e.funcao = 1 THEN 'ESTORNO' ELSE 'SAIDA PERDA' END AS movimento,
                          COALESCE(NULLIF(cor.uncomx, ''), p.ucom) AS unidade,
                          COALESCE(NULLIF(cor.lotex, ''), l.lote) AS lote,
                          COALESCE(cor.quantidadex, e.quantidade) AS quantidade,
                          p.codigobarra,
                          COALESCE(NULLIF(cor.msx, ''), p.codanvisa) AS registro,
                           p.grupoproduto, p.tiposngpc, p.classesngpc, e.datahora,
                           fornecedor.cnpj AS cnpj_fornecedor,
                           COALESCE(e.id_pedido::text, NULLIF(btrim(e.obs), '')) AS referencia_estorno,
                            COALESCE(cor.motivo_perdax, CASE e.evento_lorlanex
                               WHEN 'PERDA_MOTIVO_1' THEN 1
                               WHEN 'PERDA_MOTIVO_2' THEN 2
                               WHEN 'PERDA_MOTIVO_3' THEN 3
                               WHEN 'PERDA_MOTIVO_4' THEN 4
                               WHEN 'PERDA_MOTIVO_5' THEN 5
                               WHEN 'PERDA_MOTIVO_6' THEN 6
                               WHEN 'PERDA_MOTIVO_7' THEN 7
                               WHEN 'PERDA_MOTIVO_8' THEN 8
                               WHEN 'PERDA_MOTIVO_9' THEN 9
                               WHEN 'PERDA_MOTIVO_10' THEN 10
                            END) AS motivo_perda
                     FROM tbl_estoque e
                     JOIN tbl_produto p ON p.id_produto = e.id_produto
                LEFT JOIN tbl_lote l ON l.id_lote = e.id_lote
                LEFT JOIN tbl_notafiscal nf ON nf.id_notafiscal = l.id_notafiscal
                LEFT JOIN tbl_fornecedorpj fornecedor
                       ON fornecedor.id_fornecedorpj = nf.id_fornecedor
                """ + CORRECAO_ESTOQUE + """
                 WHERE (e.evento_lorlanex IN ('PERDA_MOTIVO_1', 'PERDA_MOTIVO_2',
                                           'PERDA_MOTIVO_3', 'PERDA_MOTIVO_4',
                                           'PERDA_MOTIVO_5', 'PERDA_MOTIVO_6',
                                           'PERDA_MOTIVO_7', 'PERDA_MOTIVO_8',
                                           'PERDA_MOTIVO_9', 'PERDA_MOTIVO_10',
                                           'PERDA_VENCIMENTO')
                        OR (e.evento_lorlanex IS NULL AND lower(btrim(e.id_snpgc)) = 'venc'))
                   AND e.datahora >= ? AND e.datahora < ?
                   AND p.classesngpc <> 0
                    AND e.funcao IN (1, 2)
                 """
                + NAO_OCULTADO_ESTOQUE
                + """
                ORDER BY e.datahora, e.id_estoque
                """;
        // Only the two period placeholders exist in this query.
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            definirPeriodo(ps, periodo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MovimentacaoLorlanexObj item = itemComum(rs);
                    item.setStatus(rs.getString("movimento"));
                    item.setDataCadastro(rs.getTimestamp("datahora")
                            .toLocalDateTime());
                    item.setPedido(rs.getString("id_pedido"));
                    item.setIdEstoque(rs.getInt("id_estoque"));
                    item.setReferenciaEstorno(rs.getString("referencia_estorno"));
                    // getObject and the cast keep a missing reason as null instead of 0.
                    item.setMotivoPerda((Integer) rs.getObject("motivo_perda"));
                    // Loss estornos get no origin link, original date or period flag, unlike sale
                    // estornos in carregarVendas.
                    if ("ESTORNO".equals(item.getStatus())) {
                        item.setOperacaoEstornada("SAIDA PERDA");
                    }
                    resultado.getLista().add(item);
                }
            }
        }
    }

    /**
     * Maps the columns that every loader selects under the same aliases: quantidade, unidade,
     * lote, codigobarra, registro, grupoproduto, cnpj_fornecedor, id_produto, tiposngpc and
     * classesngpc. A loader that renames one of them fails here with an SQLException for the
     * unknown column.
     */
    private MovimentacaoLorlanexObj itemComum(ResultSet rs) throws SQLException {
        MovimentacaoLorlanexObj item = new MovimentacaoLorlanexObj();
        item.setQuantidade(rs.getBigDecimal("quantidade"));
        item.setUnidadeComercial(rs.getString("unidade"));
        item.setLote(rs.getString("lote"));
        item.setCodigoBarras(rs.getString("codigobarra"));
        // The registration is trimmed, so a padded value such as "1234 " becomes "1234". A null
        // stays null.
        item.setCodigoProduto(rs.getString("registro") == null
                ? null : rs.getString("registro").trim());
        item.setProduto(rs.getString("grupoproduto"));
        item.setCnpjFornecedor(rs.getString("cnpj_fornecedor"));
        item.setIdProduto(rs.getInt("id_produto"));
        item.setTipo(tipoLorlanex(rs.getInt("tiposngpc")));
        int classe = rs.getInt("classesngpc");
        // Any class other than 1 or 2 gets a label starting with "Classe LORLANEX inválida"; e.g.
        // class 3 gives "Classe LORLANEX inválida (3)". carregar detects that prefix through
        // cadastroInvalido, so the wording here and there must change together.
        String classeTerapeutica = switch (classe) {
            case 1 -> "Antimicrobiano";
            case 2 -> "Sujeito a controle Especial";
            default -> "Classe LORLANEX inválida (" + classe + ")";
        };
        item.setClasseTerapeutica(classeTerapeutica);
        return item;
    }

    /**
     * Same pattern for the product type: 0 and 1 have names, and any other value, e.g. 7, gives
     * "Tipo LORLANEX inválido (7)", the prefix cadastroInvalido checks. Static and
     * package-visible, so it needs no DAO or connection.
     */
    static String tipoLorlanex(int tipo) {
        return switch (tipo) {
            case 0 -> "Medicamento";
            case 1 -> "Insumo";
            default -> "Tipo LORLANEX inválido (" + tipo + ")";
        };
    }

    /**
     * Binds placeholders 1 and 2 as a half-open range, from midnight of inicio up to but excluding
     * fimExclusivo. This matches the ">= ? AND < ?" form that every period query here uses.
     */
    private void definirPeriodo(PreparedStatement ps, PeriodoLorlanex periodo)
            throws SQLException {
        ps.setTimestamp(1, Timestamp.valueOf(periodo.inicio().atStartOfDay()));
        ps.setTimestamp(2, Timestamp.valueOf(periodo.fimExclusivo()));
    }

    /**
     * Returns corrections still under review that either belong exactly to this movement or have
     * an ambiguous origin. Exact means same origem and ids, with null treated as 0. Ambiguous
     * means anything other than a clean ESTOQUE row with only a stock id or a clean LOTE row with
     * only a lote id. Ambiguous ones therefore appear for every movement, so they can be assigned
     * through revisarCorrecaoLegada.
     */
    public List<CorrecaoLegadaLorlanex> carregarCorrecoesLegadas(MovimentacaoLorlanexObj item)
            throws SQLException {
        Objects.requireNonNull(item, "Movimento obrigatorio");
        // Throws IllegalArgumentException, not SQLException, when the item has neither exactly one
        // stock id nor exactly one lote id.
        ReferenciaCorrecao referencia = ReferenciaCorrecao.de(item);
        String sql = consultaCorrecoesLegadas() + """
                   AND (
                        (c.origem = ? AND coalesce(c.id_estoque, 0) = coalesce(?, 0)
                             AND coalesce(c.id_lote, 0) = coalesce(?, 0))
                        OR NOT (
                            (c.origem = 'ESTOQUE' AND coalesce(c.id_estoque, 0) > 0
                                 AND coalesce(c.id_lote, 0) = 0)
                            OR (c.origem = 'LOTE' AND coalesce(c.id_lote, 0) > 0
                                 AND coalesce(c.id_estoque, 0) = 0)
                        )
                   )
                ORDER BY c.criado_em, c.chave_correcao
                """;
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            // Parameters 2 and 3 pass through coalesce(?, 0) in the SQL, so a null id matches a
            // stored null or a stored 0.
            ps.setString(1, referencia.origem());
            definirNullable(ps, 2, referencia.idEstoque());
            definirNullable(ps, 3, referencia.idLote());
            return lerCorrecoesLegadas(ps);
        }
    }

    /**
     * Lists only the ambiguous corrections under review, independent of any movement. These are
     * the ones descartarCorrecaoLegadaSemOrigem accepts.
     */
    private List<CorrecaoLegadaLorlanex> carregarCorrecoesLegadasSemOrigem(
            Connection conexao) throws SQLException {
        String sql = consultaCorrecoesLegadas() + """
                   AND NOT (
                       (c.origem = 'ESTOQUE' AND coalesce(c.id_estoque, 0) > 0
                            AND coalesce(c.id_lote, 0) = 0)
                       OR (c.origem = 'LOTE' AND coalesce(c.id_lote, 0) > 0
                            AND coalesce(c.id_estoque, 0) = 0)
                   )
                ORDER BY c.criado_em, c.chave_correcao
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            return lerCorrecoesLegadas(ps);
        }
    }

    /**
     * Base query shared by the legacy-correction lookups. It ends inside the WHERE clause, so
     * callers append "AND ..." conditions followed by their own ORDER BY or FOR UPDATE.
     */
    private static String consultaCorrecoesLegadas() {
        return """
                SELECT c.chave_correcao, c.origem, c.id_estoque, c.id_lote,
                       c.status, c.quantidadex, c.uncomx, c.lotex, c.msx,
                       c.motivo_perdax, c.atualizado_em
                  FROM tbl_correcaosngpc c
                 WHERE c.revisao_pendente
                """;
    }

    /**
     * Executes the statement and reads each row in the column set of consultaCorrecoesLegadas,
     * keeping nullable integers as null through getObject. The caller still owns and closes the
     * statement.
     */
    private static List<CorrecaoLegadaLorlanex> lerCorrecoesLegadas(
            PreparedStatement ps) throws SQLException {
        List<CorrecaoLegadaLorlanex> correcoes = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Timestamp atualizado = rs.getTimestamp("atualizado_em");
                correcoes.add(new CorrecaoLegadaLorlanex(
                        rs.getString("chave_correcao"), rs.getString("origem"),
                        (Integer) rs.getObject("id_estoque"),
                        (Integer) rs.getObject("id_lote"),
                        (Integer) rs.getObject("status"),
                        rs.getBigDecimal("quantidadex"),
                        rs.getString("uncomx"), rs.getString("lotex"),
                        rs.getString("msx"),
                        (Integer) rs.getObject("motivo_perdax"),
                        atualizado == null ? null : atualizado.toLocalDateTime()));
            }
        }
        return correcoes;
    }

    /**
     * Binds an SQL NULL typed as INTEGER for a null id, so IS NOT DISTINCT FROM and coalesce
     * comparisons still get a typed parameter.
     */
    private static void definirNullable(PreparedStatement ps, int indice,
            Integer valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * Upserts one corrected field for the movement under the key "ESTOQUE:<id>" or "LOTE:<id>",
     * and audits it in the same transaction. The column name comes from CampoCorrecaoLorlanex and
     * fills both the insert list and the SET clause. The update also sets status 1 and clears
     * revisao_pendente, so correcting a hidden movement makes it visible again. Other corrected
     * columns of the row are kept.
     */
    public void atualizarCorrecaoCampo(MovimentacaoLorlanexObj item,
            CampoCorrecaoLorlanex campo, Object valor, String motivo)
            throws SQLException {
        Objects.requireNonNull(item, "Movimento obrigatorio");
        Objects.requireNonNull(campo, "Campo de correcao obrigatorio");
        Objects.requireNonNull(motivo, "Motivo da correcao obrigatorio");
        ReferenciaCorrecao referencia = ReferenciaCorrecao.de(item);
        // The column name is spliced into the SQL text because identifiers cannot be bound as
        // parameters. It comes from the enum's coluna() and is used in the insert list, the SET
        // target and EXCLUDED.
        String coluna = campo.coluna();
        String upsert = """
                INSERT INTO tbl_correcaosngpc
                    (chave_correcao, origem, id_estoque, id_lote, status, %s,
                     revisao_pendente, motivo, id_funcionario_alteracao, criado_em, atualizado_em)
                VALUES (?, ?, ?, ?, 1, ?, false, ?, ?, now(), now())
                ON CONFLICT (chave_correcao) DO UPDATE
                   SET %s = EXCLUDED.%s,
                       status = 1,
                       revisao_pendente = false,
                       motivo = EXCLUDED.motivo,
                       id_funcionario_alteracao = EXCLUDED.id_funcionario_alteracao,
                       atualizado_em = now()
                """.formatted(coluna, coluna, coluna);
        // valor_anterior holds the value in effect before this change, read by valorPersistido.
        // valor_novo holds the new value as text, with null written as an empty string.
        String auditoria = """
                INSERT INTO tbl_correcaosngpc_auditoria
                    (chave_correcao, origem, id_estoque, id_lote, campo,
                     valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, now())
                """;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                // The period check and the read of the previous value run inside the transaction
                // and take row locks. The audited "before" value therefore cannot be changed by
                // another writer before this commit.
                validarCorrecaoPermitida(conexao, item);
                // Must be read before the upsert, which may overwrite the very correction row it
                // reads.
                String valorAnterior = valorPersistido(conexao, referencia, campo);
                try (PreparedStatement ps = conexao.prepareStatement(upsert)) {
                    definirReferencia(ps, referencia);
                    // definirValor casts by field: QUANTIDADE needs a BigDecimal, MOTIVO_PERDA an
                    // Integer, and the text fields any non-null object. A value of the wrong type
                    // throws ClassCastException, which the catch turns into a rollback and a
                    // wrapped SQLException.
                    definirValor(ps, 5, campo, valor);
                    ps.setString(6, motivo);
                    definirFuncionario(ps, 7);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conexao.prepareStatement(auditoria)) {
                    definirReferencia(ps, referencia);
                    ps.setString(5, campo.name());
                    ps.setString(6, valorAnterior);
                    // Objects.toString writes "" for a null value, so the audit never stores NULL
                    // as the new value.
                    ps.setString(7, Objects.toString(valor, ""));
                    ps.setString(8, motivo);
                    definirFuncionario(ps, 9);
                    ps.executeUpdate();
                }
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel auditar a correcao LORLANEX.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Hides a movement from the listings by upserting its correction row with status 0. The period
     * check and an OCULTACAO audit row run in the same transaction. Corrected values already on
     * the row stay as they are, and a row that was under review is taken out of review.
     */
    public void ocultarMovimentacao(MovimentacaoLorlanexObj item, String motivo)
            throws SQLException {
        Objects.requireNonNull(item, "Movimento obrigatorio");
        Objects.requireNonNull(motivo, "Motivo da ocultacao obrigatorio");
        ReferenciaCorrecao referencia = ReferenciaCorrecao.de(item);
        String upsert = """
                INSERT INTO tbl_correcaosngpc
                    (chave_correcao, origem, id_estoque, id_lote, status,
                     revisao_pendente, motivo, id_funcionario_alteracao, criado_em, atualizado_em)
                VALUES (?, ?, ?, ?, 0, false, ?, ?, now(), now())
                ON CONFLICT (chave_correcao) DO UPDATE
                   SET status = 0,
                       revisao_pendente = false,
                       motivo = EXCLUDED.motivo,
                       id_funcionario_alteracao = EXCLUDED.id_funcionario_alteracao,
                       atualizado_em = now()
                """;
        String auditoria = """
                INSERT INTO tbl_correcaosngpc_auditoria
                    (chave_correcao, origem, id_estoque, id_lote, campo,
                     valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, ?, ?, ?, 'OCULTACAO', ?, '0', ?, ?, now())
                """;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                validarCorrecaoPermitida(conexao, item);
                // The previous status is audited as text: "1" or "0" for an existing row, "NULL"
                // for a row whose status is null, and "AUSENTE" when no correction row existed
                // yet.
                String statusAnterior = statusCorrecaoPersistido(conexao, referencia);
                // Status 0 on this row both satisfies the NAO_OCULTADO_* fragments and stops
                // CORRECAO_* from applying its corrected values. The hiding works because
                // ReferenciaCorrecao leaves the other id null, as those fragments require.
                try (PreparedStatement ps = conexao.prepareStatement(upsert)) {
                    definirReferencia(ps, referencia);
                    ps.setString(5, motivo);
                    definirFuncionario(ps, 6);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conexao.prepareStatement(auditoria)) {
                    definirReferencia(ps, referencia);
                    ps.setString(5, statusAnterior);
                    ps.setString(6, motivo);
                    definirFuncionario(ps, 7);
                    ps.executeUpdate();
                }
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel auditar a ocultacao LORLANEX.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Undoes a hiding event chosen from the history. The history snapshot must say the record is
     * still hidden. Under the period lock, status returns to 1 only if the row still matches key,
     * origem, ids, status 0 and not under review. Zero updated rows means someone else changed it,
     * and the whole transaction rolls back.
     */
    public void desocultarMovimentacao(HistoricoMovimentacaoLorlanex historico, String motivo)
            throws SQLException {
        Objects.requireNonNull(historico, "Historico obrigatorio");
        Objects.requireNonNull(motivo, "Motivo da reversao obrigatorio");
        // This check reads only the caller's snapshot, which may be stale. The conditional UPDATE
        // below re-checks the same state in the database.
        if (!historico.isEventoOcultacao() || !historico.isOcultadoAtualmente()) {
            throw new SQLException("O registro nao esta mais oculto. Atualize o"
                    + " historico.");
        }
        // ReferenciaCorrecao.de throws IllegalArgumentException before any connection opens when
        // the history ids do not form a single ESTOQUE or LOTE reference. It also throws when the
        // stored chave_correcao differs from the key those ids produce.
        ReferenciaCorrecao referencia = ReferenciaCorrecao.de(historico);
        String atualizar = """
                UPDATE tbl_correcaosngpc
                   SET status = 1,
                       revisao_pendente = false,
                       motivo = ?,
                       id_funcionario_alteracao = ?,
                       atualizado_em = now()
                 WHERE chave_correcao = ?
                   AND origem = ?
                   AND id_estoque IS NOT DISTINCT FROM ?
                   AND id_lote IS NOT DISTINCT FROM ?
                   AND COALESCE(status, 1) = 0
                   AND NOT revisao_pendente
                """;
        String auditoria = """
                INSERT INTO tbl_correcaosngpc_auditoria
                    (chave_correcao, origem, id_estoque, id_lote, campo,
                     valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, ?, ?, ?, 'OCULTACAO', '0', '1', ?, ?, now())
                """;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                // Runs the same lock-then-period check as validarCorrecaoPermitida, using the
                // persisted movement date because there is no MovimentacaoLorlanexObj here.
                bloquearHistorico(conexao);
                validarPeriodoPermitido(conexao,
                        dataMovimentoPersistida(conexao, referencia),
                        "Reversao da ocultacao LORLANEX");
                try (PreparedStatement ps = conexao.prepareStatement(atualizar)) {
                    ps.setString(1, motivo);
                    definirFuncionario(ps, 2);
                    ps.setString(3, referencia.chave());
                    ps.setString(4, referencia.origem());
                    definirNullable(ps, 5, referencia.idEstoque());
                    definirNullable(ps, 6, referencia.idLote());
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException("A ocultacao do registro ja foi"
                                + " revertida ou alterada por outro usuario.");
                    }
                }
                try (PreparedStatement ps = conexao.prepareStatement(auditoria)) {
                    definirReferencia(ps, referencia);
                    ps.setString(5, motivo);
                    definirFuncionario(ps, 6);
                    ps.executeUpdate();
                }
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel reverter a ocultacao do registro LORLANEX.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Resolves one correction under review against the given movement. With aplicar true it is
     * moved onto this movement and activated with status 1. With aplicar false it is discarded
     * with status 0, and if its origin was ambiguous its origem and ids are also cleared, placing
     * it in quarantine. A correction with a clear origin can only be handled from its own
     * movement.
     */
    public void revisarCorrecaoLegada(MovimentacaoLorlanexObj item,
            CorrecaoLegadaLorlanex esperada, boolean aplicar, String motivo)
            throws SQLException {
        Objects.requireNonNull(item, "Movimento obrigatorio");
        Objects.requireNonNull(esperada, "Correcao legada obrigatoria");
        Objects.requireNonNull(motivo, "Motivo da revisao obrigatorio");
        // destino gives the origem and ids the correction gets when applied. The UPDATE never
        // changes chave_correcao, so an applied legacy correction keeps its old key rather than
        // the "ESTOQUE:<id>" or "LOTE:<id>" form.
        ReferenciaCorrecao destino = ReferenciaCorrecao.de(item);
        String atualizar = """
                UPDATE tbl_correcaosngpc
                   SET origem = ?, id_estoque = ?, id_lote = ?, status = ?,
                       revisao_pendente = false, revisado_em = now(),
                       id_funcionario_revisao = ?, atualizado_em = now()
                 WHERE chave_correcao = ? AND revisao_pendente
                """;
        String auditoria = """
                INSERT INTO tbl_correcaosngpc_auditoria
                    (chave_correcao, origem, id_estoque, id_lote, campo,
                     valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, ?, ?, ?, 'REVISAO_LEGADA', ?, ?, ?, ?, now())
                """;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                // The period check uses the target movement's persisted date, not any date stored
                // on the legacy correction.
                validarCorrecaoPermitida(conexao, item);
                // Loads and locks the row by key, failing when it is missing or already reviewed.
                // Comparing it field by field with the copy the caller saw rejects the review if
                // anything changed in between.
                CorrecaoLegadaLorlanex persistida =
                        carregarCorrecaoLegadaParaAtualizacao(conexao, esperada.chave());
                if (!mesmosDadosLegados(esperada, persistida)) {
                    throw new SQLException("A correcao legada foi alterada por outro"
                            + " usuario. Atualize a tela e revise novamente.");
                }
                // A correction with a clear origin must already name this exact origem, stock id
                // and lote id. Only ambiguous corrections may be attached to a different movement.
                if (!persistida.origemAmbigua()
                        && (!Objects.equals(persistida.origem(), destino.origem())
                        || !Objects.equals(persistida.idEstoque(), destino.idEstoque())
                        || !Objects.equals(persistida.idLote(), destino.idLote()))) {
                    throw new SQLException("A correcao legada pertence a outro"
                            + " movimento e nao pode ser realocada.");
                }
                // Three outcomes. Applying takes origem and ids from destino. Discarding a
                // clear-origin correction keeps its own origem and ids. Discarding an ambiguous
                // one sets all three to null. For example, an ambiguous row with null origem and
                // id_estoque 5 ends, once discarded, with origem and both ids null and status 0.
                boolean quarentena = !aplicar && persistida.origemAmbigua();
                String origemNova = aplicar ? destino.origem()
                        : quarentena ? null : persistida.origem();
                Integer estoqueNovo = aplicar ? destino.idEstoque()
                        : quarentena ? null : persistida.idEstoque();
                Integer loteNovo = aplicar ? destino.idLote()
                        : quarentena ? null : persistida.idLote();
                try (PreparedStatement ps = conexao.prepareStatement(atualizar)) {
                    ps.setString(1, origemNova);
                    definirNullable(ps, 2, estoqueNovo);
                    definirNullable(ps, 3, loteNovo);
                    ps.setInt(4, aplicar ? 1 : 0);
                    definirFuncionario(ps, 5);
                    ps.setString(6, persistida.chave());
                    // The WHERE also requires revisao_pendente, so a concurrent second reviewer
                    // updates zero rows and fails here.
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException("A correcao legada ja foi revisada por"
                                + " outro usuario.");
                    }
                }
                try (PreparedStatement ps = conexao.prepareStatement(auditoria)) {
                    ps.setString(1, persistida.chave());
                    // A quarantined correction is audited with origem "QUARENTENA" and null ids,
                    // because the correction row no longer names a movement.
                    if (quarentena) {
                        ps.setString(2, "QUARENTENA");
                        ps.setNull(3, Types.INTEGER);
                        ps.setNull(4, Types.INTEGER);
                    } else {
                        ps.setString(2, aplicar ? destino.origem() : persistida.origem());
                        definirNullable(ps, 3, aplicar ? destino.idEstoque()
                                : persistida.idEstoque());
                        definirNullable(ps, 4, aplicar ? destino.idLote()
                                : persistida.idLote());
                    }
                    // valor_anterior is the summary of the correction as loaded. valor_novo
                    // records the outcome: "APLICADA:" plus the target key, e.g.
                    // "APLICADA:ESTOQUE:15", or "DESCARTADA_EXPLICITAMENTE".
                    ps.setString(5, persistida.resumo());
                    ps.setString(6, aplicar ? "APLICADA:" + destino.chave()
                            : "DESCARTADA_EXPLICITAMENTE");
                    ps.setString(7, motivo);
                    definirFuncionario(ps, 8);
                    ps.executeUpdate();
                }
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel revisar a correcao legada"
                        + " LORLANEX.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Discards an ambiguous correction that no movement claims. It uses the same row lock and
     * stale-data comparison as revisarCorrecaoLegada, but has no movement date, so it takes no
     * lock on tbl_historicosngpc and makes no period check.
     */
    public void descartarCorrecaoLegadaSemOrigem(CorrecaoLegadaLorlanex esperada,
            String motivo) throws SQLException {
        Objects.requireNonNull(esperada, "Correcao legada obrigatoria");
        String atualizar = """
                UPDATE tbl_correcaosngpc
                   SET origem = NULL, id_estoque = NULL, id_lote = NULL,
                       status = 0, revisao_pendente = false, revisado_em = now(),
                       id_funcionario_revisao = ?, atualizado_em = now()
                 WHERE chave_correcao = ? AND revisao_pendente
                """;
        String auditoria = """
                INSERT INTO tbl_correcaosngpc_auditoria
                    (chave_correcao, origem, id_estoque, id_lote, campo,
                     valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, 'QUARENTENA', NULL, NULL, 'REVISAO_LEGADA',
                        ?, 'DESCARTADA_EXPLICITAMENTE', ?, ?, now())
                """;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                CorrecaoLegadaLorlanex persistida =
                        carregarCorrecaoLegadaParaAtualizacao(conexao, esperada.chave());
                if (!mesmosDadosLegados(esperada, persistida)) {
                    throw new SQLException("A correcao legada foi alterada por outro"
                            + " usuario. Atualize e tente novamente.");
                }
                // A clear-origin correction must be reviewed through revisarCorrecaoLegada from
                // its own movement, where the period check applies.
                if (!persistida.origemAmbigua()) {
                    throw new SQLException("Uma correcao com origem exata deve ser"
                            + " revisada a partir do movimento correspondente.");
                }
                // Always clears origem and ids and sets status 0. That is the same end state as a
                // quarantine in revisarCorrecaoLegada.
                try (PreparedStatement ps = conexao.prepareStatement(atualizar)) {
                    definirFuncionario(ps, 1);
                    ps.setString(2, persistida.chave());
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException("A correcao legada ja foi revisada por"
                                + " outro usuario.");
                    }
                }
                try (PreparedStatement ps = conexao.prepareStatement(auditoria)) {
                    ps.setString(1, persistida.chave());
                    ps.setString(2, persistida.resumo());
                    ps.setString(3, motivo);
                    definirFuncionario(ps, 4);
                    ps.executeUpdate();
                }
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel descartar a correcao em"
                        + " quarentena.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Completes the review of a legacy LORLANEX sale. Under the period lock it loads and locks the
     * sale, which must still be pending with situacao REGISTRADO or RASCUNHO. It then checks the
     * sale date's period and derives prescription type and validity from the linked products.
     * Finally it updates the sale and writes five audit rows, one per field.
     */
    public void revisarVendaLegada(int idLorlanex, String tipoDocumento,
            String usoProlongado, String motivo) throws SQLException {
        String selecionar = """
                SELECT tipodoc::text AS tipodoc, uso_prolongado,
                       classe_terapeutica, datavenda, situacao, revisao_pendente,
                       inf_tiporeceita::text AS inf_tiporeceita,
                       tipo_receituario_esperado, validade_receita_dias
                  FROM tbl_lorlanex
                 WHERE id_lorlanex = ?
                   FOR UPDATE
                """;
        String atualizar = """
                UPDATE tbl_lorlanex
                   SET tipodoc = ?, uso_prolongado = ?, inf_tiporeceita = ?,
                       tipo_receituario_esperado = ?, validade_receita_dias = ?,
                       regra_receituario_legado_imutavel = false,
                       revisao_pendente = false,
                       revisado_em = now(), id_funcionario_revisao = ?,
                       motivo_revisao = ?, atualizado_em = now()
                 WHERE id_lorlanex = ? AND revisao_pendente
                """;
        String auditoria = """
                INSERT INTO tbl_lorlanex_revisao_auditoria
                    (id_lorlanex, campo, valor_anterior, valor_novo,
                     motivo, id_funcionario, criado_em)
                VALUES (?, ?, ?, ?, ?, ?, now())
                """;
        try (Connection conexao = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                // The lock is taken before the sale is read, so the period check further down sees
                // a stable set of reservations.
                bloquearHistorico(conexao);
                String tipoAnterior;
                String usoAnterior;
                String tipoReceitaAnterior;
                String tipoEsperadoAnterior;
                String validadeAnterior;
                int classe;
                LocalDate dataVenda;
                try (PreparedStatement ps = conexao.prepareStatement(selecionar)) {
                    ps.setInt(1, idLorlanex);
                    try (ResultSet rs = ps.executeQuery()) {
                        // The checks run on the locked row: a missing sale, an already reviewed
                        // sale, or a situacao other than REGISTRADO or RASCUNHO each stop the
                        // review.
                        if (!rs.next()) {
                            throw new SQLException("Venda LORLANEX nao encontrada para revisao.");
                        }
                        if (!rs.getBoolean("revisao_pendente")) {
                            throw new SQLException("A venda LORLANEX ja foi revisada.");
                        }
                        if (!List.of("REGISTRADO", "RASCUNHO")
                                .contains(rs.getString("situacao"))) {
                            throw new SQLException("Venda cancelada nao pode ser "
                                    + "revisada para transmissao.");
                        }
                        tipoAnterior = rs.getString("tipodoc");
                        usoAnterior = rs.getString("uso_prolongado");
                        tipoReceitaAnterior = rs.getString("inf_tiporeceita");
                        tipoEsperadoAnterior =
                                rs.getString("tipo_receituario_esperado");
                        validadeAnterior =
                                rs.getString("validade_receita_dias");
                        classe = rs.getInt("classe_terapeutica");
                        // getInt gives 0 for a null class. The sale date may be null, and
                        // validarPeriodoPermitido then refuses it as a missing regulatory date.
                        dataVenda = localDate(rs, "datavenda");
                    }
                }
                validarPeriodoPermitido(conexao, dataVenda, "Revisao da venda LORLANEX");
                // The extended-use flag is kept only for class 1 sales. For any other class it is
                // cleared to NULL, whatever the caller passed.
                String usoNovo = classe == 1 ? usoProlongado : null;
                // tipoReceitaAnterior is passed as the historic prescription type. For class 2 a
                // stored value from 1 to 4 takes precedence over the products' rules. For any
                // class, a non-blank value that is not a number from 1 to 4 aborts the review.
                RegraVendaLegada regra = regraConfirmadaProdutosVenda(
                        conexao, idLorlanex, classe, usoNovo,
                        tipoReceitaAnterior);
                try (PreparedStatement ps = conexao.prepareStatement(atualizar)) {
                    ps.setString(1, tipoDocumento);
                    if (usoNovo == null) {
                        ps.setNull(2, Types.CHAR);
                    } else {
                        ps.setString(2, usoNovo);
                    }
                    // The same derived type fills both inf_tiporeceita and
                    // tipo_receituario_esperado.
                    ps.setInt(3, regra.tipoReceituario());
                    ps.setInt(4, regra.tipoReceituario());
                    ps.setInt(5, regra.validadeDias());
                    definirFuncionario(ps, 6);
                    ps.setString(7, motivo);
                    ps.setInt(8, idLorlanex);
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException("A venda LORLANEX ja foi revisada por outro usuario.");
                    }
                }
                // Five audit rows follow, one per field, each written even when its value did not
                // change.
                auditarVenda(conexao, auditoria, idLorlanex,
                        "TIPO_DOCUMENTO", tipoAnterior, tipoDocumento, motivo);
                auditarVenda(conexao, auditoria, idLorlanex,
                        "USO_PROLONGADO", usoAnterior, usoNovo, motivo);
                auditarVenda(conexao, auditoria, idLorlanex,
                        "TIPO_RECEITUARIO", tipoReceitaAnterior,
                        Integer.toString(regra.tipoReceituario()), motivo);
                auditarVenda(conexao, auditoria, idLorlanex,
                        "TIPO_RECEITA_ESPERADO", tipoEsperadoAnterior,
                        Integer.toString(regra.tipoReceituario()), motivo);
                auditarVenda(conexao, auditoria, idLorlanex,
                        "VALIDADE_RECEITA_DIAS", validadeAnterior,
                        Integer.toString(regra.validadeDias()), motivo);
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Nao foi possivel revisar a venda legada LORLANEX.", e);
            } finally {
                conexao.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Derives the prescription type and validity for a legacy sale from its linked products.
     * Products are found through id_lorlanex_ref or, for legacy rows, the numeric id_snpgc. Every
     * linked product must be a medicine (tiposngpc 0) of the sale's class. Class 1 gives type 5,
     * with 90 days when usoProlongado is "S" in any case and 10 days otherwise. Class 2 with a
     * historic type 1-4 gives that type with 30 days. Otherwise class 2 needs every product to
     * have a confirmed rule of type 1-4 and 1-30 days, all equal. Any other class, or no linked
     * product, fails.
     */
    private static RegraVendaLegada regraConfirmadaProdutosVenda(
            Connection conexao, int idLorlanex, int classeVenda,
            String usoProlongado, String tipoReceituarioHistorico)
            throws SQLException {
        // Parsed first, so a bad historic value fails before any product query runs.
        Integer tipoHistorico = tipoReceituarioHistorico(
                tipoReceituarioHistorico);
        // The OR branch matches legacy rows whose id_snpgc is all digits and numerically equal to
        // the sale id, so "007" matches sale 7 here, unlike the text comparison in buscarVendas.
        // FOR SHARE OF p keeps the product rules from changing until the transaction ends, while
        // other readers proceed.
        String sql = """
                SELECT p.id_produto, p.classesngpc, p.tiposngpc,
                       p.tipo_receituario_lorlanex,
                       p.validade_receita_lorlanex_dias,
                       p.revisao_regra_lorlanex_pendente
                  FROM tbl_estoque e
                  JOIN tbl_produto p ON p.id_produto = e.id_produto
                 WHERE e.id_lorlanex_ref = ?
                    OR (e.id_lorlanex_ref IS NULL
                        AND (CASE WHEN e.id_snpgc ~ '^[0-9]+$'
                                  THEN e.id_snpgc::numeric END) = ?)
                 ORDER BY p.id_produto, e.id_estoque
                 FOR SHARE OF p
                """;
        // tipo and validade hold the first confirmed product rule, and each later row is compared
        // against them.
        Integer tipo = null;
        Integer validade = null;
        int encontrados = 0;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            ps.setInt(2, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Counts stock rows, not distinct products, so a sale with two movements of
                    // the same product checks that product twice.
                    encontrados++;
                    Integer tipoCadastro = (Integer) rs.getObject("tiposngpc");
                    // Checked for every linked row, whatever the class. A null or nonzero
                    // tiposngpc stops the review.
                    if (tipoCadastro == null || tipoCadastro != 0) {
                        throw new SQLException("Venda vinculada a insumo nao pode "
                                + "ser enviada como dispensacao de medicamento.");
                    }
                    if (rs.getInt("classesngpc") != classeVenda) {
                        throw new SQLException("Produto vinculado possui classe "
                                + "LORLANEX divergente da venda.");
                    }
                    // Only class 2 sales without a historic type need product rules. For all
                    // others the loop only validates type and class of each row.
                    if (classeVenda != 2 || tipoHistorico != null) {
                        continue;
                    }
                    Integer tipoProduto =
                            (Integer) rs.getObject("tipo_receituario_lorlanex");
                    Integer validadeProduto =
                            (Integer) rs.getObject("validade_receita_lorlanex_dias");
                    if (rs.getBoolean("revisao_regra_lorlanex_pendente")
                            || tipoProduto == null || tipoProduto < 1
                            || tipoProduto > 4 || validadeProduto == null
                            || validadeProduto < 1 || validadeProduto > 30) {
                        throw new SQLException("Produto controlado com regra "
                                + "de receituario pendente. Confirme o cadastro "
                                + "do produto antes de revisar a venda.");
                    }
                    // All rows must share one type and one validity. For example, one product with
                    // type 2 and 30 days and another with type 2 and 20 days fails here.
                    if (tipo != null && !tipo.equals(tipoProduto)
                            || validade != null
                            && !validade.equals(validadeProduto)) {
                        throw new SQLException("A venda vincula produtos com "
                                + "regras de receituario diferentes.");
                    }
                    tipo = tipoProduto;
                    validade = validadeProduto;
                }
            }
        }
        // An empty set of linked movements fails for every class, including class 1.
        if (encontrados == 0) {
            throw new SQLException("Venda sem produto vinculado para confirmar "
                    + "a regra de receituario.");
        }
        if (classeVenda == 1) {
            return new RegraVendaLegada(5,
                    "S".equalsIgnoreCase(usoProlongado) ? 90 : 10);
        }
        if (classeVenda == 2 && tipoHistorico != null) {
            return new RegraVendaLegada(tipoHistorico, 30);
        }
        // Reached for class 2 only after the loop confirmed the product rules. Any other class,
        // e.g. 0 from a null classe_terapeutica, ends in the exception below.
        if (classeVenda == 2 && tipo != null && validade != null) {
            return new RegraVendaLegada(tipo, validade);
        }
        throw new SQLException("Regra de receituario da venda nao confirmada.");
    }

    /**
     * Null or blank means no historic type. Otherwise the value is trimmed and must parse to a
     * number from 1 to 4; e.g. " 3 " gives 3. "5" or "A" throws an SQLException instead of
     * returning null, so a bad stored value aborts the caller.
     */
    static Integer tipoReceituarioHistorico(String valor) throws SQLException {
        if (valor == null || valor.isBlank()) {
            return null;
        }
        try {
            int tipo = Integer.parseInt(valor.trim());
            if (tipo >= 1 && tipo <= 4) {
                return tipo;
            }
        } catch (NumberFormatException ignorada) {
            // Valor nao numerico cai no erro abaixo.
        }
        throw new SQLException("Tipo de receituario historico da venda deve estar entre 1 e 4.");
    }

    /**
     * Pair of prescription type and validity in days, as derived by regraConfirmadaProdutosVenda.
     */
    private record RegraVendaLegada(int tipoReceituario, int validadeDias) {}

    /**
     * Prepares the shared audit SQL again on each call. The previous value is written as read, so
     * null stays SQL NULL, while a null new value, such as a cleared extended-use flag, becomes
     * "<NULL>".
     */
    private static void auditarVenda(Connection conexao, String sql,
            int idLorlanex, String campo, String anterior, String novo,
            String motivo) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            ps.setString(2, campo);
            ps.setString(3, anterior);
            ps.setString(4, novo == null ? "<NULL>" : novo);
            ps.setString(5, motivo);
            definirFuncionario(ps, 6);
            ps.executeUpdate();
        }
    }

    /**
     * Appends the key filter and FOR UPDATE to the base query, which already requires
     * revisao_pendente. A row reviewed in the meantime is therefore reported as missing, and the
     * lock holds until commit or rollback.
     */
    private static CorrecaoLegadaLorlanex carregarCorrecaoLegadaParaAtualizacao(
            Connection conexao, String chave) throws SQLException {
        String sql = consultaCorrecoesLegadas()
                + " AND c.chave_correcao = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setString(1, chave);
            List<CorrecaoLegadaLorlanex> correcoes = lerCorrecoesLegadas(ps);
            // ON CONFLICT (chave_correcao) elsewhere requires that column to be unique, so at most
            // one row matches. Zero means the correction is gone or was already reviewed.
            if (correcoes.size() != 1) {
                throw new SQLException("Correcao legada inexistente ou ja revisada.");
            }
            return correcoes.get(0);
        }
    }

    /**
     * Compares key, origem, ids, status and every corrected value, but not atualizado_em. A change
     * that only touches that timestamp is not treated as a conflict.
     */
    private static boolean mesmosDadosLegados(CorrecaoLegadaLorlanex a,
            CorrecaoLegadaLorlanex b) {
        return Objects.equals(a.chave(), b.chave())
                && Objects.equals(a.origem(), b.origem())
                && Objects.equals(a.idEstoque(), b.idEstoque())
                && Objects.equals(a.idLote(), b.idLote())
                && Objects.equals(a.status(), b.status())
                && Objects.equals(a.quantidade(), b.quantidade())
                && Objects.equals(a.unidadeComercial(), b.unidadeComercial())
                && Objects.equals(a.lote(), b.lote())
                && Objects.equals(a.registroMs(), b.registroMs())
                && Objects.equals(a.motivoPerda(), b.motivoPerda());
    }

    /** Revalida a regra dentro da mesma transação que grava a correção. */
    private static void validarCorrecaoPermitida(Connection conexao,
            MovimentacaoLorlanexObj item) throws SQLException {
        // Locks tbl_historicosngpc before reading the movement date, so no reservation covering
        // that date can appear between this check and the commit of the correction.
        bloquearHistorico(conexao);
        validarPeriodoPermitido(conexao,
                dataMovimentoPersistida(conexao, ReferenciaCorrecao.de(item)),
                "Correcao LORLANEX");
    }

    /**
     * Reads the movement date from the database rather than from the item, and locks that row. A
     * stock movement uses its datahora. A lote uses its invoice datahora, falling back to the
     * lote's salvo timestamp when no invoice is linked. A reference with a stock id is always
     * treated as a stock movement.
     */
    private static LocalDate dataMovimentoPersistida(Connection conexao,
            ReferenciaCorrecao referencia) throws SQLException {
        boolean estoque = referencia.idEstoque() != null;
        // ReferenciaCorrecao always sets exactly one of the two ids, so this unboxing never meets
        // a null.
        int id = estoque ? referencia.idEstoque() : referencia.idLote();
        String sql = estoque
                ? """
                        SELECT e.datahora AS data_movimento
                          FROM tbl_estoque e
                         WHERE e.id_estoque = ?
                         FOR UPDATE OF e
                        """
                : """
                        SELECT COALESCE(nf.datahora, l.salvo) AS data_movimento
                          FROM tbl_lote l
                          LEFT JOIN tbl_notafiscal nf
                            ON nf.id_notafiscal = l.id_notafiscal
                         WHERE l.id_lote = ?
                         FOR UPDATE OF l
                        """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Movimento LORLANEX nao encontrado para auditoria.");
                }
                Timestamp data = rs.getTimestamp("data_movimento");
                if (data == null) {
                    throw new SQLException("Movimento LORLANEX sem data persistida para auditoria.");
                }
                // Only the calendar date is kept, because the periods in tbl_historicosngpc are
                // compared as dates.
                return data.toLocalDateTime().toLocalDate();
            }
        }
    }

    /**
     * SHARE mode lets other transactions read the table and take the same lock, but blocks
     * inserts, updates and deletes until this transaction ends. Every caller turns auto-commit off
     * first, so the lock lasts until its commit or rollback.
     */
    private static void bloquearHistorico(Connection conexao) throws SQLException {
        try (PreparedStatement lock = conexao.prepareStatement(
                "LOCK TABLE public.tbl_historicosngpc IN SHARE MODE")) {
            lock.execute();
        }
    }

    /**
     * Refuses a date covered by any history row in state PREPARANDO, INDETERMINADO, RECEBIDO,
     * PROCESSANDO or ACEITO. It also refuses a date covered by a row with no estado and operacao
     * 6, the code codigoOperacao writes for ACEITO. A period whose rows are all in other states,
     * such as RECUSADO, stays editable.
     */
    private static void validarPeriodoPermitido(Connection conexao,
            LocalDate data, String operacao) throws SQLException {
        // A null date blocks the operation rather than letting it through.
        if (data == null) {
            throw new SQLException(operacao + " bloqueada: data regulatoria ausente.");
        }
        String sql = """
                        SELECT 1
                          FROM public.tbl_historicosngpc
                         WHERE ? BETWEEN inicioref AND fimref
                           AND (
                                estado IN ('PREPARANDO', 'INDETERMINADO', 'RECEBIDO', 'PROCESSANDO', 'ACEITO')
                                OR (estado IS NULL AND operacao::text = '6')
                           )
                         LIMIT 1
                        """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            // Bound as an SQL DATE, and BETWEEN includes both ends, so a date equal to inicioref
            // or fimref is blocked too.
            ps.setDate(1, Date.valueOf(data));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new SQLException(operacao + " bloqueada: o periodo ja foi reservado, "
                            + "recebido ou aceito. Somente um periodo recusado "
                            + "pode ser corrigido e reenviado.");
                }
            }
        }
    }

    /**
     * Binds placeholders 1 to 4 as key, origem, stock id and lote id, the leading column order
     * shared by the correction inserts here. Callers bind their own values from placeholder 5 on.
     */
    private static void definirReferencia(PreparedStatement ps,
            ReferenciaCorrecao referencia) throws SQLException {
        ps.setString(1, referencia.chave());
        ps.setString(2, referencia.origem());
        if (referencia.idEstoque() == null) {
            ps.setNull(3, Types.INTEGER);
        } else {
            ps.setInt(3, referencia.idEstoque());
        }
        if (referencia.idLote() == null) {
            ps.setNull(4, Types.INTEGER);
        } else {
            ps.setInt(4, referencia.idLote());
        }
    }

    /**
     * Binds the new value according to the field. The switch lists the five current constants; a
     * constant not listed would leave the placeholder unbound and the statement would fail.
     */
    private void definirValor(PreparedStatement ps, int indice,
            CampoCorrecaoLorlanex campo, Object valor) throws SQLException {
        switch (campo) {
            case QUANTIDADE -> ps.setBigDecimal(indice, (BigDecimal) valor);
            case UNIDADE_COMERCIAL, LOTE, REGISTRO_MS -> ps.setString(indice,
                    valor.toString());
            case MOTIVO_PERDA -> ps.setInt(indice, (Integer) valor);
        }
    }

    /**
     * Finds the value in effect before a correction. It first takes the chosen column of the
     * newest active correction with the same origem and ids, the same pick CORRECAO_* makes. When
     * there is none, or its column is null, it falls back to the uncorrected value from the
     * movement, lote or product.
     */
    private static String valorPersistido(Connection conexao,
            ReferenciaCorrecao referencia, CampoCorrecaoLorlanex campo)
            throws SQLException {
        // FOR UPDATE locks that correction row until commit, so the audited "before" value stays
        // accurate. The column name is spliced from campo.coluna(), as in the upsert.
        String sqlCorrecao = "SELECT " + campo.coluna()
                + "::text AS valor FROM tbl_correcaosngpc c"
                + " WHERE c.origem = ? AND c.id_estoque IS NOT DISTINCT FROM ?"
                + " AND c.id_lote IS NOT DISTINCT FROM ? AND NOT c.revisao_pendente"
                + " AND COALESCE(c.status, 1) <> 0"
                + " ORDER BY c.atualizado_em DESC NULLS LAST,"
                + " c.criado_em DESC NULLS LAST, c.chave_correcao DESC"
                + " LIMIT 1 FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sqlCorrecao)) {
            ps.setString(1, referencia.origem());
            definirNullable(ps, 2, referencia.idEstoque());
            definirNullable(ps, 3, referencia.idLote());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString("valor") != null) {
                    return rs.getString("valor");
                }
            }
        }
        // Reached only when no active correction holds a non-null value for this column. It also
        // locks the underlying movement or lote row.
        BaseCorrecao base = carregarBaseCorrecao(conexao, referencia);
        return switch (campo) {
            // Quantity is rendered with toPlainString, so no exponent notation reaches the audit.
            // Unit and registration are read from the product, lote from the movement's lote row,
            // and the loss reason from its evento.
            case QUANTIDADE -> base.quantidade() == null ? null : base.quantidade().toPlainString();
            case UNIDADE_COMERCIAL, REGISTRO_MS -> valorProdutoPersistido(
                    conexao, base.idProduto(), campo);
            case LOTE -> base.lote();
            case MOTIVO_PERDA -> base.motivoPerda() == null ? null
                    : base.motivoPerda().toString();
        };
    }

    /**
     * Looks the row up by key only, not by origem and ids, and locks it so a parallel hide or
     * unhide waits.
     */
    private static String statusCorrecaoPersistido(Connection conexao,
            ReferenciaCorrecao referencia) throws SQLException {
        String sql = "SELECT status::text FROM tbl_correcaosngpc "
                + "WHERE chave_correcao = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setString(1, referencia.chave());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Objects.toString(rs.getString(1), "NULL");
                }
            }
        }
        return "AUSENTE";
    }

    /**
     * Loads and locks the uncorrected values. A stock row gives its product, its quantity, the
     * lote text of its lote, and the reason parsed from its evento. A lote gives its product,
     * quantity and lote text, with no loss reason.
     */
    private static BaseCorrecao carregarBaseCorrecao(Connection conexao,
            ReferenciaCorrecao referencia) throws SQLException {
        if (referencia.idEstoque() != null) {
            String sql = """
                    SELECT e.id_produto, e.id_lote, e.quantidade, e.evento_lorlanex
                      FROM tbl_estoque e
                     WHERE e.id_estoque = ?
                       FOR UPDATE
                    """;
            try (PreparedStatement ps = conexao.prepareStatement(sql)) {
                ps.setInt(1, referencia.idEstoque());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new SQLException("Movimento de estoque nao encontrado"
                                + " para auditoria LORLANEX.");
                    }
                    Integer idLote = (Integer) rs.getObject("id_lote");
                    return new BaseCorrecao(rs.getInt("id_produto"),
                            rs.getBigDecimal("quantidade"),
                            lotePersistido(conexao, idLote),
                            motivoPerdaEvento(rs.getString("evento_lorlanex")));
                }
            }
        }
        String sql = """
                SELECT l.id_produto, l.quantidade, l.lote
                  FROM tbl_lote l
                 WHERE l.id_lote = ?
                   FOR UPDATE
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, referencia.idLote());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Lote nao encontrado para auditoria LORLANEX.");
                }
                return new BaseCorrecao(rs.getInt("id_produto"),
                        rs.getBigDecimal("quantidade"), rs.getString("lote"), null);
            }
        }
    }

    /**
     * A movement without a lote, or whose lote row no longer exists, gives null instead of
     * failing.
     */
    private static String lotePersistido(Connection conexao, Integer idLote)
            throws SQLException {
        if (idLote == null) {
            return null;
        }
        try (PreparedStatement ps = conexao.prepareStatement(
                "SELECT lote FROM tbl_lote WHERE id_lote = ? FOR UPDATE")) {
            ps.setInt(1, idLote);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("lote") : null;
            }
        }
    }

    /**
     * Any field other than UNIDADE_COMERCIAL reads codanvisa. valorPersistido calls this only for
     * UNIDADE_COMERCIAL and REGISTRO_MS. The product row stays locked until commit.
     */
    private static String valorProdutoPersistido(Connection conexao,
            int idProduto, CampoCorrecaoLorlanex campo) throws SQLException {
        String coluna = campo == CampoCorrecaoLorlanex.UNIDADE_COMERCIAL
                ? "ucom" : "codanvisa";
        try (PreparedStatement ps = conexao.prepareStatement("SELECT " + coluna
                + "::text AS valor FROM tbl_produto WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Produto nao encontrado para auditoria LORLANEX.");
                }
                return rs.getString("valor");
            }
        }
    }

    /**
     * Extracts the number after "PERDA_MOTIVO_": "PERDA_MOTIVO_10" gives 10. "PERDA_MOTIVO_11",
     * "PERDA_MOTIVO_X", PERDA_VENCIMENTO, other eventos and null all give null. It mirrors the
     * CASE in carregarPerdas.
     */
    private static Integer motivoPerdaEvento(String evento) {
        if (evento == null || !evento.startsWith("PERDA_MOTIVO_")) {
            return null;
        }
        try {
            int motivo = Integer.parseInt(evento.substring("PERDA_MOTIVO_".length()));
            return motivo >= 1 && motivo <= 10 ? motivo : null;
        } catch (NumberFormatException ignorada) {
            return null;
        }
    }

    /**
     * ids are compared as text against id_lorlanex::text, so "007" does not find sale 7. Unknown ids
     * are simply absent from the map. Null or empty input returns an empty map without opening a
     * connection.
     */
    public Map<String, VendaLorlanexDados> buscarVendas(Collection<String> ids)
            throws SQLException {
        Map<String, VendaLorlanexDados> vendas = new LinkedHashMap<>();
        if (ids == null || ids.isEmpty()) {
            return vendas;
        }
        String sql = """
                SELECT id_lorlanex::text AS id_lorlanex, nomecomprador, ndoc, ogexp,
                       tipodoc::text AS tipodoc, ufexpedicao, datareceita,
                       nreceita::text AS nreceita, cid, idade, sexo, undidade,
                       presc_conselho, presc_nome, presc_registro, presc_uf,
                       inf_tiporeceita::text AS inf_tiporeceita,
                       tipouso::text AS tipouso, datavenda,
                       classe_terapeutica, uso_prolongado, revisao_pendente,
                       tipo_receituario_esperado, validade_receita_dias
                  FROM tbl_lorlanex
                 WHERE id_lorlanex::text = ANY (?)
                """;
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            // The array is typed as text to match the id_lorlanex::text comparison.
            Array array = conexao.createArrayOf("text",
                    ids.toArray(String[]::new));
            try {
                ps.setArray(1, array);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String id = rs.getString("id_lorlanex");
                        vendas.put(id, new VendaLorlanexDados(id,
                                rs.getString("nomecomprador"),
                                rs.getString("ndoc"), rs.getString("ogexp"),
                                rs.getString("tipodoc"),
                                rs.getString("ufexpedicao"),
                                localDate(rs, "datareceita"),
                                rs.getString("nreceita"), rs.getString("cid"),
                                inteiro(rs, "idade"), inteiro(rs, "sexo"),
                                inteiro(rs, "undidade"),
                                rs.getString("presc_conselho"),
                                rs.getString("presc_nome"),
                                rs.getString("presc_registro"),
                                rs.getString("presc_uf"),
                                rs.getString("inf_tiporeceita"),
                                rs.getString("tipouso"),
                                localDate(rs, "datavenda"),
                                rs.getInt("classe_terapeutica"),
                                rs.getString("uso_prolongado"),
                                rs.getBoolean("revisao_pendente"),
                                (Integer) rs.getObject("tipo_receituario_esperado"),
                                (Integer) rs.getObject("validade_receita_dias")));
                    }
                }
                // Iterates over a copy of the entries because the loop puts new values into the
                // same map. Keys are only replaced, so the LinkedHashMap keeps its order.
                for (Map.Entry<String, VendaLorlanexDados> entry
                        : new ArrayList<>(vendas.entrySet())) {
                    VendaLorlanexDados venda = entry.getValue();
                    // Only sales still under review get a derived rule. Reviewed sales keep the
                    // type and validity stored on the row.
                    if (!venda.revisaoPendente()) {
                        continue;
                    }
                    // Keys came from id_lorlanex::text, so they parse back to the integer id.
                    int idLorlanex = Integer.parseInt(entry.getKey());
                    // For class 1, any stored flag other than "N" or "n", including null, is
                    // treated as "S", which gives the 90-day validity. Other classes pass null.
                    String usoProlongado = venda.classeTerapeutica() == 1
                            ? ("N".equalsIgnoreCase(venda.usoProlongado())
                            ? "N" : "S")
                            : null;
                    // A failed rule lookup, such as a linked insumo or mismatched product rules,
                    // makes the whole buscarVendas call throw rather than skip that one sale.
                    RegraVendaLegada regra = regraConfirmadaProdutosVenda(
                            conexao, idLorlanex, venda.classeTerapeutica(),
                            usoProlongado, venda.tipoReceituario());
                    vendas.put(entry.getKey(), venda.comRegraReceituario(
                            regra.tipoReceituario(), regra.validadeDias(),
                            usoProlongado));
                }
            } finally {
                // The JDBC array is freed in finally, after the result set is closed, whether or
                // not the query succeeded.
                array.free();
            }
        }
        return vendas;
    }

    /**
     * Same text-array lookup as buscarVendas, keyed by id_notafiscal::text. The supplier join is
     * INNER, so an invoice without a matching supplier is absent from the map. Both datahora and
     * dataemissao are read as dates, dropping the time of day.
     */
    public Map<String, NotaFiscalLorlanexDados> buscarNotas(Collection<String> ids)
            throws SQLException {
        Map<String, NotaFiscalLorlanexDados> notas = new LinkedHashMap<>();
        if (ids == null || ids.isEmpty()) {
            return notas;
        }
        String sql = """
                SELECT nf.id_notafiscal::text AS id_nota, nf.datahora,
                       fornecedor.cnpj, nf.dataemissao, nf.notafiscal
                  FROM tbl_notafiscal nf
                  JOIN tbl_fornecedorpj fornecedor
                    ON fornecedor.id_fornecedorpj = nf.id_fornecedor
                 WHERE nf.id_notafiscal::text = ANY (?)
                """;
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            Array array = conexao.createArrayOf("text",
                    ids.toArray(String[]::new));
            try {
                ps.setArray(1, array);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String id = rs.getString("id_nota");
                        notas.put(id, new NotaFiscalLorlanexDados(id,
                                localDate(rs, "datahora"), rs.getString("cnpj"),
                                localDate(rs, "dataemissao"),
                                rs.getString("notafiscal")));
                    }
                }
            } finally {
                array.free();
            }
        }
        return notas;
    }

    /**
     * Records the transmission result on the row that reservarEnvio created for the same payload
     * hash. The update matches only a row still in PREPARANDO. A reservation that was cancelled,
     * marked INDETERMINADO or already saved therefore makes this throw instead of being
     * overwritten.
     */
    public void salvarHistoricoEnvio(ResultadoOperacaoLorlanex operacao,
            PeriodoLorlanex periodo, FarmaceuticoLorlanexDados transmissor)
            throws SQLException {
        Objects.requireNonNull(operacao, "Resultado da transmissao obrigatorio");
        Objects.requireNonNull(periodo, "Periodo obrigatorio");
        // hash keeps its reserved value, the payload hash, when the new hash is blank.
        // recebido_em, once set, is never overwritten. chave_idempotencia is the lookup key and is
        // not changed.
        String sql = """
                UPDATE tbl_historicosngpc
                   SET operacao = ?,
                       inicioref = ?,
                       fimref = ?,
                       hash = COALESCE(?, hash),
                       resultado = ?,
                       transporte = ?,
                       estado = ?,
                       recebido_em = COALESCE(recebido_em, ?),
                       atualizado_em = now(),
                       retorno_raw = ?,
                       payload_hash = ?,
                       chave_escopo = ?
                 WHERE chave_idempotencia = ?
                   AND estado = 'PREPARANDO'
                """;
        ResultadoTransmissao resultado = operacao.resultado();
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            // operacao is derived from the state: 6 for ACEITO, 5 for RECUSADO, and 4 otherwise,
            // which is the same 4 that reservarEnvio writes.
            ps.setInt(1, codigoOperacao(resultado.estado()));
            ps.setDate(2, Date.valueOf(periodo.inicio()));
            ps.setDate(3, Date.valueOf(periodo.fim()));
            // resultado.hash() is used without a null check, so the transmission result must
            // supply a non-null hash; a blank hash becomes NULL.
            if (resultado.hash().isBlank()) {
                ps.setNull(4, Types.VARCHAR);
            } else {
                ps.setString(4, resultado.hash());
            }
            // registrarTransmissor calls validarParaTransmissao on the transmitter before anything
            // is written; a null transmitter throws a NullPointerException.
            ps.setString(5, registrarTransmissor(
                    resultado.mensagem(), transmissor));
            ps.setString(6, operacao.transporte().name());
            ps.setString(7, resultado.estado().name());
            // The local clock supplies recebido_em only when recebidoPelaAnvisa() is true.
            // Otherwise NULL is bound, and the COALESCE keeps any earlier value.
            if (resultado.recebidoPelaAnvisa()) {
                ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            } else {
                ps.setNull(8, Types.TIMESTAMP_WITH_TIMEZONE);
            }
            ps.setString(9, resultado.respostaBruta());
            ps.setString(10, operacao.payloadHash());
            ps.setString(11, chaveEscopo(periodo));
            // The key is rebuilt from the payload hash exactly as reservarEnvio built it, so the
            // same hash must be passed to both.
            ps.setString(12, "MOVIMENTACAO:" + operacao.payloadHash());
            if (ps.executeUpdate() != 1) {
                throw new SQLException("A reserva da movimentação não está mais "
                        + "disponível para registrar o retorno.");
            }
        }
    }

    /**
     * Claims a transmission by inserting a PREPARANDO row before anything is sent, with transport
     * PENDENTE. ON CONFLICT DO NOTHING turns a clash with any of the table's unique constraints
     * into a false result, so only a caller that gets true has a reservation. While PREPARANDO,
     * the row also blocks corrections of its period through validarPeriodoPermitido.
     */
    public boolean reservarEnvio(String payloadHash, PeriodoLorlanex periodo,
            FarmaceuticoLorlanexDados transmissor) throws SQLException {
        Objects.requireNonNull(periodo, "Periodo obrigatorio");
        String sql = """
                INSERT INTO tbl_historicosngpc
                        (id_funcionario, data, operacao, inicioref, fimref, hash, resultado,
                         transporte, estado, atualizado_em, payload_hash,
                         chave_idempotencia, chave_escopo)
                VALUES (?, now(), ?, ?, ?, ?, ?, 'PENDENTE', 'PREPARANDO', now(), ?, ?, ?)
                ON CONFLICT DO NOTHING
                """;
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            definirFuncionario(ps, 1);
            // Reservations start with operacao 4, the code codigoOperacao also writes for
            // RECEBIDO, PROCESSANDO and INDETERMINADO.
            ps.setInt(2, 4);
            ps.setDate(3, Date.valueOf(periodo.inicio()));
            ps.setDate(4, Date.valueOf(periodo.fim()));
            ps.setString(5, payloadHash);
            // resultado starts as the transmitter's audit description followed by a fixed note.
            // salvarHistoricoEnvio replaces it later, and marcarReservaIndeterminada appends to
            // it.
            ps.setString(6, registrarTransmissor("Envio reservado localmente; "
                    + "transmissão ainda não confirmada.", transmissor));
            ps.setString(7, payloadHash);
            ps.setString(8, "MOVIMENTACAO:" + payloadHash);
            // chave_escopo is built from the period start only, so two periods starting on the
            // same day share the same value.
            ps.setString(9, chaveEscopo(periodo));
            return ps.executeUpdate() == 1;
        }
    }

    /** Referência regulatória já confirmada pela ANVISA. */
    public LocalDate ultimaReferenciaAceita() throws SQLException {
        // Returns the end date of the latest period counted as accepted. That means operacao 3 or
        // 6 with estado ACEITO or null, newest fimref first, ties broken by the latest data.
        // Returns null when no such row exists.
        String sql = """
                  SELECT fimref
                    FROM tbl_historicosngpc
                   WHERE operacao::text IN ('3', '6')
                     AND fimref IS NOT NULL
                     AND COALESCE(estado, 'ACEITO') = 'ACEITO'
                ORDER BY fimref DESC, data DESC
                   LIMIT 1
                """;
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // Uses the index-based localDate, reading the first and only selected column.
            return rs.next() ? localDate(rs, 1) : null;
        }
    }

    /**
     * Deletes the reservation outright, but only while it is still PREPARANDO. A missing row, or
     * one that has already moved on, is left untouched without an error.
     */
    public void cancelarReserva(String payloadHash) throws SQLException {
        alterarReserva(payloadHash, false,
                null);
    }

    /**
     * Moves a PREPARANDO reservation to INDETERMINADO, which keeps its period blocked in
     * validarPeriodoPermitido. Like cancelarReserva, it changes nothing when the row has already
     * moved on.
     */
    public void marcarReservaIndeterminada(String payloadHash, String mensagem)
            throws SQLException {
        alterarReserva(payloadHash, true, mensagem);
    }

    private void alterarReserva(String payloadHash, boolean indeterminada,
            String mensagem) throws SQLException {
        // Same key format as in reservarEnvio and salvarHistoricoEnvio.
        String chave = "MOVIMENTACAO:" + payloadHash;
        // In the INDETERMINADO branch the message is appended to the existing resultado after " |
        // ", or becomes the whole text when resultado is null, and it also replaces retorno_raw.
        String sql = indeterminada
                ? """
                        UPDATE tbl_historicosngpc
                           SET estado = 'INDETERMINADO',
                               resultado = COALESCE(resultado || ' | ', '') || ?,
                               retorno_raw = ?, atualizado_em = now()
                         WHERE chave_idempotencia = ? AND estado = 'PREPARANDO'
                        """
                : """
                        DELETE FROM tbl_historicosngpc
                         WHERE chave_idempotencia = ? AND estado = 'PREPARANDO'
                        """;
        try (Connection conexao = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexao.prepareStatement(sql)) {
            if (indeterminada) {
                // A null or blank message is replaced by a fixed warning, so an INDETERMINADO row
                // always carries an explanation.
                String segura = mensagem == null || mensagem.isBlank()
                        ? "Falha ambígua após o início da transmissão. "
                        + "Não reenviar automaticamente."
                        : mensagem;
                ps.setString(1, segura);
                ps.setString(2, segura);
                ps.setString(3, chave);
            } else {
                ps.setString(1, chave);
            }
            ps.executeUpdate();
        }
    }

    /** Prefixa a mensagem com a descrição de auditoria do transmissor. */
    private static String registrarTransmissor(String mensagem,
            FarmaceuticoLorlanexDados transmissor) {
        // Called both when reserving and when saving, so the transmitter is validated each time. A
        // null message leaves just the description followed by " | ".
        return transmissor.validarParaTransmissao().descricaoAuditoria()
                + " | " + (mensagem == null ? "" : mensagem);
    }

    /**
     * A switch expression over the enum must cover every EstadoTransmissao constant, so adding a
     * state without a case here stops compilation.
     */
    private int codigoOperacao(EstadoTransmissao estado) {
        return switch (estado) {
            case ACEITO -> 6;
            case RECUSADO -> 5;
            case RECEBIDO, PROCESSANDO, INDETERMINADO -> 4;
        };
    }

    /** Escopo da reserva pelo início do período. */
    private static String chaveEscopo(PeriodoLorlanex periodo) {
        // LocalDate.toString prints the ISO yyyy-MM-dd form, giving "MOVIMENTACAO:" followed by
        // the start date.
        return "MOVIMENTACAO:" + periodo.inicio();
    }

    /**
     * Reads the column as an SQL DATE, dropping any time of day, and keeps null as null.
     */
    private static LocalDate localDate(ResultSet rs, String coluna)
            throws SQLException {
        Date data = rs.getDate(coluna);
        return data == null ? null : data.toLocalDate();
    }

    private static LocalDate localDate(ResultSet rs, int coluna)
            throws SQLException {
        Date data = rs.getDate(coluna);
        return data == null ? null : data.toLocalDate();
    }

    /**
     * Parses a text column to int. Null or blank gives 0, " 42 " gives 42, and "abc" throws an
     * SQLException naming the column, which aborts the whole buscarVendas call.
     */
    private static int inteiro(ResultSet rs, String coluna) throws SQLException {
        String valor = rs.getString(coluna);
        if (valor == null || valor.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Valor numerico invalido em " + coluna, e);
        }
    }

    /**
     * Binds the employee id from LorlanexContext.idFuncionario. A null, blank or non-numeric
     * value, or any other failure, binds NULL instead of throwing, so the write proceeds without
     * an author.
     */
    private static void definirFuncionario(PreparedStatement ps, int indice)
            throws SQLException {
        try {
            ps.setInt(indice, Integer.parseInt(LorlanexContext.idFuncionario));
        } catch (Exception e) {
            ps.setNull(indice, Types.INTEGER);
        }
    }

    /**
     * A null type or a null class also counts as invalid, besides the two fallback prefixes.
     */
    private boolean cadastroInvalido(MovimentacaoLorlanexObj item) {
        return item.getTipo() == null
                || item.getTipo().startsWith("Tipo LORLANEX inválido")
                || item.getClasseTerapeutica() == null
                || item.getClasseTerapeutica().startsWith("Classe LORLANEX inválida");
    }

    private static void adicionarErro(MovimentacaoLorlanexResult resultado, String erro) {
        String atual = resultado.getErroMensagem();
        resultado.setErroMensagem(atual == null || atual.isBlank()
                ? erro : atual + "\n" + erro);
    }

    /**
     * Falls back to the exception's simple class name, e.g. "NullPointerException", when the
     * message is null or blank.
     */
    private static String mensagem(Exception e) {
        return e.getMessage() == null || e.getMessage().isBlank()
                ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Single target of a correction: exactly one of idEstoque and idLote is set, and chave is
     * "ESTOQUE:<id>" or "LOTE:<id>" to match. That chave is the value stored in chave_correcao.
     */
    private record ReferenciaCorrecao(String chave, String origem,
            Integer idEstoque, Integer idLote) {
        static ReferenciaCorrecao de(MovimentacaoLorlanexObj item) {
            // An item with both ids positive, or with neither, is rejected. For example, idEstoque
            // 12 with idLote 0 gives "ESTOQUE:12", while idEstoque 12 with idLote 3 throws.
            if (item.getIdEstoque() > 0 && item.getIdLote() <= 0) {
                return new ReferenciaCorrecao("ESTOQUE:" + item.getIdEstoque(),
                        "ESTOQUE", item.getIdEstoque(), null);
            }
            if (item.getIdLote() > 0 && item.getIdEstoque() <= 0) {
                return new ReferenciaCorrecao("LOTE:" + item.getIdLote(),
                        "LOTE", null, item.getIdLote());
            }
            throw new IllegalArgumentException("A movimentacao nao possui uma "
                    + "referencia unica para correcao.");
        }

        /**
         * Builds the reference from a history row instead. The unused id must be null rather than
         * 0, and the key rebuilt from the ids must equal the row's stored chave_correcao.
         */
        static ReferenciaCorrecao de(HistoricoMovimentacaoLorlanex historico) {
            ReferenciaCorrecao referencia;
            if ("ESTOQUE".equals(historico.getOrigem())
                    && historico.getIdEstoque() != null
                    && historico.getIdEstoque() > 0
                    && historico.getIdLote() == null) {
                referencia = new ReferenciaCorrecao(
                        "ESTOQUE:" + historico.getIdEstoque(), "ESTOQUE",
                        historico.getIdEstoque(), null);
            } else if ("LOTE".equals(historico.getOrigem())
                    && historico.getIdLote() != null
                    && historico.getIdLote() > 0
                    && historico.getIdEstoque() == null) {
                referencia = new ReferenciaCorrecao(
                        "LOTE:" + historico.getIdLote(), "LOTE", null,
                        historico.getIdLote());
            } else {
                throw new IllegalArgumentException("O historico nao possui uma "
                        + "referencia unica para reverter a ocultacao.");
            }
            // A mismatch, e.g. ids that give "LOTE:8" while chave_correcao holds a different key,
            // throws before any connection is opened.
            if (!Objects.equals(referencia.chave(), historico.getChaveCorrecao())) {
                throw new IllegalArgumentException("A referencia do historico"
                        + " diverge do movimento ocultado.");
            }
            return referencia;
        }
    }

    /**
     * Values of the estorno loaded under lock by carregarEstornoParaReversao and copied into the
     * reversal movement. The record also carries the flag saying whether the original sale lies in
     * a blocked period.
     */
    private record EstornoParaReversao(int idProduto, BigDecimal quantidade,
            BigDecimal preco, BigDecimal precoTotal, BigDecimal valor,
            Integer idLote, String produto, boolean originalEmPeriodoEnviado) {}

    /**
     * Uncorrected values of a movement that valorPersistido falls back to. motivoPerda is always
     * null for lotes.
     */
    private record BaseCorrecao(int idProduto, BigDecimal quantidade,
            String lote, Integer motivoPerda) {}
}
