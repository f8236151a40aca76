/*
 * Checks, inside the caller's transaction, whether an order's sale movements may be cancelled and
 * which of them need a later LORLANEX adjustment. validarCancelamento first locks the order row.
 * It then rejects the order if any controlled-looking sale movement lacks a tbl_lorlanex row. Next
 * it locks each sale movement with its matching row and passes each situation to
 * validarConsistencia. Registered movements with an unknown sale date or a date inside a closed
 * period go into ResultadoCancelamento, which the caller queries per movement and for the final
 * message. FOR UPDATE locks last until the connection's transaction ends, so the cancellation
 * itself should run in that same transaction.
 */
package core.lorlanex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Define o efeito operacional do cancelamento sobre os movimentos já registrados no LORLANEX.
 */
public final class PoliticaCancelamentoLorlanex {
    public static final String MOTIVO_AJUSTE_PENDENTE =
            "Venda original incluida em periodo LORLANEX enviado ou em processamento.";

    private PoliticaCancelamentoLorlanex() {
    }

    /**
     * Trava o pedido e as referências LORLANEX e identifica os movimentos registrados cuja venda
     * está em período LORLANEX enviado ou em processamento, que exigem ajuste posterior.
     */
    public static ResultadoCancelamento validarCancelamento(Connection conexao, int idPedido) throws SQLException {
        // Non-positive ids are rejected before any statement runs.
        if (conexao == null || idPedido <= 0) {
            throw new IllegalArgumentException("Pedido invalido para cancelamento.");
        }

        // Locks are taken in a fixed order, first the order row, then movements, then tbl_lorlanex
        // rows, so concurrent cancellations of the same order wait on the first lock.
        int statusPedido = travarPedido(conexao, idPedido);
        bloquearReferenciaOrfa(conexao, idPedido);

        // Joins by id_lorlanex_ref, or, when that is null, by id_snpgc if it is all digits. A period
        // counts as closed when an operation 4 or 6 history entry covering the sale date has a
        // listed state or no state.
        final String sql = """
                SELECT e.id_estoque, e.id_lote, s.id_lorlanex, s.situacao,
                       e.datahora::date AS data_original,
                       EXISTS (
                           SELECT 1
                             FROM tbl_historicosngpc h
                            WHERE e.datahora::date BETWEEN h.inicioref AND h.fimref
                              AND h.operacao::text IN ('4', '6')
                              AND (h.estado IN ('PREPARANDO', 'INDETERMINADO',
                                      'RECEBIDO', 'PROCESSANDO', 'ACEITO')
                                   OR (h.estado IS NULL
                                       AND h.operacao::text IN ('4', '6')))
                       ) AS periodo_lorlanex_fechado
                  FROM tbl_estoque e
                  JOIN tbl_lorlanex s ON s.id_lorlanex = e.id_lorlanex_ref
                    OR (e.id_lorlanex_ref IS NULL
                        AND CASE WHEN btrim(e.id_snpgc) ~ '^[0-9]+$'
                            THEN btrim(e.id_snpgc)::numeric ELSE NULL END = s.id_lorlanex)
                 WHERE e.id_pedido = ?
                   AND e.funcao = 2
                 ORDER BY s.id_lorlanex, e.id_estoque
                 FOR UPDATE OF e, s
                """;
        // A set is used because the OR join can match one movement to more than one tbl_lorlanex
        // row, which would repeat the same id_estoque.
        Set<Integer> movimentosPendentes = new LinkedHashSet<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // validarConsistencia throws on inconsistent states; false means a draft on an
                    // unfinished order, which needs no adjustment and is skipped.
                    boolean registrado = validarConsistencia(statusPedido, rs.getString("situacao"));
                    if (!registrado) {
                        continue;
                    }

                    // The lot is required only for registered movements; drafts never reach this
                    // check.
                    if (rs.getObject("id_lote") == null) {
                        throw new IllegalStateException(
                                "Venda controlada registrada sem lote auditavel. "
                                        + "Solicite ao RT a correcao do lote antes de cancelar.");
                    }
                    // A null date makes the EXISTS false, so it is tested separately and counted
                    // as pending rather than as an open period.
                    if (rs.getDate("data_original") == null || rs.getBoolean("periodo_lorlanex_fechado")) {
                        movimentosPendentes.add(rs.getInt("id_estoque"));
                    }
                }
            }
        }
        return new ResultadoCancelamento(statusPedido, movimentosPendentes);
    }

    /** Compatibilidade com chamadas anteriores; prefira {@link #validarCancelamento}. */
    @Deprecated
    public static int validarMesmoDiaOperacional(Connection conexao, int idPedido) throws SQLException {
        // Still runs the full validation and locking, then discards the pending set.
        return validarCancelamento(conexao, idPedido).statusPedido();
    }

    private static int travarPedido(Connection conexao, int idPedido) throws SQLException {
        final String sql = "SELECT status FROM tbl_pedido WHERE id_pedido = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // A missing order surfaces as SQLException, while the business rejections
                    // elsewhere are IllegalStateException.
                    throw new SQLException("Pedido inexistente para cancelamento: " + idPedido);
                }
                return rs.getInt("status");
            }
        }
    }

    /**
     * Rejects the cancellation when a sale movement looks controlled (product class, reference,
     * numeric id_snpgc or event) but has no matching tbl_lorlanex row. The matched movements are
     * locked before the exception.
     */
    private static void bloquearReferenciaOrfa(
            Connection conexao,
            int idPedido
    ) throws SQLException {
        // A movement counts as controlled when its product has a nonzero class (null is read as
        // 0), it carries a reference or a numeric id_snpgc, or its event is VENDA or ESTORNO.
        final String sql = """
                SELECT e.id_estoque
                  FROM tbl_estoque e
                  JOIN tbl_produto produto
                    ON produto.id_produto = e.id_produto
                 WHERE e.id_pedido = ?
                   AND e.funcao = 2
                   AND (COALESCE(produto.classesngpc, 0) <> 0
                        OR e.id_lorlanex_ref IS NOT NULL
                        OR e.id_snpgc ~ '^[0-9]+$'
                        OR e.evento_lorlanex IN ('VENDA', 'ESTORNO'))
                   AND NOT EXISTS (
                       SELECT 1
                         FROM tbl_lorlanex s
                        WHERE s.id_lorlanex = e.id_lorlanex_ref
                           OR (e.id_lorlanex_ref IS NULL
                               AND CASE WHEN btrim(e.id_snpgc) ~ '^[0-9]+$'
                                   THEN btrim(e.id_snpgc)::numeric ELSE NULL END = s.id_lorlanex))
                 ORDER BY e.id_estoque
                 FOR UPDATE OF e
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                // One orphan is enough to reject the cancellation; the locks already taken stay
                // until the caller ends the transaction.
                if (rs.next()) {
                    throw new IllegalStateException(
                            "Venda controlada com referencia LORLANEX ausente. "
                                    + "Cancele somente apos revisao do RT.");
                }
            }
        }
    }

    /**
     * The check trims and ignores case, so " registrado " counts as registered; null becomes empty
     * and throws like any unknown value. Examples: status 3 with REGISTRADO gives true, status 2
     * with RASCUNHO gives false, and status 3 with RASCUNHO throws.
     */
    static boolean validarConsistencia(int statusPedido, String situacao) {
        String normalizada = situacao == null ? "" : situacao.trim();
        if ("REGISTRADO".equalsIgnoreCase(normalizada)) {
            if (statusPedido != 3) {
                throw new IllegalStateException(
                        "Registro LORLANEX promovido em pedido nao concluido. "
                                + "Solicite revisao do RT antes de cancelar.");
            }
            return true;
        }
        if ("RASCUNHO".equalsIgnoreCase(normalizada)) {
            if (statusPedido == 3) {
                throw new IllegalStateException(
                        "Pedido concluido ainda possui rascunho LORLANEX. "
                                + "Solicite revisao do RT antes de cancelar.");
            }
            return false;
        }
        throw new IllegalStateException(
                "Situacao LORLANEX invalida para cancelamento. Solicite revisao do RT.");
    }

    /**
     * Resultado obtido com os registros travados. Mantém a decisão por movimento sem refazer
     * a consulta de referências LORLANEX.
     */
    public record ResultadoCancelamento(
            int statusPedido,
            Set<Integer> movimentosComAjustePendente
    ) {
        public ResultadoCancelamento {
            // Set.copyOf gives an unmodifiable set detached from the caller's set, without the
            // LinkedHashSet order; a null argument becomes an empty set.
            movimentosComAjustePendente = movimentosComAjustePendente == null
                    ? Set.of()
                    : Set.copyOf(movimentosComAjustePendente);
        }

        public boolean exigeAjustePendente(int idEstoqueOriginal) {
            return movimentosComAjustePendente.contains(idEstoqueOriginal);
        }

        public boolean possuiAjustePendente() {
            return !movimentosComAjustePendente.isEmpty();
        }

        /**
         * The leading space lets the text be appended directly to another message; the result is
         * empty when nothing is pending.
         */
        public String mensagemAposSucesso() {
            return possuiAjustePendente()
                    ? " Cancelamento concluido; ha ajuste LORLANEX pendente para revisao do RT."
                    : "";
        }
    }
}
