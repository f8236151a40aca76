/*
 * Reverses a duplicate receipt (a tbl_recpospago row) inside one JDBC transaction. It checks that
 * every movement recorded for the receipt still matches the stored totals, inserts negated
 * counterpart rows for cash, card and cheque movements, reopens or recomposes the settled
 * duplicates, credits the client and sets the receipt to status 4. The public entry points
 * estornar, estornarSelecionado and estornarSequencia work the same way: validate the reason, call
 * the caixa and client helpers, re-read state, run estornarNaTransacao, then commit or roll back
 * everything. Receipts with no rows in tbl_recebimento_duplicata_item take the
 * RecebimentoDuplicataLegado path instead of the snapshot loaders. The loaders lock rows with FOR
 * UPDATE and compare amounts through conferir, so any mismatch raises an exception and the
 * rollback undoes the partial work; listar reads the reversal history back as display models.
 */
package financeiro.duplicatas.dao;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;

import financeiro.duplicatas.model.EstornoDuplicataModel;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Estorna o recebimento real na base operacional: reabre as duplicatas e insere contrapartidas. */
public class EstornoRecebimentoDuplicataDAO {

    /**
     * Source of connections. Each public method opens its own connection from it and closes it
     * when done, so the DAO keeps no connection between calls.
     */
    private final ConexaoConsulta.Abertura abertura;

    public EstornoRecebimentoDuplicataDAO() {
        // The default opener takes the conexao_2 field of a fresh ConexaoBD on every call.
        this(() -> new ConexaoBD().conexao_2);
    }

    /**
     * Package-private constructor that accepts any opener. A null opener fails here with
     * NullPointerException instead of at the first query.
     */
    EstornoRecebimentoDuplicataDAO(ConexaoConsulta.Abertura abertura) {
        this.abertura = Objects.requireNonNull(abertura);
    }

    /**
     * Outcome of one reversal: the new id_estorno, the receipt's client, how many original
     * duplicates it covered, and the debit finally added to the client's credit. That debit is the
     * value after recomposition, not the preliminary one inserted first.
     */
    public record Resultado(int idEstorno, int idCliente, int quantidade, BigDecimal debitoReposto) {
    }

    /**
     * One receipt in a confirmed sequence as returned by SequenciaRecebimentoDuplicata.consultar.
     * Every field takes part in the record equality used to detect changes since confirmation.
     */
    public record ItemSequencia(int recebimento, String duplicatas, LocalDateTime dataHora, BigDecimal valor,
                                BigDecimal pago, BigDecimal emHaver, String assinatura) {
    }

    /**
     * Snapshot of a receipt chain shown to the user for confirmation. The execute methods query it
     * again inside the transaction and compare with equals, so any changed item, order or
     * recomposed id aborts the reversal.
     */
    public record PlanoSequencia(int recebimentoRaiz, int idCliente, List<ItemSequencia> recebimentos,
                                 List<Integer> recebimentosRecompostos) {
        /**
         * Convenience constructor for a plan with no recomposed receipts.
         */
        public PlanoSequencia(int raiz, int cliente, List<ItemSequencia> recebimentos) {
            this(raiz, cliente, recebimentos, List.of());
        }

        /**
         * Copies both lists into unmodifiable ones, so a confirmed plan cannot change after it is
         * passed in. List.copyOf throws NullPointerException on a null list or a null element.
         */
        public PlanoSequencia {
            recebimentos = List.copyOf(recebimentos);
            recebimentosRecompostos = List.copyOf(recebimentosRecompostos);
        }
    }

    /**
     * Results of a whole-sequence reversal in execution order, plus the count of duplicates still
     * pending afterwards.
     */
    public record ResultadoSequencia(List<Resultado> estornos, int quantidadePendentes) {
        public ResultadoSequencia {
            estornos = List.copyOf(estornos);
        }
    }

    /**
     * Result of reversing one receipt while later ones are kept: the reversal, how many and which
     * re-read duplicates are still pending, and the excess stored as store credit.
     */
    public record ResultadoSelecionado(Resultado estorno, int quantidadePendentes, String duplicatasPendentes, BigDecimal creditoExcedente) {
    }

    /**
     * Receipt header loaded under lock. banco comes from the cheque column, credito from
     * credito_loja and liquido from valor, and liquido must equal the sum of the five payment
     * parts.
     */
    record Recebimento(int cliente, String duplicatas, String xml, BigDecimal dinheiro, BigDecimal cartao,
                       BigDecimal banco, BigDecimal pospago, BigDecimal credito, BigDecimal liquido,
                       Timestamp dataHora, int funcionario, Date dia) {
    }

    /**
     * State of one duplicate before it was settled, used to restore its status, fine, paid value,
     * timestamp and xml.
     */
    record Anterior(int id, int status, BigDecimal valor, BigDecimal multa, BigDecimal valorpg,
                    Timestamp dataHora, String xml) {
    }

    /**
     * One cash-flow row of the receipt. id is the original id_fluxocx, which is also the key that
     * links cheque rows to it.
     */
    record Caixa(int id, int opcao, BigDecimal valor, String texto, Integer cartao, Date vencimento,
                 Integer lancamento) {
    }

    /**
     * One card movement of the receipt, to be negated.
     */
    record Cartao(BigDecimal valor, int grupo, BigDecimal taxa, BigDecimal liquido, String forma,
                  Date vencimento, String duplicatas) {
    }

    /**
     * One cheque row. fluxo is the id_fluxocx it belongs to, used to point the negated cheque at
     * the negated cash row.
     */
    record Banco(BigDecimal valor, String banco, Integer numero, String obs, Date data, int fluxo,
                 String duplicatas) {
    }

