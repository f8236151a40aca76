/*
 * Reads and changes stock lots in tbl_lote while keeping the product's global stock in
 * tbl_controleestoque in line with the sum of its active lot balances, and writes an audit row for
 * every change. Writes go through the private salvarAjuste or through inativar. Each opens its own
 * connection and turns auto-commit off. It locks the product row, the stock row and all active
 * lots through bloquearEstado, derives the new values, and writes them with conditional statements
 * that must hit exactly one row. It then audits and commits, and any failure rolls back and
 * surfaces as SQLException. The two listing queries run with no explicit transaction.
 */
package obdevia.dao;

import conexao.ConexaoBD;

import obdevia.model.LoteQuantidadeEntrada;
import obdevia.service.ModoAjusteLote;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class LoteQuantidadeEntradaDAO {

    /**
     * Returns at most 250 active lots of the product, newest id first. The inner join drops lots
     * whose id_funcionario has no matching employee. The left joins keep lots without an invoice
     * or supplier, with notaFiscal and fornecedor left null.
     */
    public List<LoteQuantidadeEntrada> listarPorProduto(int idProduto) throws SQLException {
        String sql = "SELECT id_lote, lote, quantidade, quant, fabricacao, validade,\n"
                + "       notafiscal, fantasia, nome, salvo\n"
                + "  FROM tbl_lote\n"
                + "  INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_lote.id_funcionario\n"
                + "  LEFT JOIN tbl_notafiscal ON tbl_notafiscal.id_notafiscal = tbl_lote.id_notafiscal\n"
                + "  LEFT JOIN tbl_fornecedorpj ON tbl_notafiscal.id_fornecedor = tbl_fornecedorpj.id_fornecedorpj\n"
                + " WHERE id_produto = ?\n"
                + "   AND tbl_lote.status = 1\n"
                + " ORDER BY id_lote DESC\n"
                + " LIMIT 250\n";

        List<LoteQuantidadeEntrada> lotes = new ArrayList<>();

        // Every call builds a new ConexaoBD and uses its conexao_2 field, which try-with-resources
        // closes when the call ends.
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    LoteQuantidadeEntrada lote = new LoteQuantidadeEntrada();
                    lote.setIdLote(rs.getInt("id_lote"));
                    lote.setIdProduto(idProduto);
                    lote.setLote(rs.getString("lote"));
                    // Null quantities are read as zero so callers never get a null balance.
                    lote.setQuantidadeInicial(nullSafe(rs.getBigDecimal("quantidade")));
                    lote.setQuantidadeAtual(nullSafe(rs.getBigDecimal("quant")));
                    // Dates are read as timestamps and cut to their date part; a null column stays
                    // null.
                    lote.setFabricacao(toLocalDate(rs.getTimestamp("fabricacao")));
                    lote.setValidade(toLocalDate(rs.getTimestamp("validade")));
                    lote.setNotaFiscal(rs.getString("notafiscal"));
                    lote.setFornecedor(rs.getString("fantasia"));
                    lote.setFuncionario(rs.getString("nome"));

                    Timestamp salvo = rs.getTimestamp("salvo");
                    lote.setUltimaAtualizacao(salvo == null ? null : salvo.toLocalDateTime());

                    lotes.add(lote);
                }
            }
        }

        return lotes;
    }

    /**
     * SUM over no active lots yields one row holding NULL, which nullSafe turns into zero; the
     * trailing return covers a result with no row at all.
     */
    public BigDecimal somarQuantidadeAtual(int idProduto) throws SQLException {
        String sql = "SELECT SUM(quant) AS estoque FROM tbl_lote WHERE id_produto = ? AND status = 1";

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return nullSafe(rs.getBigDecimal("estoque"));
                }
            }
        }

        return BigDecimal.ZERO;
    }

    /**
     * Both inserir and atualizar go down the same path in AJUSTAR_ESTOQUE mode. Whether a row is
     * inserted or updated depends only on lote.getIdLote(), not on which of the two methods is
     * called.
     */
    public void inserir(int idFuncionario, LoteQuantidadeEntrada lote) throws SQLException {
        salvarAjuste(idFuncionario, lote, ModoAjusteLote.AJUSTAR_ESTOQUE, "CADASTRO MANUAL DE LOTE");
    }

    public void atualizar(int idFuncionario, LoteQuantidadeEntrada lote) throws SQLException {
        salvarAjuste(idFuncionario, lote, ModoAjusteLote.AJUSTAR_ESTOQUE, "ALTERACAO MANUAL DE LOTE");
    }

    /**
     * Requires the product to already have lot control active (tbl_produto.lote = 1), or
     * bloquearEstado rejects it.
     */
    public void salvarAjuste(int idFuncionario, LoteQuantidadeEntrada lote, ModoAjusteLote modo, String motivo)
            throws SQLException {
        salvarAjuste(idFuncionario, lote, modo, motivo, false);
    }

    public void salvarPrimeiroLoteAtivandoControle(int idFuncionario, LoteQuantidadeEntrada lote,
            ModoAjusteLote modo, String motivo) throws SQLException {
        // Both preconditions are checked before any connection is opened, so a rejected call
        // touches nothing.
        if (lote.getIdLote() > 0) {
            throw new SQLException("A ativacao exige um novo lote.");
        }
        if (modo != ModoAjusteLote.AJUSTAR_ESTOQUE) {
            throw new SQLException("A ativacao do primeiro lote deve ajustar o estoque.");
        }
        salvarAjuste(idFuncionario, lote, modo, motivo, true);
    }

    /**
     * Shared transactional core. It locks the state, computes the lot delta and the new global
     * stock, writes the lot, writes the stock only if it changed, then audits and commits.
     */
    private void salvarAjuste(int idFuncionario, LoteQuantidadeEntrada lote, ModoAjusteLote modo,
            String motivo, boolean ativarControleLote) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = cx.getAutoCommit();
            // With auto-commit off, the FOR UPDATE locks taken below are held until commit or
            // rollback, so the read values and the guarded writes stay consistent.
            cx.setAutoCommit(false);
            try {
                if (ativarControleLote) {
                    // Activation must run before bloquearEstado, because that method rejects any
                    // product whose lote flag is not 1.
                    ativarControleLote(cx, lote.getIdProduto());
                }
                EstadoProduto estado = bloquearEstado(cx, lote.getIdProduto(), lote.getIdLote());
                BigDecimal saldoAnterior = estado.loteAlvo() == null ? BigDecimal.ZERO : estado.loteAlvo().saldo();
                // Worked example: locked lot balance 10, requested quantidadeAtual 7, active total
                // 30 gives a delta of -3 and a totalDepois of 27. For a new lot, saldoAnterior is
                // zero, so the delta is the whole new quantity.
                BigDecimal delta = lote.getQuantidadeAtual().subtract(saldoAnterior);
                BigDecimal totalDepois = estado.totalLotes().add(delta);
                BigDecimal estoqueDepois = ativarControleLote
                        ? definirEstoqueDepoisAoAtivarControle(estado.totalLotes(), totalDepois)
                        : definirEstoqueDepois(
                        estado.estoque(), estado.totalLotes(), totalDepois, delta, modo);

                // An update is guarded by the balance read under lock; an insert returns the
                // generated id.
                int idLote = lote.getIdLote() > 0
                        ? atualizarLote(cx, idFuncionario, lote, estado.loteAlvo())
                        : inserirLote(cx, idFuncionario, lote);
                // The caller's object receives the id, so after a successful insert it holds the
                // new key.
                lote.setIdLote(idLote);
                // Skipped when the stock is unchanged, which is always the case in reconciliation
                // mode; the stock row is then left as is.
                if (estoqueDepois.compareTo(estado.estoque()) != 0) {
                    atualizarEstoque(cx, lote.getIdProduto(), estado.estoque(), estoqueDepois);
                }
                auditar(cx, idFuncionario, idLote, lote.getIdProduto(),
                        estado.loteAlvo() == null ? "INCLUIR" : "ALTERAR", modo, motivo,
                        estado.loteAlvo(), lote.getLote(), lote.getQuantidadeInicial(), lote.getFabricacao(),
                        lote.getValidade(), saldoAnterior, lote.getQuantidadeAtual(),
                        estado.estoque(), estoqueDepois, estado.totalLotes(), totalDepois);
                cx.commit();
            } catch (Exception e) {
                cx.rollback();
                if (e instanceof SQLException sql) {
                    throw sql;
                }
                throw new SQLException(e.getMessage(), e);
            } finally {
                // Puts the connection back into the auto-commit mode it had before this method
                // changed it, just before try-with-resources closes it.
                cx.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Locks the product row, accepts only a flag of 0 or 1, does nothing if it is already 1, and
     * otherwise switches it from 0 to 1.
     */
    private void ativarControleLote(Connection cx, int idProduto) throws SQLException {
        int controleAtual;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT lote FROM tbl_produto WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Produto nao encontrado para ativar lote/validade.");
                }
                controleAtual = rs.getInt("lote");
                // wasNull is needed because getInt returns 0 for SQL NULL, which would otherwise
                // look like a valid off flag.
                if (rs.wasNull() || (controleAtual != 0 && controleAtual != 1)) {
                    throw new SQLException("Controle de lote invalido no cadastro do produto.");
                }
            }
        }
        if (controleAtual == 1) {
            return;
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_produto SET lote = 1 WHERE id_produto = ? AND lote = 0")) {
            ps.setInt(1, idProduto);
            // The lote = 0 condition plus the one-row check turn the switch into a
            // compare-and-set; any other row count aborts the transaction.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O controle de lote do produto mudou durante a ativacao.");
            }
        }
    }

    /**
     * Deactivates an active lot only if its balance is zero. Global stock and lot totals do not
     * change, so the audit row records the same before and after values under
     * RECONCILIAR_SALDO_EXISTENTE.
     */
    public void inativar(int idFuncionario, int idLote, String motivo) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                // Looks up the product without a lock and without filtering on status.
                // bloquearEstado then confirms the lot is active for that product.
                Integer idProduto = produtoDoLote(cx, idLote);
                if (idProduto == null) {
                    throw new SQLException("Lote nao encontrado.");
                }
                EstadoProduto estado = bloquearEstado(cx, idProduto, idLote);
                if (estado.loteAlvo() == null || estado.loteAlvo().saldo().signum() != 0) {
                    throw new SQLException("Somente lote com saldo zero pode ser inativado.");
                }
                // The UPDATE repeats status = 1 and quant = 0, so the row must still match what
                // was checked under lock.
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_lote SET status = 0, id_funcionario = ?, salvo = now() "
                                + "WHERE id_lote = ? AND status = 1 AND quant = 0")) {
                    ps.setInt(1, idFuncionario);
                    ps.setInt(2, idLote);
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException("O lote mudou durante a inativacao.");
                    }
                }
                auditar(cx, idFuncionario, idLote, idProduto, "INATIVAR",
                        ModoAjusteLote.RECONCILIAR_SALDO_EXISTENTE, motivo, estado.loteAlvo(),
                        estado.loteAlvo().lote(), estado.loteAlvo().quantidadeInicial(),
                        estado.loteAlvo().fabricacao(), estado.loteAlvo().validade(),
                        BigDecimal.ZERO, BigDecimal.ZERO, estado.estoque(), estado.estoque(),
                        estado.totalLotes(), estado.totalLotes());
                cx.commit();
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
     * Takes locks in a fixed order: the product row, then its stock row, then all active lots by
     * ascending id_lote. It returns the global stock, the sum of active balances and the target
     * lot, which is null when idLote is not positive.
     */
    private EstadoProduto bloquearEstado(Connection cx, int idProduto, int idLote) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT lote FROM tbl_produto WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing product or any flag other than 1 stops the operation here, before the
                // stock and lots are locked.
                if (!rs.next() || rs.getInt("lote") != 1) {
                    throw new SQLException("O produto nao possui controle de lote ativo.");
                }
            }
        }
        BigDecimal estoque;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT quantidade FROM tbl_controleestoque WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                // Unlike the listing queries, a missing or null global stock is an error here, not
                // zero.
                if (!rs.next() || rs.getBigDecimal("quantidade") == null) {
                    throw new SQLException("Saldo global do produto nao encontrado.");
                }
                estoque = rs.getBigDecimal("quantidade");
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        LoteBloqueado alvo = null;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_lote, lote, quantidade, quant, fabricacao, validade FROM tbl_lote "
                        + "WHERE id_produto = ? AND status = 1 ORDER BY id_lote FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    // A null or negative balance on any active lot aborts, so the total is never
                    // built from bad data.
                    if (saldo == null || saldo.signum() < 0) {
                        throw new SQLException("Existe lote ativo com saldo invalido.");
                    }
                    total = total.add(saldo);
                    // The target is matched only among active lots of this product, so an inactive
                    // lot or a lot of another product leaves alvo null.
                    if (rs.getInt("id_lote") == idLote) {
                        alvo = new LoteBloqueado(rs.getInt("id_lote"), rs.getString("lote"),
                                rs.getBigDecimal("quantidade"), saldo,
                                rs.getDate("fabricacao") == null ? null : rs.getDate("fabricacao").toLocalDate(),
                                rs.getDate("validade") == null ? null : rs.getDate("validade").toLocalDate());
                    }
                }
            }
        }
        // A positive idLote with no match means the lot is inactive, belongs to another product or
        // does not exist.
        if (idLote > 0 && alvo == null) {
            throw new SQLException("Lote ativo nao encontrado para este produto.");
        }
        return new EstadoProduto(estoque, total, alvo);
    }

    /**
     * AJUSTAR_ESTOQUE requires the stock to equal the lot total and then adds the delta: stock 30,
     * total 30, delta -3 gives 27, while stock 30 with total 28 is refused. compareTo ignores
     * scale, so 30.0 equals 30. Any other mode leaves the stock as is and only lets the lots move
     * toward it.
     */
    static BigDecimal definirEstoqueDepois(BigDecimal estoque, BigDecimal totalAntes, BigDecimal totalDepois,
            BigDecimal delta, ModoAjusteLote modo) throws SQLException {
        if (modo == null) {
            throw new SQLException("Informe o modo do ajuste de lote.");
        }
        if (modo == ModoAjusteLote.AJUSTAR_ESTOQUE) {
            if (estoque.compareTo(totalAntes) != 0) {
                throw new SQLException("Existe divergencia anterior entre estoque e lotes. "
                        + "Use a reconciliacao antes de alterar o estoque.");
            }
            BigDecimal resultado = estoque.add(delta);
            if (resultado.signum() < 0) {
                throw new SQLException("O ajuste deixaria o estoque negativo.");
            }
            return resultado;
        }
        // Example: stock 30 with total 25 gives a divergence of 5. Raising a lot by 3 makes it 2
        // and is accepted; lowering a lot by 1 makes it 6 and is refused. A zero delta is always
        // allowed, for example when only the name or dates change.
        BigDecimal divergenciaAntes = totalAntes.subtract(estoque).abs();
        BigDecimal divergenciaDepois = totalDepois.subtract(estoque).abs();
        if (delta.signum() != 0 && divergenciaDepois.compareTo(divergenciaAntes) >= 0) {
            throw new SQLException("A reconciliacao deve reduzir a divergencia entre estoque e lotes.");
        }
        return estoque;
    }

    /**
     * Requires the active lot balances to sum to zero. The global stock is then set to the first
     * lot's total, whatever it was: stock 12 and a first lot of 20 leave the stock at 20.
     */
    static BigDecimal definirEstoqueDepoisAoAtivarControle(BigDecimal totalAntes, BigDecimal totalDepois)
            throws SQLException {
        if (totalAntes.compareTo(BigDecimal.ZERO) != 0) {
            throw new SQLException("Ja existem lotes ativos para este produto.");
        }
        if (totalDepois.signum() < 0) {
            throw new SQLException("O primeiro lote deixaria o estoque negativo.");
        }
        return totalDepois;
    }

    /**
     * The new row is always created with status 1 and salvo set by the database. executeQuery is
     * used because RETURNING yields the generated id as a result row.
     */
    private int inserirLote(Connection cx, int idFuncionario, LoteQuantidadeEntrada lote) throws SQLException {
        String sql = "INSERT INTO tbl_lote (id_produto,id_funcionario,salvo,lote,quant,quantidade,"
                + "validade,fabricacao,status) VALUES (?,?,now(),?,?,?,?,?,1) RETURNING id_lote";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, lote.getIdProduto());
            ps.setInt(2, idFuncionario);
            ps.setString(3, lote.getLote());
            ps.setBigDecimal(4, lote.getQuantidadeAtual());
            ps.setBigDecimal(5, lote.getQuantidadeInicial());
            // Date.valueOf needs a non-null LocalDate, so validade and fabricacao are mandatory
            // here.
            ps.setDate(6, Date.valueOf(lote.getValidade()));
            ps.setDate(7, Date.valueOf(lote.getFabricacao()));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Falha ao incluir o lote.");
                }
                return rs.getInt(1);
            }
        }
    }

    /**
     * The quant = previous-balance condition, together with id_produto and status, makes this a
     * compare-and-set against the value read under lock; zero rows updated aborts.
     */
    private int atualizarLote(Connection cx, int idFuncionario, LoteQuantidadeEntrada lote,
            LoteBloqueado anterior) throws SQLException {
        String sql = "UPDATE tbl_lote SET id_funcionario=?, salvo=now(), lote=?, quantidade=?, "
                + "quant=?, validade=?, fabricacao=? WHERE id_lote=? AND id_produto=? "
                + "AND status=1 AND quant=?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idFuncionario);
            ps.setString(2, lote.getLote());
            ps.setBigDecimal(3, lote.getQuantidadeInicial());
            ps.setBigDecimal(4, lote.getQuantidadeAtual());
            ps.setDate(5, Date.valueOf(lote.getValidade()));
            ps.setDate(6, Date.valueOf(lote.getFabricacao()));
            ps.setInt(7, lote.getIdLote());
            ps.setInt(8, lote.getIdProduto());
            ps.setBigDecimal(9, anterior.saldo());
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O lote mudou durante o ajuste.");
            }
            return lote.getIdLote();
        }
    }

    /**
     * Compare-and-set on the global stock. The row must still hold the value read in
     * bloquearEstado, or the whole adjustment rolls back.
     */
    private void atualizarEstoque(Connection cx, int idProduto, BigDecimal antes, BigDecimal depois)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_controleestoque SET quantidade = ? WHERE id_produto = ? AND quantidade = ?")) {
            ps.setBigDecimal(1, depois);
            ps.setInt(2, idProduto);
            ps.setBigDecimal(3, antes);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O estoque mudou durante o ajuste do lote.");
            }
        }
    }

    /**
     * Writes one audit row inside the caller's transaction, so it commits or rolls back with the
     * change. The before-columns come from anterior and are null when there was no previous lot.
     */
    private void auditar(Connection cx, int idFuncionario, int idLote, int idProduto, String operacao,
            ModoAjusteLote modo, String motivo, LoteBloqueado anterior, String loteDepois,
            BigDecimal quantidadeInicialDepois, LocalDate fabricacaoDepois, LocalDate validadeDepois,
            BigDecimal saldoAntes, BigDecimal saldoDepois, BigDecimal estoqueAntes, BigDecimal estoqueDepois,
            BigDecimal lotesAntes, BigDecimal lotesDepois) throws SQLException {
        String sql = "INSERT INTO tbl_lote_ajuste_auditoria (id_lote,id_produto,id_funcionario,operacao,modo,motivo,"
                + "lote_antes,lote_depois,quantidade_inicial_antes,quantidade_inicial_depois,fabricacao_antes,"
                + "fabricacao_depois,validade_antes,validade_depois,saldo_lote_antes,saldo_lote_depois,"
                + "estoque_antes,estoque_depois,total_lotes_antes,total_lotes_depois,criado_em) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idLote);
            ps.setInt(2, idProduto);
            ps.setInt(3, idFuncionario);
            ps.setString(4, operacao);
            // modo must be non-null here. In salvarAjuste, a null modo is already rejected by
            // definirEstoqueDepois first.
            ps.setString(5, modo.name());
            ps.setString(6, motivo);
            ps.setString(7, anterior == null ? null : anterior.lote());
            ps.setString(8, loteDepois);
            ps.setBigDecimal(9, anterior == null ? null : anterior.quantidadeInicial());
            ps.setBigDecimal(10, quantidadeInicialDepois);
            ps.setDate(11, anterior != null && anterior.fabricacao() != null
                    ? Date.valueOf(anterior.fabricacao()) : null);
            ps.setDate(12, fabricacaoDepois == null ? null : Date.valueOf(fabricacaoDepois));
            ps.setDate(13, anterior != null && anterior.validade() != null
                    ? Date.valueOf(anterior.validade()) : null);
            ps.setDate(14, validadeDepois == null ? null : Date.valueOf(validadeDepois));
            ps.setBigDecimal(15, saldoAntes);
            ps.setBigDecimal(16, saldoDepois);
            ps.setBigDecimal(17, estoqueAntes);
            ps.setBigDecimal(18, estoqueDepois);
            ps.setBigDecimal(19, lotesAntes);
            ps.setBigDecimal(20, lotesDepois);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null when no lot has this id; inactive lots are also found.
     */
    private Integer produtoDoLote(Connection cx, int idLote) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_produto FROM tbl_lote WHERE id_lote = ?")) {
            ps.setInt(1, idLote);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    private BigDecimal nullSafe(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private LocalDate toLocalDate(Timestamp data) {
        return data == null ? null : data.toLocalDateTime().toLocalDate();
    }

    /**
     * Snapshot of a target lot as read under lock. Its saldo guards later updates and supplies the
     * before-values for the audit.
     */
    private record LoteBloqueado(int idLote, String lote, BigDecimal quantidadeInicial,
            BigDecimal saldo, LocalDate fabricacao, LocalDate validade) {}

    /**
     * Snapshot taken while locked: global stock, sum of active lot balances and the optional
     * target lot.
     */
    private record EstadoProduto(BigDecimal estoque, BigDecimal totalLotes, LoteBloqueado loteAlvo) {}
}
