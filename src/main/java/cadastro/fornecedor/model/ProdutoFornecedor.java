/*
 * The key is an int and the last purchase is a LocalDate, while proporcao and ultimoCusto are held
 * as Strings rather than numbers.
 */
package cadastro.fornecedor.model;

import java.time.LocalDate;

/**
 * Produto vinculado a um fornecedor (tbl_distribuidor), com a proporção e o último custo de compra.
 */
public class ProdutoFornecedor {
    private int id;
    private String codFornecedor;
    private String codBarras;
    private String produto;
    /**
     * proporcao and ultimoCusto are text, so any arithmetic needs them parsed first, and their
     * decimal separator is whatever the source used.
     */
    private String proporcao;
    /**
     * This is null when no purchase date was set; LocalDate carries no time of day and no zone.
     */
    private LocalDate ultimaCompra;
    private String ultimoCusto;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public String getProporcao() {
        return proporcao;
    }

    public void setProporcao(String proporcao) {
        this.proporcao = proporcao;
    }

    public LocalDate getUltimaCompra() {
        return ultimaCompra;
    }

    public void setUltimaCompra(LocalDate ultimaCompra) {
        this.ultimaCompra = ultimaCompra;
    }

    public String getUltimoCusto() {
        return ultimoCusto;
    }

    public void setUltimoCusto(String ultimoCusto) {
        this.ultimoCusto = ultimoCusto;
    }
}
