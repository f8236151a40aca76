/*
 * Keeps a sale reversal's stock return inside the sale's original lot. bloquearAntesDoEstorno
 * validates the request, locks the product row and every lot row of that product, and records each
 * lot's balance in a Snapshot. corrigirAposEstorno later reloads the lots, accepts only increases
 * totalling at most the requested quantity, rolls each changed lot back to its recorded balance
 * and adds the whole quantity to the original lot. Both calls rely on the FOR UPDATE locks of the
 * first, which last only until the transaction ends.
 */
package core.estoque;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReposicaoLoteEstorno {

    private ReposicaoLoteEstorno() {}

    /**
     * Returns a snapshot with a null idLote, which makes corrigirAposEstorno do nothing, when no
     * lot is given or the product has no lot control; otherwise throws SQLException if the
     * original lot is missing, inactive or would exceed its initial quantity.
     */
    public static Snapshot bloquearAntesDoEstorno(
            Connection conexao,
            int idProduto,
            Integer idLote,
            BigDecimal quantidade) throws SQLException {
        if (conexao == null || idProduto <= 0 || quantidade == null || quantidade.signum() <= 0) {
            throw new IllegalArgumentException("Produto ou quantidade invalida para o estorno.");
        }
        // Without a lot the product row is still locked, and for products without lot control the
        // active lots with zero balance are closed.
        if (idLote == null) {
            encerrarLotesZeradosSeControleDesligado(conexao, idProduto);
            return Snapshot.semLote(idProduto, quantidade);
        }
        if (idLote <= 0) throw new IllegalArgumentException("Lote invalido para o estorno.");
        // bloquearProduto both locks the product row and reports lot control; a product without it
        // gets the empty snapshot.
        if (!bloquearProduto(conexao, idProduto)) return Snapshot.semLote(idProduto, quantidade);

        Map<Integer, SaldoLote> saldos = carregarLotesBloqueados(conexao, idProduto);
        SaldoLote alvo = saldos.get(idLote);
        if (alvo == null || alvo.status() != 1) {
            throw new SQLException("O lote original da venda nao esta ativo para receber o estorno.");
        }
        // With quantidadeInicial 10 and saldo 7, a quantity of 3 reaches 10 and passes, while 4
        // reaches 11 and throws.
        if (alvo.saldo() == null || alvo.quantidadeInicial() == null
                || alvo.saldo().signum() < 0
                || alvo.saldo().add(quantidade).compareTo(alvo.quantidadeInicial()) > 0) {
            throw new SQLException("O estorno ultrapassaria a quantidade original do lote " + idLote + ".");
        }
        // Every lot of the product is kept, not only the target, so the later check can see a
        // return that landed in another lot.
        return new Snapshot(idProduto, idLote, quantidade, Map.copyOf(saldos));
    }

    /**
     * Reads the lot-control flag under a row lock and, only when it is off, sets status 0 on
     * active lots with zero balance and a present, non-negative initial quantity; a missing
     * product throws.
     */
    private static void encerrarLotesZeradosSeControleDesligado(
            Connection conexao,
            int idProduto) throws SQLException {
        boolean controlaLote;
        try (PreparedStatement ps = conexao.prepareStatement(
                "SELECT COALESCE(lote, 0) = 1 AS controla_lote FROM tbl_produto "
                        + "WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("Produto do estorno nao encontrado.");
                controlaLote = rs.getBoolean("controla_lote");
            }
        }
        if (controlaLote) return;

        try (PreparedStatement ps = conexao.prepareStatement(
                "UPDATE tbl_lote SET status = 0 "
                        + "WHERE id_produto = ? AND status = 1 AND quant = 0 "
                        + "AND quantidade IS NOT NULL AND quantidade >= 0")) {
            ps.setInt(1, idProduto);
            ps.executeUpdate();
        }
    }

    /**
     * A null snapshot or one without a lot returns at once; each failed check throws SQLException,
     * leaving any rollback to the caller.
     */
    public static void corrigirAposEstorno(Connection conexao, Snapshot snapshot) throws SQLException {
        if (snapshot == null || snapshot.idLote() == null) return;

        Map<Integer, SaldoLote> depois = carregarLotesBloqueados(conexao, snapshot.idProduto());
        // A lot added or removed since the snapshot would break the per-lot comparison, so any
        // change in the set of ids aborts.
        if (!depois.keySet().equals(snapshot.antes().keySet())) {
            throw new SQLException("A composicao dos lotes mudou durante o estorno.");
        }

        BigDecimal totalRepostoPeloLegado = BigDecimal.ZERO;
        for (Map.Entry<Integer, SaldoLote> entry : snapshot.antes().entrySet()) {
            SaldoLote antes = entry.getValue();
            SaldoLote atual = depois.get(entry.getKey());
            // Each lot may only have grown; the sum of growth is what the intervening step
            // returned, wherever it put it.
            BigDecimal delta = atual.saldo().subtract(antes.saldo());
            if (delta.signum() < 0) {
                throw new SQLException("O saldo de um lote diminuiu durante o estorno.");
            }
            totalRepostoPeloLegado = totalRepostoPeloLegado.add(delta);
        }
        // A total below the quantity is accepted, since the final update adds the full quantity
        // anyway. Example: before A=5, B=2, target A, quantity 3; after the step A=5, B=5, so the
        // total is 3, B goes back to 2 and A goes to 8.
        if (totalRepostoPeloLegado.compareTo(snapshot.quantidade()) > 0) {
            throw new SQLException("O gatilho repôs quantidade superior ao estorno solicitado.");
        }

        // Desfaz o que o gatilho repôs em cada lote, voltando ao saldo anterior
        String restaura = "UPDATE tbl_lote SET quant = ? WHERE id_lote = ? AND quant = ?";
        try (PreparedStatement ps = conexao.prepareStatement(restaura)) {
            for (Map.Entry<Integer, SaldoLote> entry : snapshot.antes().entrySet()) {
                SaldoLote antes = entry.getValue();
                SaldoLote atual = depois.get(entry.getKey());
                if (atual.saldo().compareTo(antes.saldo()) == 0) continue;
                ps.setBigDecimal(1, antes.saldo());
                ps.setInt(2, entry.getKey());
                // Matching on the balance just read makes the update hit one row only if nothing
                // moved that balance since the reload.
                ps.setBigDecimal(3, atual.saldo());
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("O saldo do lote mudou durante a correcao do estorno.");
                }
            }
        }

        // Repõe toda a quantidade estornada apenas no lote original
        SaldoLote alvo = snapshot.antes().get(snapshot.idLote());
        // Matches only while the target is active, holds its snapshot balance after the restore
        // and stays within its initial quantity; otherwise zero rows change and it throws.
        String aplica = "UPDATE tbl_lote SET quant = quant + ? WHERE id_lote = ? AND id_produto = ? "
                + "AND status = 1 AND quant = ? AND quant + ? <= quantidade";
        try (PreparedStatement ps = conexao.prepareStatement(aplica)) {
            ps.setBigDecimal(1, snapshot.quantidade());
            ps.setInt(2, snapshot.idLote());
            ps.setInt(3, snapshot.idProduto());
            ps.setBigDecimal(4, alvo.saldo());
            ps.setBigDecimal(5, snapshot.quantidade());
            if (ps.executeUpdate() != 1) {
                throw new SQLException("Nao foi possivel recompor exatamente o lote original do estorno.");
            }
        }
    }

    private static boolean bloquearProduto(Connection conexao, int idProduto) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(
                "SELECT COALESCE(lote, 0) = 1 AS controla_lote FROM tbl_produto "
                    + "WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("Produto do estorno nao encontrado.");
                return rs.getBoolean("controla_lote");
            }
        }
    }

    /**
     * Locks every lot row of the product in id order, mapping id to initial quantity, balance and
     * status; a null balance throws, a null initial quantity is kept.
     */
    private static Map<Integer, SaldoLote> carregarLotesBloqueados(Connection conexao, int idProduto)
            throws SQLException {
        String sql = "SELECT id_lote, quantidade, quant, status FROM tbl_lote "
                + "WHERE id_produto = ? ORDER BY id_lote FOR UPDATE";
        Map<Integer, SaldoLote> saldos = new LinkedHashMap<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    if (saldo == null) {
                        throw new SQLException("Lote com saldo nulo no produto " + idProduto + ".");
                    }
                    saldos.put(rs.getInt("id_lote"), new SaldoLote(
                            rs.getBigDecimal("quantidade"), saldo, rs.getInt("status")));
                }
            }
        }
        return saldos;
    }

    public record SaldoLote(BigDecimal quantidadeInicial, BigDecimal saldo, int status) {}

    /**
     * A null idLote marks a request with nothing to correct; antes holds the unmodifiable lot
     * balances taken before the change.
     */
    public record Snapshot(
            int idProduto,
            Integer idLote,
            BigDecimal quantidade,
            Map<Integer, SaldoLote> antes) {

        private static Snapshot semLote(int idProduto, BigDecimal quantidade) {
            return new Snapshot(idProduto, null, quantidade, Map.of());
        }
    }
}
