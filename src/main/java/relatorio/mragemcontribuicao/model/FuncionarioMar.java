/*
 * Read-only pair of employee text and numeric id; toString returns just the text, so string
 * rendering shows the name while getIdFuncionario still yields the id.
 */
package relatorio.mragemcontribuicao.model;

public class FuncionarioMar {
    private String funcionario;
    private int idFuncionario;

    public FuncionarioMar(String funcionario, int idFuncionario) {
        this.funcionario = funcionario;
        this.idFuncionario = idFuncionario;
    }

    public String getFuncionario() {
        return funcionario;
    }

    @Override
    public String toString() {
        return funcionario;
    }


    public int getIdFuncionario() {
        return idFuncionario;
    }
}
