/*
 * Pairs a numeric category id with its display name, and toString hands back that name alone.
 */
package cadastro.cadastroProduto.model;

/**
 * Categoria de produto (tbl_categoria). O nome é o texto mostrado nas listas.
 */
public class Categoria {

    /**
     * Primitive int, so a category built with the no-argument constructor has id 0 until set.
     */
    private int idCategoria;
    private String categoria;

    public Categoria() {
    }

    public Categoria(int idCategoria, String categoria) {
        this.idCategoria = idCategoria;
        this.categoria = categoria;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return categoria;
    }
}
