/*
 * Holds one order's id, timestamp, amount, status and XML text as a row of a customer's history
 * list, with no logic of its own.
 */
package cadastro.clientepf.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Pedido de um cliente na aba de histórico do cadastro.
 */
public class ClienteDetalheListaPedido {
    private int idPedido;
    private LocalDateTime datahora;
    /**
     * Exact decimal amount; null until set.
     */
    private BigDecimal valor;
    private String status;
    /**
     * The XML is kept as plain text. Nothing here parses or checks it, and it is null until set.
     */
    private String xml;

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public LocalDateTime getDatahora() {
        return datahora;
    }

    public void setDatahora(LocalDateTime datahora) {
        this.datahora = datahora;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
