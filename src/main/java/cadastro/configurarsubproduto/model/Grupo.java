/*
 * Pairs a subproduct group's key with its name.
 */
package cadastro.configurarsubproduto.model;

/**
 * Grupo de subprodutos (tbl_subproduto).
 */
public class Grupo {

    private int idGrupo;
    private String grupo;

    public int getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(int idGrupo) {
        this.idGrupo = idGrupo;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    /**
     * Returns only the raw name, so any component that renders objects through toString shows the
     * name, and shows null if setGrupo was never called.
     */
    @Override
    public String toString() {
        return grupo;
    }
}
