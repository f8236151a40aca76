package fiscal.xml.os;

/**
 * Emitente da ordem de servico.
 */
public class Emit {

    private String rsocial;
    private String fantasia;
    private String cnpj;
    private String ie;
    private String logadouro;
    private String numero;
    private String complemento;
    private String cidade;
    private String bairro;
    private String tel;
    private String tel2;
    private String site;
    private String email;

    public void setRsocial(String rsocial) {
        this.rsocial = rsocial;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setLogadouro(String logadouro) {
        this.logadouro = logadouro;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
