/*
 * Read-only group id and name. A null name is stored as "", so getNome never returns null.
 */
package financeiro.despesa.model;

public class GrupoDespesaItem {
    private final int id;
    private final String nome;

    public GrupoDespesaItem(int id, String nome) {
        this.id = id;
        this.nome = (nome == null) ? "" : nome;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

}
