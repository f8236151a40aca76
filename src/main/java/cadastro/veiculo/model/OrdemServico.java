/*
 * Plain data holder for one service-order row in a vehicle's history: id, date, status, value and
 * mileage.
 */
package cadastro.veiculo.model;

/**
 * Ordem de serviço feita para um veículo, na aba de histórico do cadastro de veículos.
 */
public class OrdemServico {
    private int idOs;
    /**
     * Date, value and mileage are all Strings, so this class does no date or numeric arithmetic.
     */
    private String data;
    private String status;
    private String valor;
    private String km;

    public int getIdOs() {
        return idOs;
    }

    public void setIdOs(int idOs) {
        this.idOs = idOs;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }
}
