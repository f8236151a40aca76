/*
 * Holds one immutable set of matrix printer settings: whether the printer is enabled, the left and
 * bottom margins, the column count and the chosen printer name.
 * ImpressoraConfiguracaoService.lerConfigMatricial builds it from the stored parameter string, and
 * the constructor stores each value exactly as given, without checking it.
 */
package ajuste.impressora.model;

public class ImpressoraMatricialConfig {

    private final boolean habilitada;
    private final int margemEsquerda;
    private final int margemInferior;
    private final int colunas;
    private final String impressoraSelecionada;

    public ImpressoraMatricialConfig(boolean habilitada, int margemEsquerda, int margemInferior,
            int colunas, String impressoraSelecionada) {
        this.habilitada = habilitada;
        this.margemEsquerda = margemEsquerda;
        this.margemInferior = margemInferior;
        this.colunas = colunas;
        this.impressoraSelecionada = impressoraSelecionada;
    }

    public boolean isHabilitada() {
        return habilitada;
    }

    public int getMargemEsquerda() {
        return margemEsquerda;
    }

    public int getMargemInferior() {
        return margemInferior;
    }

    public int getColunas() {
        return colunas;
    }

    public String getImpressoraSelecionada() {
        return impressoraSelecionada;
    }
}
