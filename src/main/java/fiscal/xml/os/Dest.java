/*
 * Stores a service-order customer's name, CPF, address parts and two phones as plain text. The
 * class takes values only through setters and never reads or checks them.
 */
package fiscal.xml.os;

/**
 * Cliente da ordem de servico.
 */
public class Dest {

    private String nome;
    private String cpf;
    /**
     * The field and its setter use the spelling logadouro, and callers must match it.
     */
    private String logadouro;
    private String numero;
    private String cidade;
    private String bairro;
    private String tel;
    private String tel2;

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
}
