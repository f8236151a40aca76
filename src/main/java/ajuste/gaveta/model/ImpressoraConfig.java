/*
 * Holds the printer name read from the second line of impressora.txt, or empty when that line is
 * absent.
 */
package ajuste.gaveta.model;

public class ImpressoraConfig {

    private String selecionada; // impressora selecionada (ou vazio)

    public String getSelecionada() {
        return selecionada;
    }

    public void setSelecionada(String selecionada) {
        this.selecionada = selecionada;
    }
}
