/*
 * Thin service that forwards each call unchanged to TransformarProdutoDAO, adding no validation or
 * conversion of its own. The DAO is created together with the service, so every instance talks to
 * its own DAO, and exceptions from the DAO reach the caller as they are.
 */
package cadastro.executarsubproduto.service;

import cadastro.executarsubproduto.dao.TransformarProdutoDAO;
import cadastro.executarsubproduto.model.Transformacao;

import java.math.BigDecimal;
import java.util.List;

public class TransformarProdutoService {

    /**
     * Built at field initialization with no constructor to replace it, unlike the history service,
     * which accepts a DAO.
     */
    private TransformarProdutoDAO dao = new TransformarProdutoDAO();

    public List<String> carrgarSubProduto() {
        return dao.carrgarSubProduto();
    }

    public String gerarNotaFiscal(String idFuncionario) {
        return dao.gerarNotaFiscal(idFuncionario);
    }
    
    public void salvarConfiguracao(String idFuncionario, String nomeConfiguracao, BigDecimal quantidadeBase, List<Transformacao> transformacaoModels) throws Exception {
        dao.salvarConfiguracao(idFuncionario, nomeConfiguracao, quantidadeBase, transformacaoModels);
    }

    public List<Transformacao> carregarTabela(String sub) throws Exception {
            return dao.carregarTabela(sub);
    }

    public void deletarItem(String sub) throws Exception {
        dao.deletarItem(sub);
    }
}
