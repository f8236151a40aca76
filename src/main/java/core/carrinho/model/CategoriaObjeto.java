/*
 * Plain data holder for one product category of the point-of-sale panel: its numeric id and its
 * name.
 */
package core.carrinho.model;

/**
 * Categoria (grupo) de produtos do painel do PDV.
 */
public class CategoriaObjeto {

    private int idCategoria;
    private String categoria;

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
}
