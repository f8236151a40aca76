/*
 * Mutable item whose amount setters turn null into BigDecimal.ZERO and whose recalcularTotais
 * derives precoTotal and custoTotal from quantidade, preco and custoMedio. Set the inputs first
 * and call recalcularTotais after to keep the totals consistent. A later setPrecoTotal or
 * setCustoTotal can overwrite the totals with unrelated values.
 */
package relatorio.model;

import java.math.BigDecimal;

public class RelatorioInventarioAnualItemObjeto {

    private String grupoProduto;
    private BigDecimal quantidade = BigDecimal.ZERO;
    private BigDecimal preco = BigDecimal.ZERO;
    /**
     * custoMedio has no initializer, so it is null until setCustoMedio runs, even though that
     * setter maps null to zero.
     */
    private BigDecimal custoMedio;
    private Integer versao;
    private int idProduto;
    private String ano;
    private String codigoBarra;
    private BigDecimal precoTotal = BigDecimal.ZERO;
    private BigDecimal custoTotal = BigDecimal.ZERO;

    public String getGrupoProduto() {
        return grupoProduto;
    }

    public void setGrupoProduto(String grupoProduto) {
        this.grupoProduto = grupoProduto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        // Replacing null with zero means getQuantidade never returns null, so recalcularTotais can
        // multiply it without a check.
        this.quantidade = quantidade == null
                ? BigDecimal.ZERO
                : quantidade;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco == null
                ? BigDecimal.ZERO
                : preco;
    }

    public BigDecimal getCustoMedio() {
        return custoMedio;
    }

    public void setCustoMedio(BigDecimal custoMedio) {
        this.custoMedio = custoMedio == null
                ? BigDecimal.ZERO
                : custoMedio;
    }

    public Integer getVersao() {
        return versao;
    }

    public void setVersao(Integer versao) {
        this.versao = versao;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getAno() {
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal == null
                ? BigDecimal.ZERO
                : precoTotal;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal == null
                ? BigDecimal.ZERO
                : custoTotal;
    }

    /**
     * Overwrites both totals. For example, quantidade 3, preco 10.50 and custoMedio 7.25 give
     * precoTotal 31.50 and custoTotal 21.75, with scale 2 because multiply adds the operands'
     * scales. Calling it before setCustoMedio throws NullPointerException.
     */
    public void recalcularTotais() {
        this.precoTotal = this.quantidade.multiply(this.preco);
        this.custoTotal = this.quantidade.multiply(this.custoMedio);
    }

}
