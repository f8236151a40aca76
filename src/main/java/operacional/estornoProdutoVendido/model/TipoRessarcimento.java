/*
 * Lists the two refund types; each carries the display text that toString returns.
 */
package operacional.estornoProdutoVendido.model;

public enum TipoRessarcimento {
    CREDITO("Crédito da loja"),
    DINHEIRO("Dinheiro");

    private final String descricao;

    TipoRessarcimento(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
