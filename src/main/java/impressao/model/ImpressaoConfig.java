/*
 * Immutable snapshot of print settings: a flag for the generic printer path, one printer name per
 * document kind, the surcharge title and the logo image. Everything is fixed in the constructor
 * and only read back through getters, so a change needs a new instance.
 */
package impressao.model;

import java.awt.Image;

/**
 * Configuração geral de impressão lida dos parâmetros do sistema: impressoras por documento,
 * logo e título do acréscimo.
 */
public class ImpressaoConfig {

    /**
     * Printer names may arrive null or blank; nothing here checks them or substitutes a default.
     */
    private final boolean usarGeneric;
    private final String impressoraNaoFiscal;
    private final String impressoraFiscal;
    private final String tituloAcrescimo;
    /**
     * The Image reference is stored as passed, not copied, so anything others draw on it shows
     * here too.
     */
    private final Image logo;
    private final String impressoraOrcamento;
    private final String impressoraDuplicatasCarne;
    private final String impressoraOrdemServico;
    private final String impressoraCozinha;

    /**
     * Nine positional arguments, seven of them Strings; swapping two printer names still compiles,
     * so check the order at each call.
     */
    public ImpressaoConfig(boolean usarGeneric, String impressoraNaoFiscal, String impressoraFiscal,
            String tituloAcrescimo, Image logo, String impressoraOrcamento, String impressoraDuplicatasCarne,
            String impressoraOrdemServico, String impressoraCozinha) {
        this.usarGeneric = usarGeneric;
        this.impressoraNaoFiscal = impressoraNaoFiscal;
        this.impressoraFiscal = impressoraFiscal;
        this.tituloAcrescimo = tituloAcrescimo;
        this.logo = logo;
        this.impressoraOrcamento = impressoraOrcamento;
        this.impressoraDuplicatasCarne = impressoraDuplicatasCarne;
        this.impressoraOrdemServico = impressoraOrdemServico;
        this.impressoraCozinha = impressoraCozinha;
    }

    public boolean isUsarGeneric() {
        return usarGeneric;
    }

    public String getImpressoraNaoFiscal() {
        return impressoraNaoFiscal;
    }

    public String getImpressoraFiscal() {
        return impressoraFiscal;
    }

    public String getTituloAcrescimo() {
        return tituloAcrescimo;
    }

    public Image getLogo() {
        return logo;
    }

    public String getImpressoraOrcamento() {
        return impressoraOrcamento;
    }

    public String getImpressoraDuplicatasCarne() {
        return impressoraDuplicatasCarne;
    }

    public String getImpressoraOrdemServico() {
        return impressoraOrdemServico;
    }

    public String getImpressoraCozinha() {
        return impressoraCozinha;
    }
}
