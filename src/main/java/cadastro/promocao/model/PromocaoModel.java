/*
 * Plain data holder for one promotion row: its period, the product's codes, name and
 * characteristic, the normal and promotional prices, and a status. It has no logic or validation;
 * setters store exactly what they receive.
 */
package cadastro.promocao.model;

import java.math.BigDecimal;

/**
 * Promoção de um produto (tbl_promocao) com o período, o preço normal e o promocional.
 */
public class PromocaoModel {

    private int idPromocao;
    /**
     * The start and end dates are Strings, not date types, so nothing here parses them or checks
     * that the start comes before the end.
     */
    private String dataInicio;
    private String dataFinal;
    private String codigoBarras;
    private String codigoProduto;
    private String produto;
    private String caracteristica;
    /**
     * preco and promocao are set independently. Nothing here keeps the promotional price below the
     * normal one.
     */
    private BigDecimal preco;
    private BigDecimal promocao;
    /**
     * status is free text; no set of allowed values is enforced.
     */
    private String status;

    public int getIdPromocao() {
        return idPromocao;
    }

    public void setIdPromocao(int idPromocao) {
        this.idPromocao = idPromocao;
    }

    public String getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(String dataInicio) {
        this.dataInicio = dataInicio;
    }

    public String getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(String dataFinal) {
        this.dataFinal = dataFinal;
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

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getPromocao() {
        return promocao;
    }

    public void setPromocao(BigDecimal promocao) {
        this.promocao = promocao;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
