/*
 * Holds a label's size in millimetres, its column count and its fields. Every column change goes
 * through setColunas, which keeps the count between 1 and 6.
 */
package operacional.etiqueta.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EtiquetaLayout {

    /**
     * Defaults describe a 100 x 30 mm label with one column and no fields.
     */
    private double larguraMm = 100.0;
    private double alturaMm = 30.0;
    private int colunas = 1;
    private final List<EtiquetaLayoutCampo> campos = new ArrayList<>();

    public double getLarguraMm() {
        return larguraMm;
    }

    public void setLarguraMm(double larguraMm) {
        this.larguraMm = larguraMm;
    }

    public double getAlturaMm() {
        return alturaMm;
    }

    public void setAlturaMm(double alturaMm) {
        this.alturaMm = alturaMm;
    }

    /**
     * Any count above one counts as divided, so a four-column layout also reports true.
     */
    public boolean isDividido() {
        return colunas > 1;
    }

    /**
     * Passing false resets to one column even if there were more; passing true always gives
     * exactly two.
     */
    public void setDividido(boolean dividido) {
        setColunas(dividido ? 2 : 1);
    }

    public int getColunas() {
        return colunas;
    }

    public void setColunas(int colunas) {
        this.colunas = normalizarColunas(colunas);
    }

    /**
     * Width of one column: a 100 mm label with 2 columns gives 50 mm. colunas is never below 1, so
     * this never divides by zero.
     */
    public double getLarguraEditavelMm() {
        return larguraMm / colunas;
    }

    /**
     * Read-only view; callers must use addCampo and clearCampos to change the fields.
     */
    public List<EtiquetaLayoutCampo> getCampos() {
        return Collections.unmodifiableList(campos);
    }

    public void addCampo(EtiquetaLayoutCampo campo) {
        this.campos.add(campo);
    }

    public void clearCampos() {
        this.campos.clear();
    }

    /**
     * Clamps the count: 0 or a negative becomes 1, and 9 becomes 6.
     */
    private static int normalizarColunas(int colunas) {
        if (colunas < 1) {
            return 1;
        }
        if (colunas > 6) {
            return 6;
        }
        return colunas;
    }
}
