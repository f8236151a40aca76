/*
 * Maps each correctable field to the column name returned by coluna(); for example, LOTE gives
 * "lotex".
 */
package lorlanex.movimentacaoLorlanex.model;

public enum CampoCorrecaoLorlanex {
    QUANTIDADE("quantidadex"),
    UNIDADE_COMERCIAL("uncomx"),
    LOTE("lotex"),
    REGISTRO_MS("msx"),
    MOTIVO_PERDA("motivo_perdax");

    private final String coluna;

    CampoCorrecaoLorlanex(String coluna) {
        this.coluna = coluna;
    }

    public String coluna() {
        return coluna;
    }
}
