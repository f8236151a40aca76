/*
 * Forwards product changes to AtlProdEntradaNotaDao: the barcode check passes its arguments
 * through unchanged, and the update unpacks a ProdutoAlt into the six values the DAO expects.
 */
package obdevia.service;

import obdevia.dao.AtlProdEntradaNotaDao;
import obdevia.model.ProdutoAlt;

public class AtlProdEntradaNotaService {

    private final AtlProdEntradaNotaDao atlProdEntradaNotaDao;

    public AtlProdEntradaNotaService() {
        this(new AtlProdEntradaNotaDao());
    }

    /**
     * Package-private, so code in the same package can supply its own DAO; the public constructor
     * calls this one with a new instance.
     */
    AtlProdEntradaNotaService(AtlProdEntradaNotaDao atlProdEntradaNotaDao) {
        this.atlProdEntradaNotaDao = atlProdEntradaNotaDao;
    }

    /**
     * Returns nothing, so the result of the check can only reach the caller as an exception from
     * the DAO.
     */
    public void verificaSeExisteCodigoBarraBD(int idProduto, String codigobarras) throws Exception {
        atlProdEntradaNotaDao.verificaSeExisteCodigoBarraBD(idProduto, codigobarras);
    }

    public void atualizarCadastroProduto(ProdutoAlt produto) throws Exception {
        atlProdEntradaNotaDao.atualizarCadastroProduto(
                produto.getIdProduto(),
                produto.getIdFuncionario(),
                produto.getProduto(),
                produto.getCodigoBarras(),
                produto.getCodigoProduto(),
                produto.getPrecoNovo());
    }
}
