/*
 * Immutable pair of cash-closing number and enabled flag that RegraEntradaDAO returns for the rule
 * screen.
 */
package financeiro.entrada.dao;

public class RegraEntradaDTO {
    private final int fechamentoCx;
    private final boolean habilitado;

    public RegraEntradaDTO(int fechamentoCx, boolean habilitado) {
        this.fechamentoCx = fechamentoCx;
        this.habilitado = habilitado;
    }

    public int getFechamentoCx() {
        return fechamentoCx;
    }

    public boolean isHabilitado() {
        return habilitado;
    }

}
