/*
 * Read-only description entry holding its id, the id of its subgroup and its text. A null text is
 * stored as "", so getDescricao never returns null.
 */
package financeiro.despesa.model;

public class DescricaoDespesaItem {
    private final int id;
    private final int idSubGrupo;
    private final String descricao;

    public DescricaoDespesaItem(int id, int idSubGrupo, String descricao) {
        this.id = id;
        this.idSubGrupo = idSubGrupo;
        this.descricao = (descricao == null) ? "" : descricao;
    }

    public int getId() {
        return id;
    }

    public int getIdSubGrupo() {
        return idSubGrupo;
    }

    public String getDescricao() {
        return descricao;
    }

}
