/*
 * Checks and carries out the cancellation of an order's deliveries. Each public entry point reads
 * the order's logistics rows and their deliveries through consultar. It refuses with an
 * IllegalStateException when any of them already shows delivered goods. The confirmation text is
 * read without locks on its own connection. cancelarVinculadas and validarSemEntregaRealizada need
 * a transaction managed by the caller: they lock the order row, then read with FOR UPDATE, so the
 * check and the updates see the same rows until commit.
 */
package operacional.entrega.service;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Sincroniza o cancelamento do pedido com as entregas vinculadas a ele. */
public final class CancelamentoPedidoEntrega {
    private CancelamentoPedidoEntrega() {}

    /**
     * One delivery linked to the order: its id, its current status, and whether any of its items
     * has a delivered quantity above zero.
     */
    private record Vinculo(int entrega, String situacao, boolean realizada) {}

    /** Monta a mensagem de confirmação do cancelamento do pedido. */
    public static String mensagemConfirmacao(int idPedido) throws SQLException {
        // Opens a connection only for this read and closes it on return; nothing is locked, so the
        // answer can change before the cancellation runs.
        try (Connection cx = new ConexaoBD().conexao_2) { return mensagemConfirmacao(cx, idPedido); }
    }

    static String mensagemConfirmacao(Connection cx, int idPedido) throws SQLException {
        List<Vinculo> entregas = consultar(cx, idPedido, false); validar(entregas);
        // The extra warning appears when at least one delivery is not CANCELADA; with no
        // deliveries or only cancelled ones, order 42 gets just "Deseja cancelar o pedido 42?".
        boolean emFluxo = entregas.stream().anyMatch(e -> !"CANCELADA".equals(e.situacao()));
        return "Deseja cancelar o pedido " + idPedido + "?" + (emFluxo
                ? "\nEste pedido está no fluxo de entrega. A entrega também será cancelada. Tem certeza?" : "");
    }

    /** Cancela dentro da mesma transação usada pelo cancelamento do pedido. */
    public static void cancelarVinculadas(Connection cx, int idPedido, int idFuncionario) throws SQLException {
        // With auto-commit on, each statement would commit alone and the FOR UPDATE locks would
        // end at once, so a failure midway could leave the order and its deliveries half
        // cancelled.
        if (cx.getAutoCommit()) throw new SQLException("O cancelamento do pedido e da entrega deve usar uma única transação.");
        bloquearPedido(cx, idPedido); List<Vinculo> entradas = consultar(cx, idPedido, true); validar(entradas);
        for (Vinculo entrega : entradas) {
            // Already cancelled deliveries get neither a new event nor an update, so repeating the
            // call adds no duplicate history.
            if ("CANCELADA".equals(entrega.situacao())) continue;
            try (PreparedStatement ps = cx.prepareStatement("""
                        INSERT INTO tbl_entrega_evento
                            (id_entrega, situacao_anterior, situacao_nova, observacao, id_funcionario)
                        VALUES (?, ?, 'CANCELADA', 'Entrega cancelada junto com o pedido.', ?)
                        """)) { ps.setInt(1, entrega.entrega()); ps.setString(2, entrega.situacao()); ps.setInt(3, idFuncionario); ps.executeUpdate(); }
            try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_entrega SET situacao = 'CANCELADA', atualizado_em = now() WHERE id_entrega = ?")) {
                ps.setInt(1, entrega.entrega()); ps.executeUpdate();
            }
        }
        // Marks every logistics row of the order as cancelled, including rows that had no
        // deliveries.
        try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_pedido_logistica SET situacao = 'CANCELADA', atualizado_em = now() WHERE id_pedido = ?")) {
            ps.setInt(1, idPedido); ps.executeUpdate();
        }
    }

    /** Confirma, com bloqueio das linhas, que o pedido não possui entrega realizada. */
    public static void validarSemEntregaRealizada(Connection cx, int idPedido) throws SQLException {
        if (cx.getAutoCommit()) throw new SQLException("A validação da entrega deve usar a transação do pedido.");
        bloquearPedido(cx, idPedido); validar(consultar(cx, idPedido, true));
    }

    /**
     * Locking the order row first makes concurrent cancellations or validations of the same order
     * wait for each other; a missing order fails with SQLException.
     */
    private static void bloquearPedido(Connection cx, int idPedido) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT id_pedido FROM tbl_pedido WHERE id_pedido = ? FOR UPDATE")) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) throw new SQLException("Pedido não encontrado."); }
        }
    }

    /**
     * Fails at the first logistics row already delivered, either through an item above zero or a
     * status of ENTREGUE or PARCIAL, and otherwise gathers its deliveries by ascending id; the
     * deliveries themselves are judged later by validar.
     */
    private static List<Vinculo> consultar(Connection cx, int idPedido, boolean bloquear) throws SQLException {
        List<Vinculo> entregas = new ArrayList<>();
        String sqlLogistica = """
                SELECT id_pedido_logistica, situacao,
                       EXISTS (SELECT 1 FROM tbl_pedido_logistica_item i
                                WHERE i.id_pedido_logistica = pl.id_pedido_logistica
                                  AND i.quantidade_entregue > 0) AS realizada
                  FROM tbl_pedido_logistica pl WHERE id_pedido = ?
                """ + (bloquear ? " FOR UPDATE" : "");
        try (PreparedStatement ps = cx.prepareStatement(sqlLogistica)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean realizada = rs.getBoolean("realizada") || realizada(rs.getString("situacao"));
                    if (realizada) throw bloqueado();
                    try (PreparedStatement pe = cx.prepareStatement("""
                            SELECT id_entrega, situacao,
                                   EXISTS (SELECT 1 FROM tbl_entrega_item i WHERE i.id_entrega = e.id_entrega
                                            AND i.quantidade_entregue > 0) AS realizada
                              FROM tbl_entrega e WHERE id_pedido_logistica = ? ORDER BY id_entrega
                            """ + (bloquear ? " FOR UPDATE" : ""))) {
                        pe.setInt(1, rs.getInt("id_pedido_logistica"));
                        try (ResultSet re = pe.executeQuery()) {
                            while (re.next()) entregas.add(new Vinculo(re.getInt("id_entrega"), re.getString("situacao"), re.getBoolean("realizada")));
                        }
                    }
                }
            }
        }
        return entregas;
    }

    private static boolean realizada(String situacao) { return "ENTREGUE".equals(situacao) || "PARCIAL".equals(situacao); }

    private static void validar(List<Vinculo> entregas) {
        // An empty list passes; a delivery fails when an item was delivered or its status is
        // ENTREGUE or PARCIAL.
        if (entregas.stream().anyMatch(e -> e.realizada() || realizada(e.situacao()))) throw bloqueado();
    }

    private static IllegalStateException bloqueado() { return new IllegalStateException(
            "Este pedido já possui mercadoria entregue e não pode ser cancelado. Utilize o fluxo de devolução."); }
}
