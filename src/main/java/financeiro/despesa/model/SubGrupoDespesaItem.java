/*
 * Read-only subgroup record with its own id, its parent group's id and both names. Null names are
 * stored as "", so the name getters never return null.
 */
package financeiro.despesa.model;

public class SubGrupoDespesaItem {
    private final int idSubGrupo;
    private final int idGrupo;
    private final String grupo;
    private final String subGrupo;

    public SubGrupoDespesaItem(int idSubGrupo, int idGrupo, String grupo, String subGrupo) {
        this.idSubGrupo = idSubGrupo;
        this.idGrupo = idGrupo;
        this.grupo = (grupo == null) ? "" : grupo;
        this.subGrupo = (subGrupo == null) ? "" : subGrupo;
    }

    public int getIdSubGrupo() {
        return idSubGrupo;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public String getGrupo() {
        return grupo;
    }

    public String getSubGrupo() {
        return subGrupo;
    }
}
