/*
 * Pair of a category name and its id, fixed at construction. toString gives the name alone, so a
 * list shows it while getIdcategoria supplies the key.
 */
package relatorio.mragemcontribuicao.model;

public class CategoriaMar {
    private String categoria;
    private int idcategoria;

    public CategoriaMar(String categoria, int idcategoria) {
        this.categoria = categoria;
        this.idcategoria = idcategoria;
    }

    public String getCategoria() {
        return categoria;
    }

    /**
     * Returns only the name, so a combo box shows the category and never the id.
     */
    @Override
    public String toString() {
        return categoria;
    }

    public int getIdcategoria() {
        return idcategoria;
    }
}
