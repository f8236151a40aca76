/*
 * Describes a completed order that can be linked to a service order: its number, customer name,
 * amount and date-time. It is a plain mutable holder with no validation, so any field may be null
 * until its setter is called.
 */
package cadastro.os.pedidoRellOS.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Pedido realizado que pode ser vinculado a uma ordem de serviço.
 */
public class PedidoRealizadoOSModel {
    private Integer pedido;
    private String cliente;
    private BigDecimal valor;
    /**
     * A LocalDateTime carries no time zone, so this is the wall-clock time as stored.
     */
    private LocalDateTime dataHora;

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

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }
}
