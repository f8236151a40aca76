/*
 * Pairs a nullable supplier id with a name. toString returns the name, or null when none was set.
 */
package cadastro.cadastroProduto.model;

/**
 * Fornecedor oferecido no cadastro de produto; id nulo é "NÃO INFORMADO".
 */
public class Fornecedor {

    /**
     * Integer rather than int, so it can hold the null that ProdutoModel's idFornecedor also
     * allows.
     */
    private Integer idFornecedor;
    private String nome;

    public Fornecedor() {
    }

    public Fornecedor(Integer idFornecedor, String nome) {
        this.idFornecedor = idFornecedor;
        this.nome = nome;
    }

    public Integer getIdFornecedor() {
        return idFornecedor;
    }

    public void setIdFornecedor(Integer idFornecedor) {
        this.idFornecedor = idFornecedor;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    @Override
    public String toString() {
        return nome;
    }
}
