/*
 * Plain mutable holder for a product's stored values, with no JavaFX properties; quantity, cost
 * and price are BigDecimal rather than text. Setters map null strings to "" and null amounts to
 * BigDecimal.ZERO, but the String fields have no initializer, so their getters return null until
 * the matching setter has been called.
 */
package cadastro.alterarProddutoTabela.model;

import java.math.BigDecimal;

public class ProdutoTabelaOriginal {

    private int idProduto;
    private String codigoBarra;
    private String codigoProduto;
    private String produto;
    private String caracteristica;
    private String unCom;
    /**
     * Amounts start at BigDecimal.ZERO and each setter keeps them non-null, so callers can do
     * arithmetic on them without a null check.
     */
    private BigDecimal quantidade = BigDecimal.ZERO;
    private BigDecimal custo = BigDecimal.ZERO;
    private BigDecimal preco = BigDecimal.ZERO;
    private boolean lote;

    public int getIdProduto() { return idProduto; }
    public void setIdProduto(int value) { idProduto = value; }
    public String getCodigoBarra() { return codigoBarra; }
    public void setCodigoBarra(String value) { codigoBarra = texto(value); }
    public String getCodigoProduto() { return codigoProduto; }
    public void setCodigoProduto(String value) { codigoProduto = texto(value); }
    public String getProduto() { return produto; }
    public void setProduto(String value) { produto = texto(value); }
    public String getCaracteristica() { return caracteristica; }
    public void setCaracteristica(String value) { caracteristica = texto(value); }
    public String getUnCom() { return unCom; }
    public void setUnCom(String value) { unCom = texto(value); }
    public BigDecimal getQuantidade() { return quantidade; }
    public void setQuantidade(BigDecimal value) { quantidade = value == null ? BigDecimal.ZERO : value; }
    public BigDecimal getCusto() { return custo; }
    public void setCusto(BigDecimal value) { custo = value == null ? BigDecimal.ZERO : value; }
    public BigDecimal getPreco() { return preco; }
    public void setPreco(BigDecimal value) { preco = value == null ? BigDecimal.ZERO : value; }
    public boolean isLote() { return lote; }
    public void setLote(boolean value) { lote = value; }

    /**
     * Null-to-empty mapping used by the String setters only.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }
}
