/*
 * Pairs a numeric origin code with its description for selection lists.
 */
package cadastro.cadastroProduto.model.tributo;

/**
 * Origem da mercadoria (código 0 a 8 da NF-e).
 * Lists and combo boxes display only the description from toString.
 */
public class Origem {

    private int idOrigem;
    private String origem;

    /**
     * Leaves origem null, so toString also returns null until setOrigem is called; idOrigem stays
     * 0.
     */
    public Origem() {
    }

    public Origem(int idOrigem, String origem) {
        this.idOrigem = idOrigem;
        this.origem = origem;
    }

    public int getIdOrigem() {
        return idOrigem;
    }

    public void setIdOrigem(int idOrigem) {
        this.idOrigem = idOrigem;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    @Override
    public String toString() {
        return origem;
    }
}
