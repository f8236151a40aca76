/*
 * Mutable carrier for one stock row of the commission report: product identifiers as strings and
 * the commission, total price, real discount and quantity as BigDecimal amounts, read and written
 * through plain getters and setters.
 */
package relatorio.comissao.model;

import java.math.BigDecimal;

/**
 * Objeto contendo os dados referentes ao estoque vendido em um pedido ou conjunto de pedidos
 *
 */
public class RelatorioComissaoEstoqueObjeto {

    private String codigoBarra;
    private String codigoFabricante;
    private String grupoProduto;
    private String caracteristicaProduto;
    /**
     * The four amounts start at BigDecimal.ZERO, so a new object reports zero rather than null
     * until set. The setters store whatever they receive, null included, so that guarantee lasts
     * only until a setter is called. The string fields start as null, and no setter checks its
     * argument.
     */
    private BigDecimal comissao = BigDecimal.ZERO;
    private BigDecimal precoTotal = BigDecimal.ZERO;
    private BigDecimal descontoReal = BigDecimal.ZERO;
    private BigDecimal quantidade = BigDecimal.ZERO;

    public BigDecimal getComissao() {
        return comissao;
    }

    public void setComissao(BigDecimal comissao) {
        this.comissao = comissao;
    }

    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
    }

    public String getCodigoFabricante() {
        return codigoFabricante;
    }

    public void setCodigoFabricante(String codigoFabricante) {
        this.codigoFabricante = codigoFabricante;
    }

    public String getGrupoProduto() {
        return grupoProduto;
    }

    public void setGrupoProduto(String grupoProduto) {
        this.grupoProduto = grupoProduto;
    }

    public String getCaracteristicaProduto() {
        return caracteristicaProduto;
    }

    public void setCaracteristicaProduto(String caracteristicaProduto) {
        this.caracteristicaProduto = caracteristicaProduto;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    public BigDecimal getDescontoReal() {
        return descontoReal;
    }

    public void setDescontoReal(BigDecimal descontoReal) {
        this.descontoReal = descontoReal;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

}
