/*
 * Reads a legal-entity client's orders and service orders within a date range into JavaFX lists,
 * and fetches one service order's print text. carregarPedidos returns a ClienteDetalhePedido
 * wrapping the caller's list, so each row is appended to that list while quote, open and invoiced
 * totals are summed in the same loop. Neither loader clears its list, so rows from earlier calls
 * stay unless the caller clears them.
 */
package cadastro.clientepj.dao;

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

public class ClientePjDetalheDAO {
    /**
     * The range bounds come from Datas.dataHoraInicial and dataHoraFinal applied to the two dates,
     * and rows arrive newest first.
     */
    public ClienteDetalhePedido carregarPedidos(ObservableList<ClienteDetalheListaPedido> dadosPedido, int idClientePJ, LocalDate dataInicial, LocalDate dataFinal) throws SQLException {
        ClienteDetalhePedido clienteDetalhePedido = new ClienteDetalhePedido(dadosPedido);
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement( "select * from tbl_pedido where datahora between ? and ? and id_clientepj = ? order by datahora desc");
            ps.setTimestamp(1, Datas.dataHoraInicial( Date.valueOf(dataInicial)));
            ps.setTimestamp(2, Datas.dataHoraFinal(Date.valueOf(dataFinal)));
            ps.setInt(3, idClientePJ);

            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                 BigDecimal valor = rs.getBigDecimal("valorliq");
                 String statusTexto = "";
                 // Only statuses 1, 2, 3 and 10 change totals; cancelled, reversal and unknown
                 // statuses are listed with a label but not summed. Status 10 counts as a quote:
                 // rows with status 1 worth 100, status 10 worth 50 and status 3 worth 200 give
                 // getOrc 150 with getO 2, and getFat 200 with getF 1.
                 switch(rs.getInt("status")) {
                     case 1-> {statusTexto = "ORÇAMENTO"; clienteDetalhePedido.addOrc(valor);}
                     case 2-> {statusTexto = "PED. ABERTO"; clienteDetalhePedido.addAber(valor);}
                     case 3-> {statusTexto = "PED. FATURADO"; clienteDetalhePedido.addFat(valor);}
                     case 4-> statusTexto = "PED. FATURADO CANCELADO";
                     case 10-> {statusTexto = "PED. VINC ORCAMENTO FATURAMENTO"; clienteDetalhePedido.addOrc(valor);}
                     case 11-> statusTexto = "PED. VINC ORCAMENTO CANCELADO";
                     case 5-> statusTexto = "ORÇAMENTO CANCELADO";
                     case 6-> statusTexto = "ESTORNO PRODUTO";
                     case 7-> statusTexto = "PED. ABERTO CANCELADO";
                     default -> statusTexto = "";
                 }

                 ClienteDetalheListaPedido item = new ClienteDetalheListaPedido();
                 item.setIdPedido(rs.getInt("id_pedido"));
                 // datahora cannot be null here because the between filter rejects null values.
                 item.setDatahora(rs.getTimestamp("datahora").toLocalDateTime());
                 item.setValor(valor);
                 item.setStatus(statusTexto);
                 item.setXml(rs.getString("xml"));

                 clienteDetalhePedido.addListaDetalhe(item);
            }
        }

        return clienteDetalhePedido;
}

    /**
     * Same range and newest-first order as carregarPedidos, but filtered on tbl_os.id_cliente and
     * with no totals; each numeric status is turned into a label by statusOS.
     */
    public void carregarOS(ObservableList<ClienteDetalheListaOS> dadosOS, int idClientePJ, LocalDate dataInicial, LocalDate dataFinal) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select * from tbl_os where datahora >= ? and datahora <= ? and id_cliente = ? order by datahora desc");
            ps.setTimestamp(1, Datas.dataHoraInicial(Date.valueOf(dataInicial)));
            ps.setTimestamp(2, Datas.dataHoraFinal(Date.valueOf(dataFinal)));
            ps.setInt(3, idClientePJ);

            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                ClienteDetalheListaOS item = new ClienteDetalheListaOS();
                item.setIdOS(rs.getInt("id_os"));
                item.setDatahora(rs.getTimestamp("datahora").toLocalDateTime());
                item.setValor(rs.getBigDecimal("valortotal"));
                item.setStatus(statusOS(rs.getInt("status")));
                dadosOS.add(item);
            }
        }

    }

    /**
     * Maps codes 0 to 3 to labels; any other code gives an empty string, so unknown statuses show
     * blank.
     */
    private String statusOS(int x) {
        switch (x) {
            case 0-> {return  "Orçamento";}
            case 1->{return "Executado";}
            case 2-> {return "Finalizado";}
            case 3-> {return "Faturado (PG)";}
            default -> {return "";}
        }
    }

    /**
     * Returns the impressao column of the matching service order, or null when no row has that id.
     */
    public String imprimirOS(int idOS) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select impressao from tbl_os where id_os = ?");
            ps.setInt(1, idOS);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                return rs.getString("impressao");
            }
            return null;
        }
    }

}
