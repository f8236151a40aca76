/*
 * Bean for one product line of the inventory report. It holds codes, tax classification fields,
 * location, category, maker, commission, unit, stock quantity, average cost and price. The setters
 * store values as given.
 */
package relatorio.model;

import java.math.BigDecimal;

/**
 * Produto do relatório de inventário, com o estoque, o custo médio e o preço.
 */
public class RegistroInventarioObjeto {
    /**
     * The barcode is text, so leading zeros are kept.
     */
    private String codigobarra;
    /**
     * The fields coodigoFabricante, caracteristicasProdutoo and custoMedios are spelled this way
     * in both the fields and the accessors. Binding by property name must use these exact
     * spellings.
     */
    private String coodigoFabricante;
    private String grupoP;
    private String caracteristicasProdutoo;
    /**
     * Quantity, average cost and price are BigDecimal and may be null. No stock value is derived
     * from them here.
     */
    private BigDecimal quantidade;
    private BigDecimal custoMedios;
    /**
     * ncm, cest and cfop are plain strings, so leading zeros are kept and no format is checked.
     */
    private String ncm;
    private String cest;
    private String cfop;
    private String localizacao;
    private String categoria;
    private String fabricante;
    /**
     * comissao is text, not a number, so any calculation on it needs parsing first.
     */
    private String comissao;
    private String ucom;
    private BigDecimal preco;

    //GETTERS e SETTERS
    public String getCodigobarra() {return codigobarra;}

    public void setCodigobarra(String codigobarra) {this.codigobarra = codigobarra;}

    public String getCoodigoFabricante() {return coodigoFabricante;}

    public void setCoodigoFabricante(String coodigoFabricante) {this.coodigoFabricante = coodigoFabricante;}

    public String getGrupoP() {return grupoP;}

    public void setGrupoP(String grupoP) {this.grupoP = grupoP;}

    public String getCaracteristicasProdutoo() {return caracteristicasProdutoo;}

    public void setCaracteristicasProdutoo(String caracteristicasProdutoo) {this.caracteristicasProdutoo = caracteristicasProdutoo;}

    public BigDecimal getQuantidade() {return quantidade;}

    public void setQuantidade(BigDecimal quantidade) {this.quantidade = quantidade;}

    public BigDecimal getCustoMedios() {return custoMedios;}

    public void setCustoMedios(BigDecimal custoMedios) {this.custoMedios = custoMedios;}

    public String getNcm() {return ncm;}

    public void setNcm(String ncm) {this.ncm = ncm;}

    public String getCest() {return cest;}

    public void setCest(String cest) {this.cest = cest;}

    public String getCfop() {return cfop;}

    public void setCfop(String cfop) {this.cfop = cfop;}

    public String getLocalizacao() {return localizacao;}

    public void setLocalizacao(String localizacao) {this.localizacao = localizacao;}

    public String getCategoria() {return categoria;}

    public void setCategoria(String categoria) {this.categoria = categoria;}

    public String getFabricante() {return fabricante;}

    public void setFabricante(String fabricante) {this.fabricante = fabricante;}

    public String getComissao() {return comissao;}

    public void setComissao(String comissao) {this.comissao = comissao;}

    public String getUcom() {return ucom;}

    public void setUcom(String ucom) {this.ucom = ucom;}

    public BigDecimal getPreco() {return preco;}

    public void setPreco(BigDecimal preco) {this.preco = preco;}
}
