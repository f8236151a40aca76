/*
 * Carries one individual customer's record between the database, the form and the Swing bridge in
 * cadastro.cliente, with getters and setters only. Dates use java.time types, money uses
 * BigDecimal, and the wholesale flag is an int. The bridge reads only nome, observacao, idCliente,
 * cpf, endereco, email, telefone1 and atacado.
 */
package cadastro.clientepf.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Cadastro de um cliente pessoa física, como gravado em tbl_clientepf.
 */
public class ClientePF {
    /**
     * 0 until set; as a primitive it cannot be null, so an unset id reads as 0.
     */
    private int idCliente;
    private String nome;
    private String cpf;
    /**
     * Date only, with no time; null until set.
     */
    private LocalDate dataNasc;
    private String inscricaoEstadual;
    /**
     * Street only. numero, complemento, bairro, municipio, uf and cep are separate fields, so a
     * full address must be built from all of them.
     */
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String municipio;
    private String uf;
    private String cep;
    /**
     * telefone1 is the number returned to Swing callers; telefone2 is not.
     */
    private String telefone1;
    private String telefone2;
    private String email;
    private String observacao;
    /**
     * Read as a flag: cadastro.cliente.ClientePF treats exactly 1 as wholesale, and every other
     * value, 0 or 2 alike, as not wholesale.
     */
    private int atacado;
    /**
     * Both are BigDecimal and null until set, so arithmetic on them must check for null first.
     */
    private BigDecimal limiteDeCredito;
    private BigDecimal debito;
    /**
     * Two separate timestamps, both with a time of day, unlike dataNasc.
     */
    private LocalDateTime dataHora;
    private LocalDateTime dataAtualizacao;
    /**
     * The employee's id and display name are kept side by side; setting one does not update the
     * other.
     */
    private int idFuncionario;
    private String nomeFuncionario;

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public LocalDate getDataNasc() {
        return dataNasc;
    }

    public void setDataNasc(LocalDate dataNasc) {
        this.dataNasc = dataNasc;
    }

    public String getInscricaoEstadual() {
        return inscricaoEstadual;
    }

    public void setInscricaoEstadual(String inscricaoEstadual) {
        this.inscricaoEstadual = inscricaoEstadual;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getTelefone1() {
        return telefone1;
    }

    public void setTelefone1(String telefone1) {
        this.telefone1 = telefone1;
    }

    public String getTelefone2() {
        return telefone2;
    }

    public void setTelefone2(String telefone2) {
        this.telefone2 = telefone2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public int getAtacado() {
        return atacado;
    }

    /**
     * No range check: any int is stored as given.
     */
    public void setAtacado(int atacado) {
        this.atacado = atacado;
    }

    public BigDecimal getLimiteDeCredito() {
        return limiteDeCredito;
    }

    public void setLimiteDeCredito(BigDecimal limiteDeCredito) {
        this.limiteDeCredito = limiteDeCredito;
    }

    public BigDecimal getDebito() {
        return debito;
    }

    /**
     * Stored as given, including negative values. Nothing here ties it to limiteDeCredito.
     */
    public void setDebito(BigDecimal debito) {
        this.debito = debito;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public LocalDateTime getDataAtualizacao() {
        return dataAtualizacao;
    }

    public void setDataAtualizacao(LocalDateTime dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
    }

    public String getNomeFuncionario() {
        return nomeFuncionario;
    }

    public void setNomeFuncionario(String nomeFuncionario) {
        this.nomeFuncionario = nomeFuncionario;
    }
}
