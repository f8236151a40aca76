/*
 * Forwards every vehicle operation unchanged to one `VeiculoDAO` instance created with the
 * service, so each call still opens its own connection inside the DAO. It adds no validation or
 * transactions. Any SQLException from the DAO propagates to the caller as is.
 */
package cadastro.veiculo.service;

import cadastro.veiculo.dao.VeiculoDAO;
import cadastro.veiculo.model.OrdemServico;
import cadastro.veiculo.model.Pedido;
import cadastro.veiculo.model.Veiculo;

import java.sql.SQLException;

import javafx.collections.ObservableList;

public class VeiculoService {

    /**
     * Package-private and created eagerly, so classes in the same package could replace it.
     */
    VeiculoDAO dao = new VeiculoDAO();

    public ObservableList<Veiculo> atualizar() throws SQLException {
        return dao.atualizar();
    }

    public ObservableList<Pedido> retornaPedido(int id) throws SQLException {
        return dao.retornaPedido(id);
    }

    public ObservableList<OrdemServico> retornaOS(int id) throws SQLException {
        return dao.retornaOS(id);
    }

    public String buscarXmlPedido(int idPedido) throws SQLException {
        return dao.buscarXmlPedido(idPedido);
    }

    public String buscarImpressaoOS(int idOs) throws SQLException {
        return dao.buscarImpressaoOS(idOs);
    }

    public void deletar(int id) throws SQLException {
        dao.deletar(id);
    }

    public void salvarVeiculo(Veiculo veiculo) throws SQLException {
        // The DAO sets the generated id on `veiculo`, so the caller sees the new id after this
        // returns.
        dao.salvarVeiculo(veiculo);
    }

    public void atualizarVeiculo(Veiculo veiculoAtualiza) throws SQLException {
        dao.atualizarVeiculo(veiculoAtualiza);
    }
}
