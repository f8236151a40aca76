/*
 * Passes a PJ client's order and service-order queries, for a date range, straight through to
 * ClientePjDetalheDAO, which is created once per service instance. Each method returns or throws
 * whatever the DAO does.
 */
package cadastro.clientepj.service;

import cadastro.clientepf.model.ClienteDetalheListaOS;
import cadastro.clientepf.model.ClienteDetalheListaPedido;
import cadastro.clientepf.model.ClienteDetalhePedido;
import cadastro.clientepj.dao.ClientePjDetalheDAO;

import java.sql.SQLException;
import java.time.LocalDate;

import javafx.collections.ObservableList;

public class ClientePjDetalheService {
    
    private final ClientePjDetalheDAO detalheDAO = new ClientePjDetalheDAO();
    
    /**
     * The caller's list is passed to the DAO to be filled, and the DAO's returned
     * ClienteDetalhePedido is handed back unchanged.
     */
    public ClienteDetalhePedido carregarPedidos(ObservableList<ClienteDetalheListaPedido> dadosPedido,
            int idClientePJ, LocalDate dataInicial, LocalDate dataFinal) throws SQLException {
        return detalheDAO.carregarPedidos(dadosPedido, idClientePJ, dataInicial, dataFinal);
    }
    
    public void carregarOS(ObservableList<ClienteDetalheListaOS> dadosOS, int idClientePJ,
            LocalDate dataInicial, LocalDate dataFinal) throws SQLException {
        detalheDAO.carregarOS(dadosOS, idClientePJ, dataInicial, dataFinal);
    }
    
    /**
     * Named for fetching XML, but it returns whatever DAO imprimirOS returns for the service-order
     * id.
     */
    public String buscarXmlOS(int idOS) throws SQLException {
        return detalheDAO.imprimirOS(idOS);
    }
    
}
