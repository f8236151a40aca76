/*
 * Checks a lot-control toggle and saves it: an empty lot blocks enabling, and otherwise the flag
 * becomes status 1 or 0 and is passed to ControleLoteProdutoDAO.atualizarStatus.
 */
package obdevia.service;

import obdevia.dao.ControleLoteProdutoDAO;

public class ControleLoteProdutoService {

    /**
     * lote must not be null. Empty lote is rejected only when enabling.
     */
    public void habilitarProdutoLote(int id_produto, boolean isLotevalidade, String lote) throws Exception {
        if (lote.equals("") && isLotevalidade) {
            throw new Exception("Informe o lote!");
        }
        // 1 enables lot control, 0 disables it.
        int status = (isLotevalidade) ? 1 : 0;
        new ControleLoteProdutoDAO().atualizarStatus(status, id_produto);

    }

}
