/*
 * Thin layer that hands BalancaObj saving and loading to BalancaDAO; exceptions from the DAO pass
 * through unchanged.
 */
package ajuste.balanca.service;

import ajuste.balanca.dao.BalancaDAO;
import ajuste.balanca.model.BalancaObj;

public class BalancaService {

    private final BalancaDAO dao;

    public BalancaService() {
        this(new BalancaDAO());
    }

    /**
     * Package-private so code in this package can supply its own DAO.
     */
    BalancaService(BalancaDAO dao) {
        this.dao = dao;
    }

    public void salvarDados(BalancaObj balanca) throws Exception {
        dao.salvarDados(balanca);
    }

    public BalancaObj retornaBalancaObj() throws Exception {
        return dao.retornaBalancaObj();
    }
}
