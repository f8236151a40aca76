/*
 * Holds one product line of the items revenue report: product identifiers and descriptive texts
 * alongside margin, discount, quantity, total cost, revenue and total price amounts. It is a
 * mutable bean filled through setters, and RelatorioFatPorItensTotalObjeto gathers these rows in
 * its list next to the report's totals.
 */
package relatorio.mragemcontribuicao.model;

import java.math.BigDecimal;

public class RelatorioFatPorItensObjeto {
    /**
     * All six amounts default to BigDecimal.ZERO, so add and compare calls on an untouched row
     * work without null checks; only a setter given null breaks that.
     */
    private BigDecimal margem=BigDecimal.ZERO;
    private BigDecimal desconto=BigDecimal.ZERO;
    private BigDecimal quantidade=BigDecimal.ZERO;
    private BigDecimal custoTotal=BigDecimal.ZERO;
    private BigDecimal faturamento=BigDecimal.ZERO;
    /**
     * Stored independently of faturamento and desconto; no method here derives one amount from the
     * others, so callers must set each one consistently themselves.
     */
    private BigDecimal precoTotal=BigDecimal.ZERO;
    /**
     * Identifier and text fields are Strings and stay null until set, so code formatting them must
     * handle null.
     */
    private String idProduto;
    private String codBarras;
    private String grupoproduto;
    /**
     * Kept separate from idProduto; the two are set independently and nothing here keeps them in
     * sync.
     */
    private String idProduto0;
    private String codProduto;
    private String nomeCategoria;
    private String caracteristica;
    /**
     * Defaults to 0 when never set, since it is a primitive int.
     */
    private int funcao;

    public String getNomeCategoria() {
        return nomeCategoria;
    }

    public void setNomeCategoria(String nomeCategoria) {
        this.nomeCategoria = nomeCategoria;
    }

    public BigDecimal getMargem() {
        return margem;
    }

    public void setMargem(BigDecimal margem) {
        this.margem = margem;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getFaturamento() {
        return faturamento;
    }

    public void setFaturamento(BigDecimal faturamento) {
        this.faturamento = faturamento;
    }

    public String getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(String idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public String getGrupoproduto() {
        return grupoproduto;
    }

    public void setGrupoproduto(String grupoproduto) {
        this.grupoproduto = grupoproduto;
    }

    public String getIdProduto0() {
        return idProduto0;
    }

    public void setIdProduto0(String idProduto0) {
        this.idProduto0 = idProduto0;
    }

    public String getCodProduto() {
        return codProduto;
    }

    public void setCodProduto(String codProduto) {
        this.codProduto = codProduto;
    }

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public int getFuncao() {
        return funcao;
    }

    public void setFuncao(int funcao) {
        this.funcao = funcao;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }
}
