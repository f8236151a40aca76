/*
 * Holds one state registration of an individual customer together with the address it belongs to,
 * as plain mutable fields. Every getter returns exactly what the matching setter last stored, and
 * nothing is validated or formatted here.
 */
package cadastro.clientepf.model;

/**
 * Inscrição estadual de um cliente pessoa física, com o endereço a que ela pertence.
 */
public class IEClientePF {
    /**
     * Stays 0 until setId is called, because a primitive int cannot be null, so a fresh object and
     * one with key 0 look the same here.
     */
    private int id;
    private String ie;
    private String logradouro;
    private String numero;
    private String complemento;
    /**
     * The address parts, including uf and cep, are free text; any format or length rule is applied
     * by whoever fills them.
     */
    private String bairro;
    private String cidade;
    private String uf;
    private String cep;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIe() {
        return ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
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
}
