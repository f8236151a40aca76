/*
 * Passes order inserts and header updates straight through to OrdemCompraGerarDAO with no checks
 * of its own. Transaction handling and the returned order id come entirely from the DAO.
 */
package financeiro.gerarordemcompra.service;

import financeiro.gerarordemcompra.dao.OrdemCompraGerarDAO;
import financeiro.gerarordemcompra.model.OrdemCompra;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public class OrdemCompraGerarService {

    /**
     * The DAO opens a new connection on each call, so this field holds no connection state.
     */
    OrdemCompraGerarDAO dao = new OrdemCompraGerarDAO();

    public Integer inserirOrdemCompra(LocalDate data, String fornecedor, String obs, BigDecimal valor, int idFuncionario, List<OrdemCompra> itens) throws Exception {
        return dao.inserirOrdemCompra(data, fornecedor, obs, valor, idFuncionario, itens);
    }

    public void atualizarOrdemCompra(int idOrdem, LocalDate data, String fornecedor, String obs, BigDecimal valor, int idFuncionario) throws Exception {
        dao.atualizarOrdemCompra(idOrdem, data, fornecedor, obs, valor, idFuncionario);
    }
}
