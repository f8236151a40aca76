/*
 * Records the settlement of a service order (OS) in one database transaction. Cash, card, bank and
 * post-paid amounts each become tbl_fluxocx rows. Each amount is split across the order's pedidos
 * by weight, and whatever the weights leave over is booked on the OS itself. finalizarPagamento
 * drives the fixed sequence on a single connection with autocommit off, so every insert and update
 * commits or rolls back together. destinos computes the split for every payment kind; card, bank
 * and post-paid payments also write installment, cheque and duplicata rows. Last, the pedidos and
 * the OS row are marked with status 3.
 */
package cadastro.os.PagarOs.dao;

import cadastro.os.PagarOs.model.ClienteCredito;
import cadastro.os.PagarOs.model.PagarOsEstado;
import cadastro.os.PagarOs.model.PedidoOsRateio;
import cadastro.os.PagarOs.model.TipoCliente;

import conexao.ConexaoBD;

import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.ParcelaPospago;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Persiste a liquidação de OS. Cada pagamento é rateado entre os pedidos conforme o peso de cada um;
 * o saldo remanescente fica diretamente na OS.
 */
public class PagarOsDAO {

    /**
     * Both client tables expose the same credito and limite columns, so one result-reading path in
     * carregarCliente serves PF and PJ.
     */
    private static final String SQL_CLIENTE_PF = "SELECT credito, limite FROM tbl_clientepf WHERE id_clientepf = ?";

    private static final String SQL_CLIENTE_PJ = "SELECT credito, limite FROM tbl_clientepj WHERE id_clientepj = ?";

    /**
     * Status is fixed at 1 for every cash-flow row. RETURNING hands back the new id_fluxocx, which
     * inserirFluxo reads with executeQuery and inserirCheque uses to link cheque rows.
     */
    private static final String SQL_INSERIR_FLUXO_CAIXA = """
            INSERT INTO tbl_fluxocx
                (status, id_opcaopg, valor, id_funcionario, id_os, id_pedido,
                 id_cliente, texto, id_cartaocredito, vencimento)
            VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            RETURNING id_fluxocx
            """;

    /**
     * Package-level read access to the SQL text; the constants themselves stay private and final.
     */
    static String sqlClientePF() {
        return SQL_CLIENTE_PF;
    }

    static String sqlClientePJ() {
        return SQL_CLIENTE_PJ;
    }

    static String sqlInserirFluxoCaixa() {
        return SQL_INSERIR_FLUXO_CAIXA;
    }

