/*
 * Plain holder for one row of the sales-by-customer report: the customer's ids and contact data,
 * the order id, the order date and the net value. It has no logic beyond getters and setters.
 */
package relatorio.clientepedido.model;

import java.time.LocalDate;

/**
 * Pedido de um cliente no relatório de venda por cliente.
 */
public class ClientePedido {
    private int idcliente;
    private int idpedido;
    private String nome;
    private String cpf;
    private String tel1;
    /**
     * Pairs with tel1. Its accessors keep the same spelling (getTell2/setTell2), so any code that
     * reaches this value by property name must use tell2.
     */
    private String tell2;
    private String email;
    /**
     * LocalDate holds only the day, with no time or time zone.
     */
    private LocalDate data;
    /**
     * Kept as text, so no arithmetic happens here. It arrives in whatever format the caller set.
     */
    private String valorLiquido;

    //GETTERS e SETTERS
    public int getIdcliente() {return idcliente;}

    public void setIdcliente(int idcliente) {this.idcliente = idcliente;}

    public int getIdpedido() {return idpedido;}

    public void setIdpedido(int idpedido) {this.idpedido = idpedido;}

    public String getNome() {return nome;}

    public void setNome(String nome) {this.nome = nome;}

    public String getCpf() {return cpf;}

    public void setCpf(String cpf) {this.cpf = cpf;}

    public String getTel1() {return tel1;}

    public void setTel1(String tel1) {this.tel1 = tel1;}

    public String getTell2() {return tell2;}

    public void setTell2(String tell2) {this.tell2 = tell2;}

    public String getEmail() {return email;}

    public void setEmail(String email) {this.email = email;}

    public LocalDate getData() {return data;}

    public void setData(LocalDate data) {this.data = data;}

    public String getValorLiquido() {return valorLiquido;}

    public void setValorLiquido(String valorLiquido) {this.valorLiquido = valorLiquido;}
}
