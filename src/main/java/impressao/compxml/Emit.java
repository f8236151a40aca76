/*
 * Write-only issuer block for a receipt: fourteen text fields for tax ids, names, address and
 * contacts, set by the caller and never read back here. Nothing is validated, so CNPJ and IE go
 * out exactly as passed.
 */
package impressao.compxml;

/**
 * Emitente do comprovante; o XStream grava cada campo como elemento, lido pelos relatórios e por XMLDuplicatas.
 */
public class Emit {

    private String ie;
    private String uf;
    private String cnpj;
    private String fantasia;
    /**
     * rsocial and fantasia are separate fields; setting one does not fill the other, so a receipt
     * that needs both must call both setters.
     */
    private String rsocial;
    /**
     * Same logadouro spelling as in Dest; the element name follows the field name.
     */
    private String logadouro;
    private String numero;
    private String cidade;
    private String bairro;
    private String tel;
    private String tel2;
    private String complemento;
    private String email;
    private String site;

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public void setRsocial(String rsocial) {
        this.rsocial = rsocial;
    }

    public void setLogadouro(String logadouro) {
        this.logadouro = logadouro;
    }

    public void setNumero(String numero) {
        this.numero = numero;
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

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
