/*
 * Plain mutable holder for the scale's serial-port settings, with no parsing or validation of its
 * own.
 */
package ajuste.balanca.model;

/**
 * Configuração da balança gravada em balanca.txt na pasta do sistema.
 */
public class BalancaConfig {
    /**
     * Reads false until set, so a fresh object describes a disabled scale.
     */
    private boolean habilitada;
    private String modelo;
    private String porta;
    /**
     * There is no default: an unset baudrate or dataBits reads 0, which is not a usable serial
     * value.
     */
    private int baudrate;
    private int dataBits;
    private String parity;
    /**
     * Held as a double rather than an int, so fractional settings such as 1.5 fit. It reads 0.0
     * until set.
     */
    private double stopBits;
    private String comandoLeitura;

    public boolean isHabilitada() {
        return habilitada;
    }

    public void setHabilitada(boolean habilitada) {
        this.habilitada = habilitada;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getPorta() {
        return porta;
    }

    public void setPorta(String porta) {
        this.porta = porta;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public double getStopBits() {
        return stopBits;
    }

    public void setStopBits(double stopBits) {
        this.stopBits = stopBits;
    }

    public String getComandoLeitura() {
        return comandoLeitura;
    }

    public void setComandoLeitura(String comandoLeitura) {
        this.comandoLeitura = comandoLeitura;
    }
}
