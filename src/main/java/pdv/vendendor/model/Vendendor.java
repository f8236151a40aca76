/*
 * Mutable holder for one seller's employee id and name, filled row by row by the DAO. The id
 * setter takes a primitive int, so a null id cannot be stored through it.
 */
package pdv.vendendor.model;

public class Vendendor {
    private Integer idFuncionario;
    private String nomeVendendor;

    public String getNomeVendendor() {
        return this.nomeVendendor;
    }

    public void setNomeVendendor(String nomeVendendor) {
        this.nomeVendendor = nomeVendendor;
    }

    public Integer getIdFuncionario() {
        return this.idFuncionario;
    }

    public void setIdFuncionario(int idfuncionario) {
        this.idFuncionario = idfuncionario;
    }
}
