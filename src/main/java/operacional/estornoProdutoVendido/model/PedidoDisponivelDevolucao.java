/*
 * One row of the search for orders that can take a return, holding display values read and written
 * through getters and setters with no checks.
 */
package operacional.estornoProdutoVendido.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Pedido faturado ou finalizado que ainda tem itens a devolver, listado na busca da devolução.
 */
public class PedidoDisponivelDevolucao {

    private int idPedido;
    private LocalDateTime dataHora;
    private String cliente;
    private String cpfCnpj;
    /**
     * A single text value, not a list of ItemEstorno, so it is only shown and is not broken back
     * into products here.
     */
    private String produtos;
    private BigDecimal valorPedido;

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getProdutos() {
        return produtos;
    }

    public void setProdutos(String produtos) {
        this.produtos = produtos;
    }

    public BigDecimal getValorPedido() {
        return valorPedido;
    }

    public void setValorPedido(BigDecimal valorPedido) {
        this.valorPedido = valorPedido;
    }
}
