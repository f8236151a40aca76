/*
 * Carries one product line of a purchase order as a mutable bean, with a getter and a setter per
 * field and no validation. When OrdemCompraGerarDAO writes an item row, it reads only idProduto,
 * quantComprar, custoFornecedor and custoCompra. The insert reads none of the remaining fields.
 */
package financeiro.gerarordemcompra.model;

import java.math.BigDecimal;

public class OrdemCompra {

    /**
     * This is a primitive int, so an unset product id reads as 0 and the item insert writes it as
     * 0.
     */
    private int idProduto;
    /**
     * estAtual through estMax, and the code fields that follow, are kept as String rather than
     * numeric types. Code that compares or sums these values must parse them first.
     */
    private String estAtual;
    private String vendDiarias;
    private String disponibilidade;
    private String estMin;
    private String estMax;
    private String codBarras;
    private String codProduto;
    private String produto;
    private String caracteristica;
    private String fornecedor;
    /**
     * The BigDecimal fields start as null until they are set. The item insert stores
     * custoFornecedor as custofornecedor, quantComprar as quantidade and custoCompra as
     * custototal.
     */
    private BigDecimal custoFornecedor;
    /**
     * quantRecomendada is held apart from quantComprar. Only quantComprar reaches the item insert,
     * so this figure is not stored with the order.
     */
    private BigDecimal quantRecomendada;
    private BigDecimal quantComprar;
    private BigDecimal custoCompra;
    private BigDecimal custoMedio;

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getEstAtual() {
        return estAtual;
    }

    public void setEstAtual(String estAtual) {
        this.estAtual = estAtual;
    }

    public String getVendDiarias() {
        return vendDiarias;
    }

    public void setVendDiarias(String vendDiarias) {
        this.vendDiarias = vendDiarias;
    }

    public String getDisponibilidade() {
        return disponibilidade;
    }

    public void setDisponibilidade(String disponibilidade) {
        this.disponibilidade = disponibilidade;
    }

    public String getEstMin() {
        return estMin;
    }

    public void setEstMin(String estMin) {
        this.estMin = estMin;
    }

    public String getEstMax() {
        return estMax;
    }

    public void setEstMax(String estMax) {
        this.estMax = estMax;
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

    public String getFornecedor() {
        return fornecedor;
    }

    public void setFornecedor(String fornecedor) {
        this.fornecedor = fornecedor;
    }

    public BigDecimal getCustoFornecedor() {
        return custoFornecedor;
    }

    public void setCustoFornecedor(BigDecimal custoFornecedor) {
        this.custoFornecedor = custoFornecedor;
    }

    public BigDecimal getQuantRecomendada() {
        return quantRecomendada;
    }

    public void setQuantRecomendada(BigDecimal quantRecomendada) {
        this.quantRecomendada = quantRecomendada;
    }

    public BigDecimal getQuantComprar() {
        return quantComprar;
    }

    public void setQuantComprar(BigDecimal quantComprar) {
        this.quantComprar = quantComprar;
    }

    public BigDecimal getCustoCompra() {
        return custoCompra;
    }

    public void setCustoCompra(BigDecimal custoCompra) {
        this.custoCompra = custoCompra;
    }

    public BigDecimal getCustoMedio() {
        return custoMedio;
    }

    public void setCustoMedio(BigDecimal custoMedio) {
        this.custoMedio = custoMedio;
    }

}
