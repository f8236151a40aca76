/*
 * Holds the five values shown for one supplier in a table row. Everything except the id is free
 * text, and nothing here formats the CNPJ or the phone numbers.
 */
package cadastro.fornecedor.model;

/**
 * Linha da tabela de fornecedores da tela de alterar fornecedor.
 */
public class FornecedorTabela {
    /**
     * Defaults to 0 until setId is called, because a primitive int cannot be null.
     */
    private int id;
    private String nome;
    private String cnpj;
    private String telefone1;
    private String telefone2;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getTelefone1() {
        return telefone1;
    }

    public void setTelefone1(String telefone1) {
        this.telefone1 = telefone1;
    }

    public String getTelefone2() {
        return telefone2;
    }

    public void setTelefone2(String telefone2) {
        this.telefone2 = telefone2;
    }
}
