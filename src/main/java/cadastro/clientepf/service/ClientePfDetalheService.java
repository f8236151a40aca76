/*
 * Thin layer between client detail screens and ClientePfDetalheDAO: orders, service orders and an
 * OS XML lookup go straight to the DAO, with carregarPedidos clearing its list first.
 */
package cadastro.clientepf.service;

import cadastro.clientepf.dao.ClientePfDetalheDAO;
import cadastro.clientepf.model.ClienteDetalheListaOS;
import cadastro.clientepf.model.ClienteDetalheListaPedido;
import cadastro.clientepf.model.ClienteDetalhePedido;

import java.sql.SQLException;
import java.time.LocalDate;

import javafx.collections.ObservableList;

public class ClientePfDetalheService {

    /**
     * Used by carregarPedidos only; carregarOS and buscarXmlOS each build their own DAO instead.
     */
    ClientePfDetalheDAO dao = new ClientePfDetalheDAO();


    public ClienteDetalhePedido carregarPedidos(ObservableList<ClienteDetalheListaPedido> dadosPedido, int idCliente, LocalDate data1, LocalDate data2) throws SQLException {
        // Cleared here so reloading with new dates replaces the rows; carregarOS does not clear
        // dadosOS.
        dadosPedido.clear();
        return dao.carregarPedidos(dadosPedido, idCliente, data1, data2);
    }


    public void carregarOS(ObservableList<ClienteDetalheListaOS> dadosOS, int idCliente, LocalDate data1, LocalDate data2) throws SQLException {
        ClientePfDetalheDAO dao = new ClientePfDetalheDAO();
        dao.carregarOS(dadosOS, idCliente, data1, data2);
    }


    public String buscarXmlOS(int idOS) throws SQLException {
        ClientePfDetalheDAO dao = new ClientePfDetalheDAO();
        return dao.buscarXmlOS(idOS);
    }


}