    /**
     * Resolves the client kind from the id alone and returns ClienteCredito.naoIdentificado
     * without touching the database when it is NAO_IDENTIFICADO. A missing row falls through to
     * the same fallback. So does any exception, including a NumberFormatException from parseInt,
     * which is only printed.
     */
    public ClienteCredito carregarCliente(String idCliente) {
        TipoCliente tipoCliente = TipoCliente.porId(idCliente);
        if (tipoCliente == TipoCliente.NAO_IDENTIFICADO) {
            return ClienteCredito.naoIdentificado(idCliente);
        }

        // Any identified type other than PF reads from the PJ table.
        String sql = tipoCliente == TipoCliente.PF ? SQL_CLIENTE_PF : SQL_CLIENTE_PJ;
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {

            ps.setInt(1, Integer.parseInt(idCliente));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return criarCliente(
                            idCliente,
                            tipoCliente,
                            rs.getBigDecimal("limite"),
                            rs.getBigDecimal("credito")
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ClienteCredito.naoIdentificado(idCliente);
    }

    /**
     * The parameter order is limite before credito, the reverse of the SELECT column order;
     * carregarCliente passes them in this order.
     */
    static ClienteCredito criarCliente(
            String idCliente,
            TipoCliente tipoCliente,
            BigDecimal limiteCredito,
            BigDecimal credito
    ) {
        return new ClienteCredito(idCliente, tipoCliente, limiteCredito, credito);
    }

    public void finalizarPagamento(
            PagarOsEstado estado,
            ClienteCredito cliente,
            List<PedidoOsRateio> pedidos,
            int idFuncionario,
            String xmlOs
    ) throws SQLException {
        // Parsed before a connection is opened, so an invalid OS id fails with SQLException and
        // nothing is written.
        int idOs = inteiroObrigatorio(estado.getIdOs(), "OS");

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Captured so the finally block can restore the connection's original mode after
            // commit or rollback.
            boolean autoCommitOriginal = cx.getAutoCommit();
            cx.setAutoCommit(false);
            // Payments are persisted before atualizarPedidos and atualizarOs. atualizarOs throws
            // when the OS row is missing, so a bad id rolls back every fluxo, cheque, card and
            // duplicata row written earlier in this try.
            try {
                persistirDinheiro(cx, estado, pedidos, idFuncionario, idOs);
                persistirCartoes(cx, estado, pedidos, idFuncionario, idOs);
                persistirBancos(cx, estado, pedidos, idFuncionario, idOs);
                persistirPospago(cx, estado, cliente, pedidos, idFuncionario, idOs);
                atualizarPedidos(cx, pedidos);
                atualizarOs(cx, estado, idOs, xmlOs);
                cx.commit();
            } catch (Exception e) {
                // Any exception, checked or runtime, undoes the whole payment. SQLExceptions are
                // rethrown unchanged and anything else is wrapped so callers only handle
                // SQLException.
                cx.rollback();
                if (e instanceof SQLException sqlException) throw sqlException;
                throw new SQLException("Falha ao finalizar o pagamento da OS.", e);
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        }
    }

    /**
     * Cash uses payment option 1 with no client, text, card or due date. A null or zero amount
     * produces no destinations, so no row is inserted.
     */
    private void persistirDinheiro(
            Connection cx,
            PagarOsEstado estado,
            List<PedidoOsRateio> pedidos,
            int idFuncionario,
            int idOs
    ) throws SQLException {
        inserirFluxosRateados(
                cx,
                estado.getDinheiroReal(),
                pedidos,
                idFuncionario,
                idOs,
                1,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Card payments use option 2. Each detailed payment carries its own card group, note and sale
     * date, and also writes per-installment rows. Any part of the card total not covered by
     * detailed payments is booked without detail.
     */
    private void persistirCartoes(
            Connection cx,
            PagarOsEstado estado,
            List<PedidoOsRateio> pedidos,
            int idFuncionario,
            int idOs
    ) throws SQLException {
        BigDecimal detalhado = BigDecimal.ZERO;
        for (PagarCartaoResultado pagamento : estado.getPagamentosCartao()) {
            // Null, empty or non-positive payments are skipped and do not count toward the
            // detailed total.
            if (pagamento == null || pagamento.getValor() == null || pagamento.getValor().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            ListCartaoXML detalhe = pagamento.getCartaoList();
            // A blank or non-numeric card group id becomes null instead of failing, so the row is
            // still written with a NULL id_cartaocredito.
            Integer idCartao = detalhe == null ? null : inteiroOpcional(detalhe.getIdGrupocartao());
            String texto = detalhe == null ? null : detalhe.getObserCartao();
            Date vencimento = detalhe == null ? null : dataSql(detalhe.getDataVendCartao());

            inserirFluxosRateados(
                    cx,
                    pagamento.getValor(),
                    pedidos,
                    idFuncionario,
                    idOs,
                    2,
                    null,
                    texto,
                    idCartao,
                    vencimento
            );
            persistirParcelasCartao(cx, pagamento, pedidos, idOs);
            detalhado = detalhado.add(pagamento.getValor());
        }

        // Example: card total 100 with detailed payments of 60 leaves 40, which is split again by
        // weight. If the detailed sum reaches or exceeds the total, no extra row is written.
        BigDecimal restante = estado.getCartao().subtract(detalhado);
        if (restante.compareTo(BigDecimal.ZERO) > 0) {
            inserirFluxosRateados(
                    cx,
                    restante,
                    pedidos,
                    idFuncionario,
                    idOs,
                    2,
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Bank payments use option 9. They call inserirFluxo per destination instead of
     * inserirFluxosRateados because each fluxo id is needed to link its cheque row.
     */
    private void persistirBancos(
            Connection cx,
            PagarOsEstado estado,
            List<PedidoOsRateio> pedidos,
            int idFuncionario,
            int idOs
    ) throws SQLException {
        BigDecimal detalhado = BigDecimal.ZERO;
        for (PagarBancoRetorno pagamento : estado.getPagamentosBanco()) {
            if (pagamento == null || pagamento.getValor() == null || pagamento.getValor().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            List<DestinoPagamento> destinos = destinos(estadoValor(pagamento.getValor()), pedidos, idOs);
            for (DestinoPagamento destino : destinos) {
                int idFluxo = inserirFluxo(
                        cx,
                        9,
                        destino.valor(),
                        idFuncionario,
                        destino.idOs(),
                        destino.idPedido(),
                        null,
                        pagamento.getObservacao(),
                        null,
                        dataSql(pagamento.getData())
                );
                // One cheque row per destination, so a payment split across two pedidos and the OS
                // yields three cheque rows, each carrying its share.
                inserirCheque(cx, pagamento, destino, idFluxo);
            }
            detalhado = detalhado.add(pagamento.getValor());
        }

        // Same remainder rule as for cards: only a positive gap between the bank total and the
        // detailed payments is booked, without bank or date.
        BigDecimal restante = estado.getBanco().subtract(detalhado);
        if (restante.compareTo(BigDecimal.ZERO) > 0) {
            inserirFluxosRateados(
                    cx,
                    restante,
                    pedidos,
                    idFuncionario,
                    idOs,
                    9,
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Post-paid amounts use option 12 and record the client id on each fluxo row. Each detailed
     * payment also writes its duplicatas. The client's credito is then raised by the whole
     * post-paid total.
     */
    private void persistirPospago(
            Connection cx,
            PagarOsEstado estado,
            ClienteCredito cliente,
            List<PedidoOsRateio> pedidos,
            int idFuncionario,
            int idOs
    ) throws SQLException {
        // With no post-paid amount, an unidentified client is accepted and nothing here runs.
        if (estado.getPospago().compareTo(BigDecimal.ZERO) <= 0) return;
        // Thrown as SQLException so finalizarPagamento rolls back everything already inserted in
        // this transaction.
        if (cliente == null || cliente.getTipoCliente() == TipoCliente.NAO_IDENTIFICADO) {
            throw new SQLException("Cliente do pagamento pós-pago não identificado.");
        }

        int idCliente = inteiroObrigatorio(cliente.getIdCliente(), "cliente");
        BigDecimal detalhado = BigDecimal.ZERO;

        for (ResultadoPospago pagamento : estado.getPagamentosPospago()) {
            if (pagamento == null || pagamento.getValorRecebido() == null
                    || pagamento.getValorRecebido().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            inserirFluxosRateados(
                    cx,
                    pagamento.getValorRecebido(),
                    pedidos,
                    idFuncionario,
                    idOs,
                    12,
                    idCliente,
                    pagamento.getObservacao(),
                    null,
                    null
            );
            // Duplicatas are not split by pedido; they reference only the OS.
            inserirDuplicatas(cx, pagamento, cliente, idOs);
            detalhado = detalhado.add(pagamento.getValorRecebido());
        }

        BigDecimal restante = estado.getPospago().subtract(detalhado);
        if (restante.compareTo(BigDecimal.ZERO) > 0) {
            inserirFluxosRateados(
                    cx,
                    restante,
                    pedidos,
                    idFuncionario,
                    idOs,
                    12,
                    idCliente,
                    null,
                    null,
                    null
            );
        }

        // Uses the full post-paid total, not the detailed sum, so the remainder booked above is
        // counted as well.
        atualizarCreditoCliente(cx, cliente, estado.getPospago());
    }

    /**
     * Writes one fluxo row per destination returned by destinos, each with the same option,
     * client, text, card and due date.
     */
    private void inserirFluxosRateados(
            Connection cx,
            BigDecimal valor,
            List<PedidoOsRateio> pedidos,
            int idFuncionario,
            int idOs,
            int idOpcaoPagamento,
            Integer idCliente,
            String texto,
            Integer idCartao,
            Date vencimento
    ) throws SQLException {
        for (DestinoPagamento destino : destinos(estadoValor(valor), pedidos, idOs)) {
            inserirFluxo(
                    cx,
                    idOpcaoPagamento,
                    destino.valor(),
                    idFuncionario,
                    destino.idOs(),
                    destino.idPedido(),
                    idCliente,
                    texto,
                    idCartao,
                    vencimento
            );
        }
    }

    /**
     * Runs on the caller's connection and transaction; the only statement closed here is its own.
     */
    public static int inserirFluxo(
            Connection cx,
            int idOpcaoPagamento,
            BigDecimal valor,
            int idFuncionario,
            Integer idOs,
            Integer idPedido,
            Integer idCliente,
            String texto,
            Integer idCartao,
            Date vencimento
    ) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(SQL_INSERIR_FLUXO_CAIXA)) {
            ps.setInt(1, idOpcaoPagamento);
            ps.setBigDecimal(2, valor);
            ps.setInt(3, idFuncionario);
            setInteiroOuNulo(ps, 4, idOs);
            setInteiroOuNulo(ps, 5, idPedido);
            setInteiroOuNulo(ps, 6, idCliente);
            ps.setString(7, texto);
            setInteiroOuNulo(ps, 8, idCartao);
            // The due date is bound with an explicit DATE type when absent; the integer columns
            // get the same treatment through setInteiroOuNulo.
            if (vencimento == null) ps.setNull(9, java.sql.Types.DATE);
            else ps.setDate(9, vencimento);

            try (ResultSet rs = ps.executeQuery()) {
                // With RETURNING, a successful insert yields exactly one row. An empty result is
                // treated as a failure so callers never receive an invalid id.
                if (!rs.next()) throw new SQLException("O lançamento financeiro da OS não retornou o identificador.");
                return rs.getInt("id_fluxocx");
            }
        }
    }

    /**
     * The cheque amount is the destination's share, not the full payment. The payment observation
     * fills donocheque, the same text stored as the fluxo row's texto.
     */
    private void inserirCheque(
            Connection cx,
            PagarBancoRetorno pagamento,
            DestinoPagamento destino,
            int idFluxo
    ) throws SQLException {
        String sql = """
                INSERT INTO tbl_cheque
                    (banco, valor, donocheque, data, id_os, id_pedido, id_fluxocx)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, pagamento.getBanco());
            ps.setBigDecimal(2, destino.valor());
            ps.setString(3, pagamento.getObservacao());
            ps.setDate(4, dataSql(pagamento.getData()));
            setInteiroOuNulo(ps, 5, destino.idOs());
            setInteiroOuNulo(ps, 6, destino.idPedido());
            ps.setInt(7, idFluxo);
            ps.executeUpdate();
        }
    }

    /**
     * Each installment's gross value is split again by weight, so installment rows line up with
     * the fluxo rows of the same pedidos and OS. Installments without a gross value are skipped.
     */
    private void persistirParcelasCartao(
            Connection cx,
            PagarCartaoResultado pagamento,
            List<PedidoOsRateio> pedidos,
            int idOs
    ) throws SQLException {
        if (pagamento.getListaCartao() == null) return;

        for (ListCartao parcela : pagamento.getListaCartao()) {
            if (parcela == null || parcela.getValorBruto() == null) continue;
            for (DestinoPagamento destino : destinos(parcela.getValorBruto(), pedidos, idOs)) {
                inserirParcelaCartao(cx, parcela, destino);
            }
        }
    }

    /**
     * The gross share comes straight from the destination. The net value is scaled by that share's
     * weight within the installment; the taxa is copied whole. The row is stamped with now() as
     * lancamento and ok = 0.
     */
    public static void inserirParcelaCartao(
            Connection cx,
            ListCartao parcela,
            DestinoPagamento destino
    ) throws SQLException {
        String sql = """
                INSERT INTO tbl_fluxocartao
                    (valor, id_grupocartao, taxa, valorliquido, forma, lancamento,
                     vencimento, ok, texto, id_os, id_pedido)
                VALUES (?, ?, ?, ?, ?, now(), ?, 0, ?, ?, ?)
                """;

        // A zero gross value sets the weight to zero instead of dividing by zero. Example: gross
        // 100, net 97, destination 60 gives weight 0.6 and a net share of 58.2. DECIMAL32 keeps
        // seven significant digits.
        BigDecimal pesoDestino = parcela.getValorBruto().compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : destino.valor().divide(parcela.getValorBruto(), MathContext.DECIMAL32);

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, destino.valor());
            setInteiroOuNulo(ps, 2, inteiroOpcional(parcela.getMaquina()));
            ps.setBigDecimal(3, estadoValor(parcela.getTaxa()));
            ps.setBigDecimal(4, estadoValor(parcela.getValorLiquido()).multiply(pesoDestino));
            ps.setString(5, parcela.getFormaPagamento());
            ps.setDate(6, dataSql(parcela.getDataVencimento()));
            ps.setString(7, parcela.getObs());
            setInteiroOuNulo(ps, 8, destino.idOs());
            setInteiroOuNulo(ps, 9, destino.idPedido());
            ps.executeUpdate();
        }
    }

    /**
     * Writes one duplicata per installment with status 1, multa 0 and an empty xml. The client
     * column is picked from the client type; installments with no value are skipped.
     */
    private void inserirDuplicatas(
            Connection cx,
            ResultadoPospago pagamento,
            ClienteCredito cliente,
            int idOs
    ) throws SQLException {
        if (pagamento.getParcelas() == null) return;

        // The column name comes from one of two fixed literals, never from input, before it is
        // concatenated into the SQL.
        String colunaCliente = cliente.getTipoCliente() == TipoCliente.PF ? "id_clientepf" : "id_clientepj";
        String sql = "INSERT INTO tbl_duplicata (" + colunaCliente
                + ", status, vencimento, valor, obs, multa, id_os, parcela, xml) VALUES (?, 1, ?, ?, ?, 0, ?, ?, '')";

        int idCliente = inteiroObrigatorio(cliente.getIdCliente(), "cliente");
        for (ParcelaPospago parcela : pagamento.getParcelas()) {
            if (parcela == null || parcela.getValor() == null) continue;
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setInt(1, idCliente);
                // A missing due date is passed as a null date. A missing installment number is
                // stored as an empty string.
                ps.setDate(2, parcela.getVencimento() == null ? null : Date.valueOf(parcela.getVencimento()));
                ps.setBigDecimal(3, parcela.getValor());
                ps.setString(4, pagamento.getObservacao());
                ps.setInt(5, idOs);
                ps.setString(6, parcela.getParcela() == null ? "" : String.valueOf(parcela.getParcela()));
                ps.executeUpdate();
            }
        }
    }

    /**
     * COALESCE treats a NULL stored credit as zero, so a client with no credit and a post-paid
     * total of 50 ends with 50.
     */
    private void atualizarCreditoCliente(Connection cx, ClienteCredito cliente, BigDecimal valor) throws SQLException {
        String tabela = cliente.getTipoCliente() == TipoCliente.PF ? "tbl_clientepf" : "tbl_clientepj";
        String colunaId = cliente.getTipoCliente() == TipoCliente.PF ? "id_clientepf" : "id_clientepj";
        String sql = "UPDATE " + tabela + " SET credito = COALESCE(credito, 0) + ? WHERE " + colunaId + " = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, valor);
            ps.setInt(2, inteiroObrigatorio(cliente.getIdCliente(), "cliente"));
            ps.executeUpdate();
        }
    }

    /**
     * All pedidos go to status 3 in one batch. An unparseable pedido id throws before executeBatch
     * runs, which rolls back the transaction.
     */
    private void atualizarPedidos(Connection cx, List<PedidoOsRateio> pedidos) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_pedido SET status = 3 WHERE id_pedido = ?")) {
            for (PedidoOsRateio pedido : pedidos) {
                ps.setInt(1, inteiroObrigatorio(pedido.getIdPedido(), "pedido"));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Stamps the OS with status 3 and now(). It stores the net value as pg, the total to receive
     * as valorbruto, the per-kind totals and the XML in impressao.
     */
    private void atualizarOs(
            Connection cx,
            PagarOsEstado estado,
            int idOs,
            String xmlOs
    ) throws SQLException {
        String sql = """
                UPDATE tbl_os SET status = 3, datahora = now(), pg = ?, desconto = ?,
                    dinheiro = ?, cartaod = ?, cheque = ?, pospago = ?, valorbruto = ?, impressao = ?
                WHERE id_os = ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, estado.getValorLiquidoOs());
            ps.setBigDecimal(2, estado.getDesconto());
            ps.setBigDecimal(3, estado.getDinheiroReal());
            ps.setBigDecimal(4, estado.getCartao());
            ps.setBigDecimal(5, estado.getBanco());
            ps.setBigDecimal(6, estado.getPospago());
            ps.setBigDecimal(7, estado.getValorTotalAReceber());
            ps.setString(8, xmlOs);
            ps.setInt(9, idOs);
            // Exactly one updated row is required; zero means the OS id does not exist, and the
            // exception rolls back the payment.
            if (ps.executeUpdate() != 1) throw new SQLException("OS " + idOs + " não encontrada para finalizar.");
        }
    }

    /**
     * Each pedido receives valor × peso and is kept only when the share is positive. Whatever is
     * left goes to a destination for the OS. Example: valor 100 with weights 0.5 and 0.3 gives 50
     * and 30 to the pedidos and 20 to the OS. Weights summing to 1 or more leave no OS
     * destination. No rounding is applied, so shares keep the combined scale of valor and peso.
     */
    static List<DestinoPagamento> destinos(
            BigDecimal valor,
            List<PedidoOsRateio> pedidos,
            int idOs
    ) {
        List<DestinoPagamento> destinos = new ArrayList<>();
        BigDecimal distribuido = BigDecimal.ZERO;

        for (PedidoOsRateio pedido : pedidos) {
            // A null amount or null weight counts as zero, which drops that pedido from the split.
            BigDecimal valorPedido = estadoValor(valor).multiply(estadoValor(pedido.getPeso()));
            if (valorPedido.compareTo(BigDecimal.ZERO) > 0) {
                destinos.add(new DestinoPagamento(null, inteiroOpcional(pedido.getIdPedido()), valorPedido));
                distribuido = distribuido.add(valorPedido);
            }
        }

        BigDecimal valorOs = estadoValor(valor).subtract(distribuido);
        if (valorOs.compareTo(BigDecimal.ZERO) > 0) {
            destinos.add(new DestinoPagamento(idOs, null, valorOs));
        }
        return destinos;
    }

    /**
     * Null, blank or non-numeric ids become a SQLException naming the field. Inside
     * finalizarPagamento this leads to a rollback.
     */
    private static int inteiroObrigatorio(String valor, String campo) throws SQLException {
        Integer numero = inteiroOpcional(valor);
        if (numero == null) throw new SQLException("Identificador de " + campo + " inválido: " + valor);
        return numero;
    }

    /**
     * Surrounding whitespace is trimmed. Blank and unparseable text both yield null instead of
     * throwing.
     */
    private static Integer inteiroOpcional(String valor) {
        try {
            return valor == null || valor.isBlank() ? null : Integer.valueOf(valor.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void setInteiroOuNulo(PreparedStatement ps, int indice, Integer valor) throws SQLException {
        if (valor == null) ps.setNull(indice, java.sql.Types.INTEGER);
        else ps.setInt(indice, valor);
    }

    /**
     * Both overloads map null to null so callers can bind optional dates directly.
     */
    private static Date dataSql(java.util.Date data) {
        return data == null ? null : new Date(data.getTime());
    }

    private static Date dataSql(LocalDate data) {
        return data == null ? null : Date.valueOf(data);
    }

    /**
     * Treats a missing amount as zero so arithmetic and comparisons never see null.
     */
    private static BigDecimal estadoValor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * destinos fills either idOs or idPedido, never both: pedido shares carry a null OS id and the
     * remainder carries a null pedido id.
     */
    public record DestinoPagamento(Integer idOs, Integer idPedido, BigDecimal valor) {}
}
