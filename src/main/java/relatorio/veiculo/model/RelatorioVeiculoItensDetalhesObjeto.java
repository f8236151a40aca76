/*
 * Mutable bean for one product movement tied to a vehicle; it only stores and returns values.
 * funcao is an int code whose meaning comes from whoever fills it, and the money fields are
 * BigDecimal with no rounding applied here.
 */
package relatorio.veiculo.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Movimento de um produto num veículo (placa): 1 = saída, 2 = entrada, com custo, faturamento e margem.
 */
public class RelatorioVeiculoItensDetalhesObjeto {
    /**
     * funcao is a primitive, so a row never set reads 0, which is neither 1 nor 2; code branching
     * on it needs a case for other values.
     */
    private int funcao;
    /**
     * idPedido, idProduto and codProduto are kept as strings, so leading zeros survive and
     * comparisons are textual. For example, "010" and "10" are different values.
     */
    private String idPedido;
    private Timestamp datahora;
    private String idProduto;
    private String codBarras;
    private String grupoProduto;
    private String codProduto;
    private String caracteristica;
    private String placa;
    private String marca;
    private String modelo;
    private String ano;
    private BigDecimal quantidade;
    /**
     * custoTotal, acrescimo, desconto, faturamento and margem are independent fields. margem is
     * not computed from custoTotal and faturamento here, so updating one leaves the others
     * untouched.
     */
    private BigDecimal custoTotal;
    private BigDecimal acrescimo;
    private BigDecimal desconto;
    private BigDecimal faturamento;
    private BigDecimal margem;

    //GETTERS e SETTERS
    public int getFuncao() {return funcao;}

    public void setFuncao(int funcao) {this.funcao = funcao;}

    public String getIdPedido() {return idPedido;}

    public void setIdPedido(String idPedido) {this.idPedido = idPedido;}

    public Timestamp getDatahora() {return datahora;}

    public void setDatahora(Timestamp datahora) {this.datahora = datahora;}

    public String getIdProduto() {return idProduto;}

    public void setIdProduto(String idProduto) {this.idProduto = idProduto;}

    public String getCodBarras() {return codBarras;}

    public void setCodBarras(String codBarras) {this.codBarras = codBarras;}

    public String getGrupoProduto() {return grupoProduto;}

    public void setGrupoProduto(String grupoProduto) {this.grupoProduto = grupoProduto;}

    public String getCodProduto() {return codProduto;}

    public void setCodProduto(String codProduto) {this.codProduto = codProduto;}

    public String getCaracteristica() {return caracteristica;}

    public void setCaracteristica(String caracteristica) {this.caracteristica = caracteristica;}

    public String getPlaca() {return placa;}

    public void setPlaca(String placa) {this.placa = placa;}

    public String getMarca() {return marca;}

    public void setMarca(String marca) {this.marca = marca;}

    public String getModelo() {return modelo;}

    public void setModelo(String modelo) {this.modelo = modelo;}

    public String getAno() {return ano;}

    public void setAno(String ano) {this.ano = ano;}

    public BigDecimal getQuantidade() {return quantidade;}

    public void setQuantidade(BigDecimal quantidade) {this.quantidade = quantidade;}

    public BigDecimal getCustoTotal() {return custoTotal;}

    public void setCustoTotal(BigDecimal custoTotal) {this.custoTotal = custoTotal;}

    public BigDecimal getAcrescimo() {return acrescimo;}

    public void setAcrescimo(BigDecimal acrescimo) {this.acrescimo = acrescimo;}

    public BigDecimal getDesconto() {return desconto;}

    public void setDesconto(BigDecimal desconto) {this.desconto = desconto;}

    public BigDecimal getFaturamento() {return faturamento;}

    public void setFaturamento(BigDecimal faturamento) {this.faturamento = faturamento;}

    public BigDecimal getMargem() {return margem;}

    public void setMargem(BigDecimal margem) {this.margem = margem;}
}
