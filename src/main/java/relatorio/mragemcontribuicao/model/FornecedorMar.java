/*
 * Pair of a supplier name and its id, fixed at construction. toString gives the name alone, so a
 * list shows it while getIdFornecedor supplies the key.
 */
package relatorio.mragemcontribuicao.model;

public class FornecedorMar {
    private String fornecedor;
    private int idFornecedor;

    public FornecedorMar(String fornecedor, int idFornecedor) {
        this.fornecedor = fornecedor;
        this.idFornecedor = idFornecedor;
    }

    public String getFornecedor() {
        return fornecedor;
    }

    /**
     * Returns only the name, so a combo box shows the supplier and never the id.
     */
    @Override
    public String toString() {
        return fornecedor;
    }

    public int getIdFornecedor() {
        return idFornecedor;
    }
}
