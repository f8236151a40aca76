/*
 * Loads a client's order history and service-order history for a date range into JavaFX observable
 * lists, and fetches the stored print text of a single service order. Order rows are labelled by a
 * status code mapped in Java, while service-order labels are built by a CASE in the SQL. While
 * reading orders, carregarPedidos also feeds per-status totals into the ClienteDetalhePedido that
 * wraps the order list.
 */
package cadastro.clientepf.dao;

import norvotor.ui.metodos.Datas;

import cadastro.clientepf.model.ClienteDetalheListaOS;
import cadastro.clientepf.model.ClienteDetalheListaPedido;
import cadastro.clientepf.model.ClienteDetalhePedido;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.collections.ObservableList;

public class ClientePfDetalheDAO {
    
    /**
     * Returns the wrapper built around dadosPedido, so the rows and the totals are reached through
     * the same object.
     */
    public ClienteDetalhePedido carregarPedidos(ObservableList<ClienteDetalheListaPedido> dadosPedido, int idCliente, LocalDate data1, LocalDate data2) throws SQLException {
        ClienteDetalhePedido clienteDetalhePedido = new ClienteDetalhePedido(dadosPedido);
        ConexaoBD conexao;
        PreparedStatement ps;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            ps = cx.prepareStatement(
                    "SELECT valorliq, status, id_pedido, datahora, xml\n"
                    + "FROM  tbl_pedido\n"
                    + "WHERE datahora between ? AND ?\n"
                    + "AND id_clientepf = ?\n"
                    + "ORDER BY datahora DESC\n");
            // The upper bound is the day after data2 at midnight, so the whole of data2 falls in
            // range. With data1 = D and data2 = E, rows from D 00:00 through E+1 00:00 inclusive
            // match, since BETWEEN includes both ends.
            ps.setDate(1, Date.valueOf(data1));
            ps.setDate(2, Date.valueOf(data2.plusDays(1)));
            ps.setInt(3, idCliente);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String statusTexto;
                BigDecimal valor = rs.getBigDecimal("valorliq");
                // Only codes 1, 2, 3 and 10 add to a total, and code 10 counts toward the
                // orçamento total. Cancelled, reversal and unknown codes are listed but not
                // summed, and an unknown code gets an empty label.
                switch (rs.getInt("status")) {
                    case 1 -> {
                        statusTexto = "ORÇAMENTO";
                        clienteDetalhePedido.addOrc(valor);
                    }
                    case 2 -> {
                        statusTexto = "PED. ABERTO";
                        clienteDetalhePedido.addAber(valor);
                    }
                    case 3 -> {
                        statusTexto = "PED. FATURADO";
                        clienteDetalhePedido.addFat(valor);
                    }
                    case 4 ->
                        statusTexto = "PED. FATURADO CANCELADO";
                    case 5 ->
                        statusTexto = "ORCAMENTO CANCELADO";
                    case 6 ->
                        statusTexto = "ESTORNO PRODUTO";
                    case 7 ->
                        statusTexto = "PED. ABERTO CANCELADO";
                    case 10 -> {
                        statusTexto = "PED. VINC ORCAMENTO FATURAMENTO";
                        clienteDetalhePedido.addOrc(valor);
                    }
                    case 11 ->
                        statusTexto = "PED. VINC ORCAMENTO CANCELADO";
                    default ->
                        statusTexto = "";
                }
                // Every row fetched is listed, whether or not it was added to a total above.
                ClienteDetalheListaPedido ped = new ClienteDetalheListaPedido();
                ped.setIdPedido(rs.getInt("id_pedido"));
                ped.setDatahora(rs.getTimestamp("datahora").toLocalDateTime());
                ped.setStatus(statusTexto);
                ped.setValor(valor);
                ped.setXml(rs.getString("xml"));
                clienteDetalhePedido.addListaDetalhe(ped);
            }
        }
        return clienteDetalhePedido;
    }

    /**
     * Appends the client's service orders in the range to dadosOS, newest first, without clearing
     * the list; this table filters on the id_cliente column rather than id_clientepf.
     */
    public void carregarOS(ObservableList<ClienteDetalheListaOS> dadosOS, int idCliente, LocalDate data1, LocalDate data2) throws SQLException {
        ConexaoBD conexao;
        PreparedStatement ps;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            ps = cx.prepareStatement("  SELECT  id_os, datahora, valortotal,\n"
                    + "  CASE status\n"
                    + "        WHEN 0 THEN 'Orçamento'\n"
                    + "        WHEN 1 THEN 'Executado'\n"
                    + "        WHEN 2 THEN 'Finalizado'\n"
                    + "        WHEN 3 THEN 'Faturado (PG)'\n"
                    + "        ELSE ''\n"
                    + "  END AS status_desc\n"
                    + "  FROM tbl_os\n"
                    + "  WHERE  datahora BETWEEN ? AND ?\n"
                    + "  AND id_cliente = ?\n"
                    + "  ORDER BY datahora DESC\n");

            // The bounds come from the Datas helpers applied to data1 and data2, unlike
            // carregarPedidos, which adds one day to data2 itself.
            ps.setTimestamp(1, Datas.dataHoraInicial(Date.valueOf(data1)));
            ps.setTimestamp(2, Datas.dataHoraFinal(Date.valueOf(data2)));
            ps.setInt(3, idCliente);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                ClienteDetalheListaOS item = new ClienteDetalheListaOS();
                item.setIdOS(rs.getInt("id_os"));
                item.setDatahora(rs.getTimestamp("datahora").toLocalDateTime());
                item.setValor(rs.getBigDecimal("valortotal"));
                // The label comes ready from the SQL CASE, and a status outside 0 to 3 shows as an
                // empty string.
                item.setStatus(rs.getString("status_desc"));
                dadosOS.add(item);
            }
        }
    }

    /**
     * Returns the impressao text of the service order, or null when no order has that id.
     */
    public String buscarXmlOS(int idOS) throws SQLException {
        ConexaoBD conexao;
        PreparedStatement ps;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            ps = cx.prepareStatement("SELECT impressao FROM tbl_os WHERE id_os = ?");
            ps.setInt(1, idOS);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("impressao");
            }
        }
        return null;
    }
}
