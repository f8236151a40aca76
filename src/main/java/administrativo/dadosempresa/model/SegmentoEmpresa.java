/*
 * Pairs a segment label with its numeric id for selection lists, where toString supplies the label
 * shown.
 */
package administrativo.dadosempresa.model;

public class SegmentoEmpresa {

    private String seguimento;
    private int idSeguimento;

    public String getSeguimento() {
        return seguimento;
    }

    public int getIdSeguimento() {
        return idSeguimento;
    }

    /**
     * Returns just the label, so UI lists display seguimento; it may be null.
     */
    @Override
    public String toString() {
        return seguimento;
    }

    /**
     * There are no setters, so the pair cannot change after construction.
     */
    public SegmentoEmpresa(String seguimento, int idSeguimento) {
        this.seguimento = seguimento;
        this.idSeguimento = idSeguimento;
    }
}
