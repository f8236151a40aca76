/*
 * Plain holder of three int values for one machine, written and read through accessors with no
 * checks; unset fields read as 0, which cannot be told apart from a stored zero.
 */
package fiscal.nfe.configuracao.model;

/**
 * Serie e proximo numero da NFC-e de uma maquina (tbl_maquina).
 */
public class MaquinaObjeto {

    private int idMaquina;
    private int serie;
    private int numero;

    public int getIdMaquina() {
        return idMaquina;
    }

    public void setIdMaquina(int idMaquina) {
        this.idMaquina = idMaquina;
    }

    public int getSerie() {
        return serie;
    }

    public void setSerie(int serie) {
        this.serie = serie;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }
}
