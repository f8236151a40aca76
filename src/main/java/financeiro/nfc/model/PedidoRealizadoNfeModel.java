/*
 * A plain bean with direct getters and setters for one realized order. No field is validated or
 * defaulted, so each stays null until it is set.
 */
package financeiro.nfc.model;

/**
 * Pedido ja realizado que pode ser trazido para uma NF-e.
 */
public class PedidoRealizadoNfeModel {

    /**
     * The order number is an Integer rather than an int, so it can be null when it has not been
     * set.
     */
    private Integer pedido;
    private String cliente;
    private String documento;
    private java.math.BigDecimal valor;
    /**
     * The date and time are kept together with no time zone attached.
     */
    private java.time.LocalDateTime dataHora;

    public Integer getPedido() {
        return pedido;
    }

    public void setPedido(Integer pedido) {
        this.pedido = pedido;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public java.math.BigDecimal getValor() {
        return valor;
    }

    public void setValor(java.math.BigDecimal valor) {
        this.valor = valor;
    }

    public java.time.LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(java.time.LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }
}
