/*
 * Cancels PDV orders on a JDBC connection the caller supplies. Both public paths first get the
 * order status from PoliticaCancelamentoLorlanex.validarCancelamento and reject the wrong one,
 * then handle linked deliveries, then run funcaoEstonaEstoque, which locks the sale stock rows and
 * inserts one reversal row for each. Billed orders then get their cash flow, store credit and
 * order row reversed and an outbox entry; open orders only have their status changed. LORLANEX
 * links on sold rows decide between a regulatory reversal and a cancelled draft.
 */
package operacional;

import cadastro.creditoloja.dao.CreditoLojaDAO;

import core.estoque.ReposicaoLoteEstorno;
import core.lorlanex.PoliticaCancelamentoLorlanex;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import operacional.entrega.service.CancelamentoPedidoEntrega;
import operacional.welvivio.PedidoAtualizadoOutboxService;

public class MetodosEstornoPDV {

    /**
     * One outbox service per instance, used only by the billed cancellation path to enqueue the
     * cancellation after the order row changes.
     */
    private final PedidoAtualizadoOutboxService pedidoAtualizadoOutboxService = new PedidoAtualizadoOutboxService();

    /**
     * Same as the five-argument overload with an empty observation, so the history row stores an
     * empty text.
     */
    public PoliticaCancelamentoLorlanex.ResultadoCancelamento estornarProdutosFaturamento(Connection cx, int numeroPedido,
            int idFuncionario, int idResponsavel) throws Exception {
        return estornarProdutosFaturamento(cx, numeroPedido, idFuncionario, idResponsavel, "");
    }

    public PoliticaCancelamentoLorlanex.ResultadoCancelamento estornarProdutosFaturamento(Connection cx, int numeroPedido,
            int idFuncionario, int idResponsavel, String observacaoCancelamento) throws Exception {
        PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado = PoliticaCancelamentoLorlanex.validarCancelamento(cx, numeroPedido);
        // Only status 3 passes; the update in funcaoApagaRegistroPedido checks status 3 again and
        // throws if another transaction changed it in between.
        if (resultado.statusPedido() != 3) {
            throw new IllegalStateException("Somente pedido faturado pode ser cancelado. Status atual: "
                    + resultado.statusPedido());
        }

        // Always false here, so billed cancellations write no tbl_estorno rows; only
        // estornarProdutosAbertoTodos can ask for them.
        boolean registrarProdutosdosItens = false;
        CancelamentoPedidoEntrega.cancelarVinculadas(cx, numeroPedido, idFuncionario);

        // Stock must be reversed before funcaoEstornaFaturamento, because that step clears
        // id_pedido on the order's stock rows and the stock query selects by id_pedido; in the
        // other order it would find nothing to reverse.
        funcaoEstonaEstoque(cx, registrarProdutosdosItens, numeroPedido, idFuncionario, idResponsavel, resultado);
        funcaoEstornaFaturamento(cx, numeroPedido, idFuncionario, idResponsavel, observacaoCancelamento);
        pedidoAtualizadoOutboxService.enfileirarCancelamentoSePossivel(cx, numeroPedido);
        // The delete is not limited to this order: it removes every draft that no stock row points
        // to, including drafts released by marcarCancelamentoRascunho during this call.
        limparRascunhosLorlanexOrfaos(cx);
        return resultado;
    }

    public void estornarProdutosAberto(Connection cx, int numeroPedido, int idFuncionario, int idResponsavel) throws Exception {
        estornarProdutosAberto(cx, numeroPedido, idFuncionario, idResponsavel, false, true);
    }

    /**
     * Substitution variant: same stock reversal without tbl_estorno rows, but deliveries and
     * LORLANEX drafts are kept in place.
     */
    public void estornarProdutosAbertoParaSubstituicao(Connection cx, int numeroPedido, int idFuncionario, int idResponsavel)
            throws Exception {
        estornarProdutosAberto(cx, numeroPedido, idFuncionario, idResponsavel, false, false);
    }

