/*
 * Loads, reports and commits the closing of one cashier's till, working on the tbl_fluxocx
 * cash-flow rows of a single operator and their related tables. carrega fills a
 * FechamentoCaixaObjeto from that operator's still-open rows in a fixed order: opening, sales by
 * payment type, cash refunds, store credit, receivables, withdrawals and top-ups. The relatorio*
 * methods return LinhaTabela rows for the detail screens. fecharcx writes the closing in one
 * transaction: it inserts the tbl_fechamentocx row, moves every open flow row to a closed status
 * stamped with the new id, stores an XML snapshot built by criaXML, may queue an outbox event, and
 * resets stock flags. Because the open rows are found by status and id_funcionario alone, after a
 * commit those status-based queries return nothing for the operator until new movements are
 * recorded.
 */
package operacional.fechamentoCX.dao;

import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Valor;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;

import core.permissao.Modulos;

import impressao.caixa.DemonstrativoCaixaObjeto;
import impressao.caixa.DescricaoDemonstrativoCaixa;
import impressao.caixa.FechamentoCaixaObjeto;
import impressao.caixa.FechamentoObjeto;
import impressao.caixa.ResumoObjeto;
import impressao.caixa.xmlFaturamentoDeletado;
import impressao.caixa.xmlFechamentoCx;
import impressao.caixa.xmlProdutos;
import impressao.caixa.xmlProdutosDeletado;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import operacional.OperacionalContext;
import operacional.caixa.model.StatusCaixa;
import operacional.fechamentoCX.model.TipoDeFechamento;

import relatorio.fechamentocaixa.detalhe.model.LinhaTabela;

/**
 * Public methods open their own connection from ConexaoBD and close it with try-with-resources.
 * The package-private static helpers take a Connection that the caller owns and must close.
 */
public class FechamentoCaixaDAO {

    /**
     * Immutable carrier for the fifteen figures that are written both to tbl_fechamentocx and to
     * the outbox event. The d* fields hold amounts computed from the movements, f* hold amounts
     * the operator informed and q* hold the shortfall ("quebra") per payment type. The cheque
     * fields carry the bank-transfer figures, and the cartao fields carry the debit-card figures.
     */
    static final class ValoresFechamento {
        private final BigDecimal dPosPago;
        private final BigDecimal dCheque;
        private final BigDecimal dCartao;
        private final BigDecimal dDinheiro;
        private final BigDecimal fCheque;
        private final BigDecimal fCartao;
        private final BigDecimal fDinheiro;
        private final BigDecimal qCheque;
        private final BigDecimal qCartao;
        private final BigDecimal qDinheiro;
        private final BigDecimal dCredito;
        private final BigDecimal dVr;
        private final BigDecimal fCredito;
        private final BigDecimal fVr;
        private final BigDecimal qCredito;
        private final BigDecimal qVr;

        /**
         * Every argument is a BigDecimal, so swapping two positions still compiles and silently
         * stores a figure in the wrong column. The order here must match the call in
         * valoresParaInsercao.
         */
        ValoresFechamento(BigDecimal dPosPago, BigDecimal dCheque, BigDecimal dCartao, BigDecimal dDinheiro,
                BigDecimal fCheque, BigDecimal fCartao, BigDecimal fDinheiro, BigDecimal qCheque, BigDecimal qCartao,
                BigDecimal qDinheiro, BigDecimal dCredito, BigDecimal dVr,
                BigDecimal fCredito, BigDecimal fVr, BigDecimal qCredito, BigDecimal qVr) {
            this.dPosPago = dPosPago;
            this.dCheque = dCheque;
            this.dCartao = dCartao;
            this.dDinheiro = dDinheiro;
            this.fCheque = fCheque;
            this.fCartao = fCartao;
            this.fDinheiro = fDinheiro;
            this.qCheque = qCheque;
            this.qCartao = qCartao;
            this.qDinheiro = qDinheiro;
            this.dCredito = dCredito;
            this.dVr = dVr;
            this.fCredito = fCredito;
            this.fVr = fVr;
            this.qCredito = qCredito;
            this.qVr = qVr;
        }

        BigDecimal dPosPago() { return dPosPago; }
        BigDecimal dCheque() { return dCheque; }
        BigDecimal dCartao() { return dCartao; }
        BigDecimal dDinheiro() { return dDinheiro; }
        BigDecimal fCheque() { return fCheque; }
        BigDecimal fCartao() { return fCartao; }
        BigDecimal fDinheiro() { return fDinheiro; }
        BigDecimal qCheque() { return qCheque; }
        BigDecimal qCartao() { return qCartao; }
        BigDecimal qDinheiro() { return qDinheiro; }
        BigDecimal dCredito() { return dCredito; }
        BigDecimal dVr() { return dVr; }
        BigDecimal fCredito() { return fCredito; }
        BigDecimal fVr() { return fVr; }
        BigDecimal qCredito() { return qCredito; }
        BigDecimal qVr() { return qVr; }

    }

    /**
     * Reads the demonstrativo and informed/quebra objects once, so that fecharcx and
     * enfileirarFechamentoMultiloja bind identical numbers. Each getter's value is passed through
     * unchanged, including null. Both getDemonsCaixa and getFechamento must be non-null, or this
     * throws a NullPointerException.
     */
    static ValoresFechamento valoresParaInsercao(FechamentoCaixaObjeto fechamentoCaixa) {
        DemonstrativoCaixaObjeto demons = fechamentoCaixa.getDemonsCaixa();
        FechamentoObjeto fecho = fechamentoCaixa.getFechamento();
        return new ValoresFechamento(
                demons.getPosPago(),
                demons.getTransfBancaria(),
                demons.getDebito(),
                demons.getDinheiro(),

                fecho.getTransfBancariaInf(),
                fecho.getDebitoInf(),
                fecho.getDinheiroInf(),

                fecho.getTransfBancariaQuebra(),
                fecho.getDebitoQuebra(),
                fecho.getDinheiroQuebra(),

                demons.getCredito(),
                demons.getVrva(),
                fecho.getCreditoInf(),
                fecho.getVrInf(),

                fecho.getCreditoQuebra(),
                fecho.getVrQuebra()
        );
    }

    /**
     * Gross sales per sale: one row per (id_pedido, id_os) pair of the operator, summing status 1
     * and 6 flow values. The NOT EXISTS leaves out any pedido that is the refund order
     * (id_pedido_estorno) of a concluded cash refund, so refunded cash is not counted as revenue.
     * The date prefers the OS time, then the pedido time, then the flow time. Rows with no match
     * in any of the three sort first or last, depending on how the database orders nulls.
     */
    static final String SQL_FATURAMENTO_BRUTO = """
        SELECT f.id_pedido,
               f.id_os,
               SUM(f.valor) AS total,
               COALESCE(MAX(os.datahora), MAX(p.datahora), MAX(f.datahora)) AS datahora
          FROM tbl_fluxocx f
          LEFT JOIN tbl_pedido p ON p.id_pedido = f.id_pedido
          LEFT JOIN tbl_os os ON os.id_os = f.id_os
         WHERE f.status IN (1, 6)
           AND f.id_funcionario = ?
           AND NOT EXISTS (
               SELECT 1
                 FROM tbl_devolucao d
                WHERE d.id_pedido_estorno = f.id_pedido
                  AND d.situacao = 'CONCLUIDA'
                  AND d.tipo_ressarcimento = 'DINHEIRO'
           )
         GROUP BY f.id_pedido, f.id_os
         ORDER BY datahora, f.id_pedido, f.id_os
        """;

    /**
     * Concluded cash refunds handled by this operator whose refund order was paid in cash
     * (id_opcaopg 1) with a status-1 flow row between the till opening and now. It is bound with
     * the operator id twice and the opening timestamp third. carregarEstornoDinheiro repeats the
     * same filter in order to sum it.
     */
    static final String SQL_ESTORNO_DINHEIRO_DO_CAIXA = """
        SELECT d.id_pedido_original, d.datahora, d.valor_total
          FROM tbl_devolucao d
         WHERE d.situacao = 'CONCLUIDA'
           AND d.tipo_ressarcimento = 'DINHEIRO'
           AND d.id_funcionario_operador = ?
           AND EXISTS (
               SELECT 1
                 FROM tbl_fluxocx f
                WHERE f.id_pedido = d.id_pedido_estorno
                  AND f.id_funcionario = ?
                  AND f.id_opcaopg = 1
                  AND f.status = 1
                  AND f.datahora >= ?
                  AND f.datahora < CURRENT_TIMESTAMP
           )
         ORDER BY d.datahora
        """;

    /**
     * Store-credit usage per order since the opening. Usage movements are stored as negative
     * values, so negating the sum gives a positive amount: movements of -30 and -20 for one order
     * yield 50. HAVING drops orders whose movements cancel out, for example -30 and +30.
     */
    static final String SQL_CREDITO_LOJA_DO_CAIXA = """
        SELECT id_pedido_utilizacao, MAX(datahora) AS datahora,
               -SUM(valor) AS total
          FROM tbl_cliente_credito_movimento
         WHERE id_funcionario = ?
           AND id_pedido_utilizacao IS NOT NULL
           AND datahora >= ?
           AND datahora < CURRENT_TIMESTAMP
         GROUP BY id_pedido_utilizacao
        HAVING SUM(valor) <> 0
         ORDER BY id_pedido_utilizacao
        """;

