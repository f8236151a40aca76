/*
 * Plain data holder for one product that takes its stock from another, in the given proportion. A
 * row is either an existing product, identified by idProduto and the codes, or a grid item not yet
 * saved, held in novoProduto. isNovoProduto tells the two apart by looking only at novoProduto.
 */
package cadastro.vincularestoque.model;

import cadastro.cadastroProduto.model.grade.GradeProdutoItem;
import java.math.BigDecimal;

/**
 * Produto que usa o estoque de outro na proporção dada. novoProduto é o item de grade
 * ainda sem cadastro que será vinculado quando for gravado.
 */
public class VinculoEstoqueModel {

    /**
     * Integer rather than int, so it can be null, for example for a grid item that has no product
     * id yet.
     */
    private Integer idProduto;
    private String codBarras;
    private String codProduto;
    private String produto;
    private String caracteristica;
    private BigDecimal estoque;
    private BigDecimal preco;
    /**
     * Proportion, stock and price are BigDecimal and may be null until set. Nothing here checks
     * that the proportion is positive.
     */
    private BigDecimal proporcao;
    private GradeProdutoItem novoProduto;

    public Integer getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(Integer idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public String getCodProduto() {
        return codProduto;
    }

    public void setCodProduto(String codProduto) {
        this.codProduto = codProduto;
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

    public BigDecimal getEstoque() {
        return estoque;
    }

    public void setEstoque(BigDecimal estoque) {
        this.estoque = estoque;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getProporcao() {
        return proporcao;
    }

    public void setProporcao(BigDecimal proporcao) {
        this.proporcao = proporcao;
    }

    public GradeProdutoItem getNovoProduto() {
        return novoProduto;
    }

    public void setNovoProduto(GradeProdutoItem novoProduto) {
        this.novoProduto = novoProduto;
    }

    /**
     * Depends only on novoProduto. A row with both novoProduto and idProduto set still counts as
     * new.
     */
    public boolean isNovoProduto() {
        return novoProduto != null;
    }
}