    /**
     * Loads every tbl_fluxocx row of the order with its value negated, so writing them back
     * offsets the originals; a 50.00 row becomes -50.00. The operator id is the one doing the
     * reversal.
     */
    private ArrayList<MetodosEstornoPDV.FluxocxObjeto> pesquisaFluxocx(Connection cx, int numeroPedido, int idFuncionario) throws SQLException {
        ArrayList<MetodosEstornoPDV.FluxocxObjeto> fluxocxObjetos = new ArrayList<>();

        try (PreparedStatement ps = cx.prepareStatement("select * from tbl_fluxocx where id_pedido = ?")) {
            ps.setInt(1, numeroPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MetodosEstornoPDV.FluxocxObjeto fluxocxObjeto = new MetodosEstornoPDV.FluxocxObjeto();
                    fluxocxObjetos.add(fluxocxObjeto);
                    fluxocxObjeto.setIdOpcaopg(rs.getInt("id_opcaopg"));
                    fluxocxObjeto.setIdPedido(rs.getInt("id_pedido"));
                    fluxocxObjeto.setIdCartaocredito(rs.getInt("id_cartaocredito"));
                    fluxocxObjeto.setValor(rs.getBigDecimal("valor").multiply(new BigDecimal(-1)));
                    fluxocxObjeto.setIdLanfluxocaixa(rs.getInt("id_lanfluxocaixa"));
                    fluxocxObjeto.setIdFuncionario(idFuncionario);
                }
            }
        }

