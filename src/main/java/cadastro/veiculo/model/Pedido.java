/*
 * Plain data holder for one order row in a vehicle's history. It has the same shape as
 * OrdemServico, but its id field is idPedido.
 */
package cadastro.veiculo.model;

/**
 * Pedido feito para um veículo, na aba de histórico do cadastro de veículos.
 */
public class Pedido {
    private int idPedido;
    /**
     * Date, value and mileage are Strings, stored and returned exactly as set.
     */
    private String data;
    private String status;
    private String valor;
    private String km;

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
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
