/*
 * Carries seventeen immutable integer settings, an option or layout number for each kind of
 * printed document, set once through the constructor and read through getters.
 * ImpressoraConfiguracaoService.montarParametros turns each value into one character of a
 * 17-character parameter string, in getter order from cupomNaoFiscalOpcao to tefOpcao, so that
 * order fixes each value's position in the string.
 */
package ajuste.impressora.model;

public class ImpressoraParametrosConfig {

    /**
     * Only values 0 to 9 come through montarParametros as they are; any other value, negatives
     * included, is written as the digit 0.
     */
    private final int cupomNaoFiscalOpcao;
    private final int cupomNaoFiscalLayout;
    private final int nfceOpcao;
    private final int nfceLayout;
    private final int osOpcao;
    private final int osLayout;
    private final int danfeOpcao;
    private final int danfeLayout;
    private final int etiquetaOpcao;
    private final int carneOpcao;
    private final int carneLayout;
    private final int cozinhaOpcao;
    private final int cozinhaLayout;
    private final int orcamentoOpcao;
    private final int orcamentoLayout;
    /**
     * Unlike the other pairs, layout is declared and passed before option here, and
     * montarParametros keeps that order, so tefLayout lands at index 15 and tefOpcao at index 16.
     */
    private final int tefLayout;
    private final int tefOpcao;

    /**
     * All arguments are positional ints of the same type, so a swapped pair still compiles; pass
     * them in exactly the field order, including tefLayout before tefOpcao.
     */
    public ImpressoraParametrosConfig(int cupomNaoFiscalOpcao, int cupomNaoFiscalLayout,
            int nfceOpcao, int nfceLayout, int osOpcao, int osLayout, int danfeOpcao,
            int danfeLayout, int etiquetaOpcao, int carneOpcao, int carneLayout,
            int cozinhaOpcao, int cozinhaLayout, int orcamentoOpcao, int orcamentoLayout,
            int tefLayout, int tefOpcao) {
        this.cupomNaoFiscalOpcao = cupomNaoFiscalOpcao;
        this.cupomNaoFiscalLayout = cupomNaoFiscalLayout;
        this.nfceOpcao = nfceOpcao;
        this.nfceLayout = nfceLayout;
        this.osOpcao = osOpcao;
        this.osLayout = osLayout;
        this.danfeOpcao = danfeOpcao;
        this.danfeLayout = danfeLayout;
        this.etiquetaOpcao = etiquetaOpcao;
        this.carneOpcao = carneOpcao;
        this.carneLayout = carneLayout;
        this.cozinhaOpcao = cozinhaOpcao;
        this.cozinhaLayout = cozinhaLayout;
        this.orcamentoOpcao = orcamentoOpcao;
        this.orcamentoLayout = orcamentoLayout;
        this.tefLayout = tefLayout;
        this.tefOpcao = tefOpcao;
    }

    public int getCupomNaoFiscalOpcao() {
        return cupomNaoFiscalOpcao;
    }

    public int getCupomNaoFiscalLayout() {
        return cupomNaoFiscalLayout;
    }

    public int getNfceOpcao() {
        return nfceOpcao;
    }

    public int getNfceLayout() {
        return nfceLayout;
    }

    public int getOsOpcao() {
        return osOpcao;
    }

    public int getOsLayout() {
        return osLayout;
    }

    public int getDanfeOpcao() {
        return danfeOpcao;
    }

    public int getDanfeLayout() {
        return danfeLayout;
    }

    public int getEtiquetaOpcao() {
        return etiquetaOpcao;
    }

    public int getCarneOpcao() {
        return carneOpcao;
    }

    public int getCarneLayout() {
        return carneLayout;
    }

    public int getCozinhaOpcao() {
        return cozinhaOpcao;
    }

    public int getCozinhaLayout() {
        return cozinhaLayout;
    }

    public int getOrcamentoOpcao() {
        return orcamentoOpcao;
    }

    public int getOrcamentoLayout() {
        return orcamentoLayout;
    }

    public int getTefLayout() {
        return tefLayout;
    }

    public int getTefOpcao() {
        return tefOpcao;
    }
}
