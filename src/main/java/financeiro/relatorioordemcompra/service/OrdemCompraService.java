/*
 * Forwards an order id to an OrdemCompraDAO created with each instance and returns the item detail
 * list it gives back, letting any SQLException reach the caller.
 */
package financeiro.relatorioordemcompra.service;

import financeiro.relatorioordemcompra.dao.OrdemCompraDAO;
import financeiro.relatorioordemcompra.model.OrdemCompraDetalhesItemModel;

import java.sql.SQLException;
import java.util.List;

public class OrdemCompraService {

    OrdemCompraDAO dao = new OrdemCompraDAO();

    public List<OrdemCompraDetalhesItemModel> listarItens(int idOrdem) throws SQLException {

        return dao.listarItens(idOrdem);
    }

}
