/*
 * Holds one product on the label print list: its codes, description, prices and how many labels to
 * print. Every field is a plain property with no checks or derived values, so the code that fills
 * the list sets each one.
 */
package operacional.etiqueta.model;

import java.math.BigDecimal;

/**
 * Produto da lista de etiquetas a imprimir, com a quantidade de etiquetas.
 */
public class EtiquetaItem {

    /**
     * A String rather than a number, so its order and format are whatever the caller stores.
     */
    private String nItem;
    private int idProduto;
    private String codProduto;
    private String codBarras;
    private String produto;
    private String caracteristica;
    private String unidComercial;
    /**
     * Kept as text and never parsed here, so a badly formed value is only noticed by whatever
     * reads it.
     */
    private String validade;
    private BigDecimal preco;
    /**
     * Stored next to preco with no link enforced between the two; each one is set on its own.
     */
    private BigDecimal precoAp;
    /**
     * The number of labels for this product; it starts at 0 and is not bounded here, so a negative
     * value is accepted as given.
     */
    private int quantidade;

    public String getnItem() {
        return nItem;
    }

    public void setnItem(String nItem) {
        this.nItem = nItem;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodProduto() {
        return codProduto;
    }

    public void setCodProduto(String codProduto) {
        this.codProduto = codProduto;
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

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public String getUnidComercial() {
        return unidComercial;
    }

    public void setUnidComercial(String unidComercial) {
        this.unidComercial = unidComercial;
    }

    public String getValidade() {
        return validade;
    }

    public void setValidade(String validade) {
        this.validade = validade;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getPrecoAp() {
        return precoAp;
    }

    public void setPrecoAp(BigDecimal precoAp) {
        this.precoAp = precoAp;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }
}
