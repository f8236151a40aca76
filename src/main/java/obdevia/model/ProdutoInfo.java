/*
 * Value object for the product linked to an invoice item. It groups identity and codes, price and
 * quantity, lot and location settings, and tax classification fields. It stores whatever its
 * setters receive. Its BigDecimal fields start as null, unlike LoteQuantidadeEntrada, which
 * defaults to zero. Readers must therefore handle null preco, proporcao and quantidade before
 * doing arithmetic. The int fields default to 0 and the boolean to false when never set.
 */
package obdevia.model;

import java.math.BigDecimal;

/**
 * Produto vinculado ao item da nota pelo código do fornecedor (tbl_produto, tbl_distribuidor e
 * tbl_controleestoque). Sem vínculo, id_produto fica 0.
 */
public class ProdutoInfo {

    /**
     * Named with an underscore, unlike the other fields, so its accessors are getId_produto and
     * setId_produto; it defaults to 0 until set.
     */
    private int id_produto;
    private String codigoBarras;
    private String codigoFabricante;
    private String produto;
    /**
     * An int here, while LoteQuantidadeEntrada keeps the lot code as a String, so the two cannot
     * be assigned to each other directly.
     */
    private int lote;
    private BigDecimal preco;
    /**
     * No scale or range is enforced; the setter keeps the given BigDecimal with whatever scale it
     * carries.
     */
    private BigDecimal proporcao;
    /**
     * False whenever setLoteValidade was never called.
     */
    private boolean loteValidade;
    private String localizacao;
    /**
     * Kept as text, so leading zeros in the supplier's code are preserved.
     */
    private String codigoFornecedor;
    private BigDecimal quantidade;
    private String codigoAnvisa;
    /**
     * tipoLorlanex and classeLorlanex are plain ints that default to 0; nothing here limits their
     * range.
     */
    private int tipoLorlanex;
    private int classeLorlanex;
    /**
     * ncm, cest, origem and cfop are Strings, so their format is whatever the setter was given.
     */
    private String ncm;
    private String cest;
    private String origem;
    private String cfop;

    public int getId_produto() {
        return id_produto;
    }

    public void setId_produto(int id_produto) {
        this.id_produto = id_produto;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getCodigoFabricante() {
        return codigoFabricante;
    }

    public void setCodigoFabricante(String codigoFabricante) {
        this.codigoFabricante = codigoFabricante;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public int getLote() {
        return lote;
    }

    public void setLote(int lote) {
        this.lote = lote;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getProporcao() {
        return proporcao;
    }

    public void setProporcao(BigDecimal proporcao) {
        this.proporcao = proporcao;
    }

    public boolean isLoteValidade() {
        return loteValidade;
    }

    public void setLoteValidade(boolean loteValidade) {
        this.loteValidade = loteValidade;
    }

    public String getLocalizacao() {
        return localizacao;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    public String getCodigoFornecedor() {
        return codigoFornecedor;
    }

    public void setCodigoFornecedor(String codigoFornecedor) {
        this.codigoFornecedor = codigoFornecedor;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public String getCodigoAnvisa() {
        return codigoAnvisa;
    }

    public void setCodigoAnvisa(String codigoAnvisa) {
        this.codigoAnvisa = codigoAnvisa;
    }

    public int getTipoLorlanex() {
        return tipoLorlanex;
    }

    public void setTipoLorlanex(int tipoLorlanex) {
        this.tipoLorlanex = tipoLorlanex;
    }

    public int getClasseLorlanex() {
        return classeLorlanex;
    }

    public void setClasseLorlanex(int classeLorlanex) {
        this.classeLorlanex = classeLorlanex;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCest() {
        return cest;
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }
}
