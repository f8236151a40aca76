/*
 * Plain mutable holder for one order row: each field is written and read only through its own
 * setter and getter, with no validation or derived values, so any call order works and unset
 * fields keep Java defaults.
 */
package pdv.buscarpedido.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Pedido em aberto listado na busca do PDV.
 */
public class BuscarPedido {

    /**
     * Primitive, so an order never given an id reads as 0 rather than null.
     */
    private int idPedido;
    /**
     * Boxed, unlike the id, so it can be null; callers unboxing it must check first.
     */
    private Integer comanda;
    private LocalDateTime data;
    /**
     * Stays null until setValor is called.
     */
    private BigDecimal valor;
    private String cliente;
    private String cpfcnpj;
    private String telefone;
    /**
     * Kept as raw text; nothing here parses or checks it.
     */
    private String xml;

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public Integer getComanda() {
        return comanda;
    }

    public void setComanda(Integer comanda) {
        this.comanda = comanda;
    }

    public LocalDateTime getData() {
        return data;
    }

    public void setData(LocalDateTime data) {
        this.data = data;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCpfcnpj() {
        return cpfcnpj;
    }

    public void setCpfcnpj(String cpfcnpj) {
        this.cpfcnpj = cpfcnpj;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
