/*
 * Write-only customer block for a receipt: twelve text fields filled through setters and never
 * read back by this class. Values are stored as given, with no formatting or checks, so the caller
 * decides how CPF, phone and CEP look.
 */
package impressao.compxml;

/**
 * Cliente do comprovante; o XStream grava cada campo como elemento, lido pelos relatórios e por XMLDuplicatas.
 */
public class Dest {

    private String nome;
    private String cpf;
    /**
     * The element name follows this field's spelling, logadouro, so renaming it would break
     * readers that look up this name.
     */
    private String logadouro;
    private String numero;
    private String cidade;
    private String bairro;
    private String tel;
    private String tel2;
    private String complemento;
    private String email;
    private String uf;
    private String cep;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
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

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }
}
