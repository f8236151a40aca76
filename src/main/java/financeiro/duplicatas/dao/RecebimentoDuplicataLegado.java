/*
 * Checks that an old receipt of duplicatas, one with no link columns filled, can be reversed, and
 * then applies that reversal. conferir checks the receipt against its XML voucher, the locked
 * duplicata rows, the same-day card movements, the bank items in the voucher and any postpaid
 * renegotiation. It gathers everything it finds into a Composicao. reservarCartoes and restaurar
 * then write from that Composicao, and each statement re-checks the states that conferir saw, so a
 * row changed in between makes the write fail instead of overwriting. Both methods take the
 * Composicao built by conferir for the same receipt.
 */
package financeiro.duplicatas.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

final class RecebimentoDuplicataLegado {

    /**
     * Result of conferir: prior states to restore, cash/card/bank counter-entries, generated
     * postpaid and renegotiation ids, the card movement ids to reserve, and a text describing how
     * the reversal was composed.
     */
    record Composicao(List<EstornoRecebimentoDuplicataDAO.Anterior> originais,
                      List<EstornoRecebimentoDuplicataDAO.Caixa> caixa,
                      List<EstornoRecebimentoDuplicataDAO.Cartao> cartoes,
                      List<EstornoRecebimentoDuplicataDAO.Banco> bancos,
                      List<Integer> geradas, List<Integer> renegociacoes,
                      List<Integer> idsCartao, String criterio) {
    }

    /**
     * Same as the four-argument form with preservarPosteriores false: postpaid parcels are only
     * accepted in status 5 and are listed as cancelled in the criterion.
     */
    static Composicao conferir(Connection cx, int recibo, EstornoRecebimentoDuplicataDAO.Recebimento r)
            throws SQLException {
        return conferir(cx, recibo, r, false);
    }

