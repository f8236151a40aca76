/*
 * Validates and normalizes category names before passing them to CategoriaProdutoDAO, which does
 * all listing, inserting, renaming and deactivating. Names are trimmed and upper-cased with
 * Locale.ROOT, and any name of at most one character is rejected. Deleting a category only
 * deactivates it, and the category with id 1 is refused.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.CategoriaProdutoDAO;
import cadastro.cadastroProduto.model.Categoria;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class CategoriaProdutoService {
    private final CategoriaProdutoDAO dao;

    public CategoriaProdutoService() {
        this(new CategoriaProdutoDAO());
    }

    /**
     * Package-private so a different DAO can be supplied; the public constructor delegates here
     * with a new CategoriaProdutoDAO.
     */
    CategoriaProdutoService(CategoriaProdutoDAO dao) {
        this.dao = dao;
    }

    public List<Categoria> listarAtivas() throws SQLException {
        return dao.listarAtivas();
    }

    public void criar(String categoria) throws SQLException {
        dao.inserir(normalizarCategoriaObrigatoria(categoria));
    }

    public void alterar(int idCategoria, String categoria) throws SQLException {
        dao.alterar(idCategoria, normalizarCategoriaObrigatoria(categoria));
    }

    /**
     * A null category passes the id-1 check and is handed to inativar unchanged.
     */
    public void deletar(Categoria categoria) throws SQLException {
        if (categoriaPrincipal(categoria)) {
            throw new IllegalArgumentException("Nao e possivel deletar a categoria principal.");
        }

        dao.inativar(categoria);
    }

    public static boolean categoriaValida(String categoria) {
        return normalizarCategoria(categoria).length() > 1;
    }

    static boolean categoriaPrincipal(Categoria categoria) {
        return categoria != null && categoria.getIdCategoria() == 1;
    }

    static String normalizarCategoria(String categoria) {
        if (categoria == null) {
            return "";
        }
        return categoria.trim().toUpperCase(Locale.ROOT);
    }

    private static String normalizarCategoriaObrigatoria(String categoria) {
        String normalizada = normalizarCategoria(categoria);
        if (normalizada.length() <= 1) {
            throw new IllegalArgumentException("Informe uma categoria valida.");
        }
        return normalizada;
    }
}
