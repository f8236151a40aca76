/*
 * Holds one company record as plain fields: identification, address, contacts, accountant, the
 * accountants authorized for XML, the tax regime code, the logo bytes, duplicate-invoice penalty
 * and interest, the NFC-e token pairs, and two contingency counters. It has no logic: every setter
 * stores the reference it receives, and every getter returns it unchanged. Only
 * contadoresAutorizadosXml starts non-null.
 */
package core.administrativo.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Dados da empresa emitente (tbl_dadosdaempresa): identificação, endereço, contatos, contador,
 * regime de tributação, logotipo, multa e juros de duplicatas e os tokens da NFC-e.
 */
public class DadosDaEmpresaObjeto {

    /**
     * Names, CNPJ, IE, CEP and phone numbers are all Strings. No format or check-digit validation
     * happens here.
     */
    private String razaoSocial;
    private String fantasia;
    private String cnpj;
    private String ie;
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    private String cep;
    private String email;
    private String site;
    private String tel1;
    private String tel2;
    private String contato;
    private String contador;
    private String cpfContador;
    /**
     * Starts as an empty ArrayList, so a new object gives an empty list rather than null. The
     * getter returns this same list, so adding to it changes this object.
     */
    private List<ContadorAutorizadoXml> contadoresAutorizadosXml = new ArrayList<>();
    /**
     * The tax regime is an int code. Its meaning is decided by the code that reads it, and it
     * reads 0 until set.
     */
    private int tributacao;
    /**
     * The getter returns the stored array itself, not a copy, so changes a caller makes to the
     * array reach this object.
     */
    private byte[] imagemByte;
    /**
     * Penalty and interest are BigDecimal and stay null until set.
     */
    private BigDecimal multaDuplicata;
    private BigDecimal jurosDuplicata;
    /**
     * The NFC-e credentials are stored as plain strings in two pairs: idToken with csc, and
     * tokenHouse with cscHouse.
     */
    private String idToken;
    private String csc;
    private String tokenHouse;
    private String cscHouse;
    /**
     * Primitive ints that read 0 until set.
     */
    private int serieCont;
    private int numeroCont;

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

    public String getIe() {
        return ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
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

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getTel1() {
        return tel1;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public String getContato() {
        return contato;
    }

    public void setContato(String contato) {
        this.contato = contato;
    }

    public String getContador() {
        return contador;
    }

    public void setContador(String contador) {
        this.contador = contador;
    }

    public String getCpfContador() {
        return cpfContador;
    }

    public void setCpfContador(String cpfContador) {
        this.cpfContador = cpfContador;
    }

    public List<ContadorAutorizadoXml> getContadoresAutorizadosXml() {
        return contadoresAutorizadosXml;
    }

    /**
     * Replaces the list reference outright, including with null, which would undo the empty-list
     * default.
     */
    public void setContadoresAutorizadosXml(List<ContadorAutorizadoXml> contadoresAutorizadosXml) {
        this.contadoresAutorizadosXml = contadoresAutorizadosXml;
    }

    public int getTributacao() {
        return tributacao;
    }

    public void setTributacao(int tributacao) {
        this.tributacao = tributacao;
    }

    public byte[] getImagemByte() {
        return imagemByte;
    }

    public void setImagemByte(byte[] imagemByte) {
        this.imagemByte = imagemByte;
    }

    public BigDecimal getMultaDuplicata() {
        return multaDuplicata;
    }

    public void setMultaDuplicata(BigDecimal multaDuplicata) {
        this.multaDuplicata = multaDuplicata;
    }

    public BigDecimal getJurosDuplicata() {
        return jurosDuplicata;
    }

    public void setJurosDuplicata(BigDecimal jurosDuplicata) {
        this.jurosDuplicata = jurosDuplicata;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getCsc() {
        return csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public String getTokenHouse() {
        return tokenHouse;
    }

    public void setTokenHouse(String tokenHouse) {
        this.tokenHouse = tokenHouse;
    }

    public String getCscHouse() {
        return cscHouse;
    }

    public void setCscHouse(String cscHouse) {
        this.cscHouse = cscHouse;
    }

    public int getSerieCont() {
        return serieCont;
    }

    public void setSerieCont(int serieCont) {
        this.serieCont = serieCont;
    }

    public int getNumeroCont() {
        return numeroCont;
    }

    public void setNumeroCont(int numeroCont) {
        this.numeroCont = numeroCont;
    }
}
