/*
 * Mutable bean for one store-credit movement: when it happened, a description, the amount, the
 * balance after it, and optional keys of the record that produced it. Nothing here calculates or
 * cross-checks these values.
 */
package cadastro.creditoloja.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Um movimento do crédito de loja de um cliente (tbl_cliente_credito_movimento), com o saldo acumulado até ele.
 */
public class MovimentoCreditoLoja {
    private int idMovimento;
    /**
     * LocalDateTime carries no time zone, so this holds whatever local time the source supplied.
     */
    private LocalDateTime dataHora;
    private String descricao;
    private BigDecimal valor;
    /**
     * The balance is stored, not derived; nothing in this class keeps it consistent with valor, so
     * it is only as correct as the value passed to setSaldo.
     */
    private BigDecimal saldo;
    /**
     * The three origin keys are Integer so each can be null; the bean does not require exactly one
     * of them to be set.
     */
    private Integer idDevolucao;
    private Integer idPedidoUtilizacao;
    private Integer idRecebimentoDuplicata;

    public int getIdMovimento() {
        return idMovimento;
    }

    public void setIdMovimento(int idMovimento) {
        this.idMovimento = idMovimento;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }

    public Integer getIdDevolucao() {
        return idDevolucao;
    }

    public void setIdDevolucao(Integer idDevolucao) {
        this.idDevolucao = idDevolucao;
    }

    public Integer getIdPedidoUtilizacao() {
        return idPedidoUtilizacao;
    }

    public void setIdPedidoUtilizacao(Integer idPedidoUtilizacao) {
        this.idPedidoUtilizacao = idPedidoUtilizacao;
    }

    public Integer getIdRecebimentoDuplicata() {
        return idRecebimentoDuplicata;
    }

    public void setIdRecebimentoDuplicata(Integer idRecebimentoDuplicata) {
        this.idRecebimentoDuplicata = idRecebimentoDuplicata;
    }
}
