/*
 * Wraps one RelatorioOrdemCompraDAO per instance. carregar returns the DAO's list of purchase
 * orders, and deletar forwards an order id for removal. Any SQLException reaches the caller
 * unchanged.
 */
package financeiro.relatorioordemcompra.service;

import financeiro.relatorioordemcompra.dao.RelatorioOrdemCompraDAO;
import financeiro.relatorioordemcompra.model.OrdemCompraModel;

import java.sql.SQLException;
import java.util.List;

public class RelatorioOrdemCompraService {

    RelatorioOrdemCompraDAO dao = new RelatorioOrdemCompraDAO();

    public List<OrdemCompraModel> carregar() throws SQLException {

        return dao.carregar();
    }

    public void deletar(int idOrdemCompra) throws SQLException {

        dao.deletar(idOrdemCompra);
    }

}
