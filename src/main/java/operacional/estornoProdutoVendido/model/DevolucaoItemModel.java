/*
 * Holds one returned line of a product return: the stock entry and product it refers to, the
 * quantity, the net unit price and the line total. Each value has a plain getter and setter pair,
 * with no checks and no derived values.
 */
package operacional.estornoProdutoVendido.model;

import java.math.BigDecimal;

public class DevolucaoItemModel {

    private int id_devolucao_item;
    private int id_estoque_original;
    private int id_produto;
    /**
     * The quantity and money values are BigDecimal and start as null. valor_total is stored as
     * given and is never computed here from quantidade times preco_unitario_liquido.
     */
    private BigDecimal quantidade;
    private BigDecimal preco_unitario_liquido;
    private BigDecimal valor_total;

    public int getIdDevolucaoItem() {
        return id_devolucao_item;
    }

    public void setIdDevolucaoItem(int id_devolucao_item) {
        this.id_devolucao_item = id_devolucao_item;
    }

    public int getIdEstoqueOriginal() {
        return id_estoque_original;
    }

    public void setIdEstoqueOriginal(int id_estoque_original) {
        this.id_estoque_original = id_estoque_original;
    }

    public int getIdProduto() {
        return id_produto;
    }

    public void setIdProduto(int id_produto) {
        this.id_produto = id_produto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPrecoUnitarioLiquido() {
        return preco_unitario_liquido;
    }

    public void setPrecoUnitarioLiquido(BigDecimal preco_unitario_liquido) {
        this.preco_unitario_liquido = preco_unitario_liquido;
    }

    public BigDecimal getValorTotal() {
        return valor_total;
    }

    public void setValorTotal(BigDecimal valor_total) {
        this.valor_total = valor_total;
    }
}
