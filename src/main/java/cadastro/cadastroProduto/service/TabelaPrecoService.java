/*
 * Builds and saves a product's price list per table through TabelaPrecoDao. carregar yields one
 * item for each table the DAO lists, using the stored price or the screen's default price,
 * formatted as text by Valor.formataValor. salvar hands the items back to the DAO, optionally on a
 * connection the caller supplies.
 */
package cadastro.cadastroProduto.service;

import norvotor.ui.util.Valor;

import cadastro.cadastroProduto.dao.TabelaPrecoDao;
import cadastro.cadastroProduto.model.TabelaPrecoItem;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TabelaPrecoService {
    private final TabelaPrecoDao dao;

    public TabelaPrecoService() {
        this(new TabelaPrecoDao());
    }

    TabelaPrecoService(TabelaPrecoDao dao) {
        this.dao = dao;
    }

    public List<TabelaPrecoItem> carregar(Integer idProduto, BigDecimal precoPadraoTela) throws SQLException {
        List<TabelaPrecoItem> itens = new ArrayList<>();

        for (String tabela : dao.listarTabelasPreco()) {
            // An empty result falls back to precoPadraoTela, so every listed table gets an item
            // with a price.
            BigDecimal preco = dao.buscarPreco(tabela, idProduto).orElse(precoPadraoTela);

            itens.add(new TabelaPrecoItem(
                    dao.nomeExibicao(tabela),
                    Valor.formataValor(preco),
                    TabelaPrecoDao.TABELA_PADRAO.equals(tabela)
            ));
        }

        return itens;
    }

    public void salvar(Integer idProduto, List<TabelaPrecoItem> itens) throws SQLException {
        dao.salvarPrecos(idProduto, itens);
    }

    /**
     * Runs on the caller's Connection, so the save shares whatever transaction the caller has open
     * on it.
     */
    public void salvar(Connection cx, Integer idProduto, List<TabelaPrecoItem> itens) throws SQLException {
        dao.salvarPrecos(cx, idProduto, itens);
    }

    public void validarRascunho(List<TabelaPrecoItem> itens) {
        if (itens == null) {
            return;
        }

        for (TabelaPrecoItem item : itens) {
            if (item == null || item.getNome() == null || item.getNome().isBlank()) {
                throw new IllegalArgumentException("Informe o nome da tabela de preco.");
            }
            if (!item.isPadrao()) {
                // The return value is unused; the lookup matters only for any exception it throws
                // for the name. The default table skips this check.
                dao.tabelaPorNomeExibicao(item.getNome());
            }
            ProdutoMapper.retornarValor(item.getPreco());
        }
    }

    public TabelaPrecoItem novoItem(String nome, BigDecimal preco) {
        return new TabelaPrecoItem(nome, Valor.formataValor(preco), false, true);
    }
}
