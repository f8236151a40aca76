/*
 * Mutable bean for one row of the mixed list. Because a single class holds PF, PJ and supplier
 * rows, idCliente is only meaningful when read together with tipo.
 */
package cadastro.informarcliente.model;

/**
 * Linha da lista de clientes (PF, PJ) e fornecedores escolhida na tela de informar cliente.
 */
public class InformaCliente {
    /**
     * This is an Integer, so a row can carry no key at all (null).
     */
    private Integer idCliente;
    private String nome;
    /**
     * A single String holds whichever document number fits the row's kind, with no formatting
     * applied here.
     */
    private String cpfCnpj;
    private String email;
    private String obs;
    private String tel1;
    private String tel2;
    /**
     * Defaults to false until setAtacado is called.
     */
    private boolean atacado;
    /**
     * The address is one preassembled String rather than separate parts, so it can be displayed
     * but not split back reliably.
     */
    private String enderecoCliente;
    private TipoCliente tipo;

    public Integer getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(Integer idCliente) {
        this.idCliente = idCliente;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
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

    public boolean isAtacado() {
        return atacado;
    }

    public void setAtacado(boolean atacado) {
        this.atacado = atacado;
    }

    public String getEnderecoCliente() {
        return enderecoCliente;
    }

    public void setEnderecoCliente(String enderecoCliente) {
        this.enderecoCliente = enderecoCliente;
    }

    public TipoCliente getTipo() {
        return tipo;
    }

    public void setTipo(TipoCliente tipo) {
        this.tipo = tipo;
    }
}
