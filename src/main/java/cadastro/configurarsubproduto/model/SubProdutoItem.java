/*
 * Carries one product of a subproduct group: a nullable key, the barcode, the name and the
 * proporcao, with no arithmetic or checks done here.
 */
package cadastro.configurarsubproduto.model;

import java.math.BigDecimal;

/**
 * Produto de um grupo de subprodutos, com a sua proporção.
 */
public class SubProdutoItem {

    /**
     * This is an Integer rather than an int, so an item not yet tied to a product can hold null,
     * and callers that unbox it must check for that first.
     */
    private Integer idProduto;
    private String codigoBarras;
    private String produto;
    /**
     * BigDecimal keeps the scale it was given, so 1.0 and 1.00 are unequal under equals but equal
     * under compareTo.
     */
    private BigDecimal proporcao;

    public Integer getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(Integer idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public BigDecimal getProporcao() {
        return proporcao;
    }

    public void setProporcao(BigDecimal proporcao) {
        this.proporcao = proporcao;
    }
}
