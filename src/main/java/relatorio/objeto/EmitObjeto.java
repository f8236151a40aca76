/*
 * Mutable holder of the issuing company's registration and contact data. It only stores and
 * returns strings, with no formatting, validation or joining of the address parts.
 */
package relatorio.objeto;

/**
 * Dados do emitente (a empresa) impressos no cabeçalho dos relatórios.
 */
public class EmitObjeto {
    private String rsocial;
    private String fantasia;
    private String cnpj;
    private String ie;
    /**
     * The address is split over logadouro, numero, complemento, bairro and cidade. Anything
     * printing a full address has to join them itself, and each part may be null when not set.
     */
    private String logadouro;
    private String numero;
    private String complemento;
    private String cidade;
    private String bairro;
    /**
     * The two phone fields, site and email are independent strings. A value left unset reads null,
     * not an empty string, so printing code has to handle the missing case.
     */
    private String tel;
    private String tel2;
    private String site;
    private String email;

    //GETTERS e SETTERS
    public String getRsocial() {return rsocial;}

    public void setRsocial(String rsocial) {this.rsocial = rsocial;}

    public String getFantasia() {return fantasia;}

    public void setFantasia(String fantasia) {this.fantasia = fantasia;}

    public String getCnpj() {return cnpj;}

    public void setCnpj(String cnpj) {this.cnpj = cnpj;}

    public String getIe() {return ie;}

    public void setIe(String ie) {this.ie = ie;}

    public String getLogadouro() {return logadouro;}

    public void setLogadouro(String logadouro) {this.logadouro = logadouro;}

    public String getNumero() {return numero;}

    public void setNumero(String numero) {this.numero = numero;}

    public String getComplemento() {return complemento;}

    public void setComplemento(String complemento) {this.complemento = complemento;}

    public String getCidade() {return cidade;}

    public void setCidade(String cidade) {this.cidade = cidade;}

    public String getBairro() {return bairro;}

    public void setBairro(String bairro) {this.bairro = bairro;}

    public String getTel() {return tel;}

    public void setTel(String tel) {this.tel = tel;}

    public String getTel2() {return tel2;}

    public void setTel2(String tel2) {this.tel2 = tel2;}

    public String getSite() {return site;}

    public void setSite(String site) {this.site = site;}

    public String getEmail() {return email;}

    public void setEmail(String email) {this.email = email;}
}
