/*
 * Immutable pair naming one chosen spreadsheet column and its zero-based position in each row's
 * cell list.
 */
package administrativo.importaDados.importaProduto.model;

public class ColunaSelecionada {

    private final int ordemColuna;
    private final String nomeColuna;

    public ColunaSelecionada(int ordemColuna, String nomeColuna) {
        this.ordemColuna = ordemColuna;
        this.nomeColuna = nomeColuna;
    }

    public int getOrdemColuna() {
        return ordemColuna;
    }

    public String getNomeColuna() {
        return nomeColuna;
    }
}
