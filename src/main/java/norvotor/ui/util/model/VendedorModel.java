/*
 * Plain holder for one seller. toString returns nome alone, which is the text that list and combo
 * controls show for each item.
 */
package norvotor.ui.util.model;

/**
 * Vendedor (funcionário) de uma lista de seleção: id e nome.
 */
public class VendedorModel {

    private int idVendedor;
    private String nome;

    public int getIdVendedor() {
        return idVendedor;
    }

    public void setIdVendedor(int idVendedor) {
        this.idVendedor = idVendedor;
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
