/*
 * Sits between callers and SubProdutoDAO, turning the stored options row into ParametrosSubProduto
 * and rewriting a group's item list on save. rotinaSalvar validates its inputs, clears the group's
 * items, inserts the final products with status 0 and the subproducts with status 1, then writes
 * the options. Most other methods delegate directly to the DAO.
 */
package cadastro.configurarsubproduto.service;

import cadastro.configurarsubproduto.dao.SubProdutoDAO;
import cadastro.configurarsubproduto.model.Grupo;
import cadastro.configurarsubproduto.model.InfVersaoConfiguracao;
import cadastro.configurarsubproduto.model.ParametrosSubProduto;
import cadastro.configurarsubproduto.model.SubProdutoItem;
import cadastro.configurarsubproduto.model.TipoConversao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

public class SubProdutoService {
    private final SubProdutoDAO dao = new SubProdutoDAO();

    /**
     * A freshly created options row (0, 0) gives false and UNIDADE, while any informacao other
     * than 0 or 1 makes fromCodigo throw.
     */
    public ParametrosSubProduto buscarGrupos() throws SQLException {
        ParametrosSubProduto parametros = new ParametrosSubProduto();
        parametros.setListaGrupo(dao.retornaGrupo());
        InfVersaoConfiguracao p = dao.carregarConfiguracao();
        parametros.setExecultarAutomatico(p.getVersao() == 1);
        parametros.setTipoConversao(TipoConversao.fromCodigo(p.getInformacao()));
        return parametros;
    }

    public List<SubProdutoItem> carregarTabelaSubProdutos(String grupo, int status) throws SQLException {
        return dao.carregarTabelaSubProdutos(grupo, status);
    }

    public void rotinaSalvar(List<SubProdutoItem> produtoFinal, List<SubProdutoItem> subProduto, Grupo grupoSelecionado,
                             int porcentagem, boolean isSelected) throws Exception {
        if (grupoSelecionado == null) {
            throw new Exception("Selecione o grupo");
        }
        if (produtoFinal == null || produtoFinal.isEmpty()) {
            throw new Exception("Informe qual o produto final (Entrada)");
        }
        if (subProduto == null || subProduto.isEmpty()) {
            throw new Exception("Informe qual a materia prima ou subProduto");
        }

        int idGrupo = grupoSelecionado.getIdGrupo();
        // Deleting before reinserting makes the saved lists replace the old items rather than add
        // to them. Each DAO call uses its own connection and only prints insert and delete errors,
        // so a failed row does not stop the loops.
        deletarSubProdutoPorID(idGrupo);

        for (SubProdutoItem item : produtoFinal) {
            inserirSubProdutoItem(idGrupo, "" + item.getIdProduto(), proporcaoBanco(item), 0);
        }

        for (SubProdutoItem item : subProduto) {
            inserirSubProdutoItem(idGrupo, "" + item.getIdProduto(), proporcaoBanco(item), 1);
        }

        InfVersaoConfiguracao configuracao = new InfVersaoConfiguracao();
        configuracao.setVersao(isSelected ? 1 : 0);
        // porcentagem is stored as informacao, which buscarGrupos later reads back as a
        // TipoConversao code.
        configuracao.setInformacao(porcentagem);
        salvarOpcoes(configuracao);
    }

    public void rotinaSalvar(List<SubProdutoItem> produtoFinal, List<SubProdutoItem> subProduto, String itemSelecionado,
                             int porcentagem, boolean isSelected) throws Exception {
        // An unknown or null name makes buscarGrupoPorNome return null, which the main overload
        // rejects with "Selecione o grupo".
        rotinaSalvar(produtoFinal, subProduto, dao.buscarGrupoPorNome(itemSelecionado), porcentagem, isSelected);
    }

    /**
     * Items without a proportion are saved with 1.
     */
    private BigDecimal proporcaoBanco(SubProdutoItem item) {
        return item.getProporcao() == null ? BigDecimal.ONE : item.getProporcao();
    }

    public void inserirSubProdutoItem(int idSubProduto, String idProduto, BigDecimal proporcao, int status) {
        dao.inserirSubProdutoItem(idSubProduto, idProduto, proporcao, status);
    }

    public void deletarSubProdutoPorSub(String subProduto) {
        dao.deletarSubProdutoPorSub(subProduto);
    }

    public void deletarSubProdutoPorID(int id) {
        dao.deletarSubProdutoPorID(id);
    }

    public void salvarOpcoes(InfVersaoConfiguracao config) throws Exception {
        dao.salvarOpcoes(config);
    }

    public List<SubProdutoItem> pegarSubprodutosComSub(String subProduto) throws SQLException {
        return dao.pegarSubprodutosComSub(subProduto);
    }
}
