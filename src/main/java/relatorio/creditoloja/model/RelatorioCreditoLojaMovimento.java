/*
 * Bean for one store-credit movement: client, document, description, signed value and the client's
 * balance, plus links to a return or an order. getEntrada and getUtilizacao split the signed valor
 * into two non-negative columns.
 */
package relatorio.creditoloja.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Movimento de crédito em loja: valor positivo gera crédito, negativo o utiliza.
 */
public class RelatorioCreditoLojaMovimento {
    private LocalDateTime dataHora;
    private String cliente;
    private String documento;
    private String descricao;
    private BigDecimal valor;
    /**
     * The balance is stored as given. Nothing here recomputes it from valor.
     */
    private BigDecimal saldoCliente;
    /**
     * Integer wrappers let either link stay null.
     */
    private Integer idDevolucao;
    private Integer idPedido;

    //GETTERS e SETTERS
    public LocalDateTime getDataHora() {return dataHora;}

    public void setDataHora(LocalDateTime dataHora) {this.dataHora = dataHora;}

    public String getCliente() {return cliente;}

    public void setCliente(String cliente) {this.cliente = cliente;}

    public String getDocumento() {return documento;}

    public void setDocumento(String documento) {this.documento = documento;}

    public String getDescricao() {return descricao;}

    public void setDescricao(String descricao) {this.descricao = descricao;}

    public BigDecimal getValor() {return valor;}

    public void setValor(BigDecimal valor) {this.valor = valor;}

    public BigDecimal getSaldoCliente() {return saldoCliente;}

    public void setSaldoCliente(BigDecimal saldoCliente) {this.saldoCliente = saldoCliente;}

    public Integer getIdDevolucao() {return idDevolucao;}

    public void setIdDevolucao(Integer idDevolucao) {this.idDevolucao = idDevolucao;}

    public Integer getIdPedido() {return idPedido;}

    public void setIdPedido(Integer idPedido) {this.idPedido = idPedido;}

    /** Crédito gerado: o valor quando positivo, senão zero. */
    public BigDecimal getEntrada() {
        // Example: valor 30.00 gives 30.00, while -12.50, zero or null give zero.
        return valor != null && valor.signum() > 0 ? valor : BigDecimal.ZERO;
    }

    /** Crédito utilizado, em valor positivo: o valor negativo invertido, senão zero. */
    public BigDecimal getUtilizacao() {
        // Example: valor -12.50 gives 12.50, while a positive value, zero or null give zero. For
        // any non-null valor, getEntrada minus getUtilizacao equals valor, and at most one of the
        // two is nonzero.
        return valor != null && valor.signum() < 0 ? valor.negate() : BigDecimal.ZERO;
    }
}
