/*
 * Carries one supplier's record between the database, the form and the Swing bridge in
 * cadastro.cliente, with getters and setters only. The bridge reads fantasia or razaoSocial, obs,
 * id, cnpj, endereco, email and tel1. It always reports the supplier as not wholesale.
 */
package cadastro.clientepf.model;

/**
 * Cadastro de um fornecedor (pessoa jurídica), como gravado em tbl_fornecedorpj.
 */
public class FornecedorObjeto {
    /**
     * 0 until set, since a primitive cannot be null.
     */
    private int id;
    private String razaoSocial;
    /**
     * Fornecedor falls back to razaoSocial when this is null or blank; for example, a fantasia of
     * " " yields the legal name.
     */
    private String fantasia;
    private String cnpj;
    /**
     * The accessors for ie and im are named getIE/setIE and getIM/setIM. Tools that match
     * properties by name therefore see IE and IM, not ie and im.
     */
    private String ie;
    private String im;
    private String email;
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    /**
     * Called cidade here but municipio in the customer classes, so code that copies between them
     * must map the names.
     */
    private String cidade;
    private String uf;
    private String cep;
    /**
     * Only tel1 goes back to Swing callers; tel2 does not.
     */
    private String tel1;
    private String tel2;
    private String obs;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getIE() {
        return ie;
    }

    public void setIE(String ie) {
        this.ie = ie;
    }

    public String getIM() {
        return im;
    }

    public void setIM(String im) {
        this.im = im;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }
}
