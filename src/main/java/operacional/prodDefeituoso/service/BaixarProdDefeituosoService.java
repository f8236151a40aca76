/*
 * Passes loss write-offs and lot lookups straight to BaixarProdDefeituosoDAO without adding rules,
 * so validation, transactions and exceptions all come from the DAO.
 */
package operacional.prodDefeituoso.service;

import java.sql.SQLException;
import java.util.List;

import operacional.prodDefeituoso.dao.BaixarProdDefeituosoDAO;
import operacional.prodDefeituoso.model.BaixarProdDefeituosoModel;
import operacional.prodDefeituoso.model.LoteModel;

public class BaixarProdDefeituosoService {

    private final BaixarProdDefeituosoDAO dao;

    /**
     * The public constructor builds its own DAO; the package-private one accepts any DAO instance
     * from within the package.
     */
    public BaixarProdDefeituosoService() {
        this(new BaixarProdDefeituosoDAO());
    }

    /**
     * Permite informar o DAO usado pelo servico.
     */
    BaixarProdDefeituosoService(BaixarProdDefeituosoDAO dao) {
        this.dao = dao;
    }

    public void baixar(List<BaixarProdDefeituosoModel> itens, int idFuncionario) throws Exception {
        // All items are written in the DAO's single transaction, so a failure on one item undoes
        // the whole list.
        dao.baixar(itens, idFuncionario);
    }

    public LoteModel carregarPrimeiroLote(int idProduto) throws Exception {
        return dao.carregarPrimeiroLote(idProduto);
    }

    public List<LoteModel> carregarLotes(int idProduto) throws SQLException {
        return dao.carregarLotes(idProduto);
    }
}
