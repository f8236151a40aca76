/*
 * Holds one row of a service order's item table: a quantity, a description and a total value, as
 * mutable fields with getters and setters. Nothing here computes valorTotal from quantidade; each
 * field is stored exactly as it is set.
 */
package cadastro.os.objeto;

import java.math.BigDecimal;

/**
 * Item (serviço ou produto) da tabela de uma ordem de serviço.
 */
public class OsItemModel {
    private BigDecimal quantidade;
    private String descricao;
    private BigDecimal valorTotal;

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }
}
