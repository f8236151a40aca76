/*
 * Pairs an employee name with its numeric id. toString returns only the name, so controls that
 * render items through toString show the name.
 */
package relatorio.fechamentocaixa.model;

public class Funcionario {
    private String funcionario;
    private int idFuncionario;

    public Funcionario(String funcionario, int idFuncionario ) {
        this.funcionario = funcionario;
        this.idFuncionario = idFuncionario;
    }
    public String getFuncionario() {return funcionario;}
    @Override
    public String toString(){return funcionario;}
    public int getIdFuncionario() {return idFuncionario;}
}
