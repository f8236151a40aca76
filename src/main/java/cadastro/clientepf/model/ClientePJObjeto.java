/*
 * Carries one company customer's record between the database, the form and the Swing bridge in
 * cadastro.cliente, with getters and setters only. Unlike ClientePF, its timestamps are plain
 * String fields and it has no employee name. The three int fields atacado, consumidorFinal and
 * contribuinte are stored as given, with no range check. The bridge reads fantasia, observacao,
 * idCliente, cnpj, endereco, email, telefone1 and atacado.
 */
package cadastro.clientepf.model;

import java.math.BigDecimal;

/**
 * Cadastro de um cliente pessoa jurídica, como gravado em tbl_clientepj.
 */
public class ClientePJObjeto {
    /**
     * 0 until set, since a primitive cannot be null.
     */
    private int idCliente;
    /**
     * Legal name. ClientePJ returns fantasia, not this, as the display name, even when fantasia is
     * empty.
     */
    private String razaoSocial;
    private String fantasia;
    private String cnpj;
    /**
     * Both registrations are free text; nothing here checks their format or whether they are
     * present.
     */
    private String inscEstadual;
    private String inscMunicipal;
    /**
     * Street only; the rest of the address is split across the next six fields.
     */
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String municipio;
    private String uf;
    private String cep;
    /**
     * Each telephone has its own operadora field. telefone1 is the only number returned to Swing
     * callers.
     */
    private String telefone1;
    private String operadora1;
    private String telefone2;
    private String operadora2;
    private String email;
    private String observacao;
    /**
     * ClientePJ treats exactly 1 as wholesale and every other value as not wholesale.
     */
    private int atacado;
    /**
     * Stored as ints with no limits; what their values mean is up to the code that reads them.
     */
    private int consumidorFinal;
    private int contribuinte;
    /**
     * Money fields in BigDecimal. All three are null until set, so arithmetic must check for null
     * first.
     */
    private BigDecimal limiteDeCredito;
    private BigDecimal desconto;
    private BigDecimal debito;
    /**
     * Kept as text rather than LocalDateTime as in ClientePF, so no parsing or format check
     * happens here.
     */
    private String dataHora;
    private String atualizacao;
    /**
     * Employee id only; unlike ClientePF, there is no name field.
     */
    private int idFuncionario;

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getInscEstadual() {
        return inscEstadual;
    }

    public void setInscEstadual(String inscEstadual) {
        this.inscEstadual = inscEstadual;
    }

    public String getInscMunicipal() {
        return inscMunicipal;
    }

    public void setInscMunicipal(String inscMunicipal) {
        this.inscMunicipal = inscMunicipal;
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

    public String getOperadora1() {
        return operadora1;
    }

    public void setOperadora1(String operadora1) {
        this.operadora1 = operadora1;
    }

    public String getTelefone2() {
        return telefone2;
    }

    public void setTelefone2(String telefone2) {
        this.telefone2 = telefone2;
    }

    public String getOperadora2() {
        return operadora2;
    }

    public void setOperadora2(String operadora2) {
        this.operadora2 = operadora2;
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
     * Any int is accepted; see the field for how 1 is read.
     */
    public void setAtacado(int atacado) {
        this.atacado = atacado;
    }

    public int getConsumidorFinal() {
        return consumidorFinal;
    }

    public void setConsumidorFinal(int consumidorFinal) {
        this.consumidorFinal = consumidorFinal;
    }

    public int getContribuinte() {
        return contribuinte;
    }

    public void setContribuinte(int contribuinte) {
        this.contribuinte = contribuinte;
    }

    public BigDecimal getLimiteDeCredito() {
        return limiteDeCredito;
    }

    public void setLimiteDeCredito(BigDecimal limiteDeCredito) {
        this.limiteDeCredito = limiteDeCredito;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getDebito() {
        return debito;
    }

    public void setDebito(BigDecimal debito) {
        this.debito = debito;
    }

    /**
     * Returns the text exactly as stored. Comparing or sorting these strings is not the same as
     * comparing dates unless the format allows it.
     */
    public String getDataHora() {
        return dataHora;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    public String getAtualizacao() {
        return atualizacao;
    }

    public void setAtualizacao(String atualizacao) {
        this.atualizacao = atualizacao;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
    }
}
