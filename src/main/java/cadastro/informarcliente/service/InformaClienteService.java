/*
 * Wraps the DAO list query with an optional filter by search type, and turns the company address
 * into a plus-joined string. One DAO instance is shared by all calls. The filter runs in memory
 * over the full list, so the database query is the same for every search type.
 */
package cadastro.informarcliente.service;

import cadastro.informarcliente.dao.InformarClienteDAO;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.TipoCliente;
import cadastro.informarcliente.model.TipoPesquisa;

import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Service para gerenciar operações relacionadas a clientes
 */
public class InformaClienteService {

    InformarClienteDAO dao = new InformarClienteDAO();

    /**
     * Retorna lista de clientes (PF/PJ) e fornecedores
     */
    public ObservableList<InformaCliente> retornaLista(boolean mostrarDeletados) throws SQLException {
        return retornaLista(mostrarDeletados, TipoPesquisa.CLIENTE_FORNECEDOR);
    }

    /**
     * Retorna lista de clientes (PF/PJ) e/ou fornecedores conforme tipo de pesquisa
     */
    public ObservableList<InformaCliente> retornaLista(boolean mostrarDeletados, TipoPesquisa tipoPesquisa) throws SQLException {

        ObservableList<InformaCliente> lista = dao.retornodoLista(mostrarDeletados);

        // When no filter is requested, the DAO list is returned as is, not copied.
        if (tipoPesquisa == null || tipoPesquisa == TipoPesquisa.CLIENTE_FORNECEDOR) {
            return lista;
        }

        ObservableList<InformaCliente> listaFiltrada = FXCollections.observableArrayList();

        // ClIENTE keeps PF and PJ rows and FORNECEDOR keeps supplier rows. Rows whose tipo is null
        // because of an unknown code are left out of both.
        for (InformaCliente cliente : lista) {
            if (tipoPesquisa == TipoPesquisa.ClIENTE && isCliente(cliente)) {
                listaFiltrada.add(cliente);
            } else if (tipoPesquisa == TipoPesquisa.FORNECEDOR && cliente.getTipo() == TipoCliente.FORNECEDOR) {
                listaFiltrada.add(cliente);
            }
        }

        return listaFiltrada;
    }

    /**
     * Verifica se o cliente é PF ou PJ
     */
    private boolean isCliente(InformaCliente cliente) {
        return cliente.getTipo() == TipoCliente.CLIENTE_PF ||
                cliente.getTipo() == TipoCliente.CLIENTE_PJ;
    }

    public String retornaEnderecoEmpresa() {
        String enderecoEmpresa = dao.retornaEnderecoEmpresa();
        // For example, " Rua A 10 Centro SP/RJ " becomes "Rua+A+10+Centro+SPRJ", and an empty
        // address stays empty.
        enderecoEmpresa = enderecoEmpresa.trim().replace(" ", "+");
        enderecoEmpresa = enderecoEmpresa.replace("/", "");
        return enderecoEmpresa;
    }
}