    /**
     * Opens a connection, delegates to consultarFaturamentoBruto, and closes the connection even
     * if the query throws.
     */
    public ObservableList<LinhaTabela> relatorioFaturamentoBruto(int idOperadorCx) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return consultarFaturamentoBruto(cx, idOperadorCx);
        }
    }

    /**
     * Builds one LinhaTabela per grouped sale, in the SQL order. An empty result gives an empty
     * list, never null.
     */
    static ObservableList<LinhaTabela> consultarFaturamentoBruto(Connection cx, int idOperadorCx) throws SQLException {
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        try (PreparedStatement ps = cx.prepareStatement(SQL_FATURAMENTO_BRUTO)) {
            ps.setInt(1, idOperadorCx);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The COALESCE can still produce null when none of the three tables has a
                    // time, so the conversion is guarded here instead of calling toLocalDateTime
                    // directly.
                    Timestamp dataHora = rs.getTimestamp("datahora");
                    dados.add(new LinhaTabela(
                            referenciaVenda(rs.getString("id_pedido"), rs.getString("id_os")),
                            dataHora == null ? null : dataHora.toLocalDateTime(),
                            rs.getBigDecimal("total")));
                }
            }
        }
        return dados;
    }

    /**
     * OS numbers take precedence and get a spaced prefix: id_os "15" gives "OS 15", whatever
     * id_pedido holds. A blank or null value on both sides yields "-".
     */
    private static String referenciaVenda(String idPedido, String idOs) {
        if (idOs != null && !idOs.isBlank()) {
            return "OS " + idOs;
        }
        if (idPedido != null && !idPedido.isBlank()) {
            return idPedido;
        }
        return "-";
    }

    /**
     * Status 1 flow rows paid on crediário (id_opcaopg 12) for the operator, labelled through
     * carregarTabela.
     */
    public ObservableList<LinhaTabela> relatorioVendaCrediario(int idOperadorCx) throws Exception {
        String SQL_COMPLEMENTAR = "  WHERE status = " + 1 + " AND id_opcaopg = " + 12 + // Crediário
                "  AND id_funcionario = " + idOperadorCx + " ORDER BY datahora";
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        try (Connection cx = new ConexaoBD().conexao_2) {
            dados.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return dados;
    }

    /**
     * Lists the opening float first, then every top-up (status 12) in time order.
     */
    public ObservableList<LinhaTabela> relatorioTrocoCaixa(int idOperadorCx) throws Exception {
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT datahora, valor FROM tbl_fluxocx "
                    + "WHERE status = ? AND tbl_fluxocx.id_funcionario = ?");
            // status 2 significa abertura de caixa
            ps.setInt(1, 2);
            ps.setInt(2, idOperadorCx);
            ResultSet rs = ps.executeQuery();
            // Only the first opening row is read. If more than one status-2 row exists for the
            // operator, the others are left out of this list.
            if (rs.next()) {
                dados.add(new LinhaTabela("Abertura de caixa", rs.getTimestamp("datahora").toLocalDateTime(), rs.getBigDecimal("valor")));
            }
            PreparedStatement ps2 = cx.prepareStatement("SELECT datahora, valor FROM tbl_fluxocx "
                    + "WHERE status = ? AND tbl_fluxocx.id_funcionario = ? ORDER BY datahora");
            // Como pode haver mais de um status 12 na tabela se ele fizer mais de 1 reforço, 
            // eu preciso colocar um while, se eu colocar apenas um IF ele traz só 1 registro e descarta os outros.
            ps2.setInt(1, 12);
            ps2.setInt(2, idOperadorCx);
            ResultSet rs2 = ps2.executeQuery();
            while (rs2.next()) {
                dados.add(new LinhaTabela("Reforço de Caixa", rs2.getTimestamp("datahora").toLocalDateTime(), rs2.getBigDecimal("valor")));
            }
        }
        return dados;
    }

    /**
     * Receivables (status 8) of every payment type for the operator, in time order.
     */
    public ObservableList<LinhaTabela> relatorioRecPospago(int idOperadorCx) throws Exception {
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        String SQL_COMPLEMENTAR = " WHERE status = " + 8 + " AND  id_funcionario = " + idOperadorCx + " ORDER BY datahora";
        try (Connection cx = new ConexaoBD().conexao_2) {
            dados.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return dados;
    }

    /**
     * Receivables paid at the bank come first, with the fixed label "REC. Pospago" and no
     * particular order. Sales paid at the bank (status 1, id_opcaopg 9) follow in time order.
     */
    public ObservableList<LinhaTabela> relatorioBanco(int idOperadorCx) throws Exception {
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        String SQL_COMPLEMENTAR = " WHERE status = " + 1 + " AND id_opcaopg = " + 9 + // Pago no banco
                " AND id_funcionario = " + idOperadorCx + " ORDER BY datahora";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT datahora, valor from tbl_fluxocx "
                    + " WHERE status = ? "
                    + " AND  id_opcaopg = ? AND tbl_fluxocx.id_funcionario = ?");
            ps.setInt(1, 8);// Status 8=Recebimento
            ps.setInt(2, 9);// 9= Banco
            ps.setInt(3, idOperadorCx);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                dados.add(new LinhaTabela("REC. Pospago",
                        rs.getTimestamp("datahora").toLocalDateTime(), rs.getBigDecimal("valor")));
            }
            // carregarTabela runs on the same connection, so both result sets are read inside this
            // single try block before the connection closes.
            dados.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return dados;
    }

    /**
     * Validates the closing authorisation. The login and senha pair must match a tbl_funcionario
     * row, and the matched id must equal idResponsavel. If several rows match, only the first is
     * checked. The method returns normally on success and throws a plain Exception with a
     * user-facing message on either failure.
     */
    public void verificarLogin(String login, String senha, int idResponsavel, TipoDeFechamento funcao) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_funcionario FROM tbl_funcionario "
                    + "WHERE login = ? AND senha = ?");
            ps.setString(1, login);
            ps.setString(2, senha);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Login ou senha inválidos");
                }
                int idFunc = rs.getInt("id_funcionario");
                // A valid login that belongs to someone other than the expected responsible person
                // is rejected with its own message, separate from a bad password.
                if (idFunc != idResponsavel) {
                    throw new Exception("Usuário sem permissão para fechar o caixa");
                }
            }
        }
    }

    /**
     * The where argument is appended right after "FROM tbl_fluxocx", so it may begin with a JOIN,
     * as relatorioVR and relatorioCredito do. It must supply any ORDER BY itself. Each row becomes
     * a LinhaTabela labelled with its order reference.
     */
    private ObservableList<LinhaTabela> carregarTabela(String where, Connection cx) throws SQLException, Exception {
        String sql = "SELECT datahora, valor, id_pedido, id_os "
                + " FROM tbl_fluxocx " + where;
        ObservableList<LinhaTabela> lista = FXCollections.observableArrayList();
        try (PreparedStatement ps = cx.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String pedido;
                // Unlike referenciaVenda, id_pedido wins here, and OS references get no space:
                // id_os 15 with a null pedido gives "OS15".
                if (rs.getString("id_pedido") != null) {
                    pedido = rs.getString("id_pedido");
                } else if (rs.getString("id_os") != null) {
                    pedido = "OS" + rs.getString("id_os"); // Se for uma OS
                } else {
                    pedido = "-";
                }
                // A null datahora in any selected row would throw a NullPointerException here, so
                // the flow rows read through this helper are expected to always carry a time.
                LocalDateTime data = rs.getTimestamp("datahora").toLocalDateTime();
                BigDecimal v = rs.getBigDecimal("valor");
                lista.add(new LinhaTabela(pedido, data, v));
            }
        }
        return lista;
    }

    /**
     * VR/VA card figures. The first query takes receivables (status 8) with id_opcaopg 2 to 8 on
     * card indexes 50 or 51, labelled "REC. Pospago". Sales then come from carregarTabela with any
     * card index above 49. The two parts use different index rules, so a status-1 row with an
     * index above 51 appears here but never in the first part.
     */
    public ObservableList<LinhaTabela> relatorioVR(int idOperadorCx) throws Exception {
        String SQL_COMPLEMENTAR = "INNER JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito = "
                + "tbl_fluxocx.id_cartaocredito WHERE tbl_fluxocx.status = 1 AND tbl_cartaocredito.index > 49"
                + " AND tbl_fluxocx.id_funcionario = " + idOperadorCx + " ORDER BY tbl_fluxocx.datahora";


        // Usado para mostrar o total do demonstrativo de caixa
        final String SQL = "SELECT datahora, valor "
                + "FROM tbl_fluxocx "
                + "INNER JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito = tbl_fluxocx.id_cartaocredito "
                + "WHERE tbl_fluxocx.status = ? AND id_opcaopg BETWEEN ? AND ? AND tbl_cartaocredito.index IN(?, ?) "
                + "AND id_funcionario = ?";

        ObservableList<LinhaTabela> lista = FXCollections.observableArrayList();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, 8);// STATUS RECEBIMENTO
            ps.setInt(2, 2);// 2 CREDITO
            ps.setInt(3, 8);// 8 TRANSFERENCIA INTERNET
            ps.setInt(4, 50); // cartao VR
            ps.setInt(5, 51); // cartao Alimentacao
            ps.setInt(6, idOperadorCx);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                lista.add(new LinhaTabela("REC. Pospago", rs.getTimestamp("datahora").toLocalDateTime(),
                        rs.getBigDecimal("valor")));
            }
            // The sales rows are appended after the receivables, so the list is not sorted by time
            // as a whole.
            lista.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return lista;
    }

    /**
     * Credit-card figures. Receivables take every card index except 0 (debit), 50 and 51 (vales).
     * Sales are limited to indexes 1 through 12, one per installment count. A sale on index 13 or
     * higher is therefore missing from this list, while faturamentos counts any installment index
     * that ParcelamentoConfiguracaoService maps to 1–60 parcels.
     */
    public ObservableList<LinhaTabela> relatorioCredito(int idOperadorCx) throws Exception {
        // usado para mostrar o total do demonstrativo de caixa
        final String SQL = "SELECT tbl_fluxocx.datahora, tbl_fluxocx.valor "
                + "FROM tbl_fluxocx INNER JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito = tbl_fluxocx.id_cartaocredito "
                + "WHERE tbl_fluxocx.status = ? AND id_opcaopg BETWEEN ? AND ? AND index NOT IN (?, ?, ?) AND tbl_fluxocx.id_funcionario = ?";

        // Usado para  o relatório de Crédito de cada uma das 12x disponiveis
        String SQL_COMPLEMENTAR = " inner join tbl_cartaocredito on tbl_cartaocredito.id_cartaocredito = tbl_fluxocx.id_cartaocredito "
                + " where tbl_fluxocx.status = 1 "
                + "and tbl_cartaocredito.index > 0 and tbl_cartaocredito.index < 13  and id_funcionario = "
                + idOperadorCx + " order by datahora";
        // The receivable rows are added first, with no ORDER BY; the sales rows that follow are
        // time-ordered.
        ObservableList<LinhaTabela> lista = FXCollections.observableArrayList();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, 8);// STATUS RECEBIMENTO
            ps.setInt(2, 2);// 2 CREDITO
            ps.setInt(3, 8);// 8 TRANSFERENCIA INTERNET
            ps.setInt(4, 0);// index da maquininha quando for débito
            ps.setInt(5, 50);// index vr 
            ps.setInt(6, 51);// Index Vale Alimentação
            ps.setInt(7, idOperadorCx);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                lista.add(new LinhaTabela("REC. Pospago", rs.getTimestamp("datahora").toLocalDateTime(),
                        rs.getBigDecimal("valor")));
            }
            lista.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return lista;
    }

    /**
     * Debit-card figures: card index 0 for both receivables (status 8, id_opcaopg 2 to 8) and
     * sales (status 1). The same two-step order as the other card reports applies.
     */
    public ObservableList<LinhaTabela> relatorioDebito(int idOperadorCx) throws Exception {
        String SQL_COMPLEMENTAR = " INNER JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito = "
                + "tbl_fluxocx.id_cartaocredito "
                + " WHERE tbl_fluxocx.status = 1 and tbl_cartaocredito.index =0"
                + " AND id_funcionario = " + idOperadorCx + " ORDER BY datahora";

        // usado para o demonstrativo de caixa
        final String SQL = "SELECT tbl_fluxocx.datahora, tbl_fluxocx.valor "
                + "FROM tbl_fluxocx INNER JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito = tbl_fluxocx.id_cartaocredito "
                + "WHERE tbl_fluxocx.status = ? AND id_opcaopg BETWEEN ? AND ? AND index = 0"
                + " AND tbl_fluxocx.id_funcionario = ?";

        ObservableList<LinhaTabela> lista = FXCollections.observableArrayList();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, 8);// STATUS RECEBIMENTO
            ps.setInt(2, 2);// 2 CREDITO
            ps.setInt(3, 8);// 8 TRANSFERENCIA INTERNET
            ps.setInt(4, idOperadorCx);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                lista.add(new LinhaTabela("REC. Pospago", rs.getTimestamp("datahora").toLocalDateTime(),
                        rs.getBigDecimal("valor")));
            }
            lista.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return lista;
    }

    /**
     * Builds the cash drawer statement in this order: opening float, top-ups, withdrawals as
     * negatives, cash receivables, then cash sales. Summing the valor column of the list gives the
     * expected cash in the drawer.
     */
    public ObservableList<LinhaTabela> relatorioDinheiro(int idOperadorCx) throws Exception {
        String SQL_COMPLEMENTAR = "  WHERE status = " + 1 + " AND id_opcaopg = " + 1 + //Dinheiro
                "  AND id_funcionario = " + idOperadorCx + " ORDER BY datahora";
        String sqlSangria = "SELECT ocorrencia, c.login, f.id_opcaopg, f.valor, f.id_funcionario, f.datahora "
                + "FROM tbl_fluxocx f INNER JOIN tbl_fechamentocx a ON f.id_fechamentocx = a.id_fechamentocx "
                + "INNER JOIN tbl_funcionario c ON c.id_funcionario = a.id_funcionario "
                + "WHERE f.status = ? AND f.id_funcionario = ?";
        String sqlAbertura = "SELECT datahora, valor FROM tbl_fluxocx WHERE status = ? AND id_opcaopg = ?"
                + " AND id_funcionario = ?";
        String sqlReforco = "SELECT datahora, valor FROM tbl_fluxocx WHERE status = ? AND id_opcaopg = ?"
                + " AND id_funcionario = ? ORDER BY datahora";
        String sqlPospago = "SELECT datahora, valor "
                + " FROM tbl_fluxocx WHERE status = ? AND id_opcaopg = ? AND id_funcionario = ?";

        ObservableList<LinhaTabela> lista = FXCollections.observableArrayList();
        try (Connection cx = new ConexaoBD().conexao_2) {

            // The ps and rs variables are reassigned for each section, so each result set is fully
            // consumed before the next query is prepared.
            PreparedStatement ps = cx.prepareStatement(sqlAbertura);
            ps.setInt(1, 2); // Abertura
            ps.setInt(2, 1); // Dinheiro
            ps.setInt(3, idOperadorCx);
            ResultSet rs = ps.executeQuery();
            // Only one opening is shown, matching relatorioTrocoCaixa. This query also requires
            // id_opcaopg 1 (cash).
            if (rs.next()) {
                lista.add(new LinhaTabela("Abertura de Caixa", rs.getTimestamp("datahora").toLocalDateTime(),
                        rs.getBigDecimal("valor")));
            }

            ps = cx.prepareStatement(sqlReforco);
            ps.setInt(1, 12);
            ps.setInt(2, 1); // Dinheiro
            ps.setInt(3, idOperadorCx);
            rs = ps.executeQuery();
            while (rs.next()) {
                lista.add(new LinhaTabela("Reforço de Caixa",
                        rs.getTimestamp("datahora").toLocalDateTime(), rs.getBigDecimal("valor")));
            }

            // Withdrawal rows (status 4) are joined to tbl_fechamentocx through their
            // id_fechamentocx. A withdrawal row without a matching closing record is dropped by
            // the inner join and does not appear.
            ps = cx.prepareStatement(sqlSangria);
            ps.setInt(1, 4);
            ps.setInt(2, idOperadorCx);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Withdrawals leave the drawer, so their sign is flipped: a 50.00 withdrawal shows
                // as -50.00 and reduces the total of the list.
                lista.add(new LinhaTabela("Sangria", rs.getTimestamp("datahora").toLocalDateTime(),
                        rs.getBigDecimal("valor").multiply(new BigDecimal(-1))));
            }

            ps = cx.prepareStatement(sqlPospago);
            ps.setInt(1, 8);// STATUS RECEBIMENTO
            ps.setInt(2, 1);// 1- DINHEIRO
            ps.setInt(3, idOperadorCx);

            rs = ps.executeQuery();
            while (rs.next()) {
                lista.add(new LinhaTabela("Rec. Pós-pago", rs.getTimestamp("datahora").toLocalDateTime(),
                        rs.getBigDecimal("valor")));
            }
            // Cash sales (status 1, id_opcaopg 1) close the list, labelled with their order or OS
            // reference.
            lista.addAll(carregarTabela(SQL_COMPLEMENTAR, cx));
        }
        return lista;
    }

    /**
     * Lists the cash refunds that carregarEstornoDinheiro sums, one row per refund, labelled with
     * the original order. With a null aberturaCaixa the datahora comparison is never true in SQL,
     * so the list comes back empty instead of failing.
     */
    public ObservableList<LinhaTabela> relatorioEstornoDinheiro(int idOperadorCx,
            Timestamp aberturaCaixa) throws Exception {
        ObservableList<LinhaTabela> lista = FXCollections.observableArrayList();
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_ESTORNO_DINHEIRO_DO_CAIXA)) {
            ps.setInt(1, idOperadorCx);
            ps.setInt(2, idOperadorCx);
            ps.setTimestamp(3, aberturaCaixa);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(new LinhaTabela("Pedido " + rs.getString("id_pedido_original"),
                            rs.getTimestamp("datahora").toLocalDateTime(),
                            rs.getBigDecimal("valor_total")));
                }
            }
        }
        return lista;
    }

    /**
     * Commits the closing. The object must already have been filled by carrega and by the informed
     * values: resumo, demonstrativo, fechamento, the opening time, the operator and the
     * responsible id. All writes share one connection with auto-commit off, so any exception rolls
     * back every step and is rethrown. When isOperatorCX is true, the shared till status in
     * OperacionalContext is also set to FECHADO.
     */
    public void fecharcx(FechamentoCaixaObjeto fechamentoCaixa, boolean isOperatorCX) throws Exception {
        final String SQL_FECHAMENTO = "INSERT INTO tbl_fechamentocx (faturamento, abertura, recpospago, troconocaixa, "
                + " retiradasuper, totalemcaixa, dpospago, dcheque, dcartao, ddinheiro, fcheque, fcartao, fdinheiro, qcheque, "
                + " qcartao, qdinheiro, dcredito, dvr, fcredito, fvr, qcredito, qvr, estorno_dinheiro, "
                + "credito_loja_utilizado, id_funcionario, ocorrencia, id_responsavel) "
                + " VALUES (?, ?, ?, ?, ?, ?, ? , ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        final String SQL_BUSCAR_SANGRIA = "SELECT id_fluxocx FROM tbl_fluxocx WHERE status = ? AND id_funcionario = ?";

        try (Connection cx = new ConexaoBD().conexao_2) {

            // Auto-commit is turned off here. The insert, the status moves, the XML update, the
            // outbox row and the stock reset must therefore succeed or fail together.
            cx.setAutoCommit(false); // transaçao

            try {

                // Pega os dados do objeto
                ResumoObjeto resumo = fechamentoCaixa.getResumo();
                DemonstrativoCaixaObjeto demons = fechamentoCaixa.getDemonsCaixa();
                FechamentoObjeto fecho = fechamentoCaixa.getFechamento();
                BigDecimal dPosPago = demons.getPosPago();
                BigDecimal dCheque = demons.getTransfBancaria();
                BigDecimal dCartao = demons.getDebito();
                BigDecimal dDinheiro = demons.getDinheiro();
                BigDecimal qCheque = fecho.getTransfBancariaQuebra();
                BigDecimal qDebito = fecho.getDebitoQuebra();
                BigDecimal qCredito = fecho.getCreditoQuebra();
                BigDecimal qVr = fecho.getVrQuebra();
                BigDecimal qDinheiro = fecho.getDinheiroQuebra();
                BigDecimal qCartao = qDebito;
                BigDecimal fCheque = dCheque.subtract(qCheque);
                BigDecimal fDinheiro = dDinheiro.subtract(qDinheiro);
                BigDecimal fCartao = demons.getDebito().subtract(qDebito);
                BigDecimal fCredito = demons.getCredito().subtract(qCredito);
                BigDecimal fVr = demons.getVrva().subtract(qVr);

                fCartao = fecho.getDebitoInf();

                // The values bound to the insert come from valoresParaInsercao, the same source
                // the outbox event uses, so the stored row and the event agree.
                ValoresFechamento valores = valoresParaInsercao(fechamentoCaixa);
                dPosPago = valores.dPosPago();
                dCheque = valores.dCheque();
                dCartao = valores.dCartao();
                dDinheiro = valores.dDinheiro();
                fCheque = valores.fCheque();
                fCartao = valores.fCartao();
                fDinheiro = valores.fDinheiro();
                qCheque = valores.qCheque();
                qCartao = valores.qCartao();
                qDinheiro = valores.qDinheiro();
                fCredito = valores.fCredito();
                fVr = valores.fVr();
                qCredito = valores.qCredito();
                qVr = valores.qVr();

                // 1 INSERE FECHAMENTO CX
                int idFechamentoCx;
                // The generated id_fechamentocx is needed by every following step to stamp the
                // flow rows, to title the XML and to key the outbox event, so the insert must come
                // first.
                try (PreparedStatement ps = cx.prepareStatement(SQL_FECHAMENTO, Statement.RETURN_GENERATED_KEYS)) {
                    int i = 1;
                    // The i++ sequence binds positionally, so a line added or removed here must
                    // match the column list of SQL_FECHAMENTO. The trailing numbers give the
                    // expected position.
                    ps.setBigDecimal(i++, resumo.getFaturamento());           // 1
                    ps.setTimestamp(i++, fechamentoCaixa.getAberturaDatahora());    // 2
                    ps.setBigDecimal(i++, resumo.getRecPosPago());            // 3
                    ps.setBigDecimal(i++, resumo.getTroco());            // 4
                    ps.setBigDecimal(i++, resumo.getSangria());               // 5
                    ps.setBigDecimal(i++, resumo.getTotalEmCaixa());          // 6

                    // Demonstrativo (dXXX)
                    ps.setBigDecimal(i++, dPosPago);                          // 7
                    ps.setBigDecimal(i++, dCheque);                           // 8
                    ps.setBigDecimal(i++, dCartao);                           // 9
                    ps.setBigDecimal(i++, dDinheiro);                         // 10

                    // Informado (fXXX) / Quebra Caixa (qXXX)
                    ps.setBigDecimal(i++, fCheque);                           // 11
                    ps.setBigDecimal(i++, fCartao);                           // 12
                    ps.setBigDecimal(i++, fDinheiro);                          // 13
                    ps.setBigDecimal(i++, qCheque);                           // 14
                    ps.setBigDecimal(i++, qCartao);                           // 15
                    ps.setBigDecimal(i++, qDinheiro);                         // 16

                    // The credit and VR demonstrativo figures are read directly from the object;
                    // they are the same values valoresParaInsercao places in dCredito and dVr.
                    ps.setBigDecimal(i++, demons.getCredito());                   // 17
                    ps.setBigDecimal(i++, demons.getVrva());                  // 18

                    ps.setBigDecimal(i++, fCredito);                          // 19
                    ps.setBigDecimal(i++, fVr);                               // 20

                    ps.setBigDecimal(i++, qCredito);                          // 21
                    ps.setBigDecimal(i++, qVr);                               // 22

                    ps.setBigDecimal(i++, resumo.getEstornoDinheiro());       // 23
                    ps.setBigDecimal(i++, resumo.getCreditoLojaUtilizado());  // 24
                    ps.setInt(i++, fechamentoCaixa.getIdOperadorCx());       // 25

                    ps.setString(i++, fechamentoCaixa.getOcorrencia());            // 26
                    ps.setInt(i++, fechamentoCaixa.getIdResponsavel());      // 27

                    ps.executeUpdate();

                    // Without a generated key the closing cannot be linked to its rows, so this
                    // throws and the catch block rolls back the insert.
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (!rs.next()) {
                            throw new SQLException("Não foi possível obter o id_fechamentocx gerado.");
                        }
                        idFechamentoCx = rs.getInt(1);
                    }
                }

                // 2 FECHA FLUXOCX
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_fluxocx SET status = ?, id_fechamentocx = ? "
                        + "WHERE status = ? AND id_funcionario = ?")) {
                    // Open sales (status 1) become 0 and point at this closing, which hides them
                    // from faturamentos and the other status-1 queries.
                    ps.setInt(1, 0); // Fim de caixa
                    ps.setInt(2, idFechamentoCx);
                    ps.setInt(3, 1); // faturamento
                    ps.setInt(4, fechamentoCaixa.getIdOperadorCx());
                    ps.executeUpdate();
                }

                // 3 ATUALIZA ABERTURAS (status 2 ou 12 -> 3)
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_fluxocx SET status = ?, id_fechamentocx = ? "
                        + "WHERE (status = ? OR status = ?) AND id_funcionario = ?")) {
                    // Opening and top-up rows (status 2 and 12) both become 3, so the next till
                    // opening starts from a clean float.
                    ps.setInt(1, 3);
                    ps.setInt(2, idFechamentoCx);
                    ps.setInt(3, 2);
                    ps.setInt(4, 12);
                    ps.setInt(5, fechamentoCaixa.getIdOperadorCx());
                    ps.executeUpdate();
                }

                // 4 ATUALIZA SANGRIAS (status 4 -> 5)
                try (PreparedStatement psBuscar = cx.prepareStatement(SQL_BUSCAR_SANGRIA)) {
                    // Withdrawals are first read by id and then updated one by one in a batch.
                    // Only the status moves to 5 here; id_fechamentocx is left as the row already
                    // holds it, unlike in the other steps.
                    psBuscar.setInt(1, 4);
                    psBuscar.setInt(2, fechamentoCaixa.getIdOperadorCx());
                    try (ResultSet rs = psBuscar.executeQuery();
                         PreparedStatement psUpdate = cx.prepareStatement(
                                 "UPDATE tbl_fluxocx SET status = ? WHERE id_fluxocx = ?")) {
                        while (rs.next()) {
                            psUpdate.setInt(1, 5);
                            psUpdate.setInt(2, rs.getInt("id_fluxocx"));
                            psUpdate.addBatch();
                        }
                        // With no withdrawals the batch is empty, and executing it performs no
                        // update.
                        psUpdate.executeBatch();
                    }
                }

                // 5 ATUALIZA RECEBIMENTOS (status 8 -> 9)
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_fluxocx SET status = ?, id_fechamentocx = ? "
                        + "WHERE status = ? AND id_funcionario = ?")) {
                    // Receivables move from 8 to 9 and point at this closing.
                    ps.setInt(1, 9);
                    ps.setInt(2, idFechamentoCx);
                    ps.setInt(3, 8);
                    ps.setInt(4, fechamentoCaixa.getIdOperadorCx());
                    ps.executeUpdate();
                }

                // 6 ATUALIZA O STATUS DE CAIXA PARA FECHADO NO OBJETO DE OPERACIONAL ATIVO
                if (isOperatorCX) {
                    OperacionalContext.aberturaDeCaixaStatus.setStatus(StatusCaixa.FECHADO);
                }

                // 7 CRIA XML E SALVA NA TBL_FECHAMENTOCX
                xmlFechamentoCx xml = criaXML(fechamentoCaixa, cx, idFechamentoCx);

                // XStream serialises the snapshot with the StAX driver. The aliases set the
                // element names: the root becomes "caixa", and the product, deleted-product,
                // description and deleted-sale entries get their own tags.
                XStream xStream = new XStream(new StaxDriver());
                xStream.autodetectAnnotations(true);
                xStream.alias("caixa", xmlFechamentoCx.class);
                xStream.alias("produto", xmlProdutos.class);
                xStream.alias("produtosdeletados", xmlProdutosDeletado.class);
                xStream.alias("descricao", DescricaoDemonstrativoCaixa.class);
                xStream.alias("faturamentodeletado", xmlFaturamentoDeletado.class);

                // The XML declaration that XStream writes is stripped before the text is stored.
                // The replace matches only that exact single-quoted UTF-8 form.
                String x = xStream.toXML(xml).replace("<?xml version='1.0' encoding='UTF-8'?>", "");

                // The XML and the new id are written back into the caller's object as well, so the
                // caller can use them after the method returns.
                fechamentoCaixa.setXml(x);
                fechamentoCaixa.setIdFechamentoCaixa(idFechamentoCx);

                // The XML goes in with a second statement because criaXML needs the generated id
                // for its title, and that id exists only after the insert.
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_fechamentocx SET xml = ? "
                        + "WHERE id_fechamentocx = ?")) {
                    ps.setString(1, x);
                    ps.setInt(2, idFechamentoCx);
                    ps.executeUpdate();
                }

                // 8 INSERE O FECHAMENTO NA TABELA DE OUTBOX QUANDO MULTILOJA ESTIVER ATIVO
                enfileirarFechamentoMultiloja(fechamentoCaixa, cx, idFechamentoCx);

                // 9 ATUALIZA STATUSCX DOS PRODUTOS DO OPERADOR
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE tbl_estoque SET statuscx = ? "
                        + "WHERE id_operadorcx = ? AND statuscx <> ?")) {
                    // Stock lines of the operator are reset to statuscx 0 only after criaXML has
                    // read the statuscx = 1 lines. Running this before step 7 would leave the
                    // product list in the XML empty.
                    ps.setInt(1, 0);
                    ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
                    ps.setInt(3, 0);
                    ps.executeUpdate();
                }

                // Commits the transaction only after every step, including the outbox insert, has
                // succeeded.
                cx.commit();
            } catch (Exception e) {
                // Rolls back on any exception, checked or not, so no partial closing remains. The
                // original exception is rethrown unchanged.
                cx.rollback();
                throw e; // propaga o erro para quem chamou
            }
        }
    }

    /**
     * Queues the closing as a 'NOVO' event in public.multi_outbox when Modulos enables the
     * multi-store module; otherwise it returns without writing. It runs on the caller's connection
     * inside the fecharcx transaction, so a failure here rolls back the whole closing.
     */
    private void enfileirarFechamentoMultiloja(FechamentoCaixaObjeto fechamentoCaixa,
            Connection cx, int idFechamentoCx) throws Exception {
        if (!Modulos.isWELVIVIO()) {
            return;
        }

        // A missing or blank OperacionalContext.idSistema makes this throw IllegalStateException,
        // which aborts the closing instead of queuing an event without an origin.
        String idSistema = OperacionalContext.idSistema;
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException("idSistema nao encontrado para gravar fechamento Welvivio.");
        }

        ValoresFechamento valores = valoresParaInsercao(fechamentoCaixa);
        // The opening and closing times are sent as ISO-8601 text from LocalDateTime.toString. A
        // null opening becomes a JSON null in the event.
        String abertura = fechamentoCaixa.getAberturaDatahora() == null ? null
                : fechamentoCaixa.getAberturaDatahora().toLocalDateTime().toString();
        // The closing time is taken from the application clock at the moment of queuing, not from
        // the database.
        String fechamento = LocalDateTime.now().toString();

        // jsonb_build_object nests the payload into header, resumo, demonstrativo, informado and
        // quebra groups. The query has 34 placeholders: 1 UUID, 8 header values, 9 resumo values,
        // three groups of 5, and the origin system id. destino_modo is 'TODAS', destinos is NULL
        // and id_grupo is 0.
        final String SQL_OUTBOX = "INSERT INTO public.multi_outbox (\n"
                + "    entidade_uuid,\n"
                + "    tipo_evento,\n"
                + "    tipo_entidade,\n"
                + "    dados_evento,\n"
                + "    destino_modo,\n"
                + "    destinos,\n"
                + "    id_grupo,\n"
                + "    id_sistema_origem\n"
                + ")\n"
                + "VALUES (\n"
                + "    ?::uuid,\n"
                + "    'NOVO',\n"
                + "    'tbl_fechamentocx',\n"
                + "    jsonb_build_object(\n"
                + "        'idFechamentoLocal', ?,\n"
                + "        'abertura', ?,\n"
                + "        'fechamento', ?,\n"
                + "        'idOperador', ?,\n"
                + "        'nomeOperador', ?,\n"
                + "        'idResponsavel', ?,\n"
                + "        'nomeResponsavel', ?,\n"
                + "        'ocorrencia', ?,\n"
                + "        'resumo', jsonb_build_object(\n"
                + "            'faturamento', ?,\n"
                + "            'crediario', ?,\n"
                + "            'faturamentoLiquido', ?,\n"
                + "            'trocoNoCaixa', ?,\n"
                + "            'recPospago', ?,\n"
                + "            'sangria', ?,\n"
                + "            'estornoDinheiro', ?,\n"
                + "            'creditoLojaUtilizado', ?,\n"
                + "            'totalEmCaixa', ?\n"
                + "        ),\n"
                + "        'demonstrativo', jsonb_build_object(\n"
                + "            'banco', ?,\n"
                + "            'vr', ?,\n"
                + "            'credito', ?,\n"
                + "            'debito', ?,\n"
                + "            'dinheiro', ?\n"
                + "        ),\n"
                + "        'informado', jsonb_build_object(\n"
                + "            'banco', ?,\n"
                + "            'vr', ?,\n"
                + "            'credito', ?,\n"
                + "            'debito', ?,\n"
                + "            'dinheiro', ?\n"
                + "        ),\n"
                + "        'quebra', jsonb_build_object(\n"
                + "            'banco', ?,\n"
                + "            'vr', ?,\n"
                + "            'credito', ?,\n"
                + "            'debito', ?,\n"
                + "            'dinheiro', ?\n"
                + "        )\n"
                + "    ),\n"
                + "    'TODAS',\n"
                + "    NULL,\n"
                + "    0,\n"
                + "    ?\n"
                + ")\n";

        // The binding below follows the placeholder order exactly; inserting a key in the SQL
        // means inserting a setter at the same position.
        try (PreparedStatement ps = cx.prepareStatement(SQL_OUTBOX)) {
            int i = 1;
            // A fresh random UUID identifies the event itself, separate from the local closing id
            // bound next.
            ps.setString(i++, UUID.randomUUID().toString());
            ps.setInt(i++, idFechamentoCx);
            ps.setString(i++, abertura);
            ps.setString(i++, fechamento);
            ps.setInt(i++, fechamentoCaixa.getIdOperadorCx());
            ps.setString(i++, fechamentoCaixa.getNomeOperadorCx());
            ps.setInt(i++, fechamentoCaixa.getIdResponsavel());
            ps.setString(i++, fechamentoCaixa.getNomeResponsavel());
            ps.setString(i++, fechamentoCaixa.getOcorrencia());

            // Every amount passes through valor, so a missing figure is sent as 0 rather than
            // null.
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getFaturamento()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getCrediario()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getFaturamentoLiquido()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getTroco()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getRecPosPago()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getSangria()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getEstornoDinheiro()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getCreditoLojaUtilizado()));
            ps.setBigDecimal(i++, valor(fechamentoCaixa.getResumo().getTotalEmCaixa()));

            // The JSON key 'banco' receives the cheque-named fields, which carry the bank-transfer
            // figures. Debit goes under 'debito' from the cartao fields.
            ps.setBigDecimal(i++, valor(valores.dCheque()));
            ps.setBigDecimal(i++, valor(valores.dVr()));
            ps.setBigDecimal(i++, valor(valores.dCredito()));
            ps.setBigDecimal(i++, valor(valores.dCartao()));
            ps.setBigDecimal(i++, valor(valores.dDinheiro()));

            ps.setBigDecimal(i++, valor(valores.fCheque()));
            ps.setBigDecimal(i++, valor(valores.fVr()));
            ps.setBigDecimal(i++, valor(valores.fCredito()));
            ps.setBigDecimal(i++, valor(valores.fCartao()));
            ps.setBigDecimal(i++, valor(valores.fDinheiro()));

            ps.setBigDecimal(i++, valor(valores.qCheque()));
            ps.setBigDecimal(i++, valor(valores.qVr()));
            ps.setBigDecimal(i++, valor(valores.qCredito()));
            ps.setBigDecimal(i++, valor(valores.qCartao()));
            ps.setBigDecimal(i++, valor(valores.qDinheiro()));

            // The origin system id is trimmed, so surrounding spaces in the configured value do
            // not reach the outbox.
            ps.setString(i++, idSistema.trim());
            ps.executeUpdate();
        }
    }

    /**
     * Maps null to BigDecimal.ZERO and returns any other value as it is.
     */
    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Builds the XML snapshot of the closing on the caller's connection. It first loads the
     * operator and responsible names into the object, then lists the sold products, the deleted
     * products and the deleted sales of the operator. It marks those deletions as processed, and
     * finally copies the formatted resumo, demonstrativo, informed and quebra figures. It must run
     * before the stock lines are reset, and its updates rely on the caller's transaction.
     */
    public xmlFechamentoCx criaXML(FechamentoCaixaObjeto fechamentoCaixa, Connection cx, int idFechamento) throws Exception {
        // Stock lines with statuscx 1 are grouped per product. Lines with funcao 1 count as
        // negative quantity; their value is negated only when the order's status is not 6. The
        // value adds descontoreal back to precototal, so it is the amount before discount.
        final String SQL_PRODUTOS = "SELECT tbl_estoque.id_produto, SUM(CASE WHEN funcao = 1 THEN -tbl_estoque.quantidade ELSE tbl_estoque.quantidade END)"
                + " AS quantidade, codigobarra, grupoproduto, SUM(CASE WHEN funcao = 1 AND tbl_pedido.status <> 6"
                + " THEN -(tbl_estoque.precototal + descontoreal) ELSE (tbl_estoque.precototal + descontoreal) END) AS valor"
                + " FROM tbl_estoque INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto INNER JOIN"
                + " tbl_pedido ON tbl_pedido.id_pedido = tbl_estoque.id_pedido WHERE tbl_estoque.statuscx = 1 AND"
                + " tbl_estoque.id_operadorcx = ? GROUP BY codigobarra, grupoproduto, tbl_estoque.id_produto ORDER BY grupoproduto ";

        final String SQL_PRODUTOS_DELETADOS = " SELECT grupoproduto, codigobarra, tbl_produtodeletado.quantidade,"
                + " valoruni, tbl_produtodeletado.datahora, (SELECT nome FROM tbl_funcionario"
                + " WHERE tbl_funcionario.id_funcionario = tbl_produtodeletado.id_responsavel) FROM tbl_produtodeletado"
                + " INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_produtodeletado.id_produto WHERE status = 1"
                + " AND id_operador = ?";
        // Seta o nome do operador e responsável na instancia da classe FechamentoCaixa
        verificarNomeFuncionario(fechamentoCaixa, cx);
        // The sum of the per-product values is accumulated here as the product list is read.
        BigDecimal valorApurado = BigDecimal.ZERO;
        xmlFechamentoCx xml = new xmlFechamentoCx();
        PreparedStatement ps = cx.prepareStatement(SQL_PRODUTOS);
        ps.setInt(1, fechamentoCaixa.getIdOperadorCx());
        ResultSet rs = ps.executeQuery();
        // Each product becomes an xmlProdutos entry with a money-formatted value and a
        // three-decimal quantity.
        while (rs.next()) {
            xmlProdutos prod = new xmlProdutos();
            prod.setCodigobarra(rs.getString("codigobarra"));
            prod.setProduto(rs.getString("grupoproduto"));
            prod.setValor(FormatGeral.formatDinheiro().format(rs.getBigDecimal("valor")));
            valorApurado = valorApurado.add(rs.getBigDecimal("valor"));
            prod.setQuantidade(FormatGeral.format3CasasVirgula(rs.getBigDecimal("quantidade")));  // aqui a quantidade chega negativa se for devolução ou positiva se for venda
            xml.addProduto(prod);
        }
        // Deleted products of the operator still at status 1 are the ones not yet included in an
        // earlier closing. The scalar subquery adds the responsible person's name, read as the
        // "nome" column.
        ps = cx.prepareStatement(SQL_PRODUTOS_DELETADOS);
        ps.setInt(1, fechamentoCaixa.getIdOperadorCx());
        rs = ps.executeQuery();
        while (rs.next()) {
            xmlProdutosDeletado prod = new xmlProdutosDeletado();
            prod.setCodigobarra(rs.getString("codigobarra"));
            prod.setProduto(rs.getString("grupoproduto"));
            prod.setValor(FormatGeral.formatDinheiro().format(rs.getBigDecimal("valoruni")));
            prod.setQuantidade(FormatGeral.format3CasasVirgula(rs.getBigDecimal("quantidade")));
            prod.setDatahora(Datas.dataHoraView(rs.getTimestamp("datahora")));
            prod.setFuncionario(rs.getString("nome"));
            xml.addProdutosDeletado(prod);
        }

        // Deleted sales follow the same rule: status 1 rows are the ones still pending for this
        // operator.
        ps = cx.prepareStatement("select id_pedido, valorpedido, datahora, observacao,"
                + "(select nome from tbl_funcionario where tbl_funcionario.id_funcionario = tbl_faturamentodeletado.id_responsavel)  "
                + "from tbl_faturamentodeletado where id_operador = ? and tbl_faturamentodeletado.status = 1");
        ps.setInt(1, fechamentoCaixa.getIdOperadorCx());
        rs = ps.executeQuery();
        while (rs.next()) {
            xmlFaturamentoDeletado prod = new xmlFaturamentoDeletado();
            BigDecimal valor = rs.getBigDecimal("valorpedido");
            // A deleted sale without a value is written as 0.00, and a message goes to stderr
            // instead of failing the closing.
            if (valor == null) {
                valor = BigDecimal.ZERO;
                System.err.println("Erro valor do pedido cancelado, favor arrumar");
            }
            prod.setValor(FormatGeral.formatDinheiro().format(valor));
            prod.setId_pedido(rs.getString("id_pedido"));
            prod.setDatahora(Datas.dataHoraView(rs.getTimestamp("datahora")));
            prod.setFuncionario(rs.getString("nome"));
            prod.setObservacao(rs.getString("observacao"));
            xml.addFaturamentoDeletado(prod);
        }

        // Deletions are marked processed only after they have been copied into the XML, so the
        // next closing does not list them again. The update runs inside the caller's transaction
        // and is undone if the closing rolls back.
        atualizarTabelaPedidoEProduto(fechamentoCaixa, cx);

        // The title carries the generated closing number, and the two dates are the opening time
        // and the current time, formatted by Datas.dataHoraView.
        xml.setTitulo("FECHAMENTO CAIXA N." + idFechamento);
        xml.setDatahora(Datas.dataHoraView(fechamentoCaixa.getAberturaDatahora()));
        xml.setDatahora2(Datas.dataHoraView(new Date()));
        xml.setResponsavel(fechamentoCaixa.getNomeResponsavel());
        xml.setFuncionario(fechamentoCaixa.getNomeOperadorCx());
        xml.setOcorrencia(fechamentoCaixa.getOcorrencia());  // observação
        // Resumo figures are formatted with Valor.formataValor; the XML stores display text, not
        // numbers.
        xml.getResumo().setFaturamento(Valor.formataValor(fechamentoCaixa.getResumo().getFaturamento()));
        xml.getResumo().setVendasPospago(Valor.formataValor(fechamentoCaixa.getResumo().getCrediario()));
        xml.getResumo().setFaturamentoLiquido(Valor.formataValor(fechamentoCaixa.getResumo().getFaturamentoLiquido()));
        xml.getResumo().setTroco(Valor.formataValor(fechamentoCaixa.getResumo().getTroco()));
        xml.getResumo().setRecebimentoPospago(Valor.formataValor(fechamentoCaixa.getResumo().getRecPosPago()));
        xml.getResumo().setSangria(Valor.formataValor(fechamentoCaixa.getResumo().getSangria()));
        xml.getResumo().setEstornoDinheiro(Valor.formataValor(fechamentoCaixa.getResumo().getEstornoDinheiro()));
        xml.getResumo().setCreditoLojaUtilizado(Valor.formataValor(fechamentoCaixa.getResumo().getCreditoLojaUtilizado()));
        xml.getResumo().setRecebimentoVendas(Valor.formataValor(fechamentoCaixa.getResumo().getRecebimentoVendas()));
        xml.getResumo().setSemEntrada(Valor.formataValor(fechamentoCaixa.getResumo().getSemEntrada()));
        xml.getResumo().setOutrasEntradas(Valor.formataValor(fechamentoCaixa.getResumo().getOutrasEntradas()));
        xml.getResumo().setSaidas(Valor.formataValor(fechamentoCaixa.getResumo().getSaidas()));
        xml.getResumo().setTotalEmCaixa(Valor.formataValor(fechamentoCaixa.getResumo().getTotalEmCaixa()));

        // Demostrativo
        xml.getDemonstrativo().setDescBanco(fechamentoCaixa.getResumo().getDescBanco());
        xml.getDemonstrativo().setDescVr(fechamentoCaixa.getResumo().getDescVr());
        xml.getDemonstrativo().setDescCredito(fechamentoCaixa.getResumo().getDescCredito());
        xml.getDemonstrativo().setDescDebito(fechamentoCaixa.getResumo().getDescDebito());
        xml.getDemonstrativo().setBanco(Valor.formataValor(fechamentoCaixa.getDemonsCaixa().getTransfBancaria()));
        xml.getDemonstrativo().setVr(Valor.formataValor(fechamentoCaixa.getDemonsCaixa().getVrva()));
        xml.getDemonstrativo().setCredito(Valor.formataValor(fechamentoCaixa.getDemonsCaixa().getCredito()));
        xml.getDemonstrativo().setDebito(Valor.formataValor(fechamentoCaixa.getDemonsCaixa().getDebito()));
        xml.getDemonstrativo().setDinheiro(Valor.formataValor(fechamentoCaixa.getDemonsCaixa().getDinheiro()));
        // Informado
        xml.getFechamento().setDebito(Valor.formataValor(fechamentoCaixa.getFechamento().getDebitoInf()));
        xml.getFechamento().setBanco(Valor.formataValor(fechamentoCaixa.getFechamento().getTransfBancariaInf()));
        xml.getFechamento().setDinheiro(Valor.formataValor(fechamentoCaixa.getFechamento().getDinheiroInf()));
        xml.getFechamento().setCredito(Valor.formataValor(fechamentoCaixa.getFechamento().getCreditoInf()));
        xml.getFechamento().setVr(Valor.formataValor(fechamentoCaixa.getFechamento().getVrInf()));

        // Quebra Caixa
        xml.getFechamento().setQuebraCartao(Valor.formataValor(fechamentoCaixa.getFechamento().getDebitoQuebra()));
        xml.getFechamento().setQuebraBanco(Valor.formataValor(fechamentoCaixa.getFechamento().getTransfBancariaQuebra()));
        xml.getFechamento().setQuebraDinheiro(Valor.formataValor(fechamentoCaixa.getFechamento().getDinheiroQuebra()));
        xml.getFechamento().setQuebraCredito(Valor.formataValor(fechamentoCaixa.getFechamento().getCreditoQuebra()));
        // The total quebra set next is the sum of the five per-type quebra values. For example,
        // cash -5.00, debit 2.00 and the rest 0 give -3.00. Every quebra getter must be non-null,
        // or the add chain throws a NullPointerException.
        xml.getFechamento().setQuebraVR(Valor.formataValor(fechamentoCaixa.getFechamento().getVrQuebra()));

        // Total quebra de caixa
        xml.getFechamento().setQuebraTotal(Valor.formataValor(fechamentoCaixa.getFechamento().getVrQuebra()
                .add(fechamentoCaixa.getFechamento().getCreditoQuebra())
                .add(fechamentoCaixa.getFechamento().getDinheiroQuebra())
                .add(fechamentoCaixa.getFechamento().getTransfBancariaQuebra())
                .add(fechamentoCaixa.getFechamento().getDebitoQuebra())));

        return xml;
    }

    /**
     * Sets status 0 on every not-yet-processed deleted product and deleted sale of the operator,
     * after criaXML has read the status 1 rows.
     */
    private void atualizarTabelaPedidoEProduto(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws Exception {
        PreparedStatement psBatch = cx.prepareStatement("update tbl_produtodeletado set status = 0 where id_operador = ? and status <> 0");
        psBatch.setInt(1, fechamentoCaixa.getIdOperadorCx());
        psBatch.execute();

        psBatch = cx.prepareStatement("update tbl_faturamentodeletado set status = 0 where id_operador = ? and status <> 0");
        psBatch.setInt(1, fechamentoCaixa.getIdOperadorCx());
        psBatch.execute();

    }

    /**
     * Both names come from scalar subqueries in one SELECT, so the query always returns exactly
     * one row. An id with no matching employee simply yields a null name.
     */
    private void verificarNomeFuncionario(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("select (select nome from tbl_funcionario"
                + " where id_funcionario = ?) as operador,"
                + "(select nome from tbl_funcionario where id_funcionario = ?) as responsavel");
        ps.setInt(1, fechamentoCaixa.getIdOperadorCx());
        ps.setInt(2, fechamentoCaixa.getIdResponsavel());
        ResultSet rs = ps.executeQuery();
        // The single row is guaranteed by the subquery form, so the result of next() is not
        // checked.
        rs.next();
        fechamentoCaixa.setNomeOperadorCx(rs.getString("operador"));
        fechamentoCaixa.setNomeResponsavel(rs.getString("responsavel"));
    }

    /**
     * The order of calls matters. aberturaDeCaixa sets the opening time that
     * carregarEstornoDinheiro and carregarCreditoLoja require, and starts the troco value and the
     * reforço text that reforcoDeCaixa later adds to. The resumo totals accumulate across calls,
     * so running carrega twice on the same object counts the movements twice.
     */
    public void carrega(FechamentoCaixaObjeto fechamentoCaixa) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            aberturaDeCaixa(fechamentoCaixa, cx);
            faturamentos(fechamentoCaixa, cx);
            carregarEstornoDinheiro(fechamentoCaixa, cx);
            carregarCreditoLoja(fechamentoCaixa, cx);
            recebidoPospago(fechamentoCaixa, cx);
            sangrias(fechamentoCaixa, cx);
            reforcoDeCaixa(fechamentoCaixa, cx);
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            throw new IllegalStateException("Erro ao carregar o fechamento de caixa: " + e.getMessage(), e);
        }
    }

    /**
     * Opens a connection for consultarCreditoLoja and closes it afterwards.
     */
    public ObservableList<LinhaTabela> relatorioCreditoLoja(int operador, Timestamp abertura) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return consultarCreditoLoja(cx, operador, abertura);
        }
    }

    /**
     * Returns one row per order with a net store-credit usage, labelled with the order number,
     * time-stamped with its latest movement.
     */
    static ObservableList<LinhaTabela> consultarCreditoLoja(Connection cx, int operador, Timestamp abertura)
            throws SQLException {
        // A null opening time is rejected up front, because the datahora filter would otherwise
        // silently match nothing.
        if (abertura == null) {
            throw new SQLException("Caixa sem data de abertura.");
        }
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        try (PreparedStatement ps = cx.prepareStatement(SQL_CREDITO_LOJA_DO_CAIXA)) {
            ps.setInt(1, operador);
            ps.setTimestamp(2, abertura);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dados.add(new LinhaTabela(
                            "Crédito em loja - Pedido " + rs.getInt("id_pedido_utilizacao"),
                            rs.getTimestamp("datahora").toLocalDateTime(),
                            rs.getBigDecimal("total")));
                }
            }
        }
        return dados;
    }

    /**
     * The creditoLojaUtilizado total equals the sum of the rows relatorioCreditoLoja shows,
     * because both use the same query.
     */
    private void carregarCreditoLoja(FechamentoCaixaObjeto fechamento, Connection cx) throws SQLException {
        ObservableList<LinhaTabela> dados = consultarCreditoLoja(
                cx, fechamento.getIdOperadorCx(), aberturaObrigatoria(fechamento));
        // An empty list reduces to BigDecimal.ZERO, so the resumo never receives null here.
        fechamento.getResumo().setCreditoLojaUtilizado(dados.stream()
                .map(LinhaTabela::getValor)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * Sums the cash refunds listed by relatorioEstornoDinheiro, using the same filter, into
     * resumo.estornoDinheiro.
     */
    private void carregarEstornoDinheiro(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        final String sql = """
                SELECT COALESCE(SUM(d.valor_total), 0) AS total
                  FROM tbl_devolucao d
                 WHERE d.situacao = 'CONCLUIDA'
                   AND d.tipo_ressarcimento = 'DINHEIRO'
                   AND d.id_funcionario_operador = ?
                   AND EXISTS (
                       SELECT 1
                         FROM tbl_fluxocx f
                        WHERE f.id_pedido = d.id_pedido_estorno
                          AND f.id_funcionario = ?
                          AND f.id_opcaopg = 1
                          AND f.status = 1
                          AND f.datahora >= ?
                          AND f.datahora < CURRENT_TIMESTAMP
                   )
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, fechamentoCaixa.getIdOperadorCx());
            ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
            ps.setTimestamp(3, aberturaObrigatoria(fechamentoCaixa));
            try (ResultSet rs = ps.executeQuery()) {
                // COALESCE makes the aggregate return a single row with 0 when there are no
                // refunds, so next() always lands on a value.
                rs.next();
                fechamentoCaixa.getResumo().setEstornoDinheiro(rs.getBigDecimal("total"));
            }
        }
    }

    /**
     * Returns the opening time loaded by aberturaDeCaixa, and throws a checked SQLException when
     * carrega found no open opening for the operator.
     */
    private static Timestamp aberturaObrigatoria(FechamentoCaixaObjeto fechamentoCaixa) throws SQLException {
        Timestamp abertura = fechamentoCaixa.getAberturaDatahora();
        if (abertura == null) {
            throw new SQLException("Não foi encontrada uma abertura de caixa ativa para o operador.");
        }
        return abertura;
    }

    /**
     * Adds every cash withdrawal (status 4, id_opcaopg 1) to resumo.sangria, subtracts it from
     * totalDinheiro, and appends a line with its value and reason to infSangria. The getters for
     * totalDinheiro, sangria and infSangria must already hold values, because the method adds to
     * them.
     */
    private void sangrias(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        String SQL_SANGRIAS = "SELECT ocorrencia, c.login, tbl_fluxocx.id_opcaopg, "
                + "tbl_fluxocx.valor, tbl_fluxocx.id_funcionario, tbl_fluxocx.datahora "
                + "FROM tbl_fluxocx INNER JOIN  tbl_fechamentocx  a ON tbl_fluxocx.id_fechamentocx = "
                + "a.id_fechamentocx INNER JOIN tbl_funcionario c "
                + "ON c.id_funcionario = a.id_funcionario WHERE tbl_fluxocx.status =? AND tbl_fluxocx.id_funcionario = ?";
        PreparedStatement ps = cx.prepareStatement(SQL_SANGRIAS);
        ps.setInt(1, 4);
        ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String idOpcaoPG = rs.getString("id_opcaopg");
            // The payment option is parsed from its text; only cash withdrawals change the totals,
            // and other payment types are skipped.
            if (Integer.valueOf(idOpcaoPG) == 1) {
                // For example, totalDinheiro 300.00 and a 50.00 withdrawal leave 250.00, while
                // sangria grows by 50.00.
                fechamentoCaixa.getResumo().setTotalDinheiro(fechamentoCaixa.getResumo().getTotalDinheiro().subtract(rs.getBigDecimal("valor")));
                fechamentoCaixa.getResumo().setSangria(fechamentoCaixa.getResumo().getSangria().add(rs.getBigDecimal("valor")));
                fechamentoCaixa.setInfSangria(fechamentoCaixa.getInfSangria() + "Sangria: "
                        + FormatGeral.formatDinheiro().format(rs.getBigDecimal("valor")) + " >>> " + rs.getString("ocorrencia") + "\n");
            }
        }
    }

    /**
     * Distributes every open sale (status 1) of the operator into the resumo by payment option: 1
     * cash, 2 card, 9 bank, 12 crediário. Card sales are split by index into debit, installment
     * credit and VR/VA. Each card or bank row also adds a DescricaoDemonstrativoCaixa entry for
     * the detail lists. Rows with any other option are read but counted nowhere.
     */
    private void faturamentos(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        String SQL_FATURAMENTOS = "SELECT tbl_cheque.banco, tbl_cheque.id_cheque, tbl_fluxocx.id_opcaopg, "
                + "tbl_cartaocredito.id_cartaocredito, tbl_fluxocx.valor, tbl_grupocartao.grupocartao, "
                + "tbl_cartaocredito.index FROM tbl_fluxocx "
                + "LEFT JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito = tbl_fluxocx.id_cartaocredito "
                + "LEFT JOIN tbl_grupocartao ON tbl_grupocartao.id_grupocartao = tbl_cartaocredito.id_grupocartao "
                + "LEFT JOIN tbl_cheque ON tbl_cheque.id_fluxocx = tbl_fluxocx.id_fluxocx "
                + "WHERE tbl_fluxocx.status =? AND tbl_fluxocx.id_funcionario = ?";

        PreparedStatement ps = cx.prepareStatement(SQL_FATURAMENTOS);
        ps.setInt(1, 1);
        ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            // A null flow value is counted as zero, so a bad row does not break the totals.
            int idOpcaoPG = rs.getInt("id_opcaopg");
            BigDecimal valor = rs.getBigDecimal("valor");
            if (valor == null) {
                valor = BigDecimal.ZERO;
            }
            // index indica o tipo do pagamento no cartão (débito, parcelas do crédito, VR ou VA)
            int index = rs.getInt("index");

            String nomeBanco = "BANCO";
            int idCartao = 0;
            if (rs.getString("banco") != null) {
                nomeBanco = rs.getString("banco");
            }
            // The cartão and cheque ids are taken only when the LEFT JOINs matched; otherwise they
            // stay 0. Because getInt returns 0 for SQL NULL, a card sale with no matching
            // tbl_cartaocredito row also has index 0 and is counted as debit.
            if (rs.getString("id_cartaocredito") != null) {
                idCartao = rs.getInt("id_cartaocredito");
            }
            int idCheque = 0;
            if (rs.getString("id_cheque") != null) {
                idCheque = rs.getInt("id_cheque");
            }
            // The option checks are separate ifs rather than else-if, but each row carries one
            // id_opcaopg, so at most one branch applies.
            if (Integer.valueOf(idOpcaoPG) == 1) {// DINHEIRO id=1
                fechamentoCaixa.getResumo().addDinheiro(valor);
            }
            if (Integer.valueOf(idOpcaoPG) == 2) {// CARTAO id=2
                DescricaoDemonstrativoCaixa desc = new DescricaoDemonstrativoCaixa();
                desc.setId(idCartao);
                desc.setValor(valor);
                String nomeMaquininha = rs.getString("grupocartao");

                // The branches are tested in order. An index of 50 or 51 reaches the VR/VA
                // branches only when the credit condition before them is false for that index.
                if (index == 0) { // cartao débito index=0
                    desc.setNome(nomeMaquininha + " Débito");
                    fechamentoCaixa.getResumo().addTotalDebito(valor); // debito
                    fechamentoCaixa.getResumo().addDebito(desc);
                } else if (!ParcelamentoConfiguracaoService.indiceVale(index)
                        && ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index) > 0
                        && ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index) <= 60) { // Crédito parcelado
                    // The installment count comes from ParcelamentoConfiguracaoService and must
                    // lie in 1..60, so the label reads, for example, "Visa Crédito 3x" for an
                    // index mapped to three installments. Card indexes matching no branch are not
                    // counted.
                    int parcelas = ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index);
                    desc.setNome(nomeMaquininha + " Crédito " + parcelas + "x"); // ex. Visa Crédito 10x ou Mastercard Crédito 2x
                    fechamentoCaixa.getResumo().addTotalCredito(valor); // credito
                    fechamentoCaixa.getResumo().addCredito(desc);
                } else if (index == 50) { //cartao VR
                    desc.setNome(nomeMaquininha + " Cartão VR");
                    fechamentoCaixa.getResumo().addTotalVr(valor); // VA ou VR
                    fechamentoCaixa.getResumo().addVr(desc);
                } else if (index == 51) { //cartao VA vale alimentacao
                    desc.setNome(nomeMaquininha + " Cartão VA");
                    fechamentoCaixa.getResumo().addTotalVr(valor); // VA ou VR
                    fechamentoCaixa.getResumo().addVr(desc);
                }
            }
            // Bank payments are labelled with the cheque's bank name when a cheque row is joined,
            // and "BANCO" otherwise.
            if (Integer.valueOf(idOpcaoPG) == 9) {// PAGO NO BANCO
                DescricaoDemonstrativoCaixa desc = new DescricaoDemonstrativoCaixa();
                if (nomeBanco == null) {
                    nomeBanco = "banco";
                }
                desc.setNome(nomeBanco);
                desc.setValor(valor);
                desc.setId(idCheque);
                fechamentoCaixa.getResumo().addDescBanco(desc);
                fechamentoCaixa.getResumo().addTotalBanco(valor);
            }
            // Crediário sales go only into the crediário total, with no description entry.
            if (Integer.valueOf(idOpcaoPG) == 12) {// A PRAZO (crediário)
                fechamentoCaixa.getResumo().addTotalCrediario(valor);
            }
        }
    }

    /**
     * Reads the operator's open opening (status 2) and stores its float as troco and its time as
     * the opening time. It also starts the reforço text with an "Abertura de caixa" line. If
     * several status-2 rows exist, each overwrites the previous one, so the last row read wins.
     * With no row, the opening time stays unset and the later calls in carrega fail.
     */
    private void aberturaDeCaixa(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_fluxocx WHERE status = ? AND tbl_fluxocx.id_funcionario = ?");
        // status 2 significa abertura de caixa
        ps.setInt(1, 2);
        ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
        ResultSet rs = ps.executeQuery();
        // setReforcoDeCaixa replaces the text here rather than appending, so the reforço lines
        // added later always follow a single opening line.
        while (rs.next()) {
            BigDecimal valor = rs.getBigDecimal("valor");
            fechamentoCaixa.getResumo().setTroco(valor);
            fechamentoCaixa.setAberturaDatahora(rs.getTimestamp("datahora"));
            fechamentoCaixa.setReforcoDeCaixa("Abertura de caixa: "
                    + Datas.dataHoraView(rs.getTimestamp("datahora"))
                    + " " + FormatGeral.formatDinheiro().format(valor) + "\n");
        }
    }

    /**
     * Adds every top-up (status 12) to troco in time order and appends one "Reforço de Caixa" line
     * per top-up to the text started by aberturaDeCaixa.
     */
    private void reforcoDeCaixa(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_fluxocx WHERE status = ?"
                + " AND tbl_fluxocx.id_funcionario = ? ORDER BY datahora");
        ps.setInt(1, 12);
        ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            BigDecimal valor = rs.getBigDecimal("valor");
            // When no opening set troco, top-ups start from zero: top-ups of 50.00 and 30.00 give
            // a troco of 80.00.
            BigDecimal trocoAtual = fechamentoCaixa.getResumo().getTroco();
            if (trocoAtual == null) {
                trocoAtual = BigDecimal.ZERO;
            }
            fechamentoCaixa.getResumo().setTroco(trocoAtual.add(valor));
            fechamentoCaixa.setReforcoDeCaixa(fechamentoCaixa.getReforcoDeCaixa()
                    + "Reforço de Caixa: "
                    + Datas.dataHoraView(rs.getTimestamp("datahora")) + "  "
                    + FormatGeral.formatDinheiro().format(valor) + "\n");
        }
    }

    /**
     * Distributes the receivables (status 8) the same way faturamentos handles sales, but into the
     * rec* totals. The description entries go into the same debit, credit, VR and bank lists, so
     * those lists mix sales and receivables. Unlike faturamentos, a null valor is passed on
     * unchanged.
     */
    private void recebidoPospago(FechamentoCaixaObjeto fechamentoCaixa, Connection cx) throws SQLException {
        final String SQL_REC_POSPAGO = "SELECT tbl_cheque.banco, tbl_cheque.id_cheque, tbl_fluxocx.id_opcaopg,"
                + " tbl_cartaocredito.id_cartaocredito, tbl_fluxocx.valor, "
                + "tbl_grupocartao.grupocartao, tbl_cartaocredito.index "
                + "FROM tbl_fluxocx LEFT JOIN tbl_cartaocredito ON tbl_cartaocredito.id_cartaocredito "
                + "= tbl_fluxocx.id_cartaocredito LEFT JOIN tbl_grupocartao ON tbl_grupocartao.id_grupocartao = "
                + "tbl_cartaocredito.id_grupocartao LEFT JOIN tbl_cheque ON tbl_cheque.id_fluxocx = tbl_fluxocx.id_fluxocx "
                + "WHERE tbl_fluxocx.status =? AND tbl_fluxocx.id_funcionario = ?";
        PreparedStatement ps = cx.prepareStatement(SQL_REC_POSPAGO);
        ps.setInt(1, 8);
        ps.setInt(2, fechamentoCaixa.getIdOperadorCx());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int idOpcaoPG = rs.getInt("id_opcaopg");
            BigDecimal valor = rs.getBigDecimal("valor");
            // 0 débito, 50 VR, 51 VA, demais índices de crédito parcelado
            int index = rs.getInt("index");

            // The bank name, cartão id and cheque id are not read from the row here, so bank
            // entries are always labelled "BANCO" and every description carries id 0.
            String nomeBanco = "BANCO";
            int idCartao = 0;
            int idCheque = 0;
            // Cash receivables go only into the recDinheiro total, with no description entry.
            if (idOpcaoPG == 1) { // Recebimento em Dinheiro
                fechamentoCaixa.getResumo().addRecDinheiro(rs.getBigDecimal("valor"));
            }
            // The card split mirrors faturamentos: index 0 is debit, an index mapped to 1..60
            // installments that is not a vale is credit, and then 50 and 51 are VR and VA.
            if (idOpcaoPG == 2) {
                DescricaoDemonstrativoCaixa desc = new DescricaoDemonstrativoCaixa();
                desc.setId(idCartao);
                desc.setValor(valor);
                String nomeMaquininha = rs.getString("grupocartao");
                // Cartão de Débito
                if (index == 0) { // cartao débito index=0
                    desc.setNome(nomeMaquininha + " Débito");
                    fechamentoCaixa.getResumo().addRecCartaoDebito(valor); // cartao debito
                    fechamentoCaixa.getResumo().addDebito(desc);
                } else if (!ParcelamentoConfiguracaoService.indiceVale(index)
                        && ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index) > 0
                        && ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index) <= 60) { // Crédito parcelado
                    int parcelas = ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index); 
                    desc.setNome(nomeMaquininha + " Crédito " + parcelas + "x");
                    fechamentoCaixa.getResumo().addRecCredito(valor); // credito
                    fechamentoCaixa.getResumo().addCredito(desc);
                } else if (index == 50) { //cartao VR
                    desc.setNome(nomeMaquininha + " Cartão VR");
                    fechamentoCaixa.getResumo().addRecVr(valor); // VA ou VR
                    fechamentoCaixa.getResumo().addVr(desc);
                } else if (index == 51) { //cartao VA vale alimentacao
                    desc.setNome(nomeMaquininha + " Cartão VA");
                    fechamentoCaixa.getResumo().addRecVr(valor); // VA ou VR
                    fechamentoCaixa.getResumo().addVr(desc);
                }
            }
            // Bank receivables add to recBanco and to the shared bank description list.
            if (Integer.valueOf(idOpcaoPG) == 9) {// PAGO NO BANCO
                DescricaoDemonstrativoCaixa desc = new DescricaoDemonstrativoCaixa();
                if (nomeBanco == null) {
                    nomeBanco = "banco";
                }
                desc.setNome(nomeBanco);
                desc.setValor(valor);
                desc.setId(idCheque);
                fechamentoCaixa.getResumo().addDescBanco(desc);
                fechamentoCaixa.getResumo().addRecBanco(valor);
            }
        }
    }

}
