/*
 * Groups an order's header and its sold lines for the return screen. The header fields are set one
 * by one through setters. Items are added through the list that getItens returns, because that
 * list is created once with the object and never replaced.
 */
package operacional.estornoProdutoVendido.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Pedido carregado para devolução: cabeçalho (vendedor, cliente, valor) e os itens vendidos.
 */
public class PedidoDevolucaoModel {

    private int idPedido;
    private int idVendedor;
    private String nomeVendedor;
    /**
     * Boxed so that either id, or both, can be null when the order has no client of that kind;
     * unboxing a null one into an int throws.
     */
    private Integer idClientePf;
    private Integer idClientePj;
    private String nomeCliente;
    private BigDecimal valorPedido;
    private LocalDateTime dataHora;
    /**
     * Final and created empty, so getItens never returns null, even for an order with no lines.
     */
    private final List<ItemEstorno> itens = new ArrayList<>();

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public int getIdVendedor() {
        return idVendedor;
    }

    public void setIdVendedor(int idVendedor) {
        this.idVendedor = idVendedor;
    }

    public String getNomeVendedor() {
        return nomeVendedor;
    }

    public void setNomeVendedor(String nomeVendedor) {
        this.nomeVendedor = nomeVendedor;
    }

    public Integer getIdClientePf() {
        return idClientePf;
    }

    public void setIdClientePf(Integer idClientePf) {
        this.idClientePf = idClientePf;
    }

    public Integer getIdClientePj() {
        return idClientePj;
    }

    public void setIdClientePj(Integer idClientePj) {
        this.idClientePj = idClientePj;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    public BigDecimal getValorPedido() {
        return valorPedido;
    }

    public void setValorPedido(BigDecimal valorPedido) {
        this.valorPedido = valorPedido;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    /**
     * Returns the live list, not a copy; adding or removing through it changes this order
     * directly.
     */
    public List<ItemEstorno> getItens() {
        return itens;
    }
}
