/*
 * Associates an integer calculation-type id with its text label. Since toString returns only the
 * label, the object can be placed in a selection control as it is, and getIdTipoCalculo recovers
 * the number behind the choice.
 */
package cadastro.cadastroProduto.model.tributo;

public class TipoDeCalculo {
    private String tipoCalculo;
    private int idTipoCalculo;

    public TipoDeCalculo(int idTipoCalculo, String tipoCalculo) {
        this.idTipoCalculo = idTipoCalculo;
        this.tipoCalculo = tipoCalculo;
    }

    public String getTipoCalculo() {
        return tipoCalculo;
    }

    public void setTipoCalculo(String tipoCalculo) {
        this.tipoCalculo = tipoCalculo;
    }

    public int getIdTipoCalculo() {
        return idTipoCalculo;
    }

    public void setIdTipoCalculo(int idTipoCalculo) {
        this.idTipoCalculo = idTipoCalculo;
    }

    @Override
    public String toString() {
        return tipoCalculo;
    }
}
