/*
 * Recomposes the open balance of duplicatas after a receipt is reversed (estorno). A positive
 * difference becomes a new open duplicata, and a negative one is abated from open duplicatas, with
 * any part left over becoming client credit. preservarPosteriores and aposReabertura are the entry
 * points. Each one abates through abater, spends surplus credit from earlier estornos linked to
 * the receipt through reaplicarExcedentes, records the outcome with auditar and returns a Saldo.
 * Every abatement stores the value before abatement in tbl_duplicata_abatimento_estorno, which
 * referencia reads back. All work goes through the given Connection, with rows locked by FOR
 * UPDATE and each write checked by umaLinha.
 */
package financeiro.duplicatas.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds only static helpers that share no state, so every value moves between them through
 * parameters and database rows.
 */
final class RecomposicaoEstornoDuplicata {

    /**
     * Result of a recomposition: debito is delta plus new credit minus reapplied credit, credito
     * is new credit minus reapplied credit, and pendentes are the duplicatas, in abatement order,
     * that were considered open.
     */
    record Saldo(BigDecimal debito, BigDecimal credito, List<Integer> pendentes) {
    }

    // Valor da duplicata antes dos abatimentos por estorno; sem registro, o valor atual.
    static BigDecimal referencia(Connection cx, int duplicata, BigDecimal atual) throws SQLException {
        String sql = "SELECT valor_base,abatimento FROM tbl_duplicata_abatimento_estorno "
                + "WHERE id_duplicata=?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, duplicata);
            try (ResultSet rs = ps.executeQuery()) {
                // A duplicata that was never abated has no row here, so its current value is
                // already the reference.
                if (!rs.next()) return atual;
                BigDecimal base = rs.getBigDecimal(1);
                BigDecimal abatimento = rs.getBigDecimal(2);
                // Passes the current value together with base minus recorded abatement to conferir
                // before trusting the stored base.
                ComprovanteRecebimentoLegado.conferir(atual, base.subtract(abatimento));
                return base;
            }
        }
    }

    /**
     * Builds one line of history text for each reapplication that used this estorno as
     * destination.
     */
    static String historicoCredito(Connection cx, int estorno) throws SQLException {
        StringBuilder texto = new StringBuilder();
        String sql = "SELECT id_estorno_origem,valor FROM tbl_estorno_credito_reaplicacao "
                + "WHERE id_estorno_destino=? ORDER BY id_estorno_origem";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, estorno);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each entry begins with a newline, so the result can be appended after other
                    // text, and no rows give an empty string.
                    texto.append("\nCrédito excedente do estorno nº ").append(rs.getInt(1))
                            .append(" reaplicado neste estorno: ").append(rs.getBigDecimal(2)).append('.');
                }
            }
        }
        return texto.toString();
    }

    /**
     * Handles a reversal where later receipts of the sequence stay in place. A positive delta
     * becomes a new open duplicata, and a negative delta is abated from the pending ones.
     */
    static Saldo preservarPosteriores(Connection cx, int estorno, int recebido,
            EstornoRecebimentoDuplicataDAO.Recebimento r,
            List<EstornoRecebimentoDuplicataDAO.Anterior> originais,
            EstornoRecebimentoDuplicataDAO.PlanoSequencia plano,
            BigDecimal delta) throws SQLException {
        // Pending duplicatas are collected before any change, so the new duplicata from a positive
        // delta is appended at the end of the abatement order.
        List<Integer> pendentes = pendentesDaSequencia(cx, plano);
        BigDecimal credito = BigDecimal.ZERO;
        if (delta.signum() > 0) {
            pendentes.add(criarPendente(cx, estorno, recebido, r, originais, delta));
        } else if (delta.signum() < 0) {
            // credito is the part of |delta| the pending duplicatas could not absorb. For delta
            // -100 with 60 open, abater returns 40.
            credito = abater(cx, estorno, r, pendentes, delta.negate());
        }
        // Only originals still in status 2 move to status 4. Any original in another status
        // matches no row and makes umaLinha throw.
        String quitar = "UPDATE tbl_duplicata SET status=4,id_recpospago_quitacao=? "
                + "WHERE id_duplicata=? AND status=2";
        try (PreparedStatement ps = cx.prepareStatement(quitar)) {
            for (EstornoRecebimentoDuplicataDAO.Anterior original : originais) {
                ps.setInt(1, recebido);
                ps.setInt(2, original.id());
                umaLinha(ps.executeUpdate());
            }
        }
        // Every receipt of the plan except the reversed one is recorded as preserved.
        List<Integer> preservados = plano.recebimentos().stream()
                .map(EstornoRecebimentoDuplicataDAO.ItemSequencia::recebimento)
                .filter(id -> id != recebido)
                .toList();
        // Earlier surplus credit may now be applied, including the credit just produced, which
        // reaplicarExcedentes adds to the client's balance.
        BigDecimal reaplicado = reaplicarExcedentes(cx, estorno, recebido, r, pendentes, credito);
        auditar(cx, estorno, pendentes, preservados, credito, true);
        // Links this estorno to the preserved receipts only when credit remains, so later
        // reversals of those receipts can find it in reaplicarExcedentes.
        if (credito.signum() > 0) {
            String vinculo = "INSERT INTO tbl_estorno_credito_recomposicao(id_estorno,id_recpospago) "
                    + "VALUES(?,?)";
            try (PreparedStatement ps = cx.prepareStatement(vinculo)) {
                for (int id : preservados) {
                    ps.setInt(1, estorno);
                    ps.setInt(2, id);
                    umaLinha(ps.executeUpdate());
                }
            }
        }
        // For delta -100, credito 40 and nothing reapplied, this gives debito -60 and credito 40.
        // For delta 50 and 20 reapplied, it gives debito 30 and credito -20.
        return new Saldo(delta.add(credito).subtract(reaplicado), credito.subtract(reaplicado),
                List.copyOf(pendentes));
    }

    /**
     * Handles a reversal after the generated duplicatas were reopened. Whatever earlier estornos
     * abated from them is abated again from the originals.
     */
    static Saldo aposReabertura(Connection cx, int estorno, int recebido,
            EstornoRecebimentoDuplicataDAO.Recebimento r,
            List<EstornoRecebimentoDuplicataDAO.Anterior> originais,
            List<Integer> geradas, BigDecimal delta) throws SQLException {
        BigDecimal abatido = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement("SELECT valor FROM tbl_duplicata WHERE id_duplicata=?")) {
            for (int id : geradas) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new SQLException("Saldo gerado indisponível.");
                    BigDecimal atual = rs.getBigDecimal(1);
                    // referencia minus the current value is what estornos already took. A
                    // generated duplicata with base 100 and current value 70 adds 30.
                    abatido = abatido.add(referencia(cx, id, atual).subtract(atual));
                }
            }
        }
        // The originals, in their given order, are the abatement targets here. abater skips any
        // that are not in status 1 or 5.
        ArrayList<Integer> pendentes = new ArrayList<>(originais.stream()
                .map(EstornoRecebimentoDuplicataDAO.Anterior::id).toList());
        BigDecimal credito = abater(cx, estorno, r, pendentes, abatido);
        BigDecimal reaplicado = reaplicarExcedentes(cx, estorno, recebido, r, pendentes, credito);
        // No receipts are preserved in this path, so recomposto is false and the preserved list is
        // empty.
        auditar(cx, estorno, pendentes, List.of(), credito, false);
        return new Saldo(delta.add(credito).subtract(reaplicado), credito.subtract(reaplicado),
                List.copyOf(pendentes));
    }

    /**
     * Spends surplus credit from earlier estornos linked to this receipt on the pending
     * duplicatas. Returns the total actually applied.
     */
    private static BigDecimal reaplicarExcedentes(Connection cx, int estorno, int recebido,
            EstornoRecebimentoDuplicataDAO.Recebimento r,
            List<Integer> ids, BigDecimal novoCredito) throws SQLException {
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente());
        BigDecimal saldo;
        String saldoSql = "SELECT COALESCE(SUM(valor),0) FROM tbl_cliente_credito_movimento "
                + "WHERE " + coluna + "=?";
        try (PreparedStatement ps = cx.prepareStatement(saldoSql)) {
            ps.setInt(1, r.cliente());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // The client's spendable balance is the sum of the movements plus the receipt's
                // credit plus the new credit, never below zero.
                saldo = rs.getBigDecimal(1).add(r.credito()).add(novoCredito).max(BigDecimal.ZERO);
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        // Only estornos linked to this receipt whose surplus is not yet fully reapplied qualify.
        // They are locked and handled in id order.
        String pendentesSql = "SELECT e.id_estorno,e.credito_excedente-e.credito_excedente_reaplicado "
                + "FROM tbl_estorno_recebimento_duplicata e "
                + "JOIN tbl_estorno_credito_recomposicao c ON c.id_estorno=e.id_estorno "
                + "WHERE c.id_recpospago=? AND e.credito_excedente>e.credito_excedente_reaplicado "
                + "ORDER BY e.id_estorno FOR UPDATE";
        try (PreparedStatement pendentes = cx.prepareStatement(pendentesSql)) {
            pendentes.setInt(1, recebido);
            try (ResultSet rs = pendentes.executeQuery()) {
                // Stops when either the source estornos or the spendable balance run out.
                while (rs.next() && saldo.signum() > 0) {
                    // Takes the smallest of the unreapplied surplus, the spendable balance and
                    // what the client has not spent of that source. For 50, 80 and 30 it wants 30.
                    BigDecimal desejado = rs.getBigDecimal(2).min(saldo)
                            .min(excedenteDisponivel(cx, r, rs.getInt(1)));
                    // Parte do crédito desejado que de fato abateu duplicatas pendentes.
                    BigDecimal aplicado = desejado.subtract(abater(cx, estorno, r, ids, desejado));
                    // A reapplication link is written only for a positive amount, so
                    // historicoCredito lists only credit that reduced a duplicata.
                    if (aplicado.signum() > 0) {
                        String vinculo = "INSERT INTO tbl_estorno_credito_reaplicacao"
                                + "(id_estorno_origem,id_estorno_destino,valor) VALUES(?,?,?)";
                        try (PreparedStatement ps = cx.prepareStatement(vinculo)) {
                            ps.setInt(1, rs.getInt(1));
                            ps.setInt(2, estorno);
                            ps.setBigDecimal(3, aplicado);
                            umaLinha(ps.executeUpdate());
                        }
                    }
                    String acumular = "UPDATE tbl_estorno_recebimento_duplicata SET "
                            + "credito_excedente_reaplicado=credito_excedente_reaplicado+? "
                            + "WHERE id_estorno=?";
                    try (PreparedStatement ps = cx.prepareStatement(acumular)) {
                        // The amount applied is added to the source estorno's running total. If
                        // pendentes absorbed 25 of 30, only 25 counts and the spendable balance
                        // drops from 80 to 55.
                        ps.setBigDecimal(1, aplicado);
                        ps.setInt(2, rs.getInt(1));
                        umaLinha(ps.executeUpdate());
                    }
                    total = total.add(aplicado);
                    saldo = saldo.subtract(aplicado);
                }
            }
        }
        return total;
    }

    // Quanto do crédito gerado pelo estorno de origem ainda não foi consumido pelo cliente.
    private static BigDecimal excedenteDisponivel(Connection cx,
            EstornoRecebimentoDuplicataDAO.Recebimento r, int origem) throws SQLException {
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente());
        int movimento;
        BigDecimal credito;
        // Finds the credit movement the source estorno created for this client, adding whatever
        // credit that estorno itself received through reapplication.
        String criacao = "SELECT m.id_credito_movimento,m.valor+COALESCE(("
                + "SELECT SUM(a.valor) FROM tbl_estorno_credito_reaplicacao a "
                + "WHERE a.id_estorno_destino=m.id_estorno_recebimento),0) "
                + "FROM tbl_cliente_credito_movimento m "
                + "WHERE m.id_estorno_recebimento=? AND m." + coluna + "=?";
        try (PreparedStatement ps = cx.prepareStatement(criacao)) {
            ps.setInt(1, origem);
            ps.setInt(2, r.cliente());
            try (ResultSet rs = ps.executeQuery()) {
                // A surplus without a traceable movement aborts the whole recomposition.
                if (!rs.next()) throw new SQLException("Crédito excedente sem movimentação rastreada. "
                        + "Nenhuma alteração realizada.");
                movimento = rs.getInt(1);
                credito = rs.getBigDecimal(2);
            }
        }
        BigDecimal anterior;
        // Balance the client had before that movement was created.
        String anteriorSql = "SELECT COALESCE(SUM(valor),0) FROM tbl_cliente_credito_movimento "
                + "WHERE " + coluna + "=? AND id_credito_movimento<?";
        try (PreparedStatement ps = cx.prepareStatement(anteriorSql)) {
            ps.setInt(1, r.cliente());
            ps.setInt(2, movimento);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                anterior = rs.getBigDecimal(1);
            }
        }
        BigDecimal gasto;
        // Spending after the movement: negative movements not tied to a reversal count as consumed
        // credit.
        String gastoSql = "SELECT COALESCE(SUM(CASE WHEN valor<0 "
                + "AND id_estorno_recebimento IS NULL THEN -valor ELSE 0 END),0) "
                + "FROM tbl_cliente_credito_movimento WHERE " + coluna + "=? AND id_credito_movimento>?";
        try (PreparedStatement ps = cx.prepareStatement(gastoSql)) {
            ps.setInt(1, r.cliente());
            ps.setInt(2, movimento);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                gasto = rs.getBigDecimal(1);
            }
        }
        BigDecimal reaplicado;
        // Credit from sources created at or before this movement that was reapplied into estornos
        // whose movements came later is already used and is subtracted.
        String reaplicadoSql = "SELECT COALESCE(SUM(a.valor),0) FROM tbl_estorno_credito_reaplicacao a "
                + "JOIN tbl_cliente_credito_movimento destino "
                + "ON destino.id_estorno_recebimento=a.id_estorno_destino "
                + "JOIN tbl_cliente_credito_movimento fonte "
                + "ON fonte.id_estorno_recebimento=a.id_estorno_origem "
                + "WHERE fonte." + coluna + "=? AND destino.id_credito_movimento>? "
                + "AND fonte.id_credito_movimento<=?";
        try (PreparedStatement ps = cx.prepareStatement(reaplicadoSql)) {
            ps.setInt(1, r.cliente());
            ps.setInt(2, movimento);
            ps.setInt(3, movimento);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                reaplicado = rs.getBigDecimal(1);
            }
        }
        // For earlier balance 10, credit 40, spent 15 and reapplied 5, the available amount is 30.
        // A negative result is floored to zero.
        return anterior.add(credito).subtract(gasto).subtract(reaplicado).max(BigDecimal.ZERO);
    }

    /**
     * Gathers, without duplicates and in order of discovery, the duplicatas a sequence of receipts
     * left open. Only those still in status 1 or 5 are kept.
     */
    private static List<Integer> pendentesDaSequencia(Connection cx,
            EstornoRecebimentoDuplicataDAO.PlanoSequencia plano) throws SQLException {
        // LinkedHashSet drops repeated ids but keeps their first position, and that position
        // decides which duplicata abater reduces first.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(plano.idCliente());
        ArrayList<EstornoRecebimentoDuplicataDAO.ItemSequencia> itens = new ArrayList<>(plano.recebimentos());
        // Receipts recomposed earlier join the sequence as items without amounts. Duplicatas their
        // estornos created and that are still open are added first.
        for (int recebido : plano.recebimentosRecompostos()) {
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT duplicata,datahora FROM tbl_recpospago WHERE id_recpospago=?")) {
                ps.setInt(1, recebido);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new SQLException("Histórico de recomposição indisponível.");
                    itens.add(new EstornoRecebimentoDuplicataDAO.ItemSequencia(recebido,
                            rs.getString(1), rs.getTimestamp(2).toLocalDateTime(),
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, ""));
                }
            }
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT d.id_duplicata FROM tbl_duplicata d "
                            + "JOIN tbl_estorno_recebimento_duplicata e ON e.id_estorno=d.id_estorno_recomposicao "
                            + "WHERE e.id_recpospago=? AND d.status IN(1,5)")) {
                ps.setInt(1, recebido);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) ids.add(rs.getInt(1));
                }
            }
        }
        for (EstornoRecebimentoDuplicataDAO.ItemSequencia item : itens) {
            // Duplicatas named in the receipt's own list are added before those found through
            // their origin.
            ids.addAll(IntegridadeRecebimentoDuplicata.ids(item.duplicatas()));
            // Status-5 duplicatas of the client whose origin is this receipt qualify. So do those
            // with no origin whose emission date matches the receipt date.
            String quitadas = "SELECT id_duplicata,obs,id_recpospago_origem FROM tbl_duplicata "
                    + "WHERE " + coluna + "=? AND status=5 "
                    + "AND (id_recpospago_origem=? OR (id_recpospago_origem IS NULL "
                    + "AND CAST(emissao AS DATE)=(SELECT CAST(datahora AS DATE) FROM tbl_recpospago "
                    + "WHERE id_recpospago=?))) ORDER BY id_duplicata FOR UPDATE";
            try (PreparedStatement ps = cx.prepareStatement(quitadas)) {
                ps.setInt(1, plano.idCliente());
                ps.setInt(2, item.recebimento());
                ps.setInt(3, item.recebimento());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object origem = rs.getObject("id_recpospago_origem");
                        // Sem origem gravada, registros antigos são identificados pela observação.
                        boolean mesmaOrigem = origem != null
                                ? ((Number) origem).intValue() == item.recebimento()
                                : RecebimentoDuplicataLegado.idsOrigem(rs.getString("obs"))
                                .equals(IntegridadeRecebimentoDuplicata.ids(item.duplicatas()));
                        if (mesmaOrigem) ids.add(rs.getInt("id_duplicata"));
                    }
                }
            }
        }
        ArrayList<Integer> pendentes = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT status,valor FROM tbl_duplicata WHERE id_duplicata=? FOR UPDATE")) {
            for (int id : ids) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && (rs.getInt(1) == 1 || rs.getInt(1) == 5)) {
                        // The result is discarded. The call only runs the conferir check on each
                        // duplicata kept as pending.
                        referencia(cx, id, rs.getBigDecimal(2));
                        pendentes.add(id);
                    }
                }
            }
        }
        return pendentes;
    }

    /**
     * Creates an open duplicata for the positive difference, due on the same date as the first
     * original. originais must not be empty, because getFirst throws on an empty list.
     */
    private static int criarPendente(Connection cx, int estorno, int recebido,
            EstornoRecebimentoDuplicataDAO.Recebimento r,
            List<EstornoRecebimentoDuplicataDAO.Anterior> originais,
            BigDecimal valor) throws SQLException {
        EstornoRecebimentoDuplicataDAO.Anterior origem = originais.getFirst();
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente());
        String obs = "ESTORNO DO RECEBIMENTO N. " + recebido;
        String sql = "INSERT INTO tbl_duplicata (" + coluna + ",status,valor,multa,valorpg,vencimento,obs,"
                + "parcela,id_estorno_recomposicao) SELECT ?,1,?,0,0,vencimento,?,'1/1',? "
                + "FROM tbl_duplicata WHERE id_duplicata=?";
        int id;
        // The key column is named so the generated id can be read back by that column name.
        try (PreparedStatement ps = cx.prepareStatement(sql, new String[]{"id_duplicata"})) {
            ps.setInt(1, r.cliente());
            ps.setBigDecimal(2, valor);
            ps.setString(3, obs);
            ps.setInt(4, estorno);
            ps.setInt(5, origem.id());
            umaLinha(ps.executeUpdate());
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (!rs.next()) throw new SQLException("Identificação do saldo reposto indisponível.");
                id = rs.getInt("id_duplicata");
            }
        }
        atualizarXml(cx, r, id);
        // The before value is zero because the duplicata did not exist before this estorno.
        registrar(cx, estorno, id, BigDecimal.ZERO, valor);
        return id;
    }

    // Abate o valor das duplicatas em aberto, na ordem dada; devolve o que sobrou sem abater.
    private static BigDecimal abater(Connection cx, int estorno,
            EstornoRecebimentoDuplicataDAO.Recebimento r, List<Integer> ids,
            BigDecimal valor) throws SQLException {
        BigDecimal restante = valor;
        String selecionar = "SELECT valor,status FROM tbl_duplicata WHERE id_duplicata=? FOR UPDATE";
        try (PreparedStatement ps = cx.prepareStatement(selecionar)) {
            for (int id : ids) {
                // Once the amount is used up, the remaining ids are left untouched.
                if (restante.signum() == 0) break;
                ps.setInt(1, id);
                BigDecimal atual;
                try (ResultSet rs = ps.executeQuery()) {
                    // Missing duplicatas and those not in status 1 or 5 are skipped without
                    // reducing the amount.
                    if (!rs.next() || (rs.getInt(2) != 1 && rs.getInt(2) != 5)) continue;
                    atual = rs.getBigDecimal(1);
                }
                // Read before the update, so the stored base stays the value from before the first
                // abatement and is not the already reduced one.
                BigDecimal base = referencia(cx, id, atual);
                // For a remaining 100 over values 30 and 90, the first goes to 0 with 70 left, and
                // the second goes to 20 with nothing left.
                BigDecimal desconto = restante.min(atual);
                if (desconto.signum() == 0) continue;
                BigDecimal novo = atual.subtract(desconto);
                String atualizar = "UPDATE tbl_duplicata SET valor=? "
                        + "WHERE id_duplicata=? AND valor=? AND status IN(1,5)";
                try (PreparedStatement update = cx.prepareStatement(atualizar)) {
                    update.setBigDecimal(1, novo);
                    update.setInt(2, id);
                    update.setBigDecimal(3, atual);
                    umaLinha(update.executeUpdate());
                }
                String auditoria = "UPDATE tbl_duplicata_abatimento_estorno "
                        + "SET abatimento=? WHERE id_duplicata=?";
                try (PreparedStatement update = cx.prepareStatement(auditoria)) {
                    // The stored abatement is cumulative, base minus the new value. The row is
                    // inserted on the first abatement and updated afterwards.
                    update.setBigDecimal(1, base.subtract(novo));
                    update.setInt(2, id);
                    if (update.executeUpdate() == 0) {
                        String inserir = "INSERT INTO tbl_duplicata_abatimento_estorno"
                                + "(id_duplicata,valor_base,abatimento) VALUES(?,?,?)";
                        try (PreparedStatement ps2 = cx.prepareStatement(inserir)) {
                            ps2.setInt(1, id);
                            ps2.setBigDecimal(2, base);
                            ps2.setBigDecimal(3, base.subtract(novo));
                            umaLinha(ps2.executeUpdate());
                        }
                    }
                }
                atualizarXml(cx, r, id);
                registrar(cx, estorno, id, atual, novo);
                restante = restante.subtract(desconto);
            }
        }
        return restante;
    }

    /**
     * Regenerates the duplicata's receipt XML from the receipt's XML and the current row. It is
     * saved only while the duplicata is in status 1 or 5.
     */
    private static void atualizarXml(Connection cx,
            EstornoRecebimentoDuplicataDAO.Recebimento r, int id) throws SQLException {
        ComprovanteRecebimentoLegado comprovante = new ComprovanteRecebimentoLegado(r.xml());
        String xml;
        try (PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_duplicata WHERE id_duplicata=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("Duplicata reposta indisponível.");
                xml = comprovante.xmlReabertura(id, rs.getBigDecimal("valor"),
                        rs.getDate("vencimento"), rs.getString("parcela"), rs.getString("obs"),
                        rs.getTimestamp("emissao"),
                        "Saldo pendente recomposto por estorno de recebimento; outros pagamentos "
                                + "e seus comprovantes preservados.");
            }
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_duplicata SET xml=? WHERE id_duplicata=? AND status IN(1,5)")) {
            ps.setString(1, xml);
            ps.setInt(2, id);
            umaLinha(ps.executeUpdate());
        }
    }

    /**
     * One before and after row for each change an estorno makes to a duplicata.
     */
    private static void registrar(Connection cx, int estorno, int id,
            BigDecimal antes, BigDecimal depois) throws SQLException {
        String sql = "INSERT INTO tbl_estorno_duplicata_recomposicao(id_estorno,id_duplicata,"
                + "valor_antes,valor_depois) VALUES(?,?,?,?)";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, estorno);
            ps.setInt(2, id);
            ps.setBigDecimal(3, antes);
            ps.setBigDecimal(4, depois);
            umaLinha(ps.executeUpdate());
        }
    }

    /**
     * Stores the outcome on the estorno row: the flag, the comma-separated repostas and preserved
     * ids, and the credit before any reapplication.
     */
    private static void auditar(Connection cx, int estorno, List<Integer> ids,
            List<Integer> preservados, BigDecimal credito, boolean recomposto) throws SQLException {
        String sql = "UPDATE tbl_estorno_recebimento_duplicata SET recomposto=?,"
                + "duplicatas_repostas=?,recebimentos_preservados=?,credito_excedente=? "
                + "WHERE id_estorno=?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBoolean(1, recomposto);
            ps.setString(2, texto(ids));
            ps.setString(3, texto(preservados));
            ps.setBigDecimal(4, credito);
            ps.setInt(5, estorno);
            umaLinha(ps.executeUpdate());
        }
    }

    /**
     * Joins ids with a comma and a space. An empty list gives an empty string.
     */
    static String texto(List<Integer> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /**
     * Any write that touches zero rows or more than one row ends the operation with an
     * SQLException.
     */
    private static void umaLinha(int n) throws SQLException {
        if (n != 1) throw new SQLException("Saldo alterado por outra operação. Nenhum estorno realizado.");
    }
}