        return fluxocxObjetos;
    }

    /**
     * Inserts each offsetting row with status 1 in one JDBC batch; an empty list adds nothing, so
     * an order with no cash flow gets no entries.
     */
    private void gravarEstornoFluxoCx(Connection cx, ArrayList<MetodosEstornoPDV.FluxocxObjeto> fluxoObjetos) throws SQLException {
        try (PreparedStatement psBach = cx.prepareStatement("insert into tbl_fluxocx (id_opcaopg,valor,id_pedido,id_funcionario,status,id_lanfluxocaixa, id_cartaocredito) values (?,?,?,?,1,?,?);")) {
            for (MetodosEstornoPDV.FluxocxObjeto fluxoObjeto : fluxoObjetos) {
                psBach.setInt(1, fluxoObjeto.getIdOpcaopg());
                psBach.setBigDecimal(2, fluxoObjeto.getValor());
                psBach.setInt(3, fluxoObjeto.getIdPedido());
                psBach.setInt(4, fluxoObjeto.getIdFuncionario());
                psBach.setInt(5, fluxoObjeto.getIdLanfluxocaixa());
                psBach.setInt(6, fluxoObjeto.getIdCartaocredito());
                psBach.addBatch();
            }
            psBach.executeBatch();
        }
    }

    /**
     * Last step of funcaoEstornaFaturamento: moves the order from status 3 to 4, unlinks its stock
     * rows, drops its card flow and writes a history row.
     */
    private void funcaoApagaRegistroPedido(Connection cx, int numeroPedido, int idFuncionario, int idResponsavel,
            String observacaoCancelamento) throws SQLException {
        String atualizaPedido = "UPDATE tbl_pedido SET status = 4, id_funcionario = ?, respdelete = ? "
                + "WHERE id_pedido = ? AND status = 3";

        try (PreparedStatement ps = cx.prepareStatement(atualizaPedido)) {
            ps.setInt(1, idFuncionario);
            ps.setInt(2, idResponsavel);
            ps.setInt(3, numeroPedido);
            // The status 3 guard makes this update match no row if the order changed since
            // validation; the exception stops the method before the stock rows are unlinked.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O pedido mudou durante o cancelamento e nenhuma baixa foi confirmada.");
            }
        }

        // Clears the link on both the sold rows and the reversal rows inserted earlier in this
        // call, keeping the order number as text: order 1520 leaves obs "PED.1520".
        try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_estoque SET id_pedido = NULL, obs = ? WHERE id_pedido = ?")) {
            ps.setString(1, "PED." + numeroPedido);
            ps.setInt(2, numeroPedido);
            ps.executeUpdate();
        }

        // Card flow rows are deleted outright, while cash flow rows got offsetting entries
        // instead.
        try (PreparedStatement ps = cx.prepareStatement("DELETE FROM tbl_fluxocartao WHERE id_pedido = ?")) {
            ps.setInt(1, numeroPedido);
            ps.executeUpdate();
        }

        // valorpedido is copied from tbl_pedido.valorliq in the same statement; the order row
        // still exists because it was only updated above.
        String historico = "INSERT INTO tbl_faturamentodeletado (id_pedido, valorpedido, id_operador, id_responsavel, status, observacao) "
                + "VALUES (?, (SELECT valorliq FROM tbl_pedido WHERE id_pedido = ?), ?, ?, 1, ?)";
        try (PreparedStatement ps = cx.prepareStatement(historico)) {
            ps.setInt(1, numeroPedido);
            ps.setInt(2, numeroPedido);
            ps.setInt(3, idFuncionario);
            ps.setInt(4, idResponsavel);
            ps.setString(5, normalizarObservacao(observacaoCancelamento));
            ps.executeUpdate();
        }
    }

    private void funcaoEstornaFaturamento(Connection cx, int numeroPedido, int idFuncionario, int idResponsavel,
            String observacaoCancelamento) throws SQLException {
        // Steps run in this order: offset cash flow, reverse store credit use, then close the
        // order; all use cx, so committing or rolling them back together is up to the caller's
        // transaction.
        ArrayList<MetodosEstornoPDV.FluxocxObjeto> fluxoObjetos = pesquisaFluxocx(cx, numeroPedido, idFuncionario);
        gravarEstornoFluxoCx(cx, fluxoObjetos);
        new CreditoLojaDAO().estornarUtilizacaoPedido(cx, numeroPedido, idFuncionario);
        funcaoApagaRegistroPedido(cx, numeroPedido, idFuncionario, idResponsavel, observacaoCancelamento);
    }

    /**
     * Null becomes an empty string and other text is trimmed, so " troca " is stored as "troca".
     */
    static String normalizarObservacao(String observacao) {
        return observacao == null ? "" : observacao.trim();
    }

    /**
     * True only for a billed order (status 3) whose LORLANEX situation is REGISTRADO, ignoring case
     * and surrounding spaces; a null situation gives false.
     */
    static boolean deveRegistrarEstornoLorlanex(int statusPedido, String situacaoLorlanex) {
        return statusPedido == 3
                && "REGISTRADO".equalsIgnoreCase(situacaoLorlanex == null ? "" : situacaoLorlanex.trim());
    }

    /**
     * True when the numeric reference is set, or when the legacy id, once trimmed, is one or more
     * digits: " 42 " counts, while "" and "12a" do not. The trim matches the btrim in the stock
     * query.
     */
    private static boolean possuiReferenciaLorlanex(Object idLorlanexRef, String idLorlanexLegado) {
        return idLorlanexRef != null || (idLorlanexLegado != null && idLorlanexLegado.trim().matches("\\d+"));
    }

    /**
     * Removes both LORLANEX links from the sold row and marks it, so the draft it pointed to can
     * become an orphan for limparRascunhosLorlanexOrfaos.
     */
    private void marcarCancelamentoRascunho(Connection cx, int idEstoque) throws SQLException {
        String sql = "UPDATE tbl_estoque SET id_lorlanex_ref = NULL, id_snpgc = NULL, "
                + "evento_lorlanex = 'CANCELAMENTO_RASCUNHO' WHERE id_estoque = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idEstoque);
            ps.executeUpdate();
        }
    }

    /**
     * Reverses the row at the caller's current result set position without moving it. A referenced
     * row on a status 3 order whose situation is REGISTRADO gets a regulatory reversal that copies
     * its links; any other referenced row, such as one on an open order, becomes a cancelled draft
     * on both sides; an unreferenced row copies no links.
     */
    private void funcaoAuxiliarEstornoEstoque(Connection cx, ResultSet rs, boolean registroEstorno, int numeroPedido, int idFuncionario, int idResponsavel,
            PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado) throws SQLException {
        int idProduto = rs.getInt("id_produto");
        BigDecimal quantidade = rs.getBigDecimal("quantidade");
        Integer idLote = (Integer) rs.getObject("id_lote");
        // The lot is locked and captured before the insert and handed to corrigirAposEstorno after
        // it; the new row takes its lot id from this snapshot.
        ReposicaoLoteEstorno.Snapshot snapshotLote = ReposicaoLoteEstorno.bloquearAntesDoEstorno(cx, idProduto, idLote, quantidade);
        Object idLorlanexRef = rs.getObject("id_lorlanex_ref");
        String idLorlanexLegado = rs.getString("id_snpgc");
        boolean possuiReferencia = possuiReferenciaLorlanex(idLorlanexRef, idLorlanexLegado);
        boolean estornoRegulatorio = possuiReferencia
                && deveRegistrarEstornoLorlanex(rs.getInt("pedido_status"), rs.getString("situacao_lorlanex"));
        // A pending adjustment needs both a regulatory reversal and a yes from the cancellation
        // result for this stock row id.
        boolean ajustePendente = estornoRegulatorio
                && resultado.exigeAjustePendente(rs.getInt("id_estoque"));
        // Referenced rows that do not need a regulatory reversal have their LORLANEX links cleared
        // and are flagged as a cancelled draft.
        if (possuiReferencia && !estornoRegulatorio) {
            marcarCancelamentoRascunho(cx, rs.getInt("id_estoque"));
        }

        // The new row has funcao 1 where sold rows have funcao 2, and its valor is the product's
        // current customedio, which is null when tbl_controleestoque has no row for the product.
        try (PreparedStatement psBatch = cx.prepareStatement(
                "insert into tbl_estoque (id_produto,funcao,quantidade,preco,precototal,id_pedido,valor, id_func, id_snpgc, "
                + "id_lote, id_lorlanex_ref, evento_lorlanex, id_estoque_origem_estorno, ajuste_lorlanex_pendente, "
                + "motivo_ajuste_lorlanex) values (?,1,?,?,?,?,(select customedio from tbl_controleestoque where id_produto = ?),?,?,?,?,?,?,?,?)")) {
            psBatch.setInt(1, idProduto);
            psBatch.setBigDecimal(2, quantidade);
            psBatch.setBigDecimal(3, rs.getBigDecimal("preco"));
            psBatch.setBigDecimal(4, rs.getBigDecimal("precototal"));
            psBatch.setInt(5, rs.getInt("id_pedido"));
            psBatch.setInt(6, idProduto);
            psBatch.setInt(7, idFuncionario);
            // LORLANEX references and the origin row id are copied only for a regulatory reversal;
            // otherwise they stay null.
            psBatch.setString(8, estornoRegulatorio ? idLorlanexLegado : null);
            psBatch.setObject(9, snapshotLote.idLote(), java.sql.Types.INTEGER);
            psBatch.setObject(10, estornoRegulatorio ? idLorlanexRef : null, java.sql.Types.INTEGER);
            // A regulatory reversal copies the sold row's evento, a referenced non-regulatory row
            // gets CANCELAMENTO_RASCUNHO, and an unreferenced row gets null.
            psBatch.setString(11, estornoRegulatorio ? rs.getString("evento_lorlanex")
                    : (possuiReferencia ? "CANCELAMENTO_RASCUNHO" : null));
            psBatch.setObject(12, estornoRegulatorio ? rs.getInt("id_estoque") : null, java.sql.Types.INTEGER);
            psBatch.setBoolean(13, ajustePendente);
            psBatch.setString(14, ajustePendente
                    ? "Venda original incluida em periodo LORLANEX enviado ou em processamento." : null);
            psBatch.executeUpdate();
        }
        ReposicaoLoteEstorno.corrigirAposEstorno(cx, snapshotLote);

        // The tbl_estorno row values the reversal at the sold row's precototal and records
        // idResponsavel, not idFuncionario, as its employee.
        if (registroEstorno) {
            try (PreparedStatement psEstorno = cx.prepareStatement(
                    "insert into tbl_estorno (id_pedido, id_produto, quantidade,valorestorno,id_funcionario,justificativa"
                    + ") values (?,?,?,?,?,'')")) {
                psEstorno.setInt(1, numeroPedido);
                psEstorno.setInt(2, rs.getInt("id_produto"));
                psEstorno.setBigDecimal(3, rs.getBigDecimal("quantidade"));
                psEstorno.setBigDecimal(4, rs.getBigDecimal("precototal"));
                psEstorno.setInt(5, idResponsavel);
                psEstorno.executeUpdate();
            }
        }
    }

    /**
     * Runs one reversal per locked sale row; rows inserted during the loop have funcao 1 and are
     * not in the result set already being read.
     */
    private void funcaoEstonaEstoque(Connection cx, boolean registroEstorno, int numeroPedido, int idFuncionario, int idResponsavel,
            PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado) throws SQLException {

        // Locks the sold stock rows and their order row for the rest of the transaction, in a
        // fixed product/id order. The LORLANEX record is matched by id_lorlanex_ref, or, when that is
        // null, by the legacy text id if it is all digits.
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT e.*, p.status AS pedido_status, s.situacao AS situacao_lorlanex FROM tbl_estoque e "
                + "JOIN tbl_pedido p ON p.id_pedido = e.id_pedido "
                + "LEFT JOIN tbl_lorlanex s ON s.id_lorlanex = e.id_lorlanex_ref "
                + "OR (e.id_lorlanex_ref IS NULL AND CASE WHEN btrim(e.id_snpgc) ~ '^[0-9]+$' THEN btrim(e.id_snpgc)::numeric ELSE NULL END = s.id_lorlanex) "
                + "WHERE e.id_pedido = ? AND e.funcao = 2 "
                + "ORDER BY e.id_produto, e.id_estoque FOR UPDATE OF e, p")) {
            ps.setInt(1, numeroPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    funcaoAuxiliarEstornoEstoque(cx, rs, registroEstorno, numeroPedido, idFuncionario, idResponsavel, resultado);
                }
            }
        }
    }

    /**
     * Sets status 7 and the responsible on the open order; unlike the billed path there is no
     * status guard, so the check in estornarProdutosAberto limits it, and stock rows keep their
     * id_pedido.
     */
    private void deletarTabelaEstoqueRegistroNaoUtilizado(Connection cx, int numeroPedido, int idResponsavel) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_pedido SET respdelete = ?, status = 7 WHERE id_pedido = ?;")) {
            ps.setInt(1, idResponsavel);
            ps.setInt(2, numeroPedido);
            ps.execute();
        }
    }

    /**
     * Status must be 2 here, so every referenced sale row is handled as a cancelled draft and none
     * as a regulatory reversal.
     */
    private void estornarProdutosAberto(Connection cx, int numeroPedido, int idFuncionario, int idResponsavel,
            boolean registroEstorno, boolean limparRascunhos) throws Exception {
        PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado = PoliticaCancelamentoLorlanex.validarCancelamento(cx, numeroPedido);
        if (resultado.statusPedido() != 2) {
            throw new IllegalStateException("Somente pedido aberto pode ser substituido ou cancelado. Status atual: "
                    + resultado.statusPedido());
        }
        // On substitution, deliveries are not cancelled; the order only has to have none
        // completed, and LORLANEX drafts are left alone.
        if (limparRascunhos) {
            CancelamentoPedidoEntrega.cancelarVinculadas(cx, numeroPedido, idFuncionario);
        } else {
            CancelamentoPedidoEntrega.validarSemEntregaRealizada(cx, numeroPedido);
        }

        funcaoEstonaEstoque(cx, registroEstorno, numeroPedido, idFuncionario, idResponsavel, resultado);
        deletarTabelaEstoqueRegistroNaoUtilizado(cx, numeroPedido, idResponsavel);
        // With limparRascunhos false, drafts released by marcarCancelamentoRascunho stay until any
        // later run of limparRascunhosLorlanexOrfaos, since that delete is global.
        if (limparRascunhos) {
            limparRascunhosLorlanexOrfaos(cx);
        }
    }

    /**
     * Cancels every open order in ascending id. Ids are collected and the cursor closed before any
     * order is processed; each order is validated again, and the first failure stops the loop with
     * earlier orders already processed on cx.
     */
    public void estornarProdutosAbertoTodos(Connection cx, int idFuncionario, int idResponsavel,
            boolean registroEstorno) throws Exception {
        ArrayList<Integer> pedidos = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_pedido FROM tbl_pedido WHERE status = 2 ORDER BY id_pedido");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                pedidos.add(rs.getInt("id_pedido"));
            }
        }
        for (Integer idPedido : pedidos) {
            estornarProdutosAberto(cx, idPedido, idFuncionario, idResponsavel, registroEstorno, true);
        }
    }

    /**
     * Removes LORLANEX drafts that no stock row still points to, either through id_lorlanex_ref or
     * through a numeric legacy id. It runs after the stock rows were unlinked or marked, so the
     * drafts they held become orphans.
     */
    private void limparRascunhosLorlanexOrfaos(Connection cx) throws SQLException {
        String sql = "DELETE FROM tbl_lorlanex s WHERE s.situacao = 'RASCUNHO' "
                + "AND NOT EXISTS (SELECT 1 FROM tbl_estoque e "
                + "WHERE e.id_lorlanex_ref = s.id_lorlanex "
                + "OR (e.id_lorlanex_ref IS NULL AND CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc::numeric ELSE NULL END = s.id_lorlanex))";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    /**
     * One cash flow row ready to be reinserted as its reversal: value already negated and operator
     * set to the one cancelling.
     */
    private class FluxocxObjeto {

        private int idOpcaopg;
        private BigDecimal valor;
        private int idPedido;
        private int idLanfluxocaixa;
        private int idCartaocredito;
        private int idFuncionario;

        public int getIdOpcaopg() {
            return idOpcaopg;
        }

        public void setIdOpcaopg(int idOpcaopg) {
            this.idOpcaopg = idOpcaopg;
        }

        public BigDecimal getValor() {
            return valor;
        }

        public void setValor(BigDecimal valor) {
            this.valor = valor;
        }

        public int getIdPedido() {
            return idPedido;
        }

        public void setIdPedido(int idPedido) {
            this.idPedido = idPedido;
        }

        public int getIdLanfluxocaixa() {
            return idLanfluxocaixa;
        }

        public void setIdLanfluxocaixa(int idLanfluxocaixa) {
            this.idLanfluxocaixa = idLanfluxocaixa;
        }

        public int getIdCartaocredito() {
            return idCartaocredito;
        }

        public void setIdCartaocredito(int idCartaocredito) {
            this.idCartaocredito = idCartaocredito;
        }

        public int getIdFuncionario() {
            return idFuncionario;
        }

        public void setIdFuncionario(int idFuncionario) {
            this.idFuncionario = idFuncionario;
        }
    }
}
