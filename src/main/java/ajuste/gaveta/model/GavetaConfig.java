/*
 * Mutable holder that carries the drawer mode, serial port index, command and printer name between
 * GavetaFileDAO, GavetaService and the callers of salvar.
 */
package ajuste.gaveta.model;

public class GavetaConfig {

    private int modo;                 // 0 nenhum, 1 serial, 2..5 impressora
    /**
     * aplicarConfiguracao treats 0 or below as port 1, and configs loaded from disk always carry 0
     * here.
     */
    private int portaSerialIndex;     // usado quando modo=1
    private String comando;
    private String impressoraSelecionada;    // nome da impressora quando modo>=2

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }

    public int getPortaSerialIndex() {
        return portaSerialIndex;
    }

    public void setPortaSerialIndex(int portaSerialIndex) {
        this.portaSerialIndex = portaSerialIndex;
    }

    public String getComando() {
        return comando;
    }

    public void setComando(String comando) {
        this.comando = comando;
    }

    public String getImpressoraSelecionada() {
        return impressoraSelecionada;
    }

    public void setImpressoraSelecionada(String impressoraSelecionada) {
        this.impressoraSelecionada = impressoraSelecionada;
    }
}