    static Composicao conferir(Connection cx, int recibo,
                                EstornoRecebimentoDuplicataDAO.Recebimento r,
                                boolean preservarPosteriores) throws SQLException {
        // Rejected before any query, so a receipt without a date never locks rows.
        if (r.dataHora() == null) {
            throw new SQLException("Recebimento legado sem data registrada.");
        }
        verificarAusenciaDeVinculos(cx, recibo);
        ComprovanteRecebimentoLegado comprovante =
                new ComprovanteRecebimentoLegado(r.xml());
        // List equality is order-sensitive, so this matches only if ids arrives in ascending order
        // with no repeats: ids [7, 12] matches voucher keys {12, 7}, while [12, 7] does not.
        List<Integer> ids = IntegridadeRecebimentoDuplicata.ids(r.duplicatas());
        if (!ids.equals(comprovante.duplicatas.keySet().stream()
                .sorted().toList())) {
            throw new SQLException("As duplicatas do comprovante legado não conferem com o recebimento.");
        }
        comprovante.conferirTotais(r);
        verificarAmbiguidadeRecebimento(cx, recibo, r, ids);

        List<EstornoRecebimentoDuplicataDAO.Anterior> originais = new ArrayList<>();
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente());
        // Each duplicata is locked one by one and must still be status 2, belong to this client in
        // the column chosen by colunaCliente, have no later quitting receipt, and carry exactly
        // this receipt's XML.
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT * FROM tbl_duplicata WHERE id_duplicata=? FOR UPDATE""")) {
            for (int id : ids) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getInt("status") != 2
                            || rs.getInt(coluna) != r.cliente()
                            || rs.getObject("id_recpospago_quitacao") != null
                            || !r.xml().equals(rs.getString("xml"))) {
                        throw new SQLException("A duplicata " + id
                                + " não pertence à baixa legada atual ou já foi movimentada.");
                    }
                    BigDecimal valor = rs.getBigDecimal("valor");
                    ComprovanteRecebimentoLegado.conferir(
                            comprovante.duplicatas.get(id), valor);
                    // Reopening writes multa and valorpg back as zero, so any nonzero value stored
                    // after the receipt would be lost; such rows are refused instead.
                    if (naoZero(rs.getBigDecimal("multa"))
                            || naoZero(rs.getBigDecimal("valorpg"))) {
                        throw new SQLException(
                                "Duplicata legada com alteração posterior nos valores: "
                                        + id);
                    }
                    Timestamp emissao = rs.getTimestamp("emissao");
                    // An obs starting with the renegotiation prefix (after accent removal and
                    // upper-casing) reopens the duplicata in status 5; any other obs reopens it in
                    // status 1.
                    int status = origemRenegociada(rs.getString("obs")) ? 5 : 1;
                    String xml = comprovante.xmlReabertura(id, valor,
                            rs.getDate("vencimento"), rs.getString("parcela"),
                            rs.getString("obs"), emissao);
                    // The original emissao is kept as the restored datahora, and the freshly built
                    // XML replaces the receipt's XML in restaurar.
                    originais.add(new EstornoRecebimentoDuplicataDAO.Anterior(
                            id, status, valor, BigDecimal.ZERO, BigDecimal.ZERO,
                            emissao, xml));
                }
            }
        }

        List<EstornoRecebimentoDuplicataDAO.Caixa> caixa = new ArrayList<>();
        // Cash gets an entry only when positive; key 0 keeps it apart from card keys (-1, -2, ...)
        // and bank keys (-1000000, ...).
        if (r.dinheiro().signum() > 0) {
            caixa.add(new EstornoRecebimentoDuplicataDAO.Caixa(
                    0, 1, r.dinheiro(), null, null, null, 39));
        }
        List<EstornoRecebimentoDuplicataDAO.Cartao> cartoes = new ArrayList<>();
        List<Integer> idsCartao = new ArrayList<>();
        // conferirCartoes and bancosComprovante both append to the same caixa list, so its order
        // is cash, then cards, then banks.
        conferirCartoes(cx, r, ids, cartoes, idsCartao, caixa);
        List<EstornoRecebimentoDuplicataDAO.Banco> bancos =
                bancosComprovante(comprovante, r, caixa);
        List<Integer> geradas = new ArrayList<>();
        List<Integer> renegociacoes = new ArrayList<>();
        conferirPospago(cx, r, ids, geradas, renegociacoes, preservarPosteriores);
        // The lists and the voucher map are rendered with their toString, so the stored text
        // records the exact ids and values that were checked.
        String criterio = "Reabertura pelo valor nominal, vencimento, parcela e "
                + "origem registrados em tbl_duplicata; composição e pagamentos "
                + "conferidos em tbl_recpospago.xmlpg. Multas individuais, pagamentos "
                + "parciais e XML anteriores à baixa não foram armazenados pelo sistema "
                + "antigo e não são inventados. Novo XML de duplicata gerado; emissão "
                + "original preservada. Dinheiro/banco compensados pelo comprovante, "
                + "sem vincular nem alterar movimentos antigos de caixa. "
                + "Cartões conferidos=" + idsCartao
                + (preservarPosteriores
                ? "; parcelas pós-pago preservadas=" : "; parcelas pós-pago "
                + "canceladas=") + geradas
                + "; renegociações=" + renegociacoes
                + (preservarPosteriores
                ? "; origens recompostas sem duplicar a dívida="
                : "; duplicatas reabertas=") + ids
                + "; valores=" + comprovante.duplicatas;
        return new Composicao(originais, caixa, cartoes, bancos, geradas,
                renegociacoes, idsCartao, criterio);
    }

    /**
     * Runs five COUNT queries; a nonzero count in any of them means the receipt already has linked
     * rows and is not an unlinked legacy receipt.
     */
    private static void verificarAusenciaDeVinculos(Connection cx, int recibo)
            throws SQLException {
        for (String sql : List.of("""
                SELECT COUNT(*) FROM tbl_duplicata
                WHERE id_recpospago_quitacao=?
                   OR id_recpospago_origem=?""",
                "SELECT COUNT(*) FROM tbl_fluxocx WHERE id_recpospago=?",
                "SELECT COUNT(*) FROM tbl_fluxocartao WHERE id_recpospago=?",
                "SELECT COUNT(*) FROM tbl_cheque WHERE id_recpospago=?",
                "SELECT COUNT(*) FROM tbl_recpospago WHERE id_recpospago_origem=?")) {
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setInt(1, recibo);
                // Only the first query has a second placeholder, and it is the only one containing
                // " OR ".
                if (sql.contains(" OR ")) ps.setInt(2, recibo);
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the result of next() is not
                    // checked.
                    rs.next();
                    if (rs.getInt(1) != 0) {
                        throw new SQLException("Recebimento com rastreabilidade "
                                + "incompleta. Não é uma baixa antiga sem vínculos; "
                                + "confira os registros.");
                    }
                }
            }
        }
    }

    /**
     * Refuses when another active (status 1) receipt of the same client on the same date lists
     * exactly the same duplicatas, since the two could not be told apart.
     */
    private static void verificarAmbiguidadeRecebimento(Connection cx, int recibo,
            EstornoRecebimentoDuplicataDAO.Recebimento r, List<Integer> ids)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT id_recpospago,duplicata FROM tbl_recpospago
                WHERE id_cliente=? AND status=1 AND CAST(datahora AS DATE)=?
                  AND id_recpospago<>?""")) {
            ps.setInt(1, r.cliente());
            ps.setDate(2, r.dia());
            ps.setInt(3, recibo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (ids.equals(idsOpcionais(rs.getString("duplicata")))) {
                        throw new SQLException("Há mais de um recebimento ativo "
                                + "destas duplicatas no mesmo dia. Confira qual "
                                + "movimentação deve ser estornada.");
                    }
                }
            }
        }
    }

    /**
     * Returns at once for a zero card amount. Otherwise it scans the unlinked, unreversed,
     * positive card movements of the receipt's day that are not yet reserved, locking them in id
     * order.
     */
    private static void conferirCartoes(Connection cx,
            EstornoRecebimentoDuplicataDAO.Recebimento r, List<Integer> ids,
            List<EstornoRecebimentoDuplicataDAO.Cartao> cartoes,
            List<Integer> idsCartao,
            List<EstornoRecebimentoDuplicataDAO.Caixa> caixa) throws SQLException {
        if (r.cartao().signum() == 0) return;
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT c.* FROM tbl_fluxocartao c
                WHERE c.id_recpospago IS NULL AND c.id_estorno_recebimento IS NULL
                  AND c.valor>0 AND CAST(c.lancamento AS DATE)=?
                  AND NOT EXISTS (SELECT 1 FROM tbl_estorno_recebimento_legado_cartao e
                        WHERE e.id_fluxocartao=c.id_fluxocartao)
                ORDER BY c.id_fluxocartao FOR UPDATE""")) {
            ps.setDate(1, r.dia());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Integer> vinculadas =
                            idsOpcionais(rs.getString("id_duplicata"));
                    // A movement for other duplicatas is skipped, but a partial overlap is an
                    // error: with ids [7, 12], a row for [9] is ignored, while a row for [7]
                    // aborts.
                    if (!vinculadas.equals(ids)) {
                        if (vinculadas.stream().anyMatch(ids::contains)) {
                            throw new SQLException("Há cartão legado com "
                                    + "composição diferente envolvendo estas "
                                    + "duplicatas. Confira os movimentos.");
                        }
                        continue;
                    }
                    // A nonzero ok flag marks the movement as already compensated, which must be
                    // undone first.
                    if (rs.getInt("ok") != 0) {
                        throw new SQLException("O cartão deste recebimento já foi "
                                + "compensado. Regularize a compensação antes de "
                                + "estornar.");
                    }
                    BigDecimal valor = rs.getBigDecimal("valor");
                    BigDecimal liquido = rs.getBigDecimal("valorliquido");
                    BigDecimal taxa = rs.getBigDecimal("taxa");
                    if (liquido == null || liquido.signum() < 0
                            || taxa == null || taxa.signum() < 0) {
                        throw new SQLException("Cartão legado sem composição válida "
                                + "de taxa e líquido.");
                    }
                    // The gross value is checked against liquido + taxa, which is why both must be
                    // present and non-negative.
                    ComprovanteRecebimentoLegado.conferir(valor, liquido.add(taxa));
                    total = total.add(valor);
                    idsCartao.add(rs.getInt("id_fluxocartao"));
                    cartoes.add(new EstornoRecebimentoDuplicataDAO.Cartao(valor,
                            rs.getInt("id_grupocartao"), taxa, liquido,
                            rs.getString("forma"), rs.getDate("vencimento"),
                            rs.getString("id_duplicata")));
                    // The key -idsCartao.size() gives -1 to the first matched card, -2 to the
                    // second, and so on, matching the position in idsCartao.
                    caixa.add(new EstornoRecebimentoDuplicataDAO.Caixa(
                            -idsCartao.size(), 2, valor, null,
                            rs.getInt("id_grupocartao"), rs.getDate("vencimento"),
                            null));
                }
            }
        }
        // When no movement matched, total stays zero and is still checked against r.cartao().
        ComprovanteRecebimentoLegado.conferir(r.cartao(), total);
    }

    /**
     * Reads each bank item from the voucher, accepting only the two recognised element names. Each
     * item becomes one Banco and one caixa entry, and the sum is checked against r.banco().
     */
    private static List<EstornoRecebimentoDuplicataDAO.Banco> bancosComprovante(
            ComprovanteRecebimentoLegado xml,
            EstornoRecebimentoDuplicataDAO.Recebimento r,
            List<EstornoRecebimentoDuplicataDAO.Caixa> caixa) throws SQLException {
        List<EstornoRecebimentoDuplicataDAO.Banco> bancos = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Element item : xml.bancos()) {
            if (!List.of("core.carrinho.model.ListBanco", "pedido.ListBanco")
                    .contains(item.getTagName())) {
                throw new SQLException("Formato do pagamento bancário legado não reconhecido.");
            }
            BigDecimal valor = ComprovanteRecebimentoLegado.numero(item, "valor");
            String data = ComprovanteRecebimentoLegado.texto(item, "data");
            Date vencimento;
            try {
                // Only the first ten characters are parsed as yyyy-mm-dd, so a timestamp like
                // 2020-03-05T10:00 gives 2020-03-05. A short, null or malformed value raises a
                // runtime exception, which becomes an SQLException here.
                vencimento = Date.valueOf(data.substring(0, 10));
            } catch (RuntimeException e) {
                throw new SQLException("Data bancária inválida no comprovante legado.");
            }
            // Keys run -1000000, -1000001, ..., far below the card keys.
            int chave = -1_000_000 - bancos.size();
            total = total.add(valor);
            bancos.add(new EstornoRecebimentoDuplicataDAO.Banco(valor,
                    ComprovanteRecebimentoLegado.texto(item, "banco"),
                    null, ComprovanteRecebimentoLegado.texto(item, "obs"),
                    vencimento, chave, r.duplicatas()));
            caixa.add(new EstornoRecebimentoDuplicataDAO.Caixa(
                    chave, 9, valor, null, null, vencimento, null));
        }
        // Runs even with no bank items, so a nonzero r.banco() with an empty voucher list fails.
        ComprovanteRecebimentoLegado.conferir(r.banco(), total);
        return bancos;
    }

    /**
     * Returns at once when nothing was postpaid. Otherwise it finds the parcels the renegotiation
     * generated: the client's duplicatas emitted that day whose obs names exactly the reopened
     * ids.
     */
    private static void conferirPospago(Connection cx,
            EstornoRecebimentoDuplicataDAO.Recebimento r, List<Integer> originais,
            List<Integer> geradas, List<Integer> renegociacoes, boolean preservar)
            throws SQLException {
        if (r.pospago().signum() == 0) return;
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(r.cliente());
        Date dia = r.dia();
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_duplicata WHERE "
                + coluna + "=? AND CAST(emissao AS DATE)=? ORDER BY id_duplicata FOR UPDATE")) {
            ps.setInt(1, r.cliente());
            ps.setDate(2, dia);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows from other renegotiations, or with an unparsable obs, give a different
                    // list and are skipped.
                    if (!originais.equals(idsOrigem(rs.getString("obs")))) continue;
                    boolean reabertaNova = rs.getInt("status") == 5;
                    boolean recomposta = preservar
                            && (rs.getInt("status") == 2 || rs.getInt("status") == 4);
                    // && binds tighter than ||. A row fails when it is neither status 5 nor, with
                    // preservar, status 2 or 4. It also fails if it has an origin link, has a
                    // quitting link while not preserving, or has a nonzero valorpg.
                    if (!reabertaNova && !recomposta
                            || rs.getObject("id_recpospago_origem") != null
                            || !preservar
                            && rs.getObject("id_recpospago_quitacao") != null
                            || naoZero(rs.getBigDecimal("valorpg"))) {
                        throw new SQLException("Uma parcela pós-pago deste recebimento "
                                + "legado já foi movimentada. Estorne essa "
                                + "movimentação primeiro.");
                    }
                    BigDecimal valor = rs.getBigDecimal("valor");
                    ComprovanteRecebimentoLegado xml =
                            new ComprovanteRecebimentoLegado(rs.getString("xml"));
                    // Each parcel's value is checked against its own entry in its own XML.
                    ComprovanteRecebimentoLegado.conferir(valor,
                            xml.duplicatas.get(rs.getInt("id_duplicata")));
                    if (valor.signum() < 0) {
                        throw new SQLException("Parcela pós-pago negativa.");
                    }
                    geradas.add(rs.getInt("id_duplicata"));
                    // The sum uses the reference value from RecomposicaoEstornoDuplicata, not
                    // valor directly, before being compared with r.pospago().
                    total = total.add(RecomposicaoEstornoDuplicata.referencia(cx,
                            rs.getInt("id_duplicata"), valor));
                }
            }
        }
        ComprovanteRecebimentoLegado.conferir(r.pospago(), total);
        // The renegotiation itself is a status-2 receipt of the same client and day with no origin
        // link and the same duplicata list. It must have the same funcionario and amount, and
        // exactly one such receipt must exist.
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT * FROM tbl_recpospago
                WHERE id_cliente=? AND CAST(datahora AS DATE)=?
                  AND status=2 AND id_recpospago_origem IS NULL
                ORDER BY id_recpospago FOR UPDATE""")) {
            ps.setInt(1, r.cliente());
            ps.setDate(2, dia);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (originais.equals(idsOpcionais(rs.getString("duplicata")))) {
                        if (rs.getInt("id_funcionario") != r.funcionario()) {
                            throw new SQLException("Renegociação legada com "
                                    + "funcionário divergente.");
                        }
                        ComprovanteRecebimentoLegado.conferir(r.pospago(),
                                rs.getBigDecimal("pospago"));
                        renegociacoes.add(rs.getInt("id_recpospago"));
                    }
                }
            }
        }
        if (renegociacoes.size() != 1) {
            throw new SQLException("Renegociação legada ausente ou ambígua. "
                    + "Nenhuma alteração realizada.");
        }
    }

    /**
     * Inserts one row per matched card movement. The NOT EXISTS in conferirCartoes then excludes
     * these movements from any later legacy reversal.
     */
    static void reservarCartoes(Connection cx, int estorno, Composicao composicao)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_estorno_recebimento_legado_cartao(id_estorno,id_fluxocartao)
                VALUES(?,?)""")) {
            for (int id : composicao.idsCartao()) {
                ps.setInt(1, estorno);
                ps.setInt(2, id);
                umaLinha(ps.executeUpdate());
            }
        }
    }

    /**
     * Applies the reversal in three guarded steps: reopen the originals, cancel the generated
     * parcels, then mark the renegotiation.
     */
    static void restaurar(Connection cx, EstornoRecebimentoDuplicataDAO.Recebimento r,
            Composicao c) throws SQLException {
        // The WHERE repeats the checks from conferir, including the receipt's XML, so a row
        // changed since then matches zero rows and umaLinha throws.
        try (PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_duplicata SET status=?,multa=0,valorpg=0,datahora=?,xml=?
                WHERE id_duplicata=? AND status=2 AND id_recpospago_quitacao IS NULL
                  AND xml=?""")) {
            for (EstornoRecebimentoDuplicataDAO.Anterior item : c.originais()) {
                ps.setInt(1, item.status());
                ps.setTimestamp(2, item.dataHora());
                ps.setString(3, item.xml());
                ps.setInt(4, item.id());
                ps.setString(5, r.xml());
                umaLinha(ps.executeUpdate());
            }
        }
        // Moves each generated parcel from status 5 to 3, only while it still has no quitting or
        // origin link.
        try (PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_duplicata SET status=3,datahora=now()
                WHERE id_duplicata=? AND status=5
                  AND id_recpospago_quitacao IS NULL
                  AND id_recpospago_origem IS NULL""")) {
            for (int id : c.geradas()) {
                ps.setInt(1, id);
                umaLinha(ps.executeUpdate());
            }
        }
        // Moves the renegotiation receipt from status 2 to 4, only while it still has no origin
        // link.
        try (PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_recpospago SET status=4
                WHERE id_recpospago=? AND status=2 AND id_recpospago_origem IS NULL""")) {
            for (int id : c.renegociacoes()) {
                ps.setInt(1, id);
                umaLinha(ps.executeUpdate());
            }
        }
    }

    /**
     * A null amount counts as zero.
     */
    private static boolean naoZero(BigDecimal valor) {
        return valor != null && valor.signum() != 0;
    }

    private static boolean origemRenegociada(String obs) {
        return normalizar(obs).startsWith("RENEGOCIACAO DUPLICATA N.");
    }

    /**
     * "Renegociação duplicata n.7,12" normalizes to "RENEGOCIACAO DUPLICATA N.7,12", and the
     * remainder after the prefix is parsed by idsOpcionais. Text without the prefix yields an
     * empty list.
     */
    static List<Integer> idsOrigem(String obs) {
        String texto = normalizar(obs);
        String prefixo = "RENEGOCIACAO DUPLICATA N.";
        return texto.startsWith(prefixo)
                ? idsOpcionais(texto.substring(prefixo.length())) : List.of();
    }

    /**
     * Decomposes to NFD and strips combining marks, so accented and unaccented spellings compare
     * equal; null becomes "".
     */
    private static String normalizar(String texto) {
        return texto == null ? "" : Normalizer.normalize(texto,
                Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim()
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Text that IntegridadeRecebimentoDuplicata.ids rejects yields an empty list, which never
     * equals a non-empty id list.
     */
    private static List<Integer> idsOpcionais(String texto) {
        try {
            return IntegridadeRecebimentoDuplicata.ids(texto);
        } catch (SQLException e) {
            return List.of();
        }
    }

    /**
     * Every guarded insert or update must touch exactly one row; zero means the row changed since
     * it was checked.
     */
    private static void umaLinha(int quantidade) throws SQLException {
        if (quantidade != 1) {
            throw new SQLException("Movimentação legada alterada por outra operação. "
                    + "Nenhuma alteração realizada.");
        }
    }
}
