/*
 * Reads and updates receivable duplicatas and the client credit balances tied to them, using plain
 * JDBC statements against tbl_duplicata, tbl_recpospago and the PF and PJ client tables. Almost
 * every operation comes as a pair: one overload opens a ConexaoBD connection and closes it with
 * try-with-resources, while the Connection overload does the work and leaves the connection open
 * for the caller. Listings run the PF query before the PJ one and merge both into one result
 * model. Searches add each mapped row to the result's shared totals object, and deletion and
 * restoration move a duplicata's value out of and back into the client's credito column.
 */
package financeiro.duplicatas.dao;

import norvotor.ui.metodos.FabioUtil;

import conexao.ConexaoBD;

import financeiro.duplicatas.model.ClienteInadimplenteModel;
import financeiro.duplicatas.model.DadosClienteDuplicataModel;
import financeiro.duplicatas.model.DuplicataDeletadaModel;
import financeiro.duplicatas.model.DuplicataReceberModel;
import financeiro.duplicatas.model.DuplicatasPesquisaResultado;
import financeiro.duplicatas.model.DuplicatasReceberJuros;
import financeiro.duplicatas.model.DuplicatasReceberTotais;
import financeiro.duplicatas.model.DuplicatasResumoResultado;
import financeiro.duplicatas.model.PagamentoDuplicataModel;
import financeiro.duplicatas.model.PagamentosDuplicataResultado;
import financeiro.duplicatas.model.ReferenciaPedidoDuplicataModel;
import financeiro.duplicatas.model.RenegociacaoDuplicataModel;
import financeiro.duplicatas.model.ResumoClienteDebitoModel;
import financeiro.duplicatas.model.TotalListaResultado;
import financeiro.duplicatas.service.DuplicatasReceberStatus;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Keeps no instance fields, only two SQL constants, so each call builds its own statements and
 * result objects.
 */
public class DuplicatasReceberDao {

    /**
     * Lists active PF clients (status 1) with credito above zero, each with its open duplicatas
     * split by due date. The inner query sums only status 1 and 5 rows. A row due today counts as
     * a vencer because the test is vencimento >= CURRENT_DATE. The left join plus COALESCE keep
     * clients with no open duplicatas, showing 0 and 0 for them instead of dropping them.
     */
    static final String SQL_RESUMO_COMPLETO_PF =
            "select cliente.id_clientepf as id,"
                    + " cliente.nome,"
                    + " cliente.cpf,"
                    + " cliente.credito,"
                    + " COALESCE(duplicata.avencer, 0) as avencer,"
                    + " COALESCE(duplicata.vencida, 0) as vencida"
                    + " from tbl_clientepf cliente"
                    + " left join (select id_clientepf as id,"
                    + " sum(case when vencimento >= CURRENT_DATE then valor else 0 end) as avencer,"
                    + " sum(case when vencimento < CURRENT_DATE then valor else 0 end) as vencida"
                    + " from tbl_duplicata"
                    + " where status in (1, 5) and id_clientepf is not null"
                    + " group by id_clientepf) duplicata on duplicata.id = cliente.id_clientepf"
                    + " where cliente.status = 1 and cliente.credito > 0"
                    + " order by cliente.nome";

    /**
     * Same as the PF query, but it aliases fantasia as nome and cnpj as cpf so carregarResumo can
     * read both result sets with one set of column names.
     */
    static final String SQL_RESUMO_COMPLETO_PJ =
            "select cliente.id_clientepj as id,"
                    + " cliente.fantasia as nome,"
                    + " cliente.cnpj as cpf,"
                    + " cliente.credito,"
                    + " COALESCE(duplicata.avencer, 0) as avencer,"
                    + " COALESCE(duplicata.vencida, 0) as vencida"
                    + " from tbl_clientepj cliente"
                    + " left join (select id_clientepj as id,"
                    + " sum(case when vencimento >= CURRENT_DATE then valor else 0 end) as avencer,"
                    + " sum(case when vencimento < CURRENT_DATE then valor else 0 end) as vencida"
                    + " from tbl_duplicata"
                    + " where status in (1, 5) and id_clientepj is not null"
                    + " group by id_clientepj) duplicata on duplicata.id = cliente.id_clientepj"
                    + " where cliente.status = 1 and cliente.credito > 0"
                    + " order by cliente.fantasia";

