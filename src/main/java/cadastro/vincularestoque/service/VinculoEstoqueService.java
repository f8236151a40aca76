/*
 * Builds and checks an in-memory list in which index 0 is the main product and every later entry
 * is a product linked to it, then persists it through VinculoEstoqueDAO. add collects searched
 * products and loads existing links when the list starts empty. rotinaSalvar opens a transactional
 * connection, writes through salvarRascunho, then commits, or rolls back on error, and finally
 * closes. Each linked product's stock is the main stock divided by its ratio, with the ratio
 * raised to at least 1.
 */
package cadastro.vincularestoque.service;

import cadastro.vincularestoque.dao.VinculoEstoqueDAO;
import cadastro.vincularestoque.model.VinculoEstoqueModel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VinculoEstoqueService {

    private final VinculoEstoqueDAO dao;

    public VinculoEstoqueService() {
        this(new VinculoEstoqueDAO());
    }

    /**
     * Package-private constructor that accepts any DAO; the public one creates a default
     * VinculoEstoqueDAO.
     */
    VinculoEstoqueService(VinculoEstoqueDAO dao) {
        this.dao = Objects.requireNonNull(dao);
    }

    /**
     * A null id answers false without querying the database.
     */
    public boolean primeiraNaPesquisa(Integer idProduto) throws Exception {
        if (idProduto == null) {
            return false;
        }
        return dao.primeiraNaPesquisa(idProduto);
    }

    public List<VinculoEstoqueModel> pegarListaDeModels(Integer idRef) throws Exception {
        if (idRef == null) {
            return new ArrayList<>();
        }
        return dao.pegarListaDeModels(idRef);
    }

    /**
     * Rejects items without a valid barcode and duplicate ids. Once a main product exists, it also
     * rejects a product that is itself a main product for others.
     */
    public void add(List<VinculoEstoqueModel> lista, VinculoEstoqueModel vem) throws Exception {
        if (lista == null) {
            lista = new ArrayList<>();
        }

        if (!produtoPesquisadoValido(vem)) {
            throw new Exception("Pesquise o produto que deseja adicionar");
        }

        if (!lista.isEmpty() && primeiraNaPesquisa(vem.getIdProduto())) {
            throw new Exception("Erro, produto #" + vem.getIdProduto() + " esta configurado como principal");
        }

        // Objects.equals makes two null ids count as a duplicate.
        boolean produtoJaAdicionado = lista.stream()
                .anyMatch(item -> Objects.equals(item.getIdProduto(), vem.getIdProduto()));
        if (produtoJaAdicionado) {
            throw new Exception("Produto ja adicionado na lista");
        }

        // For the first product, its saved links are appended after it, so searching product 10
        // with links 11 and 12 gives [10, 11, 12].
        if (lista.isEmpty()) {
            List<VinculoEstoqueModel> base = pegarListaDeModels(vem.getIdProduto());
            if (!base.isEmpty()) {
                lista.add(vem);
                lista.addAll(base);
                return;
            }
        }

        lista.add(vem);
    }

    public void adicionarNovoRascunho(List<VinculoEstoqueModel> lista, VinculoEstoqueModel novoProduto) throws Exception {
        if (lista == null) {
            throw new Exception("Lista de produtos vinculados não informada");
        }
        // Drafts must be flagged as new and carry a non-blank name; the barcode is not checked
        // here.
        if (novoProduto == null || !novoProduto.isNovoProduto()
                || novoProduto.getProduto() == null
                || novoProduto.getProduto().isBlank()) {
            throw new Exception("Informe os dados do novo produto vinculado");
        }

        lista.add(novoProduto);
    }

    /**
     * Checks only that the barcode is exactly 13 characters long, not what the characters are.
     */
    public static boolean produtoPesquisadoValido(VinculoEstoqueModel item) {
        return item != null
                && item.getCodBarras() != null
                && item.getCodBarras().length() == 13;
    }

    public boolean rotinaSalvar(List<VinculoEstoqueModel> lista) throws Exception {
        // Fewer than two entries means there are no linked products, so the database is left
        // untouched.
        if (lista == null || lista.size() <= 1) {
            return false;
        }

        Connection cx = dao.getConexao();
        try {
            salvarRascunho(cx, lista);
            cx.commit();
            return true;
        } catch (Exception e) {
            try {
                cx.rollback();
            } catch (Exception ignored) {
            }
            throw e;
        } finally {
            try {
                cx.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void salvarRascunho(Connection cx, List<VinculoEstoqueModel> lista) throws Exception {
        if (cx == null || lista == null || lista.isEmpty()) {
            return;
        }

        VinculoEstoqueModel ref = lista.get(0);
        Integer idRef = ref.getIdProduto();
        if (idRef == null || idRef <= 0) {
            throw new Exception("Produto principal sem cadastro para salvar os vínculos.");
        }

        // Clearing the old links first means products dropped from the list end up unlinked with
        // ratio 1.
        dao.salvarConfiguracaoPrimeiroItem(cx, idRef, idRef);

        for (int i = 1; i < lista.size(); i++) {
            VinculoEstoqueModel prod = lista.get(i);
            if (prod.getIdProduto() <= 0) {
                throw new Exception("Produto vinculado ainda não foi cadastrado.");
            }
            // Main stock 120 with ratio 12 gives 10; ratio 0.5 is raised to 1, giving 120.
            BigDecimal qref = proporcaoMinimaUm(prod.getProporcao());
            BigDecimal quantidade = calcularEstoqueVinculado(ref.getEstoque(), qref);
            dao.salvarConfiguracao(cx, idRef, prod.getIdProduto(), quantidade, qref);
        }
    }

    /**
     * An out-of-range index is ignored. The list itself is not modified; only links pointing at
     * that item's id are cleared.
     */
    public void deletarItem(List<VinculoEstoqueModel> lista, int index) throws Exception {
        if (lista == null || index < 0 || index >= lista.size()) {
            return;
        }

        dao.deletarItem(lista.get(index).getIdProduto());
    }

    /**
     * Null, blank, unparsable and negative input all give zero. Strings follow pt-BR form, so
     * "1.234,56" becomes 1234.56.
     */
    public BigDecimal toBigDecimal(Object o) {
        try {
            if (o == null) {
                return BigDecimal.ZERO;
            }

            BigDecimal v;
            if (o instanceof BigDecimal) {
                v = (BigDecimal) o;
            } else if (o instanceof Number) {
                v = new BigDecimal(((Number) o).toString());
            } else {
                String s = o.toString().trim();
                if (s.isEmpty()) {
                    return BigDecimal.ZERO;
                }
                // formato pt-BR: remove separador de milhar e troca a vírgula decimal por ponto
                s = s.replace(".", "").replace(",", ".");
                v = new BigDecimal(s);
            }
            return v.signum() < 0 ? BigDecimal.ZERO : v;
        } catch (Exception ex) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal proporcaoMinimaUm(BigDecimal proporcao) {
        if (proporcao == null || proporcao.compareTo(BigDecimal.ONE) < 0) {
            return BigDecimal.ONE;
        }
        return proporcao;
    }

    public static BigDecimal calcularEstoqueVinculado(BigDecimal estoquePrincipal, BigDecimal proporcao) {
        BigDecimal estoque = estoquePrincipal == null ? BigDecimal.ZERO : estoquePrincipal;
        // DECIMAL64 keeps 16 significant digits, so a stock of 10 with ratio 3 gives
        // 3.333333333333333.
        return estoque.divide(proporcaoMinimaUm(proporcao), MathContext.DECIMAL64);
    }

    public void devincular(VinculoEstoqueModel vem) throws Exception {
        dao.devincular(vem);
    }
}
