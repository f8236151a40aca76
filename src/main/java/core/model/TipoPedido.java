/*
 * Each order type has an active code and a removed code.
 */
package core.model;

public enum TipoPedido {
    ORCAMENTO(1),
    PEDIDO(2);

    private final int codigo;

    TipoPedido(int codigo) {
        this.codigo = codigo;
    }

    public int getAtivo() {
        return codigo;
    }

    /**
     * Fixed values of 5 and 7, not derived from the active codes 1 and 2.
     */
    public int getRemovido() {
        return this == ORCAMENTO ? 5 : 7;
    }

}
