/*
 * Bean for one client in the registration report, with id, document, contacts, address, credit, a
 * date and the last purchase moment. The setters store values as given, and
 * RelatorioClienteAniversarioObjeto extends this class.
 */
package relatorio.model;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Cliente do relatório de cadastro, com endereço, crédito e última compra.
 */
public class RelatorioClienteCadastroObjeto {
    /**
     * This is a primitive int, so an unset client id reads as 0.
     */
    private int idCliente;
    private String nome;
    /**
     * cpf is text, so leading zeros and any punctuation are kept as given.
     */
    private String cpf;
    private String tel1;
    private String tel2;
    private String email;
    /**
     * Spelled logadouro in both the field and the accessors, so binding by property name must use
     * that spelling.
     */
    private String logadouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    /**
     * cep is text, so its leading zeros and any punctuation are kept.
     */
    private String cep;
    /**
     * credito is text, not a number.
     */
    private String credito;
    /**
     * data is a LocalDate with no time, while ultCompra keeps both the date and the time.
     */
    private LocalDate data;
    /**
     * Stays null until a value is set.
     */
    private LocalDateTime ultCompra;

    //GETTERS e SETTERS
    public int getIdCliente() {return idCliente;}

    public void setIdCliente(int idCliente) {this.idCliente = idCliente;}

    public String getNome() {return nome;}

    public void setNome(String nome) {this.nome = nome;}

    public String getCpf() {return cpf;}

    public void setCpf(String cpf) {this.cpf = cpf;}

    public String getTel1() {return tel1;}

    public void setTel1(String tel1) {this.tel1 = tel1;}

    public String getTel2() {return tel2;}

    public void setTel2(String tel2) {this.tel2 = tel2;}

    public String getEmail() {return email;}

    public void setEmail(String email) {this.email = email;}

    public String getLogadouro() {return logadouro;}

    public void setLogadouro(String logadouro) {this.logadouro = logadouro;}

    public String getNumero() {return numero;}

    public void setNumero(String numero) {this.numero = numero;}

    public String getComplemento() {return complemento;}

    public void setComplemento(String complemento) {this.complemento = complemento;}

    public String getBairro() {return bairro;}

    public void setBairro(String bairro) {this.bairro = bairro;}

    public String getCidade() {return cidade;}

    public void setCidade(String cidade) {this.cidade = cidade;}

    public String getUf() {return uf;}

    public void setUf(String uf) {this.uf = uf;}

    public String getCep() {return cep;}

    public void setCep(String cep) {this.cep = cep;}

    public String getCredito() {return credito;}

    public void setCredito(String credito) {this.credito = credito;}

    public LocalDate getData() {return data;}

    public void setData(LocalDate data) {this.data = data;}

    public LocalDateTime getUltCompra() {return ultCompra;}

    public void setUltCompra(LocalDateTime ultCompra) {this.ultCompra = ultCompra;}
}
