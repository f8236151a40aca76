/*
 * Unchecked exception for lot problems in a sale that keeps the id of the product involved.
 */
package lorlanex.venda;

public final class ProblemaLoteVendaException extends IllegalStateException {

    private final int idProduto;

    public ProblemaLoteVendaException(int idProduto, String mensagem) {
        super(mensagem);

        this.idProduto = idProduto;
    }

    public int getIdProduto() {
        return idProduto;
    }
}
