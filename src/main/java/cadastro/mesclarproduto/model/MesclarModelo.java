/*
 * Mutable bean for product merging: three keys, two codes, a name and three BigDecimal amounts.
 * The three keys are Integer, so any of them can stay null when the object's role does not need
 * it.
 */
package cadastro.mesclarproduto.model;

import java.math.BigDecimal;

/**
 * Um dos dois cadastros a unir, ou o resultado da união: idP é o cadastro mantido e idS o
 * excluído.
 */
public class MesclarModelo {

    private Integer id;
    private Integer idP;
    private Integer idS;
    private String codBarras;
    /**
     * codBarras and codProduto are separate String codes; neither is required or checked here.
     */
    private String codProduto;
    private String produto;
    /**
     * custo, preco and quantidade are not combined or checked in this class; any rule for merging
     * the two records' amounts is applied outside it.
     */
    private BigDecimal custo;
    private BigDecimal preco;
    private BigDecimal quantidade;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdP() {
        return idP;
    }

    public void setIdP(Integer idP) {
        this.idP = idP;
    }

    public Integer getIdS() {
        return idS;
    }

    public void setIdS(Integer idS) {
        this.idS = idS;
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

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }
}