    /**
     * Full reversal of one receipt with no plan, so estornarNaTransacao never takes the preserve
     * branch. The reason and the three ids are checked before any connection is opened.
     */
    public Resultado estornar(int idRecebimento, int operador, int terminal, String motivo) throws SQLException {
        motivo = validarMotivo(motivo);
        if (idRecebimento <= 0 || operador <= 0 || terminal <= 0) {
            throw new SQLException("Identificação inválida para estorno.");
        }
        try (Connection cx = abertura.abrir()) {
            // Auto-commit is off so every insert and update below commits or rolls back together.
            cx.setAutoCommit(false);
            try {
                // The caixa step runs before the receipt is read, and the client step runs after
                // the unlocked client lookup. estornarNaTransacao then re-reads the receipt under
                // FOR UPDATE and rejects it if its client changed in between.
                IntegridadeRecebimentoDuplicata.bloquearCaixa(cx, operador);
                int cliente = clienteRecebimento(cx, idRecebimento);
                IntegridadeRecebimentoDuplicata.bloquearCliente(cx, cliente);
                Resultado resultado = estornarNaTransacao(cx, idRecebimento, operador, terminal, motivo, cliente);
                cx.commit();
                return resultado;
            } catch (SQLException | RuntimeException e) {
                try {
                    cx.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                throw e;
            }
        }
    }

    /**
     * Read-only lookup used to build the plan the user confirms. It runs outside the reversal
     * transaction, which is why the execute methods compare the plan again later.
     */
    public PlanoSequencia consultarSequencia(int recebimento) throws SQLException {
        try (Connection cx = abertura.abrir()) {
            return SequenciaRecebimentoDuplicata.consultar(cx, recebimento);
        }
    }

    /** Estorna somente o recebimento confirmado, preservando os demais e recompondo apenas o saldo afetado. */
    public ResultadoSelecionado estornarSelecionado(PlanoSequencia confirmado, int operador, int terminal, String motivo)
            throws SQLException {
        // Same validation as estornar, but the root id comes from the confirmed plan, and a null
        // plan is rejected here.
        motivo = validarMotivo(motivo);
        if (confirmado == null || confirmado.recebimentoRaiz() <= 0 || operador <= 0 || terminal <= 0) {
            throw new SQLException("Identificação inválida para estorno.");
        }
        try (Connection cx = abertura.abrir()) {
            cx.setAutoCommit(false);
            try {
                IntegridadeRecebimentoDuplicata.bloquearCaixa(cx, operador);
                int cliente = clienteRecebimento(cx, confirmado.recebimentoRaiz());
                IntegridadeRecebimentoDuplicata.bloquearCliente(cx, cliente);
                // Re-read inside the transaction after the caixa and client steps. Equality with
                // the confirmed plan guards against changes made between confirmation and
                // execution.
                PlanoSequencia atual = SequenciaRecebimentoDuplicata.consultar(cx, confirmado.recebimentoRaiz());
                if (!atual.equals(confirmado)) {
                    throw new SQLException("Os recebimentos mudaram desde a confirmação. Nenhum estorno realizado; confirme novamente.");
                }
                // Passing the plan lets estornarNaTransacao decide whether to preserve later
                // receipts. It does so only when the plan has more than one receipt or lists
                // recomposed receipts.
                Resultado resultado = estornarNaTransacao(cx, atual.recebimentoRaiz(), operador, terminal, motivo,
                        cliente, atual);
                String ids;
                BigDecimal excedente;
                // Reads back the restored-duplicate list and the excess credit from the reversal
                // row created in this transaction. The read uses the same connection, so values
                // written before the commit are visible.
                try (PreparedStatement ps = cx.prepareStatement("""
                        SELECT duplicatas_repostas,credito_excedente FROM tbl_estorno_recebimento_duplicata
                        WHERE id_estorno=?""")) {
                    ps.setInt(1, resultado.idEstorno());
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        ids = rs.getString(1);
                        excedente = rs.getBigDecimal(2);
                    }
                }
                // A duplicate counts as pending when its re-read status is 1 or 5 and its value is
                // above zero. For example, if the list holds ids 10 and 11, with 10 at status 1
                // valued 25 and 11 at status 2, pendentes is 1 and only 10 is listed.
                int pendentes = 0;
                ArrayList<Integer> idsPendentes = new ArrayList<>();
                if (ids != null && !ids.isBlank()) {
                    try (PreparedStatement ps = cx.prepareStatement(
                            "SELECT status,valor FROM tbl_duplicata WHERE id_duplicata=?")) {
                        for (int id : IntegridadeRecebimentoDuplicata.ids(ids)) {
                            ps.setInt(1, id);
                            try (ResultSet rs = ps.executeQuery()) {
                                if (rs.next() && (rs.getInt(1) == 1 || rs.getInt(1) == 5) && rs.getBigDecimal(2).signum() > 0) {
                                    pendentes++;
                                    idsPendentes.add(id);
                                }
                            }
                        }
                    }
                }
                // The commit comes after the pending read, so the returned counts match what is
                // committed.
                cx.commit();
                return new ResultadoSelecionado(resultado, pendentes,
                        RecomposicaoEstornoDuplicata.texto(idsPendentes), excedente);
            } catch (SQLException | RuntimeException e) {
                try {
                    cx.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                throw e;
            }
        }
    }

    /**
     * Reverses every receipt of a confirmed chain in plan order within one transaction. Unlike
     * estornarSelecionado, no plan is passed per item, so each receipt is fully reopened.
     */
    public ResultadoSequencia estornarSequencia(PlanoSequencia confirmado, int operador, int terminal, String motivo)
            throws SQLException {
        motivo = validarMotivo(motivo);
        if (confirmado == null || confirmado.recebimentoRaiz() <= 0 || operador <= 0 || terminal <= 0) {
            throw new SQLException("Identificação inválida para estorno da sequência.");
        }
        try (Connection cx = abertura.abrir()) {
            cx.setAutoCommit(false);
            try {
                IntegridadeRecebimentoDuplicata.bloquearCaixa(cx, operador);
                int cliente = clienteRecebimento(cx, confirmado.recebimentoRaiz());
                IntegridadeRecebimentoDuplicata.bloquearCliente(cx, cliente);
                PlanoSequencia atual = SequenciaRecebimentoDuplicata.consultar(cx, confirmado.recebimentoRaiz());
                if (!atual.equals(confirmado)) {
                    throw new SQLException("A sequência mudou desde a confirmação. Nenhum estorno realizado; abra a confirmação novamente.");
                }
                List<Resultado> resultados = new ArrayList<>();
                // Each item's failure is rewrapped with its receipt number. The outer catch then
                // rolls back all earlier items of the chain as well.
                for (ItemSequencia item : atual.recebimentos()) {
                    Resultado resultado;
                    try {
                        resultado = estornarNaTransacao(cx, item.recebimento(), operador, terminal, motivo, cliente);
                    } catch (SQLException e) {
                        throw new SQLException("Não foi possível estornar o recebimento nº " + item.recebimento()
                                + ". Toda a sequência foi mantida sem alterações. " + e.getMessage(), e);
                    }
                    resultados.add(resultado);
                    // Only multi-receipt chains are tagged. ordem_sequencia is the 1-based
                    // position taken from resultados.size() after the add, so a three-receipt plan
                    // writes 1, 2 and 3, and a single receipt gets no root link.
                    if (atual.recebimentos().size() > 1) {
                        try (PreparedStatement ps = cx.prepareStatement("""
                                UPDATE tbl_estorno_recebimento_duplicata
                                   SET id_recebimento_raiz=?,ordem_sequencia=? WHERE id_estorno=?""")) {
                            ps.setInt(1, atual.recebimentoRaiz());
                            ps.setInt(2, resultados.size());
                            ps.setInt(3, resultado.idEstorno());
                            umaLinha(ps.executeUpdate());
                        }
                    }
                }
                // Pending duplicates are counted after all reversals and before the commit.
                int pendentes = SequenciaRecebimentoDuplicata.contarPendentes(cx, atual);
                cx.commit();
                return new ResultadoSequencia(resultados, pendentes);
            } catch (SQLException | RuntimeException e) {
                try {
                    cx.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                throw e;
            }
        }
    }

    /**
     * Overload for callers without a plan, which makes preservar false.
     */
    private Resultado estornarNaTransacao(Connection cx, int idRecebimento, int operador, int terminal, String motivo,
                                          int cliente) throws SQLException {
        return estornarNaTransacao(cx, idRecebimento, operador, terminal, motivo, cliente, null);
    }

    /**
     * Core reversal; it runs inside the caller's transaction and never commits. Everything is
     * loaded and checked first. Then the reversal row is inserted to obtain its id, the
     * counterpart rows that reference it are written, balances are adjusted, and the final debit
     * is written back.
     */
    private Resultado estornarNaTransacao(Connection cx, int idRecebimento, int operador, int terminal, String motivo,
                                          int cliente, PlanoSequencia plano) throws SQLException {
        // For example, a plan with two receipts, or with one receipt and a non-empty recomposed
        // list, gives true; a plan with one receipt and no recomposed ids gives false.
        boolean preservar = plano != null && (plano.recebimentos().size() > 1
                || !plano.recebimentosRecompostos().isEmpty());
        // Locked read that also rejects receipts not at status 1, which is what makes a second
        // reversal of the same receipt fail.
        Recebimento recebimento = carregarRecebimento(cx, idRecebimento);
        if (recebimento.cliente != cliente) {
            throw new SQLException("Cliente do recebimento foi alterado. Atualize a pesquisa.");
        }
        String nome = nomeOperador(cx, operador);
        // With no snapshot rows, the legacy helper supplies the originals, generated duplicates,
        // caixa, cards, banks and renegotiation ids. Otherwise legado stays null and the loaders
        // below read and check each table.
        RecebimentoDuplicataLegado.Composicao legado = semSnapshot(cx, idRecebimento)
                ? RecebimentoDuplicataLegado.conferir(cx, idRecebimento, recebimento, preservar) : null;
        List<Anterior> originais = legado == null ? carregarOriginais(cx, idRecebimento, recebimento) : legado.originais();
        List<Integer> geradas = new ArrayList<>();
        // In the snapshot path, validarPospago fills geradas and returns the checked pospago
        // total. In the legacy path, the receipt's own pospago is used and geradas comes from the
        // helper.
        BigDecimal pospago = legado == null ? validarPospago(cx, idRecebimento, recebimento, geradas, preservar) : recebimento.pospago;
        if (legado != null) {
            geradas.addAll(legado.geradas());
        }
        List<Caixa> caixa = legado == null ? carregarCaixa(cx, idRecebimento, recebimento) : legado.caixa();
        List<Cartao> cartoes = legado == null ? carregarCartoes(cx, idRecebimento, recebimento) : legado.cartoes();
        List<Banco> bancos = legado == null ? carregarBancos(cx, idRecebimento, recebimento, caixa) : legado.bancos();
        // Runs in both paths, so store-credit usage is always checked against the receipt.
        validarCreditoLoja(cx, idRecebimento, recebimento);

        // The preliminary debit is the original value of all covered duplicates minus the
        // renegotiated part; originals of 100 and 50 with pospago 40 give 110. It is stored on
        // insert and later replaced by saldo.debito().
        BigDecimal original = originais.stream().map(Anterior::valor).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal debito = original.subtract(pospago);
        int estorno = registrarEstorno(cx, idRecebimento, operador, nome, terminal, motivo, debito, pospago, legado);
        if (legado != null) {
            // Legacy card handling needs the new reversal id, so it must follow registrarEstorno.
            RecebimentoDuplicataLegado.reservarCartoes(cx, estorno, legado);
        }
        // Caixa must be inverted before banks. The returned map from original id_fluxocx to the
        // new row id feeds inverterBancos, and a missing key would fail when unboxed.
        Map<Integer, Integer> fluxos = inverterCaixa(cx, idRecebimento, estorno, operador, caixa);
        inverterCartoes(cx, idRecebimento, estorno, cartoes);
        inverterBancos(cx, idRecebimento, estorno, bancos, fluxos);
        RecomposicaoEstornoDuplicata.Saldo saldo;
        // The preserve branch leaves later receipts in place and recomposes only the affected
        // balance, then closes this receipt's renegotiation rows with status 4.
        if (preservar) {
            saldo = RecomposicaoEstornoDuplicata.preservarPosteriores(cx, estorno, idRecebimento,
                    recebimento, originais, plano, debito);
            if (legado == null) {
                try (PreparedStatement ps = cx.prepareStatement("""
                        UPDATE tbl_recpospago SET status=4
                         WHERE id_recpospago_origem=? AND status=2""")) {
                    ps.setInt(1, idRecebimento);
                    // Snapshot path: exactly one renegotiation row must change when pospago is
                    // positive, and none when it is zero. This matches the count that
                    // validarPospago checked.
                    if (ps.executeUpdate() != (recebimento.pospago().signum() > 0 ? 1 : 0)) {
                        throw new SQLException("Renegociação alterada durante o estorno.");
                    }
                }
            } else {
                try (PreparedStatement ps = cx.prepareStatement("""
                        UPDATE tbl_recpospago SET status=4 WHERE id_recpospago=? AND status=2""")) {
                    // Legacy path: each renegotiation id from the helper must update exactly one
                    // row that is still at status 2.
                    for (int idRenegociacao : legado.renegociacoes()) {
                        ps.setInt(1, idRenegociacao);
                        umaLinha(ps.executeUpdate());
                    }
                }
            }
        } else {
            // Full reopening. The snapshot path restores each duplicate from its pre-settlement
            // values and cancels the duplicates generated by the renegotiation; the legacy path
            // hands both steps to the helper.
            if (legado == null) {
                restaurarDuplicatas(cx, idRecebimento, originais);
                cancelarPospago(cx, idRecebimento, geradas);
                saldo = RecomposicaoEstornoDuplicata.aposReabertura(cx, estorno, idRecebimento,
                        recebimento, originais, geradas, debito);
            } else {
                RecebimentoDuplicataLegado.restaurar(cx, recebimento, legado);
                saldo = RecomposicaoEstornoDuplicata.aposReabertura(cx, estorno, idRecebimento,
                        recebimento, originais, geradas, debito);
            }
        }
        // From here on, the recomposed debit replaces the preliminary one in the stored record, in
        // the client credit and in the returned Resultado.
        debito = saldo.debito();
        reporCreditoLoja(cx, idRecebimento, estorno, operador, recebimento, saldo.credito());
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_estorno_recebimento_duplicata SET debito_reposto=?,pospago_cancelado=? WHERE id_estorno=?")) {
            ps.setBigDecimal(1, debito);
            // The preserve branch cancels no generated duplicate, so zero is recorded instead of
            // pospago.
            ps.setBigDecimal(2, preservar ? BigDecimal.ZERO : pospago);
            ps.setInt(3, estorno);
            umaLinha(ps.executeUpdate());
        }
        // The column name picks the table: id_clientepf targets tbl_clientepf and any other result
        // targets tbl_clientepj. COALESCE treats a null credit as zero before the debit is added.
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(recebimento.cliente);
        try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_cliente"
                + (coluna.equals("id_clientepf") ? "pf" : "pj") + " SET credito = COALESCE(credito, 0) + ? WHERE " + coluna + " = ?")) {
            ps.setBigDecimal(1, debito);
            ps.setInt(2, recebimento.cliente);
            umaLinha(ps.executeUpdate());
        }
        // Final state change of the receipt. The status-1 guard and the one-row check make a
        // concurrent or repeated reversal fail and roll back.
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_recpospago SET status = 4 WHERE id_recpospago = ? AND status = 1")) {
            ps.setInt(1, idRecebimento);
            umaLinha(ps.executeUpdate());
        }
        return new Resultado(estorno, recebimento.cliente, originais.size(), debito);
    }

    /**
     * Public and static so callers can validate before opening a connection; null counts as empty.
     * For example, "  abc  " trims to 3 characters and is rejected, while an 11-character reason
     * passes and its trimmed text is what gets stored.
     */
    public static String validarMotivo(String motivo) throws SQLException {
        String texto = motivo == null ? "" : motivo.trim();
        if (texto.length() < 5 || texto.length() > 500) {
            throw new SQLException("Informe um motivo de 5 a 500 caracteres.");
        }
        return texto;
    }

    /**
     * A receipt with no snapshot item rows is treated as the legacy case.
     */
    private boolean semSnapshot(Connection cx, int id) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT COUNT(*) FROM tbl_recebimento_duplicata_item WHERE id_recpospago=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1) == 0;
            }
        }
    }

    /**
     * Unlocked lookup used only to learn which client the client step needs. The locked read in
     * estornarNaTransacao compares the client again.
     */
    private int clienteRecebimento(Connection cx, int id) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_cliente FROM tbl_recpospago WHERE id_recpospago=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Recebimento não encontrado.");
                }
                return rs.getInt(1);
            }
        }
    }

    /**
     * Amounts pass through positivo, so null becomes zero and a negative value aborts. The stored
     * total must equal its parts: dinheiro 30, cartao 20, cheque 0, pospago 40 and credito_loja 10
     * require valor 100.
     */
    private Recebimento carregarRecebimento(Connection cx, int id) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT *, CAST(datahora AS DATE) AS dia_recebimento FROM tbl_recpospago WHERE id_recpospago = ? FOR UPDATE")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Recebimento não encontrado.");
                }
                if (rs.getInt("status") != 1) {
                    throw new SQLException("Este recebimento já foi estornado ou não está compensado.");
                }
                Recebimento r = new Recebimento(rs.getInt("id_cliente"), rs.getString("duplicata"),
                        rs.getString("xmlpg"), positivo(rs, "dinheiro"), positivo(rs, "cartao"),
                        positivo(rs, "cheque"), positivo(rs, "pospago"), positivo(rs, "credito_loja"),
                        positivo(rs, "valor"), rs.getTimestamp("datahora"), rs.getInt("id_funcionario"),
                        rs.getDate("dia_recebimento"));
                conferir(r.liquido, r.dinheiro.add(r.cartao).add(r.banco).add(r.pospago).add(r.credito));
                return r;
            }
        }
    }

    /**
     * A missing row or a null name aborts, since the name is copied into the reversal record.
     */
    private String nomeOperador(Connection cx, int operador) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT nome FROM tbl_funcionario WHERE id_funcionario = ?")) {
            ps.setInt(1, operador);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null) {
                    throw new SQLException("Funcionário do estorno não encontrado.");
                }
                return rs.getString(1);
            }
        }
    }

    /**
     * Snapshot path for the settled duplicates. The id list parsed from the receipt's duplicata
     * text must equal the snapshot ids read in id_duplicata order, and List.equals checks order
     * and count, so a missing, extra or out-of-order id aborts.
     */
    private List<Anterior> carregarOriginais(Connection cx, int id, Recebimento r) throws SQLException {
        List<Integer> ids = IntegridadeRecebimentoDuplicata.ids(r.duplicatas);
        List<Anterior> itens = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT * FROM tbl_recebimento_duplicata_item WHERE id_recpospago = ? ORDER BY id_duplicata")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    itens.add(new Anterior(rs.getInt("id_duplicata"), rs.getInt("status_anterior"),
                            positivo(rs, "valor_original"), rs.getBigDecimal("multa_anterior"),
                            rs.getBigDecimal("valorpg_anterior"), rs.getTimestamp("datahora_anterior"),
                            rs.getString("xml_anterior")));
                }
            }
        }
        if (itens.isEmpty()) {
            throw new SQLException("A composição original do recebimento ficou indisponível. Atualize e confira os registros.");
        }
        if (!ids.equals(itens.stream().map(Anterior::id).toList())) {
            throw new SQLException("O recebimento não possui a composição completa das duplicatas. Nenhuma alteração realizada.");
        }
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente);
        // Each duplicate is locked and must still be at status 2, settled by this receipt, owned
        // by the same client, carry the receipt's xml (two nulls count as equal) and keep its
        // original value. The snapshot status must be 1 or 5, because restoring writes that status
        // back.
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT * FROM tbl_duplicata WHERE id_duplicata = ? FOR UPDATE")) {
            for (Anterior item : itens) {
                ps.setInt(1, item.id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getInt("status") != 2
                            || rs.getInt("id_recpospago_quitacao") != id
                            || rs.getInt(coluna) != r.cliente
                            || (item.status != 1 && item.status != 5)
                            || !Objects.equals(r.xml, rs.getString("xml"))) {
                        throw new SQLException("A duplicata " + item.id
                                + " teve outra movimentação. Atualize e confira antes de estornar.");
                    }
                    conferir(item.valor, rs.getBigDecimal("valor"));
                }
            }
        }
        return itens;
    }

    /**
     * Checks the duplicates generated by the renegotiation (id_recpospago_origem equal to this
     * receipt) and the renegotiation row itself. Each generated id is added to geradas for later
     * cancellation.
     */
    private BigDecimal validarPospago(Connection cx, int id, Recebimento r, List<Integer> geradas, boolean preservar)
            throws SQLException {
        BigDecimal total = BigDecimal.ZERO;
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente);
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT * FROM tbl_duplicata WHERE id_recpospago_origem = ? ORDER BY id_duplicata FOR UPDATE")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // && binds tighter than ||, so a row is rejected when any of these holds:
                    // status is not 5 and either preservar is false or status is neither 2 nor 4;
                    // the client differs; preservar is false and a settling receipt is set; or any
                    // amount was paid. With preservar, an unpaid generated duplicate at status 2
                    // with a settling receipt is therefore accepted.
                    if (rs.getInt("status") != 5
                            && (!preservar || (rs.getInt("status") != 2 && rs.getInt("status") != 4))
                            || rs.getInt(coluna) != r.cliente
                            || (!preservar && rs.getObject("id_recpospago_quitacao") != null)
                            || zero(rs.getBigDecimal("valorpg")).signum() != 0) {
                        throw new SQLException("Uma duplicata gerada neste recebimento já foi movimentada. Desfaça essa movimentação antes do estorno.");
                    }
                    geradas.add(rs.getInt("id_duplicata"));
                    // The amount added per duplicate comes from
                    // RecomposicaoEstornoDuplicata.referencia, given the id and the row's
                    // non-negative valor. The sum must equal the receipt's pospago.
                    total = total.add(RecomposicaoEstornoDuplicata.referencia(cx, rs.getInt("id_duplicata"),
                            positivo(rs, "valor")));
                }
            }
        }
        conferir(r.pospago, total);
        // A positive pospago needs exactly one renegotiation row and a zero pospago needs none.
        // Each row must be at status 2, belong to the same client and carry the same pospago
        // amount.
        int quantidade = 0;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT * FROM tbl_recpospago WHERE id_recpospago_origem = ? FOR UPDATE")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    quantidade++;
                    if (rs.getInt("status") != 2 || rs.getInt("id_cliente") != r.cliente) {
                        throw new SQLException("Registro de renegociação já foi movimentado.");
                    }
                    conferir(r.pospago, positivo(rs, "pospago"));
                }
            }
        }
        if (quantidade != (r.pospago.signum() > 0 ? 1 : 0)) {
            throw new SQLException("Composição da renegociação incompleta.");
        }
        return total;
    }

    /**
     * Loads the receipt's cash rows that have not been reversed yet; rows written by an earlier
     * reversal carry id_estorno_recebimento and are skipped. Option 1 adds to cash, 2 to card and
     * 9 to cheque. Any other option, or a status other than 8 or 9, aborts, and each total must
     * equal the matching field of the receipt.
     */
    private List<Caixa> carregarCaixa(Connection cx, int id, Recebimento r) throws SQLException {
        List<Caixa> itens = new ArrayList<>();
        BigDecimal dinheiro = BigDecimal.ZERO;
        BigDecimal cartao = BigDecimal.ZERO;
        BigDecimal banco = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT * FROM tbl_fluxocx
                 WHERE id_recpospago = ? AND id_estorno_recebimento IS NULL
                 ORDER BY id_fluxocx FOR UPDATE""")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getInt("status") != 8 && rs.getInt("status") != 9) {
                        throw new SQLException("Movimento de caixa incompatível com estorno.");
                    }
                    BigDecimal valor = positivo(rs, "valor");
                    switch (rs.getInt("id_opcaopg")) {
                        case 1 -> dinheiro = dinheiro.add(valor);
                        case 2 -> cartao = cartao.add(valor);
                        case 9 -> banco = banco.add(valor);
                        default -> throw new SQLException("Forma de pagamento incompatível com estorno.");
                    }
                    itens.add(new Caixa(rs.getInt("id_fluxocx"), rs.getInt("id_opcaopg"), valor,
                            rs.getString("texto"), inteiro(rs, "id_cartaocredito"), rs.getDate("vencimento"),
                            inteiro(rs, "id_lanfluxocaixa")));
                }
            }
        }
        conferir(r.dinheiro, dinheiro);
        conferir(r.cartao, cartao);
        conferir(r.banco, banco);
        return itens;
    }

    /**
     * Card rows with ok other than 0 abort the reversal. Their total must also equal the receipt's
     * cartao, so the card value is checked against both the caixa and the card tables.
     */
    private List<Cartao> carregarCartoes(Connection cx, int id, Recebimento r) throws SQLException {
        List<Cartao> itens = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT * FROM tbl_fluxocartao
                 WHERE id_recpospago = ? AND id_estorno_recebimento IS NULL
                 ORDER BY id_fluxocartao FOR UPDATE""")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getInt("ok") != 0) {
                        throw new SQLException("O cartão deste recebimento já foi compensado. Regularize a compensação antes de estornar.");
                    }
                    BigDecimal valor = positivo(rs, "valor");
                    total = total.add(valor);
                    itens.add(new Cartao(valor, rs.getInt("id_grupocartao"), rs.getBigDecimal("taxa"),
                            positivo(rs, "valorliquido"), rs.getString("forma"), rs.getDate("vencimento"),
                            rs.getString("id_duplicata")));
                }
            }
        }
        conferir(r.cartao, total);
        return itens;
    }

    /**
     * Cheque rows are summed overall and per id_fluxocx, and each option-9 caixa row must match
     * its group; cheques of 50 and 30 on flow 7 need a caixa row 7 of 80. A caixa row with no
     * group gets null and fails conferir, and a group left with no caixa row aborts. A null
     * id_fluxocx reads as 0 through getInt.
     */
    private List<Banco> carregarBancos(Connection cx, int id, Recebimento r, List<Caixa> caixa) throws SQLException {
        List<Banco> itens = new ArrayList<>();
        Map<Integer, BigDecimal> totais = new HashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT * FROM tbl_cheque
                 WHERE id_recpospago = ? AND id_estorno_recebimento IS NULL
                 ORDER BY id_cheque FOR UPDATE""")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal valor = positivo(rs, "valor");
                    total = total.add(valor);
                    int fluxo = rs.getInt("id_fluxocx");
                    totais.merge(fluxo, valor, BigDecimal::add);
                    itens.add(new Banco(valor, rs.getString("banco"), inteiro(rs, "ncheque"),
                            rs.getString("donocheque"), rs.getDate("data"), fluxo, rs.getString("id_duplicata")));
                }
            }
        }
        conferir(r.banco, total);
        for (Caixa fluxo : caixa) {
            if (fluxo.opcao == 9) {
                conferir(fluxo.valor, totais.remove(fluxo.id));
            }
        }
        if (!totais.isEmpty()) {
            throw new SQLException("Movimento bancário sem vínculo com o caixa do recebimento.");
        }
        return itens;
    }

    /**
     * Store-credit usages are stored as negative values. Each must be below zero and belong to the
     * client, and the negated sum must equal the receipt's credit; usages of -10 and -5 give 15.
     */
    private void validarCreditoLoja(Connection cx, int id, Recebimento r) throws SQLException {
        BigDecimal total = BigDecimal.ZERO;
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente);
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT * FROM tbl_cliente_credito_movimento WHERE id_recpospago_utilizacao = ? FOR UPDATE")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal valor = rs.getBigDecimal("valor");
                    if (valor == null || valor.signum() >= 0 || rs.getInt(coluna) != r.cliente) {
                        throw new SQLException("Utilização do crédito em loja inconsistente.");
                    }
                    total = total.subtract(valor);
                }
            }
        }
        conferir(r.credito, total);
    }

    /**
     * Inserts the reversal header with the preliminary debit and pospago and returns its generated
     * id. legado and criterio_legado record whether the legacy path was taken.
     */
    private int registrarEstorno(Connection cx, int recibo, int operador, String nome, int terminal,
                                 String motivo, BigDecimal debito, BigDecimal pospago,
                                 RecebimentoDuplicataLegado.Composicao legado) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_estorno_recebimento_duplicata
                  (id_recpospago,id_funcionario,nome_funcionario,terminal,motivo,debito_reposto,pospago_cancelado,legado,criterio_legado)
                VALUES (?,?,?,?,?,?,?,?,?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, recibo);
            ps.setInt(2, operador);
            ps.setString(3, nome);
            ps.setInt(4, terminal);
            ps.setString(5, motivo);
            ps.setBigDecimal(6, debito);
            ps.setBigDecimal(7, pospago);
            ps.setBoolean(8, legado != null);
            ps.setString(9, legado == null ? null : legado.criterio());
            return inserirChave(ps);
        }
    }

    /**
     * Writes one negated status-8 cash row per original, tagged with this reversal so the loaders
     * skip it later. The text names the original movement when its id is positive and marks a
     * legacy receipt otherwise.
     */
    private Map<Integer, Integer> inverterCaixa(
            Connection cx,
            int recibo,
            int estorno,
            int operador,
            List<Caixa> itens
    ) throws SQLException {
        Map<Integer, Integer> ids = new HashMap<>();
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_fluxocx
                  (status,id_opcaopg,valor,id_funcionario,texto,id_cartaocredito,vencimento,id_lanfluxocaixa,id_recpospago,id_estorno_recebimento)
                VALUES (8,?,?,?,?,?,?,?,?,?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            for (Caixa item : itens) {
                ps.setInt(1, item.opcao);
                ps.setBigDecimal(2, item.valor.negate());
                ps.setInt(3, operador);
                ps.setString(4, "ESTORNO RECEBIMENTO " + recibo
                        + (item.id > 0 ? " (movimento " + item.id + ")" : " (comprovante legado; original preservado)"));
                ps.setObject(5, item.cartao);
                ps.setDate(6, item.vencimento);
                ps.setObject(7, item.lancamento);
                ps.setInt(8, recibo);
                ps.setInt(9, estorno);
                // The key is the original id_fluxocx and the value is the new row id, which
                // inverterBancos reads.
                ids.put(item.id, inserirChave(ps));
            }
        }
        return ids;
    }

    /**
     * Negates valor, taxa (null taken as zero) and valorliquido, and copies grupo, forma,
     * vencimento and the duplicate text unchanged.
     */
    private void inverterCartoes(Connection cx, int recibo, int estorno, List<Cartao> itens) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_fluxocartao
                  (valor,id_grupocartao,taxa,valorliquido,forma,vencimento,id_duplicata,texto,id_recpospago,id_estorno_recebimento)
                VALUES (?,?,?,?,?,?,?,?,?,?)
                """)) {
            for (Cartao item : itens) {
                ps.setBigDecimal(1, item.valor.negate());
                ps.setInt(2, item.grupo);
                ps.setBigDecimal(3, zero(item.taxa).negate());
                ps.setBigDecimal(4, item.liquido.negate());
                ps.setString(5, item.forma);
                ps.setDate(6, item.vencimento);
                ps.setString(7, item.duplicatas);
                ps.setString(8, "ESTORNO RECEBIMENTO " + recibo);
                ps.setInt(9, recibo);
                ps.setInt(10, estorno);
                umaLinha(ps.executeUpdate());
            }
        }
    }

    /**
     * Each negated cheque row points to the negated cash row that replaced its original flow,
     * found through the map from inverterCaixa.
     */
    private void inverterBancos(
            Connection cx,
            int recibo,
            int estorno,
            List<Banco> itens,
            Map<Integer, Integer> fluxos
    ) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_cheque (banco,ncheque,valor,donocheque,data,id_duplicata,id_fluxocx,id_recpospago,id_estorno_recebimento)
                VALUES (?,?,?,?,?,?,?,?,?)
                """)) {
            for (Banco item : itens) {
                ps.setString(1, item.banco);
                ps.setObject(2, item.numero);
                ps.setBigDecimal(3, item.valor.negate());
                // A null obs becomes an empty suffix after the prefix.
                ps.setString(4, "ESTORNO RECEBIMENTO " + recibo + " - " + Objects.toString(item.obs, ""));
                ps.setDate(5, item.data);
                ps.setString(6, item.duplicatas);
                ps.setInt(7, fluxos.get(item.fluxo));
                ps.setInt(8, recibo);
                ps.setInt(9, estorno);
                umaLinha(ps.executeUpdate());
            }
        }
    }

    /**
     * The credit movement is the store credit used by the receipt plus the recomposition amount;
     * 15 used and 5 recomposed write 20, and a zero total writes nothing. Only one of id_clientepf
     * and id_clientepj is filled, chosen by the client's column.
     */
    private void reporCreditoLoja(Connection cx, int recibo, int estorno, int operador, Recebimento r,
                                  BigDecimal recomposicao) throws SQLException {
        BigDecimal valor = r.credito.add(recomposicao);
        if (valor.signum() == 0) {
            return;
        }
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_cliente_credito_movimento (id_clientepf,id_clientepj,valor,descricao,id_funcionario,id_estorno_recebimento)
                VALUES (?,?,?,?,?,?)
                """)) {
            boolean pf = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente).equals("id_clientepf");
            ps.setObject(1, pf ? r.cliente : null);
            ps.setObject(2, pf ? null : r.cliente);
            ps.setBigDecimal(3, valor);
            ps.setString(4, "Crédito em loja ajustado pelo estorno do recebimento " + recibo
                    + "; devolvido=" + r.credito + "; recomposição=" + recomposicao);
            ps.setInt(5, operador);
            ps.setInt(6, estorno);
            umaLinha(ps.executeUpdate());
        }
    }

    /**
     * Puts each duplicate back to its snapshot values and clears the settling receipt. The WHERE
     * repeats the status-2 and receipt checks, so a row changed since loading updates zero rows
     * and umaLinha aborts.
     */
    private void restaurarDuplicatas(Connection cx, int recibo, List<Anterior> itens) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_duplicata SET status=?,multa=?,valorpg=?,datahora=?,xml=?,id_recpospago_quitacao=NULL
                 WHERE id_duplicata=? AND status=2 AND id_recpospago_quitacao=?
                """)) {
            for (Anterior item : itens) {
                ps.setInt(1, item.status);
                ps.setBigDecimal(2, item.multa);
                ps.setBigDecimal(3, item.valorpg);
                ps.setTimestamp(4, item.dataHora);
                ps.setString(5, item.xml);
                ps.setInt(6, item.id);
                ps.setInt(7, recibo);
                umaLinha(ps.executeUpdate());
            }
        }
    }

    /**
     * Moves each generated duplicate from status 5 to 3, stamps the current time, and requires one
     * row per id. The renegotiation update that follows does not check its count; validarPospago
     * has already confirmed under lock that 0 or 1 such rows exist at status 2.
     */
    private void cancelarPospago(Connection cx, int recibo, List<Integer> geradas) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_duplicata SET status=3,datahora=now()
                 WHERE id_duplicata=? AND status=5 AND id_recpospago_origem=?
                """)) {
            for (int id : geradas) {
                ps.setInt(1, id);
                ps.setInt(2, recibo);
                umaLinha(ps.executeUpdate());
            }
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_recpospago SET status=4 WHERE id_recpospago_origem=? AND status=2")) {
            ps.setInt(1, recibo);
            ps.executeUpdate();
        }
    }

    /**
     * Lists reversals in a date range, newest first. The upper bound is midnight after fim,
     * exclusive, so inicio equal to fim covers that whole day.
     */
    public List<EstornoDuplicataModel> listar(LocalDate inicio, LocalDate fim) throws SQLException {
        if (inicio == null || fim == null || fim.isBefore(inicio)) {
            throw new SQLException("Informe um período válido para o histórico de estornos.");
        }

        List<EstornoDuplicataModel> itens = new ArrayList<>();

        // The receipt's id_cliente is joined against both client tables, so the name falls back
        // from the person's nome to the company's fantasia and then to a fixed text.
        try (Connection cx = abertura.abrir();
             PreparedStatement ps = cx.prepareStatement("""
                SELECT e.*,r.duplicata,COALESCE(pf.nome,pj.fantasia,'Cliente não localizado') AS cliente
                  FROM tbl_estorno_recebimento_duplicata e
                  JOIN tbl_recpospago r ON r.id_recpospago=e.id_recpospago
                  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf=r.id_cliente
                  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj=r.id_cliente
                 WHERE e.datahora>=? AND e.datahora<? ORDER BY e.datahora DESC,e.id_estorno DESC
                """)) {
            ps.setTimestamp(1, Timestamp.valueOf(inicio.atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(fim.plusDays(1).atStartOfDay()));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Builds the history text by appending notes to the reason: legacy receipt,
                    // sequence position, single-receipt recomposition, positive excess credit, and
                    // the credit history for this reversal. historicoCredito runs on the same
                    // connection while the result set is still open.
                    itens.add(new EstornoDuplicataModel(rs.getInt("id_estorno"), rs.getInt("id_recpospago"),
                            rs.getString("cliente"), rs.getString("duplicata"), rs.getString("nome_funcionario"),
                            rs.getInt("terminal"), rs.getTimestamp("datahora").toLocalDateTime(),
                            rs.getString("motivo") + (rs.getBoolean("legado")
                                    ? "\nRecebimento legado: " + rs.getString("criterio_legado") : "")
                                    + (rs.getInt("id_recebimento_raiz") > 0
                                    ? "\nEstorno em sequência: recebimento inicial nº "
                                    + rs.getInt("id_recebimento_raiz") + "; etapa "
                                    + rs.getInt("ordem_sequencia") + "." : "")
                                    + (rs.getBoolean("recomposto")
                                    ? "\nSomente este recebimento foi estornado. Recebimentos preservados: "
                                    + rs.getString("recebimentos_preservados") + "; saldo recomposto nas duplicatas: "
                                    + rs.getString("duplicatas_repostas") + "." : "")
                                    + (rs.getBigDecimal("credito_excedente").signum() > 0
                                    ? "\nExcedente registrado como crédito em loja: "
                                    + rs.getBigDecimal("credito_excedente") + "." : "")
                                    + RecomposicaoEstornoDuplicata.historicoCredito(cx, rs.getInt("id_estorno")),
                            rs.getBigDecimal("debito_reposto")));
                }
            }
        }

        return itens;
    }

    /**
     * Turns a null money column into zero.
     */
    private static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Reads a money column with null taken as zero and rejects negative values, naming the column
     * in the message.
     */
    private static BigDecimal positivo(ResultSet rs, String coluna) throws SQLException {
        BigDecimal valor = zero(rs.getBigDecimal(coluna));
        if (valor.signum() < 0) {
            throw new SQLException("Valor negativo incompatível no recebimento: " + coluna);
        }
        return valor;
    }

    /**
     * Returns the column as a nullable Integer, so absent ids stay null and are written back as
     * NULL through setObject.
     */
    private static Integer inteiro(ResultSet rs, String coluna) throws SQLException {
        return (Integer) rs.getObject(coluna);
    }

    /**
     * Every total check goes through here. compareTo ignores scale, so 10.0 and 10.00 match, and a
     * null on either side always fails.
     */
    private static void conferir(BigDecimal esperado, BigDecimal encontrado) throws SQLException {
        if (encontrado == null || esperado == null || esperado.compareTo(encontrado) != 0) {
            throw new SQLException("Os valores dos movimentos não conferem com o recebimento. Nenhuma alteração realizada.");
        }
    }

    /**
     * Every write that must touch exactly one row passes through here. Zero or several rows means
     * the data changed, and the transaction is aborted.
     */
    private static void umaLinha(int quantidade) throws SQLException {
        if (quantidade != 1) {
            throw new SQLException("O registro foi alterado por outra operação. Nenhuma alteração realizada.");
        }
    }

    /**
     * Runs the insert, requires one row and returns the first generated key. The statement must be
     * prepared with RETURN_GENERATED_KEYS.
     */
    private static int inserirChave(PreparedStatement ps) throws SQLException {
        umaLinha(ps.executeUpdate());
        try (ResultSet rs = ps.getGeneratedKeys()) {
            if (!rs.next()) {
                throw new SQLException("Não foi possível identificar o movimento de estorno.");
            }
            return rs.getInt(1);
        }
    }
}
