/*
 * Holds a client's two phone numbers, email and address as strings that never hold null. Every
 * field starts empty, and each setter routes its argument through nuloVazio, so reads need no null
 * checks.
 */
package financeiro.duplicatas.model;

public class DadosClienteDuplicataModel {
    /**
     * The two phone fields are independent: the second may be filled while the first is left
     * empty.
     */
    private String telefone1 = "";
    private String telefone2 = "";
    private String email = "";
    private String logadouro = "";
    private String bairro = "";
    private String cidade = "";
    private String uf = "";
    private String cep = "";

    public String getTelefone1() {
        return telefone1;
    }

    public void setTelefone1(String telefone1) {
        this.telefone1 = nuloVazio(telefone1);
    }

    public String getTelefone2() {
        return telefone2;
    }

    public void setTelefone2(String telefone2) {
        this.telefone2 = nuloVazio(telefone2);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = nuloVazio(email);
    }

    public String getLogadouro() {
        return logadouro;
    }

    public void setLogadouro(String logadouro) {
        this.logadouro = nuloVazio(logadouro);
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
     * Maps null to "" and returns every other value as given; blank strings are kept, not trimmed.
     */
    private static String nuloVazio(String valor) {
        return valor == null ? "" : valor;
    }
}
