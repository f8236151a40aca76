/*
 * Each permission carries a fixed numeric code. The declaration order does not follow the codes,
 * so ordinal() cannot stand in for getCodigo().
 */
package core.model;

public enum TipoPermissao {
    ABRIR_GAVETA(30),
    DELETAR_PEDIDO(45),
    DELETAR_ITEM(44),
    ABRIR_PEDIDO(43),
    VENDA_LORLANEX(51),
    IMPRIMIR_SEGUNDA_VIA_CUPOM(95),
    TRANSFORMAR_PEDIDO_EM_CUPOM(96);

    private final int codigo;

    TipoPermissao(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /**
     * Linear search over values(). Returns null for an unknown code, so callers must check for
     * null.
     */
    public static TipoPermissao fromCodigo(int codigo) {
        for (TipoPermissao t : values()) {
            if (t.codigo == codigo) return t;
        }
        return null;
    }
}
