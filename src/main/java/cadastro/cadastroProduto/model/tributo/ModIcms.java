/*
 * Stores an integer ICMS modality id and its description. toString returns the description, so
 * controls display the label, and the numeric id is read with getIdModIcms once an item is chosen.
 */
package cadastro.cadastroProduto.model.tributo;

public class ModIcms {
    private String modIcms;
    private int idModIcms;

    public ModIcms(int idModIcms, String modIcms) {
        this.idModIcms = idModIcms;
        this.modIcms = modIcms;
    }

    public String getModIcms() {
        return modIcms;
    }

    public void setModIcms(String modIcms) {
        this.modIcms = modIcms;
    }

    public int getIdModIcms() {
        return idModIcms;
    }

    public void setIdModIcms(int idModIcms) {
        this.idModIcms = idModIcms;
    }

    @Override
    public String toString() {
        return modIcms;
    }
}
