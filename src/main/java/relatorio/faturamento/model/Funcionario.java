/*
 * Holds an employee name and a numeric id, both fixed at construction with no setters; toString
 * returns the bare name, so any string rendering of the object shows only that name.
 */
package relatorio.faturamento.model;

public class Funcionario {
    
    private String funcionario;
    private int idFuncionario;

    public Funcionario(String funcionario, int idFuncionario) {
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
