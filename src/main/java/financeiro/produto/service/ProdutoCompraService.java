package financeiro.produto.service;

import financeiro.produto.dao.ProdutoCompraDAO;

import java.math.BigDecimal;
import java.util.List;

public class ProdutoCompraService {

    ProdutoCompraDAO dao = new ProdutoCompraDAO();

    public List<String> listarFornecedores() {
        return dao.listarFornecedores();
    }

    /**
     * Each update opens its own connection, so the two do not share a transaction. If the cost
     * update fails, the product update stays applied; either failure is thrown to the caller.
     */
    public void salvarProduto(
            int idProduto,
            BigDecimal estMin,
            BigDecimal estMax,
            int idFornecedor,
            BigDecimal custo
    ) throws Exception {
        dao.atualizarProduto(idProduto, estMin, estMax, idFornecedor);
        dao.atualizarCustoFornecedor(idFornecedor, idProduto, custo);
    }

    public Integer buscarIdFornecedor(String fornecedor) {
        return dao.buscarIdFornecedor(fornecedor);
    }
}
