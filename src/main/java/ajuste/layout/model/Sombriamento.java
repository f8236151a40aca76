/*
 * Pairs a display text with a parameter string. toString returns only the text, while getParametro
 * gives the other value.
 */
package ajuste.layout.model;

public class Sombriamento {
    private String sombriamento;
    private String parametro;

    public Sombriamento(String sombriamento, String parametro) {
        this.sombriamento = sombriamento;
        this.parametro = parametro;
    }

    public String getParametro() {
        return parametro;
    }

    @Override
    public String toString() {
        return sombriamento;
    }
}
