/*
 * Immutable set of serial and model choices built by criarConfiguracaoSerial; model and parity are
 * kept as indices, while port, speed and data bits stay as text.
 */
package ajuste.balanca.model;

public class BalancaSerialConfig {
    private final String porta;
    private final int modeloIndex;
    private final String baud;
    private final String dataBits;
    private final int parityIndex;

    public BalancaSerialConfig(String porta, int modeloIndex, String baud, String dataBits, int parityIndex) {
        this.porta = porta;
        this.modeloIndex = modeloIndex;
        this.baud = baud;
        this.dataBits = dataBits;
        this.parityIndex = parityIndex;
    }

    public String getPorta() {
        return porta;
    }

    public int getModeloIndex() {
        return modeloIndex;
    }

    public String getBaud() {
        return baud;
    }

    public String getDataBits() {
        return dataBits;
    }

    public int getParityIndex() {
        return parityIndex;
    }

    /**
     * Any model index but 0 counts as enabled; 0 lines up with "Nenhum", the first entry of
     * opcoesModeloBalanca.
     */
    public boolean isHabilitada() {
        return modeloIndex != 0;
    }
}
