/*
 * Carries one detail row of the items revenue report: a timestamp, an order reference and the
 * margin, discount, quantity, total cost and revenue amounts for it. Instances start empty and are
 * filled through setters; nothing here computes or checks values.
 */
package relatorio.mragemcontribuicao.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class RelatorioFatPorItensDetalhesObjeto {
    private LocalDateTime datahora;
    /**
     * Amount fields start at BigDecimal.ZERO rather than null, so a row whose setter is never
     * called still adds cleanly into totals; passing null to a setter undoes this.
     */
    private BigDecimal margem=BigDecimal.ZERO;
    private BigDecimal desconto=BigDecimal.ZERO;
    private BigDecimal quantidade=BigDecimal.ZERO;
    private BigDecimal custoTotal=BigDecimal.ZERO;
    private BigDecimal faturamento=BigDecimal.ZERO;
    private String pedido;
    /**
     * Plain int, so it reads 0 until setFuncao is called.
     */
    private int funcao;

    public LocalDateTime getDatahora() {
        return datahora;
    }

    public void setDatahora(LocalDateTime datahora) {
        this.datahora = datahora;
    }

    public BigDecimal getMargem() {
        return margem;
    }

    public void setMargem(BigDecimal margem) {
        this.margem = margem;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getFaturamento() {
        return faturamento;
    }

    public void setFaturamento(BigDecimal faturamento) {
        this.faturamento = faturamento;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public int getFuncao() {
        return funcao;
    }

    public void setFuncao(int funcao) {
        this.funcao = funcao;
    }
}
