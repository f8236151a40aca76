/*
 * Holds one product line of an incoming invoice: the supplier code, the barcode, the name and
 * three BigDecimal amounts, none of which is checked or computed here.
 */
package cadastro.fornecedor.model;

import java.math.BigDecimal;

/**
 * Produto de uma nota fiscal de entrada de um fornecedor.
 */
public class NotaProdutoEntrada {
    private String codFornecedor;
    private String codBarras;
    private String produto;
    private BigDecimal quantidade;
    private BigDecimal custoUnitario;
    /**
     * custoTotal is stored separately and never derived here, so it need not equal quantidade
     * times custoUnitario. For example, 3 units at 2.50 give 7.50 only if the setter was passed
     * 7.50.
     */
    private BigDecimal custoTotal;

    public String getCodFornecedor() {
        return codFornecedor;
    }

    public void setCodFornecedor(String codFornecedor) {
        this.codFornecedor = codFornecedor;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getCustoUnitario() {
        return custoUnitario;
    }

    public void setCustoUnitario(BigDecimal custoUnitario) {
        this.custoUnitario = custoUnitario;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }
}
