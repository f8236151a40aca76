/*
 * Stores an integer ICMS ST modality id with its description. As with the other tax lookup types
 * here, toString exposes only the description, keeping the id out of what a selection control
 * shows.
 */
package cadastro.cadastroProduto.model.tributo;

public class ModIcmsST {
    private String modIcmsST;
    private int idModIcmsST;

    public ModIcmsST(int idModIcmsST, String modIcmsST) {
        this.idModIcmsST = idModIcmsST;
        this.modIcmsST = modIcmsST;
    }

    public String getModIcmsST() {
        return modIcmsST;
    }

    public void setModIcmsST(String modIcmsST) {
        this.modIcmsST = modIcmsST;
    }

    public int getIdModIcmsST() {
        return idModIcmsST;
    }

    public void setIdModIcmsST(int idModIcmsST) {
        this.idModIcmsST = idModIcmsST;
    }

    @Override
    public String toString() {
        return modIcmsST;
    }
}
