/*
 * Forwards the duplicate check, product enabling, updates and lookups to one AuxiliarProdutoDao
 * created along with the service, adding no logic of its own. The duplicate check's boolean is
 * exactly what validarCodigoBarraCadastro returns.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.AuxiliarProdutoDao;
import cadastro.cadastroProduto.model.ProdutoModel;

import java.sql.SQLException;

public class AuxiliarProdutoService {

    AuxiliarProdutoDao dao = new AuxiliarProdutoDao();

    public boolean naoCadastroDuplicado(ProdutoModel p) throws Exception {
        return dao.validarCodigoBarraCadastro(p);
    }

    public void habilitarProduto(String codigoBarras) throws SQLException {
        dao.habilitarProduto(codigoBarras);
    }

    public void atualizarProduto(ProdutoModel p) throws SQLException {
        dao.atualizarProduto(p);
    }

    public ProdutoModel retornaProduto(int idProduto) throws SQLException {
        return dao.retornaProduto(idProduto);
    }
}
