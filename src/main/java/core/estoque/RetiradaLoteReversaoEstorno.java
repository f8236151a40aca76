/*
 * Applies the same guard to reversing a sale reversal, so the withdrawn quantity comes only from
 * the lot that received the return. bloquearAntesDaReversao locks the product and all its lot rows
 * and records their balances; corrigirAposReversao reloads them, accepts only decreases totalling
 * at most the requested quantity, restores each changed lot and then subtracts the whole quantity
 * from the target lot. The two calls depend on the same transaction's row locks.
 */
package core.estoque;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RetiradaLoteReversaoEstorno {

    private RetiradaLoteReversaoEstorno() {}

    public static Snapshot bloquearAntesDaReversao(
            Connection conexao,
            int idProduto,
            Integer idLote,
            BigDecimal quantidade) throws SQLException {
        // A null lot returns the empty snapshot before any validation or locking, and
        // corrigirAposReversao then does nothing.
        if (idLote == null) return Snapshot.semLote(idProduto, quantidade);
        if (conexao == null || idProduto <= 0 || idLote <= 0
                || quantidade == null || quantidade.signum() <= 0) {
            throw new IllegalArgumentException("Produto, lote ou quantidade invalida para reverter o estorno.");
        }

        // Lot control is not consulted here; the lock only confirms the product exists.
        bloquearProduto(conexao, idProduto);
        Map<Integer, SaldoLote> saldos = carregarLotesBloqueados(conexao, idProduto);
        SaldoLote alvo = saldos.get(idLote);
        if (alvo == null || alvo.status() != 1) {
            throw new SQLException("O lote do estorno nao esta ativo para a reversao.");
        }
        // The target must cover the whole quantity: saldo 5 allows a reversal of 3 but throws for
        // 6.
        if (alvo.saldo() == null || alvo.saldo().compareTo(quantidade) < 0) {
            throw new SQLException("O lote nao possui saldo suficiente para reverter o estorno.");
        }
        return new Snapshot(idProduto, idLote, quantidade, Map.copyOf(saldos));
    }

    public static void corrigirAposReversao(Connection conexao, Snapshot snapshot) throws SQLException {
        if (snapshot == null || snapshot.idLote() == null) return;

        Map<Integer, SaldoLote> depois = carregarLotesBloqueados(conexao, snapshot.idProduto());
        // Any lot added or removed since the snapshot aborts, as the per-lot comparison would no
        // longer line up.
        if (!depois.keySet().equals(snapshot.antes().keySet())) {
            throw new SQLException("A composicao dos lotes mudou durante a reversao do estorno.");
        }

        BigDecimal totalRetiradoPeloLegado = BigDecimal.ZERO;
        for (Map.Entry<Integer, SaldoLote> entry : snapshot.antes().entrySet()) {
            SaldoLote antes = entry.getValue();
            SaldoLote atual = depois.get(entry.getKey());
            // Each lot may only have shrunk. Example: before A=8, B=4, target A, quantity 3; after
            // the step A=8, B=1, so the total is 3, B goes back to 4 and A drops to 5.
            BigDecimal delta = antes.saldo().subtract(atual.saldo());
            if (delta.signum() < 0) {
                throw new SQLException("O saldo de um lote aumentou durante a reversao do estorno.");
            }
            totalRetiradoPeloLegado = totalRetiradoPeloLegado.add(delta);
        }
        // A total below the quantity is accepted, since the final update subtracts the full
        // quantity regardless.
        if (totalRetiradoPeloLegado.compareTo(snapshot.quantidade()) > 0) {
            throw new SQLException("O gatilho retirou quantidade superior a reversao solicitada.");
        }

        // Desfaz o que o gatilho retirou de cada lote, voltando ao saldo anterior
        String restaura = "UPDATE tbl_lote SET quant = ? WHERE id_lote = ? AND quant = ?";
        try (PreparedStatement ps = conexao.prepareStatement(restaura)) {
            for (Map.Entry<Integer, SaldoLote> entry : snapshot.antes().entrySet()) {
                SaldoLote antes = entry.getValue();
                SaldoLote atual = depois.get(entry.getKey());
                if (atual.saldo().compareTo(antes.saldo()) == 0) continue;
                ps.setBigDecimal(1, antes.saldo());
                ps.setInt(2, entry.getKey());
                // Matching on the balance just reloaded makes the update touch one row only if
                // nothing changed it since.
                ps.setBigDecimal(3, atual.saldo());
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("O saldo do lote mudou durante a correcao da reversao.");
                }
            }
        }

        // Retira toda a quantidade revertida apenas do lote do estorno
        SaldoLote alvo = snapshot.antes().get(snapshot.idLote());
        // Matches only while the target is active, still holds its snapshot balance and covers the
        // quantity, so the balance never goes below zero; otherwise zero rows change and it
        // throws.
        String aplica = "UPDATE tbl_lote SET quant = quant - ? WHERE id_lote = ? AND id_produto = ? "
                + "AND status = 1 AND quant = ? AND quant >= ?";
        try (PreparedStatement ps = conexao.prepareStatement(aplica)) {
            ps.setBigDecimal(1, snapshot.quantidade());
            ps.setInt(2, snapshot.idLote());
            ps.setInt(3, snapshot.idProduto());
            ps.setBigDecimal(4, alvo.saldo());
            ps.setBigDecimal(5, snapshot.quantidade());
            if (ps.executeUpdate() != 1) {
                throw new SQLException("Nao foi possivel retirar exatamente do lote reposto pelo estorno.");
            }
        }
    }

    private static void bloquearProduto(Connection conexao, int idProduto) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(
                "SELECT id_produto FROM tbl_produto WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("Produto do estorno nao encontrado.");
            }
        }
    }

    /**
     * Locks every lot row of the product in id order, mapping id to balance and status; a null
     * balance throws.
     */
    private static Map<Integer, SaldoLote> carregarLotesBloqueados(Connection conexao, int idProduto)
            throws SQLException {
        String sql = "SELECT id_lote, quant, status FROM tbl_lote WHERE id_produto = ? "
                + "ORDER BY id_lote FOR UPDATE";
        Map<Integer, SaldoLote> saldos = new LinkedHashMap<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    if (saldo == null) {
                        throw new SQLException("Lote com saldo nulo no produto " + idProduto + ".");
                    }
                    saldos.put(rs.getInt("id_lote"), new SaldoLote(saldo, rs.getInt("status")));
                }
            }
        }
        return saldos;
    }

    public record SaldoLote(BigDecimal saldo, int status) {}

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
