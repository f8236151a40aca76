/*
 * Search modes, each paired with a fixed integer; fromValor maps an integer back to its constant.
 */
package norvotor.ui.util.pesquisa.model;

public enum TipoPesquisa {

    NAO_PESQUISAR(0),
    SIMPLES(1),
    AUTO_COMPLETAR(2),
    COMPOSTA(3),
    POR_CODIGO(4),
    CODIGO_ID_SISTEMA(5),
    CODIGO_BARRA(6),
    CODIGO_BARRA_BALANCA(7);

    private final int valor;

    TipoPesquisa(int valor) {
        this.valor = valor;
    }

    public int getValor() {
        return valor;
    }

    /**
     * Scans every constant in turn; an unknown value such as 8 throws IllegalArgumentException.
     */
    public static TipoPesquisa fromValor(int valor) {

        for (TipoPesquisa tipo : values()) {
            if (tipo.valor == valor) {
                return tipo;
            }
        }

        throw new IllegalArgumentException("Valor inválido: " + valor);
    }
}
