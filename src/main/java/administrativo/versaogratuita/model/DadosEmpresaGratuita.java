/*
 * Mutable bean holding the company record received for the free version. It has fourteen text
 * fields and one flag, each read and written only through its getter and setter, with no
 * validation or normalization of its own.
 */
package administrativo.versaogratuita.model;

/**
 * Dados da empresa enviados pelo endpoint da versão gratuita (campo dadosEmpresa), que
 * VersaoGratuitaService grava em tbl_dadosdaempresa. gerenciadoCrm indica cadastro mantido pelo CRM.
 */
public class DadosEmpresaGratuita {
    /**
     * Every String field stays null until its setter runs; no default or empty value is supplied.
     */
    private String rsocial;
    private String fantasia;
    private String cnpj;
    private String ie;
    private String cep;
    private String tel;
    private String tel2;
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String municipio;
    /**
     * Kept as whatever text arrived; length and case are not checked here.
     */
    private String uf;
    private String email;
    /**
     * This is a primitive boolean, so it reads false whenever the incoming data never sets it, and
     * there is no null state to tell an absent value from false.
     */
    private boolean gerenciadoCrm;

    public String getRsocial() { return rsocial; }
    public void setRsocial(String rsocial) { this.rsocial = rsocial; }
    public String getFantasia() { return fantasia; }
    public void setFantasia(String fantasia) { this.fantasia = fantasia; }
    /**
     * Stored exactly as given, with or without punctuation; no digit check happens in this class.
     */
    public String getCnpj() { return cnpj; }
    public void setCnpj(String cnpj) { this.cnpj = cnpj; }
    public String getIe() { return ie; }
    public void setIe(String ie) { this.ie = ie; }
    public String getCep() { return cep; }
    public void setCep(String cep) { this.cep = cep; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getTel2() { return tel2; }
    public void setTel2(String tel2) { this.tel2 = tel2; }
    public String getEndereco() { return endereco; }
    public void setEndereco(String endereco) { this.endereco = endereco; }
    public String getNumero() { return numero; }
    public void setNumero(String numero) { this.numero = numero; }
    public String getComplemento() { return complemento; }
    public void setComplemento(String complemento) { this.complemento = complemento; }
    public String getBairro() { return bairro; }
    public void setBairro(String bairro) { this.bairro = bairro; }
    public String getMunicipio() { return municipio; }
    public void setMunicipio(String municipio) { this.municipio = municipio; }
    public String getUf() { return uf; }
    public void setUf(String uf) { this.uf = uf; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isGerenciadoCrm() { return gerenciadoCrm; }
    public void setGerenciadoCrm(boolean gerenciadoCrm) { this.gerenciadoCrm = gerenciadoCrm; }
}
