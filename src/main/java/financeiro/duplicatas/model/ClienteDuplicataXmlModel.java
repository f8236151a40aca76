/*
 * Holds a client's name, tax id and address as strings that never hold null. Each field starts as
 * an empty string, and every setter passes its argument through nuloVazio, so a null is stored as
 * "". Callers can concatenate or compare any getter result without a null check.
 */
package financeiro.duplicatas.model;

public class ClienteDuplicataXmlModel {
    /**
     * Because of the empty default, a field that was never set reads the same as one set to null.
     */
    private String nome = "";
    private String cpfCnpj = "";
    private String logadouro = "";
    private String numero = "";
    private String complemento = "";
    private String bairro = "";
    private String cidade = "";
    private String uf = "";
    private String cep = "";

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nuloVazio(nome);
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = nuloVazio(cpfCnpj);
    }

    public String getLogadouro() {
        return logadouro;
    }

    public void setLogadouro(String logadouro) {
        this.logadouro = nuloVazio(logadouro);
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = nuloVazio(numero);
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = nuloVazio(complemento);
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = nuloVazio(bairro);
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = nuloVazio(cidade);
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = nuloVazio(uf);
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = nuloVazio(cep);
    }

    /**
     * Returns "" for null and returns any other value unchanged, including blank or
     * whitespace-only text, which is not trimmed.
     */
    private static String nuloVazio(String valor) {
        return valor == null ? "" : valor;
    }
}
