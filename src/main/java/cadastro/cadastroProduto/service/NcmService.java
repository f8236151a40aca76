/*
 * Pass-through that returns the NCM items listed by NcmDao; the package-private constructor
 * accepts a different DAO instance.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.NcmDao;
import cadastro.cadastroProduto.model.NcmItem;

import java.sql.SQLException;
import java.util.List;

public class NcmService {
    private final NcmDao dao;

    public NcmService() {
        this(new NcmDao());
    }

    NcmService(NcmDao dao) {
        this.dao = dao;
    }

    public List<NcmItem> listar() throws SQLException {
        return dao.listar();
    }
}
