/*
 * Carries one edited item of a stock entry to the code that persists it: name, codes, cost, and
 * old and new margin and price, so the two can be compared. The employee id is copied from the
 * static ObdeViaContext.idFunc when the object is built. It therefore reflects the session at
 * creation time, not at save time. Every other field is set by the caller and stored unchecked.
 */
package obdevia.model;

import java.math.BigDecimal;

import obdevia.ObdeViaContext;

/**
 * Alteração de cadastro de um item da entrada de estoque (nome, códigos e preço), com os valores
 * antigos para comparação e a posição do item na tabela. O funcionário é o da sessão da entrada.
 */
public class ProdutoAlt {

    private int idProduto;
    /**
     * Final and filled during field initialization, so a later change to ObdeViaContext.idFunc
     * leaves existing objects untouched; there is no setter.
     */
    private final int idFuncionario = ObdeViaContext.idFunc;
    private String produto;
    private String codigoBarras;
    private String codigoProduto;
    /**
     * Cost is a single value; only margem and preco keep an old and new pair.
     */
    private BigDecimal custo;
    private BigDecimal margemAntiga;
    private BigDecimal margemNova;
    private BigDecimal precoAntigo;
    private BigDecimal precoNovo;
    /**
     * Set by the caller only; this class never derives it from the other fields.
     */
    private boolean entradaManual;
    /**
     * Row of the item in the entry table, used to match the change back to its row; it stays 0 if
     * never set, which looks the same as the first row.
     */
    private int index;

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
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

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getMargemAntiga() {
        return margemAntiga;
    }

    public void setMargemAntiga(BigDecimal margemAntiga) {
        this.margemAntiga = margemAntiga;
    }

    public BigDecimal getMargemNova() {
        return margemNova;
    }

    public void setMargemNova(BigDecimal margemNova) {
        this.margemNova = margemNova;
    }

    public BigDecimal getPrecoAntigo() {
        return precoAntigo;
    }

    public void setPrecoAntigo(BigDecimal precoAntigo) {
        this.precoAntigo = precoAntigo;
    }

    public BigDecimal getPrecoNovo() {
        return precoNovo;
    }

    public void setPrecoNovo(BigDecimal precoNovo) {
        this.precoNovo = precoNovo;
    }

    public boolean isEntradaManual() {
        return entradaManual;
    }

    public void setEntradaManual(boolean entradaManual) {
        this.entradaManual = entradaManual;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
