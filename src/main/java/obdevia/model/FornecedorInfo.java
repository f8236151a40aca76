/*
 * Holds one supplier returned by a lookup or search: a numeric id, the fantasia name and the CNPJ,
 * each stored exactly as its setter receives it, with no validation.
 */
package obdevia.model;

/**
 * Fornecedor (tbl_fornecedorpj) achado pelo CNPJ da nota ou pela pesquisa. Sem cadastro, o id fica 0.
 */
public class FornecedorInfo {

    private int idFornecedor;
    private String fantasia;
    private String cnpj;

    public int getIdFornecedor() {
        return idFornecedor;
    }

    public void setIdFornecedor(int idFornecedor) {
        this.idFornecedor = idFornecedor;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }
}
