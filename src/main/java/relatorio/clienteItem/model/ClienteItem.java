/*
 * Plain bean for one sold item in the client-item report. It joins the client's contact fields
 * with the product codes, quantity, prices and costs. Each getter and setter stores and returns
 * its value as given, with no validation or derivation.
 */
package relatorio.clienteItem.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Item vendido a um cliente, com os dados de contato do cliente e os valores do item.
 */
public class ClienteItem {
    /**
     * This is a primitive int, so an unset client id reads as 0 rather than null.
     */
    private int idCliente;
    private String fantasia;
    private String cnpj;
    /**
     * Spelled tell1 with a double l, unlike tel2. The accessors follow that spelling, so binding
     * by property name must use tell1.
     */
    private String tell1;
    private String tel2;
    private String email;
    /**
     * Holds the date and the time together, as a LocalDateTime.
     */
    private LocalDateTime data;
    /**
     * The barcode and maker code are text, so leading zeros are kept.
     */
    private String codigoBarra;
    private String codigoFabricante;
    private String produto;
    /**
     * Quantity, prices and costs are BigDecimal and may be null.
     */
    private BigDecimal quantidade;
    private BigDecimal preco;
    /**
     * precoTotal and custoTotal are stored as set and are not computed here from quantidade times
     * preco or custoMedio. Example: quantidade 2 and preco 5.00 leave precoTotal null unless it is
     * set.
     */
    private BigDecimal precoTotal;
    private BigDecimal custoMedio;
    private BigDecimal custoTotal;

    //GETTERS e SETTERS
    public int getIdCliente() {return idCliente;}

    public void setIdCliente(int idCliente) {this.idCliente = idCliente;}

    public String getFantasia() {return fantasia;}

    public void setFantasia(String fantasia) {this.fantasia = fantasia;}

    public String getCnpj() {return cnpj;}

    public void setCnpj(String cnpj) {this.cnpj = cnpj;}

    public String getTell1() {return tell1;}

    public void setTell1(String tell1) {this.tell1 = tell1;}

    public String getTel2() {return tel2;}

    public void setTel2(String tel2) {this.tel2 = tel2;}

    public String getEmail() {return email;}

    public void setEmail(String email) {this.email = email;}

    public LocalDateTime getData() {return data;}

    public void setData(LocalDateTime data) {this.data = data;}

    public String getCodigoBarra() {return codigoBarra;}

    public void setCodigoBarra(String codigoBarra) {this.codigoBarra = codigoBarra;}

    public String getCodigoFabricante() {return codigoFabricante;}

    public void setCodigoFabricante(String codigoFabricante) {this.codigoFabricante = codigoFabricante;}

    public String getProduto() {return produto;}

    public void setProduto(String produto) {this.produto = produto;}

    public BigDecimal getQuantidade() {return quantidade;}

    public void setQuantidade(BigDecimal quantidade) {this.quantidade = quantidade;}

    public BigDecimal getPreco() {return preco;}

    public void setPreco(BigDecimal preco) {this.preco = preco;}

    public BigDecimal getPrecoTotal() {return precoTotal;}

    public void setPrecoTotal(BigDecimal precoTotal) {this.precoTotal = precoTotal;}

    public BigDecimal getCustoMedio() {return custoMedio;}

    public void setCustoMedio(BigDecimal custoMedio) {this.custoMedio = custoMedio;}

    public BigDecimal getCustoTotal() {return custoTotal;}

    public void setCustoTotal(BigDecimal custoTotal) {this.custoTotal = custoTotal;}
}
