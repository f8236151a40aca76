/*
 * Holds one row of the product grid, one product per combination of attribute values, keeping
 * every cell as the user typed it. No field is validated or converted here. Parsing custo, preco
 * and quantidade, and rejecting bad input, falls to whoever reads the row.
 */
package cadastro.cadastroProduto.model.grade;

/**
 * Item de uma grade de produtos: um produto por combinação de variáveis. Valores numéricos
 * ficam em texto como foram digitados na tabela da grade.
 */
public class GradeProdutoItem {

    /**
     * Integer rather than int, so a row with no id set reads null rather than 0.
     */
    private Integer idProduto;
    private String codigoBarra;
    private String codigoProduto;
    private String produto;
    private String caracteristica;
    private String fabricante;
    private String aplicacao;
    private String localizacao;
    private String unidadeComercial;
    /**
     * Raw text: values such as "12,50" or "" stay exactly as typed. Converting them to numbers,
     * and handling text that is not a number, is left to the reader.
     */
    private String custo;
    private String preco;
    /**
     * Also raw text, so "3" and " 3 " are different values here until a reader trims them.
     */
    private String quantidade;

    public Integer getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(Integer idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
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

    public String getFabricante() {
        return fabricante;
    }

    public void setFabricante(String fabricante) {
        this.fabricante = fabricante;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }

    public String getLocalizacao() {
        return localizacao;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    public String getUnidadeComercial() {
        return unidadeComercial;
    }

    public void setUnidadeComercial(String unidadeComercial) {
        this.unidadeComercial = unidadeComercial;
    }

    public String getCusto() {
        return custo;
    }

    public void setCusto(String custo) {
        this.custo = custo;
    }

    public String getPreco() {
        return preco;
    }

    public void setPreco(String preco) {
        this.preco = preco;
    }

    public String getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }
}
