/*
 * Maps the conversion types to the integer codes stored in inf_versao.informacao; fromCodigo scans
 * all constants and throws IllegalArgumentException for an unknown code such as 2.
 */
package cadastro.configurarsubproduto.model;

public enum TipoConversao {
    PROPORCAO(1),
    UNIDADE(0);

    private final int codigo;

    TipoConversao(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public static TipoConversao fromCodigo(int codigo) {
        for (TipoConversao t : values()) {
            if (t.codigo == codigo) return t;
        }
        throw new IllegalArgumentException("Código inválido: " + codigo);
    }
}
