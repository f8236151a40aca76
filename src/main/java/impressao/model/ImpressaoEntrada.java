/*
 * Immutable bundle of the four decided inputs of one print job; all are set in the constructor,
 * none is checked for null, and no setters exist, so a different destination means a new instance.
 */
package impressao.model;

/**
 * Entrada já resolvida de uma impressão: xml, alvo, formato da folha e destino.
 */
public class ImpressaoEntrada {

    private final String xml;
    private final AlvoImpressao alvoImpressao;
    private final FormatoFolha formato;
    private final DestinoImpressao destino;

    public ImpressaoEntrada(String xml, AlvoImpressao alvoImpressao, FormatoFolha formato, DestinoImpressao destino) {
        this.xml = xml;
        this.alvoImpressao = alvoImpressao;
        this.formato = formato;
        this.destino = destino;
    }

    public String getXml() {
        return xml;
    }

    public AlvoImpressao getAlvoImpressao() {
        return alvoImpressao;
    }

    public FormatoFolha getFormato() {
        return formato;
    }

    public DestinoImpressao getDestino() {
        return destino;
    }
}
