/*
 * Mutable bean describing one line of a product transformation configuration, passed as a list to
 * TransformarProdutoService.salvarConfiguracao and returned by carregarTabela. Instances are
 * filled either all at once through the full constructor or field by field through the setters. No
 * value is validated, so any field may stay null. The no-argument constructor leaves every field
 * null.
 */
package cadastro.executarsubproduto.model;

import java.math.BigDecimal;

public class Transformacao {

    private BigDecimal quantidade;
    private String status;
    private BigDecimal proporcao;
    /**
     * The code fields and the id are held as plain strings, so numeric-looking values keep
     * whatever format the caller supplies.
     */
    private String codigobarra;
    private String codigofabricante;
    private String grupoproduto;
    private String caracteristicaproduto;
    private String id;

    public Transformacao() {
    }

    /**
     * Argument order matches the field order, and quantidade and proporcao are two separate
     * BigDecimal values, so a caller that swaps them compiles without error.
     */
    public Transformacao(BigDecimal quantidade, String status, BigDecimal proporcao, String codigobarra, String codigofabricante, String grupoproduto, String caracteristicaproduto, String id) {
        this.quantidade = quantidade;
        this.status = status;
        this.proporcao = proporcao;
        this.codigobarra = codigobarra;
        this.codigofabricante = codigofabricante;
        this.grupoproduto = grupoproduto;
        this.caracteristicaproduto = caracteristicaproduto;
        this.id = id;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BigDecimal getProporcao() {
        return proporcao;
    }

    public void setProporcao(BigDecimal proporcao) {
        this.proporcao = proporcao;
    }

    public String getCodigobarra() {
        return codigobarra;
    }

    public void setCodigobarra(String codigobarra) {
        this.codigobarra = codigobarra;
    }

    public String getCodigofabricante() {
        return codigofabricante;
    }

    public void setCodigofabricante(String codigofabricante) {
        this.codigofabricante = codigofabricante;
    }

    public String getGrupoproduto() {
        return grupoproduto;
    }

    public void setGrupoproduto(String grupoproduto) {
        this.grupoproduto = grupoproduto;
    }

    public String getCaracteristicaproduto() {
        return caracteristicaproduto;
    }

    public void setCaracteristicaproduto(String caracteristicaproduto) {
        this.caracteristicaproduto = caracteristicaproduto;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
