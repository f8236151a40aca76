/*
 * Maps each batch send mode to the one-character value written as indSinc.
 */
package fiscal.nfe.documento;

public enum ModoEnvioLote {

    ASSINCRONO("0"),
    SINCRONO("1");

    private final String indicador;

    ModoEnvioLote(String indicador) {
        this.indicador = indicador;
    }

    public String getIndicador() {
        return indicador;
    }

}