    /**
     * Opens its own connection for this one call and closes it on return; the Connection overload
     * lets several reads share one connection.
     */
    public DuplicatasReceberJuros carregarJuros() throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarJuros(cx);
        }
    }

    /**
     * Only the first row of tbl_dadosdaempresa is read. With no rows, the model is returned with
     * whatever defaults DuplicatasReceberJuros has, and no exception is thrown.
     */
    public DuplicatasReceberJuros carregarJuros(Connection cx) throws SQLException {
        DuplicatasReceberJuros juros = new DuplicatasReceberJuros();
        try (PreparedStatement ps = cx.prepareStatement("select jurosdublicata, multadublicata from tbl_dadosdaempresa");
                ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                juros.setJuros(rs.getBigDecimal("jurosdublicata"));
                juros.setMulta(rs.getBigDecimal("multadublicata"));
            }
        }
        return juros;
    }

    public DuplicatasResumoResultado carregarResumoCompleto() throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarResumoCompleto(cx);
        }
    }

    /**
     * Loads PF and then PJ rows into one result, then derives the summary in a single pass. Total
     * debt sums each client's credito column, not a vencer plus vencida. A client counts as
     * pending when its overdue sum is above zero, and clientes em dia are the rest: with 10
     * clients of which 3 have overdue amounts, pending is 3 and em dia is 10 minus 3, that is 7.
     */
    public DuplicatasResumoResultado carregarResumoCompleto(Connection cx) throws SQLException {
        DuplicatasResumoResultado resultado = new DuplicatasResumoResultado();
        // PF rows are added before PJ rows, and each query is ordered by name only within its own
        // group, so the combined list is two alphabetical runs, not one.
        for (String sql : List.of(SQL_RESUMO_COMPLETO_PF, SQL_RESUMO_COMPLETO_PJ)) {
            carregarResumo(cx, sql, resultado);
        }

        int clientesComPendencia = 0;
        BigDecimal duplicatasAVencer = BigDecimal.ZERO;
        BigDecimal duplicatasVencidas = BigDecimal.ZERO;
        BigDecimal totalDebito = BigDecimal.ZERO;

        for (ResumoClienteDebitoModel cliente : resultado.getClientes()) {
            duplicatasAVencer = duplicatasAVencer.add(cliente.getDuplicatasAVencer());
            duplicatasVencidas = duplicatasVencidas.add(cliente.getDuplicataVencida());
            totalDebito = totalDebito.add(cliente.getTotalDebito());
            if (cliente.getDuplicataVencida().compareTo(BigDecimal.ZERO) > 0) {
                clientesComPendencia++;
            }
        }

        resultado.setClientesComPendencia(clientesComPendencia);
        resultado.setClientesEmDia(resultado.getTotalClientes() - clientesComPendencia);
        resultado.setDuplicatasAVencer(duplicatasAVencer);
        resultado.setDuplicatasVencidas(duplicatasVencidas);
        resultado.setTotalDebito(totalDebito);
        return resultado;
    }

    public DuplicatasResumoResultado carregarResumoSimples() throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarResumoSimples(cx);
        }
    }

    /**
     * Lighter variant that skips the duplicata aggregation and reads only the stored credito of
     * active clients with a positive balance. The result and each client are flagged as simple,
     * and their a vencer and vencida figures are never set.
     */
    public DuplicatasResumoResultado carregarResumoSimples(Connection cx) throws SQLException {
        DuplicatasResumoResultado resultado = new DuplicatasResumoResultado();
        resultado.setResumoSimples(true);
        String sqlResumoPF = "select nome, cpf, credito, id_clientepf as id from tbl_clientepf where status = 1 and credito> 0 order by nome";
        String sqlResumoPJ = "select fantasia as nome, cnpj as cpf, credito, id_clientepj as id  from tbl_clientepj where status =1 and credito> 0 order by fantasia";
        BigDecimal totalDebito = BigDecimal.ZERO;
        for (String sql : List.of(sqlResumoPF, sqlResumoPJ)) {
            // Each helper call returns the credito sum of its own query, so the grand total is the
            // PF sum plus the PJ sum, e.g. 1500 plus 800 gives 2300.
            totalDebito = totalDebito.add(carregarResumoSimples(cx, sql, resultado));
        }
        resultado.setTotalDebito(totalDebito);
        return resultado;
    }

    /**
     * Maps one summary query's rows into ResumoClienteDebitoModel objects appended to the shared
     * result. It needs the columns id, nome, cpf, credito, avencer and vencida, which both
     * SQL_RESUMO_COMPLETO constants provide.
     */
    private void carregarResumo(Connection cx, String sql, DuplicatasResumoResultado resultado) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ResumoClienteDebitoModel cliente = new ResumoClienteDebitoModel();
                cliente.setNome(rs.getString("nome"));
                cliente.setCpf(rs.getString("cpf"));
                cliente.setDuplicatasAVencer(rs.getBigDecimal("avencer"));
                cliente.setDuplicataVencida(rs.getBigDecimal("vencida"));
                // The stored credito column becomes the client's total debt; it is not recomputed
                // from the duplicata sums.
                cliente.setTotalDebito(rs.getBigDecimal("credito"));
                cliente.setIdCliente(rs.getInt("id"));
                resultado.addCliente(cliente);
            }
        }
    }

    /**
     * Same row mapping as carregarResumo without the due-date columns. It also returns the credito
     * sum for its own query so the caller can add the PF and PJ totals.
     */
    private BigDecimal carregarResumoSimples(Connection cx, String sql, DuplicatasResumoResultado resultado) throws SQLException {
        BigDecimal totalDebito = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ResumoClienteDebitoModel cliente = new ResumoClienteDebitoModel();
                cliente.setResumoSimples(true);
                cliente.setNome(rs.getString("nome"));
                cliente.setCpf(rs.getString("cpf"));
                cliente.setTotalDebito(rs.getBigDecimal("credito"));
                cliente.setIdCliente(rs.getInt("id"));
                resultado.addCliente(cliente);
                totalDebito = totalDebito.add(cliente.getTotalDebito());
            }
        }
        return totalDebito;
    }

    public DuplicatasPesquisaResultado pesquisarDuplicatasPorCliente(int idCliente, String filtroSql, Date hoje) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return pesquisarDuplicatasPorCliente(cx, idCliente, filtroSql, hoje);
        }
    }

    /**
     * The same idCliente is bound to both placeholders because the caller does not say whether it
     * is PF or PJ. Each subquery returns the id only when that client is active (status 1);
     * otherwise COALESCE yields -1, and the comparison is made against -1 instead of the given id.
     * filtroSql is appended right after the closing parenthesis of that condition, so a non-empty
     * filter has to begin with a connector such as and.
     */
    public DuplicatasPesquisaResultado pesquisarDuplicatasPorCliente(Connection cx, int idCliente, String filtroSql, Date hoje) throws SQLException {
        String sql = "select tbl_duplicata.emissao, id_pedido, obs, id_duplicata ,parcela, valor, vencimento, status, datahora, multa, "
                + "case when tbl_duplicata.id_clientepf isnull then (select fantasia from tbl_clientepj where tbl_clientepj.id_clientepj =  tbl_duplicata.id_clientepj) else (select nome from tbl_clientepf where tbl_clientepf.id_clientepf =  tbl_duplicata.id_clientepf) end as nome,"
                + "case when id_clientepf isnull then (select cnpj from tbl_clientepj where tbl_clientepj.id_clientepj =  tbl_duplicata.id_clientepj) else (select cpf from tbl_clientepf where tbl_clientepf.id_clientepf =  tbl_duplicata.id_clientepf) end as cpf, "
                + "case when id_clientepf isnull then id_clientepj else id_clientepf end as idcliente  from tbl_duplicata where (id_clientepf = COALESCE ((select id_clientepf from tbl_clientepf where id_clientepf = ? and status = 1),-1) "
                + "or id_clientepj = COALESCE ((select id_clientepj from tbl_clientepj where id_clientepj = ? and status = 1),-1))"
                + filtroSql + " order by vencimento, id_duplicata";
        DuplicatasPesquisaResultado resultado = new DuplicatasPesquisaResultado();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idCliente);
            ps.setInt(2, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows skipped here never reach montarDuplicata, so they add nothing to the
                    // totals either.
                    if (pendenteSemSaldo(rs)) {
                        continue;
                    }
                    // montarDuplicata builds the item and also adds its value to
                    // resultado.getTotais(), so the totals cover exactly the rows that were
                    // listed.
                    resultado.addDuplicata(montarDuplicata(rs, hoje, resultado.getTotais()));
                }
            }
        }
        return resultado;
    }

    public DuplicatasPesquisaResultado pesquisarDuplicatasTodosClientes(String filtroSql, Date hoje) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return pesquisarDuplicatasTodosClientes(cx, filtroSql, hoje);
        }
    }

    /**
     * Unlike the per-client search, filtroSql comes directly after from tbl_duplicata, so a filter
     * must carry its own where keyword; an empty filter lists every duplicata. Ordering by due
     * date and then id keeps rows with the same due date in a fixed order.
     */
    public DuplicatasPesquisaResultado pesquisarDuplicatasTodosClientes(Connection cx, String filtroSql, Date hoje) throws SQLException {
        String sql = "select tbl_duplicata.emissao, id_pedido, obs, id_duplicata ,parcela, valor, vencimento, status, datahora, multa, "
                + "case when tbl_duplicata.id_clientepf isnull then (select fantasia from tbl_clientepj where tbl_clientepj.id_clientepj =  tbl_duplicata.id_clientepj) else (select nome from tbl_clientepf where tbl_clientepf.id_clientepf =  tbl_duplicata.id_clientepf) end as nome,"
                + "case when id_clientepf isnull then (select cnpj from tbl_clientepj where tbl_clientepj.id_clientepj =  tbl_duplicata.id_clientepj) else (select cpf from tbl_clientepf where tbl_clientepf.id_clientepf =  tbl_duplicata.id_clientepf) end as cpf, "
                + "case when id_clientepf isnull then id_clientepj else id_clientepf end as idcliente  from tbl_duplicata "
                + filtroSql + " order by vencimento, id_duplicata";
        DuplicatasPesquisaResultado resultado = new DuplicatasPesquisaResultado();
        try (PreparedStatement ps = cx.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (pendenteSemSaldo(rs)) {
                    continue;
                }
                resultado.addDuplicata(montarDuplicata(rs, hoje, resultado.getTotais()));
            }
        }
        return resultado;
    }

    // Duplicatas com status 1 ou 5 e valor zero ficam fora da listagem.
    private static boolean pendenteSemSaldo(ResultSet rs) throws SQLException {
        String status = rs.getString("status");
        BigDecimal valor = rs.getBigDecimal("valor");
        // A null valor is not treated as zero, so that row is kept. Only a value numerically equal
        // to zero, such as 0 or 0.00, is skipped, because signum ignores scale.
        return ("1".equals(status) || "5".equals(status)) && valor != null && valor.signum() == 0;
    }

    /**
     * Turns the current row into a DuplicataReceberModel and, as a side effect, adds its value to
     * the given totals. The status text and the total bucket come from
     * DuplicatasReceberStatus.status, which receives the raw status code, due date, value, fine
     * and the caller's hoje. The same row can therefore show as overdue or not depending on the
     * date passed in.
     */
    private DuplicataReceberModel montarDuplicata(ResultSet rs, Date hoje, DuplicatasReceberTotais totais) throws SQLException {
        String obs = FabioUtil.verificaNulo(rs.getString("obs"));
        String pedido = rs.getString("id_pedido");
        // Without an order, the reference is built from obs with two fixed substrings replaced by
        // a period. With an order it reads PED. followed by the order id, so order 42 gives PED.
        // 42.
        String ref = pedido == null
                ? obs.replace("LICATA", ".").replace("OCIAÃ‡ÃƒO", ".")
                : "PED. " + pedido;
        Date vencimento = rs.getDate("vencimento");
        BigDecimal valor = rs.getBigDecimal("valor");
        BigDecimal multa = rs.getBigDecimal("multa");
        DuplicatasReceberStatus.ResultadoStatus status = DuplicatasReceberStatus.status(rs.getString("status"), vencimento, valor, multa, hoje);
        DuplicataReceberModel item = new DuplicataReceberModel();
        item.setIdDuplicata(rs.getInt("id_duplicata"));
        item.setCliente(rs.getString("nome"));
        item.setCpf(rs.getString("cpf"));
        item.setParcela(FabioUtil.verificaNulo(rs.getString("parcela")));
        item.setValor(valor);
        item.setVencimento(rs.getDate("vencimento").toLocalDate());
        item.setStatus(status.getDescricao());
        // The filter key is computed apart from the display status and uses only the status code,
        // the due date and hoje.
        item.setFiltroStatus(DuplicatasReceberStatus.filtro(rs.getString("status"), vencimento, hoje));
        // Only paid rows (code 2) get payment data. datahora becomes the payment date, and the
        // paid amount is valor plus multa with nulls taken as zero: 100 and 5.50 give 105.50, and
        // 100 with no fine gives 100.
        if ("2".equals(rs.getString("status"))) {
            item.setDataPagamento(rs.getDate("datahora").toLocalDate());
            item.setValorPagamento(nuloZero(valor).add(nuloZero(multa)));
        }
        item.setIdCliente(rs.getInt("idcliente"));
        item.setReferencia(ref);
        item.setEmissao(rs.getTimestamp("emissao").toLocalDateTime());
        item.setObs(obs);
        // Totals are updated last, so a row whose mapping throws earlier is neither returned nor
        // counted.
        totalizar(totais, status);
        return item;
    }

    /**
     * Adds the status's valorTotalizar to exactly one bucket, chosen by its totalizer kind. Any
     * kind not listed falls to default and is counted nowhere.
     */
    private void totalizar(DuplicatasReceberTotais totais, DuplicatasReceberStatus.ResultadoStatus status) {
        switch (status.getTotalizador()) {
            case PENDENTE:
                totais.addTotalPendente(status.getValorTotalizar());
                break;
            case PAGO:
                totais.addTotalPago(status.getValorTotalizar());
                break;
            case DELETADO:
                totais.addTotalDeletado(status.getValorTotalizar());
                break;
            case FOI_RENEGOCIADO:
                totais.addTotalFoiNegociado(status.getValorTotalizar());
                break;
            case VENCIDO:
                totais.addTotalVencido(status.getValorTotalizar());
                break;
            default:
                break;
        }
    }

    public PagamentosDuplicataResultado carregarPagamentos(Timestamp inicio, Timestamp fim) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarPagamentos(cx, inicio, fim);
        }
    }

    /**
     * Lists received payments: tbl_recpospago rows with status 1 whose datahora lies in the
     * inclusive range from inicio to fim, newest first. Client name and document come from the PJ
     * table when id_cliente is above 1999999 and from the PF table otherwise. Because of the inner
     * join with tbl_funcionario, a payment without a matching employee row is left out.
     */
    public PagamentosDuplicataResultado carregarPagamentos(Connection cx, Timestamp inicio, Timestamp fim) throws SQLException {
        PagamentosDuplicataResultado resultado = new PagamentosDuplicataResultado();
        String sql = "select case when id_cliente >1999999 then (select fantasia from tbl_clientepj where tbl_clientepj.id_clientepj =  id_cliente) else (select nome from tbl_clientepf where tbl_clientepf.id_clientepf =  id_cliente) end as nomex,"
                + "case when id_cliente>1999999 then (select cnpj from tbl_clientepj where tbl_clientepj.id_clientepj =  id_cliente) else (select cpf from tbl_clientepf where tbl_clientepf.id_clientepf =  id_cliente) end as cpf,"
                + "desconto, acrescimo, valorbruto, id_recpospago, id_cliente, xmlpg, valor, dinheiro, cartao, cheque, pospago, credito_loja, duplicata, pedido, nome, datahora "
                + "from tbl_recpospago inner join tbl_funcionario on tbl_recpospago.id_funcionario = tbl_funcionario.id_funcionario "
                + "where tbl_recpospago.status = 1 and tbl_recpospago.datahora >= ? and tbl_recpospago.datahora <= ? order by tbl_recpospago.datahora desc";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, inicio);
            ps.setTimestamp(2, fim);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PagamentoDuplicataModel item = new PagamentoDuplicataModel();
                    item.setId(rs.getInt("id_recpospago"));
                    // nomex is the client's name; the plain nome column read further down is the
                    // employee's name from the join.
                    item.setCliente(rs.getString("nomex"));
                    item.setCpf(rs.getString("cpf"));
                    item.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
                    item.setValorOriginal(rs.getBigDecimal("valorbruto"));
                    item.setAcrescimo(rs.getBigDecimal("acrescimo"));
                    item.setDesconto(rs.getBigDecimal("desconto"));
                    item.setValorLiquido(rs.getBigDecimal("valor"));
                    item.setDinheiro(rs.getBigDecimal("dinheiro"));
                    item.setCartao(rs.getBigDecimal("cartao"));
                    // The cheque column fills the banco field and pospago fills em haver, so these
                    // field names differ from their column names.
                    item.setBanco(rs.getBigDecimal("cheque"));
                    item.setEmHaver(rs.getBigDecimal("pospago"));
                    item.setCreditoLoja(rs.getBigDecimal("credito_loja"));
                    item.setFuncionario(rs.getString("nome"));
                    item.setDuplicata(rs.getString("duplicata"));
                    item.setPedido(rs.getString("pedido"));
                    item.setXml(rs.getString("xmlpg"));
                    resultado.addPagamento(item);
                }
            }
        }
        return resultado;
    }

    public TotalListaResultado<RenegociacaoDuplicataModel> carregarRenegociacoes(Timestamp inicio, Timestamp fim) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarRenegociacoes(cx, inicio, fim);
        }
    }

    /**
     * Same date range, ordering and client lookup as carregarPagamentos, but for status 2 rows and
     * with fewer columns. Each item's valorbruto is passed to addItem as its amount.
     */
    public TotalListaResultado<RenegociacaoDuplicataModel> carregarRenegociacoes(Connection cx, Timestamp inicio, Timestamp fim) throws SQLException {
        TotalListaResultado<RenegociacaoDuplicataModel> resultado = new TotalListaResultado<>();
        String sql = "select case when id_cliente >1999999 then (select fantasia from tbl_clientepj where tbl_clientepj.id_clientepj =  id_cliente) else (select nome from tbl_clientepf where tbl_clientepf.id_clientepf =  id_cliente) end as nomex,"
                + "case when id_cliente>1999999 then (select cnpj from tbl_clientepj where tbl_clientepj.id_clientepj =  id_cliente) else (select cpf from tbl_clientepf where tbl_clientepf.id_clientepf =  id_cliente) end as cpf,"
                + "valorbruto, id_recpospago, id_cliente, xmlpg,  dinheiro, cartao, cheque, pospago,  duplicata, pedido, nome, datahora "
                + "from tbl_recpospago inner join tbl_funcionario on tbl_recpospago.id_funcionario = tbl_funcionario.id_funcionario  "
                + "where tbl_recpospago.status = 2 and tbl_recpospago.datahora >= ?  and tbl_recpospago.datahora <= ?  order by tbl_recpospago.datahora desc";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, inicio);
            ps.setTimestamp(2, fim);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RenegociacaoDuplicataModel item = new RenegociacaoDuplicataModel();
                    item.setId(rs.getInt("id_recpospago"));
                    item.setCliente(rs.getString("nomex"));
                    item.setCpf(rs.getString("cpf"));
                    item.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
                    item.setValor(rs.getBigDecimal("valorbruto"));
                    item.setFuncionario(rs.getString("nome"));
                    item.setDuplicata(rs.getString("duplicata"));
                    resultado.addItem(item, item.getValor());
                }
            }
        }
        return resultado;
    }

    public TotalListaResultado<DuplicataDeletadaModel> carregarDeletadas(Timestamp inicio, Timestamp fim) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarDeletadas(cx, inicio, fim);
        }
    }

    /**
     * Lists deletion records, the status 3 rows that deletarDuplicata inserts, within the
     * inclusive date range. deletarDuplicata writes the duplicata column as text, and it is read
     * back here as an int. id_cliente is kept so restaurarDuplicata can pick the client table and
     * give the value back.
     */
    public TotalListaResultado<DuplicataDeletadaModel> carregarDeletadas(Connection cx, Timestamp inicio, Timestamp fim) throws SQLException {
        TotalListaResultado<DuplicataDeletadaModel> resultado = new TotalListaResultado<>();
        String sql = "select case when id_cliente >1999999 then (select fantasia from tbl_clientepj where tbl_clientepj.id_clientepj =  id_cliente) else (select nome from tbl_clientepf where tbl_clientepf.id_clientepf =  id_cliente) end as nomex,"
                + "case when id_cliente>1999999 then (select cnpj from tbl_clientepj where tbl_clientepj.id_clientepj =  id_cliente) else (select cpf from tbl_clientepf where tbl_clientepf.id_clientepf =  id_cliente) end as cpf,"
                + "desconto, acrescimo, valorbruto, id_recpospago, id_cliente, xmlpg, valor, dinheiro, cartao, cheque, pospago,  duplicata, pedido, nome, datahora "
                + "from tbl_recpospago inner join tbl_funcionario on tbl_recpospago.id_funcionario = tbl_funcionario.id_funcionario  "
                + "where tbl_recpospago.status = 3 and tbl_recpospago.datahora >= ?  and tbl_recpospago.datahora <= ? order by tbl_recpospago.datahora desc";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, inicio);
            ps.setTimestamp(2, fim);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DuplicataDeletadaModel item = new DuplicataDeletadaModel();
                    item.setId(rs.getInt("id_recpospago"));
                    item.setCliente(rs.getString("nomex"));
                    item.setCpf(rs.getString("cpf"));
                    item.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
                    item.setValorOriginal(rs.getBigDecimal("valorbruto"));
                    item.setFuncionario(rs.getString("nome"));
                    item.setIdDuplicata(rs.getInt("duplicata"));
                    item.setIdCliente(rs.getInt("id_cliente"));
                    resultado.addItem(item, item.getValorOriginal());
                }
            }
        }
        return resultado;
    }

    public TotalListaResultado<ClienteInadimplenteModel> carregarInadimplentes() throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarInadimplentes(cx);
        }
    }

    /**
     * Lists clients with status 0 and a positive credito, PF first and then PJ, with no ordering
     * inside either group. Each client's credito is passed as its amount. id_funcionario is read
     * as a string and stored unchanged as the employee field.
     */
    public TotalListaResultado<ClienteInadimplenteModel> carregarInadimplentes(Connection cx) throws SQLException {
        TotalListaResultado<ClienteInadimplenteModel> resultado = new TotalListaResultado<>();
        String sqlPF = "select nome, cpf, credito, atualizacao, id_funcionario from tbl_clientepf where status = 0 and credito > 0";
        String sqlPJ = "select fantasia as nome, cnpj as cpf, credito, atualizacao, id_funcionario  from tbl_clientepj where status = 0 and credito >0";
        for (String sql : List.of(sqlPF, sqlPJ)) {
            try (PreparedStatement ps = cx.prepareStatement(sql);
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ClienteInadimplenteModel item = new ClienteInadimplenteModel();
                    item.setCliente(rs.getString("nome"));
                    item.setCpf(rs.getString("cpf"));
                    item.setTotalDebito(rs.getBigDecimal("credito"));
                    item.setAtualizacao(rs.getDate("atualizacao").toLocalDate());
                    item.setFuncionario(rs.getString("id_funcionario"));
                    resultado.addItem(item, item.getTotalDebito());
                }
            }
        }
        return resultado;
    }

    /**
     * Deletes a duplicata logically in one transaction. It marks the duplicata as status 3 with
     * the current time, subtracts its valor from the client's credito, and records a status 3 row
     * in tbl_recpospago, which carregarDeletadas lists and restaurarDuplicata removes. With
     * credito 500 and valor 120, the client ends at 380.
     */
    public void deletarDuplicata(DuplicataReceberModel duplicata, int idFuncionario) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Auto-commit is turned off so the three statements commit together or not at all.
            cx.setAutoCommit(false);
            try {
                try (PreparedStatement ps = cx.prepareStatement("update tbl_duplicata set status = 3, datahora=now() where id_duplicata = ?")) {
                    ps.setInt(1, duplicata.getIdDuplicata());
                    ps.execute();
                }
                int idCliente = duplicata.getIdCliente();
                // IDs de 1000000 a 1999999 são de clientes PF; os demais, de PJ.
                String sqlCliente = idCliente >= 1000000 && idCliente < 2000000
                        ? "update tbl_clientepf set credito = credito - ?  where id_clientepf = ?"
                        : "update tbl_clientepj set credito = credito - ?  where id_clientepj = ?";
                try (PreparedStatement ps = cx.prepareStatement(sqlCliente)) {
                    ps.setBigDecimal(1, duplicata.getValor());
                    ps.setInt(2, idCliente);
                    ps.execute();
                }
                // The record stores the duplicata value as valorbruto, every payment amount as
                // zero, the acting employee, the duplicata id as text and status 3.
                try (PreparedStatement ps = cx.prepareStatement("insert into tbl_recpospago (id_cliente,  xmlpg, valorbruto, desconto, acrescimo, valor, dinheiro, cartao, cheque, pospago, id_funcionario, duplicata, pedido, status) values ( ? ,'', ? ,0, 0,0,0,0,0,0, ? ,?,'',3)")) {
                    ps.setInt(1, idCliente);
                    ps.setBigDecimal(2, duplicata.getValor());
                    ps.setInt(3, idFuncionario);
                    ps.setString(4, String.valueOf(duplicata.getIdDuplicata()));
                    ps.execute();
                }
                cx.commit();
            } catch (Exception e) {
                cx.rollback();
                throw e;
            } finally {
                // Auto-commit is restored whether the work committed or rolled back, before
                // try-with-resources closes the connection.
                cx.setAutoCommit(true);
            }
        }
    }

    /**
     * Reverses deletarDuplicata using a row from carregarDeletadas. It removes that deletion
     * record by its id, sets the duplicata to status 1 whatever its status was before deletion,
     * and adds valorOriginal back to the client's credito. Credito 380 with valorOriginal 120
     * returns to 500.
     */
    public void restaurarDuplicata(DuplicataDeletadaModel duplicata) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement("DELETE FROM tbl_recpospago WHERE id_recpospago = ?")) {
                ps.setInt(1, duplicata.getId());
                ps.execute();
            }
            try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_duplicata SET status = 1 WHERE id_duplicata = ?")) {
                ps.setInt(1, duplicata.getIdDuplicata());
                ps.execute();
            }
            String sql = duplicata.getIdCliente() >= 1000000 && duplicata.getIdCliente() < 2000000
                    ? "UPDATE tbl_clientepf SET credito = credito + ?  WHERE id_clientepf = ?"
                    : "UPDATE tbl_clientepj SET credito = credito + ?  WHERE id_clientepj = ?";
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                ps.setBigDecimal(1, duplicata.getValorOriginal());
                ps.setInt(2, duplicata.getIdCliente());
                ps.execute();
            }
        }
    }

    public String buscarXmlDuplicata(int idDuplicata) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return buscarXmlDuplicata(cx, idDuplicata);
        }
    }

    /**
     * Returns the xml column of the duplicata, or an empty string when no row has that id.
     */
    public String buscarXmlDuplicata(Connection cx, int idDuplicata) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT xml FROM tbl_duplicata WHERE id_duplicata = ?")) {
            ps.setInt(1, idDuplicata);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("xml") : "";
            }
        }
    }

    public ReferenciaPedidoDuplicataModel buscarReferenciaPedido(int idDuplicata) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return buscarReferenciaPedido(cx, idDuplicata);
        }
    }

    /**
     * Because of the inner join with tbl_pedido, a duplicata without an order, or whose order row
     * is missing, yields no row. The model is then returned with none of its fields set.
     */
    public ReferenciaPedidoDuplicataModel buscarReferenciaPedido(Connection cx, int idDuplicata) throws SQLException {
        ReferenciaPedidoDuplicataModel referencia = new ReferenciaPedidoDuplicataModel();
        try (PreparedStatement ps = cx.prepareStatement("select tbl_duplicata.id_pedido, tbl_duplicata.obs, tbl_pedido.xml from tbl_duplicata inner join tbl_pedido on tbl_pedido.id_pedido = tbl_duplicata.id_pedido where id_duplicata = ?")) {
            ps.setInt(1, idDuplicata);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    referencia.setPedido(rs.getInt("id_pedido"));
                    referencia.setXml(rs.getString("xml"));
                }
            }
        }
        return referencia;
    }

    public String buscarTelefoneCliente(int idCliente) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return buscarTelefoneCliente(cx, idCliente);
        }
    }

    /**
     * Picks the table from the id range (1000000 to 1999999 is PF) and returns tel1 passed through
     * verificaNulo. It returns an empty string when no client has that id.
     */
    public String buscarTelefoneCliente(Connection cx, int idCliente) throws SQLException {
        String sql = idCliente >= 1000000 && idCliente < 2000000
                ? "select tel1 from tbl_clientepf  where id_clientepf = ?"
                : "select tel1 from tbl_clientepj  where id_clientepj = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? FabioUtil.verificaNulo(rs.getString("tel1")) : "";
            }
        }
    }

    public DadosClienteDuplicataModel buscarDadosCliente(int idCliente) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return buscarDadosCliente(cx, idCliente);
        }
    }

    /**
     * Uses select *, so both client tables must have tel1, tel2, email, logadouro, numero,
     * complemento, bairro, cidade, uf and cep. When no row matches, an empty model is returned.
     */
    public DadosClienteDuplicataModel buscarDadosCliente(Connection cx, int idCliente) throws SQLException {
        String sql = idCliente >= 1000000 && idCliente < 2000000 ? "select * from tbl_clientepf where id_clientepf = ?"
                : "select * from tbl_clientepj where id_clientepj = ?";
        DadosClienteDuplicataModel dados = new DadosClienteDuplicataModel();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    dados.setTelefone1(rs.getString("tel1"));
                    dados.setTelefone2(rs.getString("tel2"));
                    dados.setEmail(rs.getString("email"));
                    // The address line joins street, number and complement with single spaces,
                    // each part passed through verificaNulo first, so a missing part still leaves
                    // its separator in place.
                    dados.setLogadouro(FabioUtil.verificaNulo(rs.getString("logadouro"))
                            + " " + FabioUtil.verificaNulo(rs.getString("numero"))
                            + " " + FabioUtil.verificaNulo(rs.getString("complemento")));
                    dados.setBairro(rs.getString("bairro"));
                    dados.setCidade(rs.getString("cidade"));
                    dados.setUf(rs.getString("uf"));
                    dados.setCep(rs.getString("cep"));
                }
            }
        }
        return dados;
    }

    /**
     * Treats a null amount as zero, so sums such as valor plus multa never fail on a missing
     * value.
     */
    private static BigDecimal nuloZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
