/*
 * Mutable holder for one movement row. Each setter stores its value as given and each getter
 * returns the same reference; no arithmetic between custo, faturado and margem happens here.
 */
package relatorio.objeto;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Movimento de um produto no PDF de detalhes da margem; os nomes dos campos são os elementos do XML que o relatório lê.
 */
public class DetalhesProdutoObjeto {
    private BigDecimal quantidade;
    private BigDecimal custo;
    private BigDecimal faturado;
    private BigDecimal margem;
    private Timestamp data;
    /**
     * pedido is a BigDecimal, not an int, so an unset value reads null instead of 0, and comparing
     * order numbers needs BigDecimal methods.
     */
    private BigDecimal pedido;

    //GETTERS e SETTERS
    public BigDecimal getQuantidade() {return quantidade;}

    public void setQuantidade(BigDecimal quantidade) {this.quantidade = quantidade;}

    public BigDecimal getCusto() {return custo;}

    public void setCusto(BigDecimal custo) {this.custo = custo;}

    public BigDecimal getFaturado() {return faturado;}

    public void setFaturado(BigDecimal faturado) {this.faturado = faturado;}

    public BigDecimal getMargem() {return margem;}

    public void setMargem(BigDecimal margem) {this.margem = margem;}

    public Timestamp getData() {return data;}

    public void setData(Timestamp data) {this.data = data;}

    public BigDecimal getPedido() {return pedido;}

    public void setPedido(BigDecimal pedido) {this.pedido = pedido;}
}
