/*
 * Loads the detail sections of one product through a single CadastroProdutoDetalheDao, built from
 * the detail object, product id, sale value and current quantity. Each method asks the DAO to load
 * one section and then returns whatever getDetalhe gives back. close passes through to the DAO,
 * and because the class is AutoCloseable it can be used in try-with-resources.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.CadastroProdutoDetalheDao;
import cadastro.cadastroProduto.model.detalhe.DetalhesProdutoDto;

import java.math.BigDecimal;
import java.sql.SQLException;

public class CadastroProdutoDetalheService implements AutoCloseable {
    CadastroProdutoDetalheDao dao;

    public CadastroProdutoDetalheService(DetalhesProdutoDto detalhe, int idProduto, BigDecimal valorVenda, BigDecimal quantidadeAtual) {
        dao = new CadastroProdutoDetalheDao(detalhe, idProduto, valorVenda, quantidadeAtual);
    }

    /**
     * The initial load passes page 0 with a page size of 100, then loads the movement summary and
     * the sale statistics. An SQLException in any step skips the steps after it.
     */
    public DetalhesProdutoDto carregarDetalhesProduto() throws SQLException {
        dao.carregarMovimentacao(0, 100);
        dao.carregarResumoMovimentacao();
        dao.carregarEstatisticasVenda();
        return dao.getDetalhe();
    }

    /**
     * The page index and size go straight to the DAO with no range check here, and only the
     * movement section is reloaded.
     */
    public DetalhesProdutoDto carregarPaginaMovimentacao(int pagina, int tamanhoPagina) throws SQLException {
        dao.carregarMovimentacao(pagina, tamanhoPagina);
        return dao.getDetalhe();
    }

    public DetalhesProdutoDto carregarPaginaAlteracoesCadastro(int pagina, int tamanhoPagina) throws SQLException {
        // The registration-changes page is loaded through the DAO's adjustment query,
        // carregarAjuste.
        dao.carregarAjuste(pagina, tamanhoPagina);
        return dao.getDetalhe();
    }

    public DetalhesProdutoDto carregarPaginaEntradas(int pagina, int tamanhoPagina) throws SQLException {
        // The entries page comes from the DAO's last-purchase query, carregarUltimaCompra.
        dao.carregarUltimaCompra(pagina, tamanhoPagina);
        return dao.getDetalhe();
    }

    public DetalhesProdutoDto carregarPaginaLotes(int pagina, int tamanhoPagina) throws SQLException {
        dao.carregarLote(pagina, tamanhoPagina);
        return dao.getDetalhe();
    }

    public DetalhesProdutoDto carregarResumoUltimaCompra() throws SQLException {
        dao.carregarResumoUltimaCompra();
        return dao.getDetalhe();
    }

    @Override
    public void close() throws SQLException {
        dao.close();
    }

}
