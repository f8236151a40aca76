/*
 * Builds a customer's purchase-history summary as display-ready strings, all computed once in the
 * constructor. The constructor opens one connection and runs three aggregate queries in turn:
 * completed orders from tbl_pedido, completed service orders from tbl_os, and duplicata titles
 * grouped by status. Each step reads its sums into BigDecimal locals, keeping zero when a sum is
 * null. It then formats money with FormatGeral and writes the results into the fields the getters
 * expose. No field is recomputed after construction.
 */
package cadastro.cliente;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class RelClienteHistCompra {

    /**
     * Order figures for tbl_pedido rows with status 3. The money fields start empty, and the
     * percentage fields start at "0,00%", which they keep when the order count or total is zero.
     */
    private String pedidoDataUltimaCompra = "";
    private String pedidoDinheiro = "";
    private String pedidoCartao = "";
    private String pedidoBanco = "";
    private String pedidoCrediario = "";
    private String pedidoTotal = "";
    private String pedidoQuant = "";
    private String pedidoVendaKitMedio = "";
    private String pedidoDinheiroPorc = "0,00%";
    private String pedidocartaoPorc = "0,00%";
    private String pedidoBancoPorc = "0,00%";
    private String pedidocrediarioPorc = "0,00%";

    /**
     * The same set for tbl_os rows with status 3. osDataUltimaCompra has no initial value, so it
     * stays null when no date is found, while the order date stays an empty string.
     */
    private String osDataUltimaCompra;
    private String osDinheiro = "";
    private String osCartao = "";
    private String osBanco = "";
    private String osCrediario = "";
    private String osTotal = "";
    private String osQuant = "";
    private String osVendaKitMedio = "";
    private String osDinheiroPorc = "0,00%";
    private String oscartaoPorc = "0,00%";
    private String osBancoPorc = "0,00%";
    private String oscrediarioPorc = "0,00%";

    /**
     * Duplicata totals; they remain empty strings only if the query returns no row.
     */
    private String duplicataTotalVencer = "";
    private String duplicataTotalPago = "";
    private String duplicataTotalDeletado = "";
    private String duplicataTotalVencido = "";
    private String duplicateValorAB = "";

    /**
     * Runs pedido, os and duplicata on one connection, which try-with-resources closes afterwards.
     * Any SQLException from them is rethrown as a new SQLException carrying only the original
     * message.
     */
    public RelClienteHistCompra(int idCliente) throws SQLException {
        try (var cx = new ConexaoBD().conexao_2) {
            pedido(cx, idCliente);
            os(cx, idCliente);
            duplicata(cx, idCliente);
        } catch (SQLException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public String getPedidoDataUltimaCompra() {
        return pedidoDataUltimaCompra;
    }

    public String getPedidoDinheiro() {
        return pedidoDinheiro;
    }

    public String getPedidoCartao() {
        return pedidoCartao;
    }

    public String getPedidoBanco() {
        return pedidoBanco;
    }

    public String getPedidoCrediario() {
        return pedidoCrediario;
    }

    public String getPedidoTotal() {
        return pedidoTotal;
    }

    public String getPedidoQuant() {
        return pedidoQuant;
    }

    public String getPedidoVendaKitMedio() {
        return pedidoVendaKitMedio;
    }

    public String getPedidoDinheiroPorc() {
        return pedidoDinheiroPorc;
    }

    public String getPedidocartaoPorc() {
        return pedidocartaoPorc;
    }

    public String getPedidoBancoPorc() {
        return pedidoBancoPorc;
    }

    public String getPedidocrediarioPorc() {
        return pedidocrediarioPorc;
    }

    public String getOsDataUltimaCompra() {
        return osDataUltimaCompra;
    }

    public String getOsDinheiro() {
        return osDinheiro;
    }

    public String getOsCartao() {
        return osCartao;
    }

    public String getOsBanco() {
        return osBanco;
    }

    public String getOsCrediario() {
        return osCrediario;
    }

    public String getOsTotal() {
        return osTotal;
    }

    public String getOsQuant() {
        return osQuant;
    }

    public String getOsVendaKitMedio() {
        return osVendaKitMedio;
    }

    public String getOsDinheiroPorc() {
        return osDinheiroPorc;
    }

    public String getOscartaoPorc() {
        return oscartaoPorc;
    }

    public String getOsBancoPorc() {
        return osBancoPorc;
    }

    public String getOscrediarioPorc() {
        return oscrediarioPorc;
    }

    public String getDuplicataTotalVencer() {
        return duplicataTotalVencer;
    }

    public String getDuplicataTotalPago() {
        return duplicataTotalPago;
    }

    public String getDuplicataTotalDeletado() {
        return duplicataTotalDeletado;
    }

    public String getDuplicataTotalVencido() {
        return duplicataTotalVencido;
    }

    public String getDuplicateValorAB() {
        return duplicateValorAB;
    }

    /**
     * Sums the cash, card, cheque and fiado columns of the customer's completed orders, adding
     * fifteen card columns per row before summing. From these it derives the total, the average
     * per order and each payment method's share.
     */
    private void pedido(Connection cx, int idCliente) throws SQLException {
        var dinheiro = BigDecimal.ZERO;
        var cartao = BigDecimal.ZERO;
        var banco = BigDecimal.ZERO;
        var pospago = BigDecimal.ZERO;
        var total = BigDecimal.ZERO;
        var count = BigDecimal.ZERO;
        String SQL;
        //Auxilia na verificação de pessoa física ou jurídica
        if (idCliente < 2000000) {
            // The two queries differ only in the id column: id_clientepf below the 2000000
            // threshold and id_clientepJ at or above it.
            SQL = "select COUNT(*), MAX(datahora) as datahora "
                    + ",SUM((cartaodebito+cartaovr+cartaova+cartaocredito+cartaocredito2+cartaocredito3+cartaocredito4+cartaocredito5"
                    + "+cartaocredito6+cartaocredito7+cartaocredito8+cartaocredito9+cartaocredito10+cartaocredito11+cartaocredito12)) as cartao,"
                    + "SUM(dinheiro1) as dinheiro,"
                    + "SUM(cheque1) as cheque,"
                    + "SUM(fiado) as fiado from tbl_pedido where status = 3 and id_clientepf = ?";
        } else {
            SQL = "select COUNT(*), MAX(datahora) as datahora "
                    + ",SUM((cartaodebito+cartaovr+cartaova+cartaocredito+cartaocredito2+cartaocredito3+cartaocredito4+cartaocredito5"
                    + "+cartaocredito6+cartaocredito7+cartaocredito8+cartaocredito9+cartaocredito10+cartaocredito11+cartaocredito12)) as cartao,"
                    + "SUM(dinheiro1) as dinheiro,"
                    + "SUM(cheque1) as cheque,"
                    + "SUM(fiado) as fiado from tbl_pedido where status = 3 and id_clientepJ = ?";
        }
        var ps = cx.prepareStatement(SQL);
        ps.setInt(1, idCliente);
        var rs = ps.executeQuery();
        // An aggregate without GROUP BY returns one row even when nothing matches. In that row
        // COUNT is 0 and every SUM and MAX is null, and the null checks below leave those values
        // at zero.
        if (rs.next()) {
            //Caso exista resultado utiliza nesta variavel, caso não muda a string para não ocorrer exceção
            if (rs.getString("dinheiro") != null) {
                dinheiro = rs.getBigDecimal("dinheiro");
            }
            if (rs.getString("cartao") != null) {
                cartao = rs.getBigDecimal("cartao");
            }
            if (rs.getString("cheque") != null) {
                banco = rs.getBigDecimal("cheque");
            }
            if (rs.getString("fiado") != null) {
                pospago = rs.getBigDecimal("fiado");
            }
            // Set only when a date exists, so a customer without orders keeps the empty string.
            if (rs.getString("datahora") != null) {
                pedidoDataUltimaCompra = Datas.getDataHoraViewV()
                        .format(rs.getTimestamp("datahora"));
            }
            if (rs.getString("datahora") != null) {
                pedidoDataUltimaCompra = Datas.getDataHoraViewV()
                        .format(rs.getTimestamp("datahora"));
            }
            // Reads the unnamed COUNT(*) column by the label count.
            count = rs.getBigDecimal("count");
        }
        pedidoDinheiro = FormatGeral.formatDinheiro().format(dinheiro);
        pedidoCartao = FormatGeral.formatDinheiro().format(cartao);
        pedidoBanco = FormatGeral.formatDinheiro().format(banco);
        pedidoCrediario = FormatGeral.formatDinheiro().format(pospago);
        // total is the sum of the four method totals, so the shares below add up to about one. For
        // example, dinheiro 50, cartao 100, banco 0 and pospago 50 give a total of 200.
        total = dinheiro.add(cartao).add(banco).add(pospago);
        pedidoTotal = FormatGeral.formatDinheiro().format(total);
        // pedidoQuant shows the count as text, "0" when the customer has no completed order.
        pedidoQuant = count.toString();
        //irá executar as operações necessarias caso o count e o total tenham valores maiores que 0
        if (count.compareTo(BigDecimal.ZERO) == 1 && total.compareTo(BigDecimal.ZERO) == 1) {
            pedidoVendaKitMedio = FormatGeral.formatDinheiro().format(total.divide(count, MathContext.DECIMAL32));
            pedidoDinheiroPorc = FormatGeral.formatPorcentagem(dinheiro.divide(total, MathContext.DECIMAL32));
            pedidocartaoPorc = FormatGeral.formatPorcentagem(cartao.divide(total, MathContext.DECIMAL32));
            pedidoBancoPorc = FormatGeral.formatPorcentagem(banco.divide(total, MathContext.DECIMAL32));
            pedidocrediarioPorc = FormatGeral.formatPorcentagem(pospago.divide(total, MathContext.DECIMAL32));
        }
    }

    /**
     * Same computation for completed service orders in tbl_os. It keys on id_cliente with no
     * physical/juridical split and uses a single card sum of cartaoc plus cartaod.
     */
    private void os(Connection cx, int idCliente) throws SQLException {
        var dinheiro = BigDecimal.ZERO;
        var cartao = BigDecimal.ZERO;
        var banco = BigDecimal.ZERO;
        var pospago = BigDecimal.ZERO;
        var total = BigDecimal.ZERO;
        var count = BigDecimal.ZERO;
        var ps = cx.prepareStatement("select "
                + "MAX(datahora) as datahora, "
                + "SUM(dinheiro) as totaldinheiro ,"
                + "sum(pospago) as totalpospg, "
                + "SUM(pg) as totalpago, "
                + "SUM(cartaoc+cartaod) as totalcartao, "
                + "SUM(cheque) as totalcheque, "
                + "COUNT(*)  "
                + "from tbl_os where status = 3 and id_cliente = ?");
        ps.setInt(1, idCliente);
        var rs = ps.executeQuery();
        if (rs.next()) {
            //Caso exista resultado utiliza nesta variavel, caso não muda a string para não ocorrer exceção
            if (rs.getString("totalpago") != null) {
                // Unlike pedido, the total comes from SUM(pg) rather than from adding the method
                // sums. The shares below are therefore taken against that paid total and need not
                // add up to one.
                total = rs.getBigDecimal("totalpago");
            }
            if (rs.getString("totalcartao") != null) {
                cartao = rs.getBigDecimal("totalcartao");
            }
            if (rs.getString("totalcheque") != null) {
                banco = rs.getBigDecimal("totalcheque");
            }
            if (rs.getString("totalpospg") != null) {
                pospago = rs.getBigDecimal("totalpospg");
            }
            if (rs.getString("totaldinheiro") != null) {
                dinheiro = rs.getBigDecimal("totaldinheiro");
            }
            if (rs.getString("datahora") != null) {
                osDataUltimaCompra = Datas.getDataHoraViewV()
                        .format(rs.getTimestamp("datahora"));
            }
            // The same COUNT(*) column, again read by the label count.
            count = rs.getBigDecimal("count");
        }
        osQuant = count.toString();
        osTotal = FormatGeral.formatDinheiro().format(total);
        osDinheiro = FormatGeral.formatDinheiro().format(dinheiro);
        osBanco = FormatGeral.formatDinheiro().format(banco);
        osCartao = FormatGeral.formatDinheiro().format(cartao);
        osCrediario = FormatGeral.formatDinheiro().format(pospago);
        //irá executar as operações necessarias caso o count e o total tenham valores maiores que 0
        if (count.compareTo(BigDecimal.ZERO) == 1 && total.compareTo(BigDecimal.ZERO) == 1) {
            osVendaKitMedio = FormatGeral.formatDinheiro().format(total.divide(count, MathContext.DECIMAL32));
            osDinheiroPorc = FormatGeral.formatPorcentagem(dinheiro.divide(total, MathContext.DECIMAL32));
            oscartaoPorc = FormatGeral.formatPorcentagem(cartao.divide(total, MathContext.DECIMAL32));
            osBancoPorc = FormatGeral.formatPorcentagem(banco.divide(total, MathContext.DECIMAL32));
            oscrediarioPorc = FormatGeral.formatPorcentagem(pospago.divide(total, MathContext.DECIMAL32));
        }
    }

    /**
     * Sums the customer's duplicata values by status with four scalar subqueries in one SELECT.
     * The result is therefore always a single row, whose columns are null where no title matches.
     */
    private void duplicata(Connection cx, int idCliente) throws SQLException {
        String SQL;
        //Auxilia na verificação de pessoa física ou jurídica
        if (idCliente < 2000000) {
            // Status 1 titles are split by vencimento against the cutoff: after it they go to
            // totalPendente, at or before it to totalVencido. Status 2 sums into totalRec and status 3
            // into totalPrejuiso.
            SQL = "Select (select SUM(valor) as totalPendente from tbl_duplicata "
                    + "where id_clientepf = ? and status = 1 and vencimento> ?),"
                    + "(select SUM(valor) as totalVencido from tbl_duplicata "
                    + "where id_clientepf = ? and status = 1 and vencimento<="
                    + " ?),"
                    + "(select SUM(valor) as totalRec from tbl_duplicata "
                    + "where id_clientepf = ? and status = 2),"
                    + "(select SUM(valor) as totalPrejuiso from tbl_duplicata "
                    + "where id_clientepf = ? and status = 3)";
        } else {
            // Same subqueries keyed by id_clientepj; the placeholder positions must stay in the
            // order the setters below fill them.
            SQL = "Select (select SUM(valor) as totalPendente from tbl_duplicata "
                    + "where id_clientepj = ? and status = 1 and vencimento> ?),"
                    + "(select SUM(valor) as totalVencido from tbl_duplicata "
                    + "where id_clientepj = ? and status = 1 and vencimento<="
                    + " ?),"
                    + "(select SUM(valor) as totalRec from tbl_duplicata "
                    + "where id_clientepj = ? and status = 2),"
                    + "(select SUM(valor) as totalPrejuiso from tbl_duplicata "
                    + "where id_clientepj = ? and status = 3)";
        }
        var ps = cx.prepareStatement(SQL);
        // Placeholders 1 to 4 alternate the id and the cutoff for the two status-1 subqueries, and
        // 5 and 6 take the id for status 2 and status 3. Reordering the subqueries means
        // reordering these calls.
        ps.setInt(1, idCliente);
        // The cutoff is built from the current date by Datas.dataHoraFinal, separately for each of
        // the two placeholders that need it.
        ps.setTimestamp(2, Datas.dataHoraFinal(new Date()));
        ps.setInt(3, idCliente);
        ps.setTimestamp(4, Datas.dataHoraFinal(new Date()));
        ps.setInt(5, idCliente);
        ps.setInt(6, idCliente);
        var rs = ps.executeQuery();
        if (rs.next()) {
            var totalPendente = BigDecimal.ZERO;
            var totalVencido = BigDecimal.ZERO;
            //Caso exista resultado utiliza nesta variavel, caso não muda a string para não ocorrer exceção
            if (rs.getString("totalPendente") != null) {
                totalPendente = rs.getBigDecimal("totalPendente");
                duplicataTotalVencer = FormatGeral.formatDinheiro().format(totalPendente);
            } else {
                duplicataTotalVencer = FormatGeral.formatDinheiro().format(BigDecimal.ZERO);
            }

            if (rs.getString("totalRec") != null) {
                duplicataTotalPago = FormatGeral.formatDinheiro().format(rs.getBigDecimal("totalRec"));
            } else {
                duplicataTotalPago = FormatGeral.formatDinheiro().format(BigDecimal.ZERO);
            }

            if (rs.getString("totalPrejuiso") != null) {
                duplicataTotalDeletado = FormatGeral.formatDinheiro().format(rs.getBigDecimal("totalPrejuiso"));
            } else {
                duplicataTotalDeletado = FormatGeral.formatDinheiro().format(BigDecimal.ZERO);
            }
            if (rs.getString("totalVencido") != null) {
                totalVencido = rs.getBigDecimal("totalVencido");
                duplicataTotalVencido = FormatGeral.formatDinheiro().format(totalVencido);
            } else {
                duplicataTotalVencido = FormatGeral.formatDinheiro().format(BigDecimal.ZERO);
            }
            // The open balance is the sum of not-yet-due and overdue status-1 titles; for example,
            // 300 pending plus 120 overdue gives 420. Both locals stay zero when their sums are
            // null, so the addition never sees null.
            duplicateValorAB = FormatGeral.formatDinheiro().format(totalPendente.add(totalVencido));
        }
    }
}
