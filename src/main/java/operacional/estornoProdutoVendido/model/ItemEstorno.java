/*
 * Holds one sold order line that can be returned, as plain mutable state that is read and written
 * only through getters and setters. No quantity or price is computed or checked here, so
 * quantidadeDisponivel and precoTotal keep whatever values the code filling the item gives them.
 * The BigDecimal fields stay null until set, and the int ids start at 0.
 */
package operacional.estornoProdutoVendido.model;

import java.math.BigDecimal;

/**
 * Item vendido do pedido que pode ser devolvido: quantidades vendida, já devolvida e disponível, e a quantidade escolhida.
 */
public class ItemEstorno {

    private int idEstoqueOriginal;
    private int idProduto;
    private String produto;
    private String caracteristica;
    private String codigoBarras;
    private String codigoProduto;
    /**
     * The three quantity fields are independent of one another, so any rule linking sold, returned
     * and available amounts has to be kept by the code that sets them.
     */
    private BigDecimal quantidadeVendida;
    private BigDecimal quantidadeDevolvida;
    private BigDecimal quantidadeDisponivel;
    /**
     * The amount picked for this return, kept apart from quantidadeDisponivel; it is null until
     * set, so arithmetic on it needs a value first.
     */
    private BigDecimal quantidade;
    private BigDecimal preco;
    /**
     * A stored total that is never recalculated from preco and quantidade, so changing either of
     * those leaves this value as it was.
     */
    private BigDecimal precoTotal;

    public int getIdEstoqueOriginal() {
        return idEstoqueOriginal;
    }

    public void setIdEstoqueOriginal(int idEstoqueOriginal) {
        this.idEstoqueOriginal = idEstoqueOriginal;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public BigDecimal getQuantidadeVendida() {
        return quantidadeVendida;
    }

    public void setQuantidadeVendida(BigDecimal quantidadeVendida) {
        this.quantidadeVendida = quantidadeVendida;
    }

    public BigDecimal getQuantidadeDevolvida() {
        return quantidadeDevolvida;
    }

    public void setQuantidadeDevolvida(BigDecimal quantidadeDevolvida) {
        this.quantidadeDevolvida = quantidadeDevolvida;
    }

    public BigDecimal getQuantidadeDisponivel() {
        return quantidadeDisponivel;
    }

    public void setQuantidadeDisponivel(BigDecimal quantidadeDisponivel) {
        this.quantidadeDisponivel = quantidadeDisponivel;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }
}
