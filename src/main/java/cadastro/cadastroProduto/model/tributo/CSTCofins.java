/*
 * Pairs a CST id with its COFINS text. toString returns only that text, so a control that renders
 * items through toString shows the text while the id stays reachable through getIdCST.
 */
package cadastro.cadastroProduto.model.tributo;

public class CSTCofins {
    private String idCST;
    private String CSTCofins;

    public CSTCofins(String idCST, String CSTCofins) {
        this.idCST = idCST;
        this.CSTCofins = CSTCofins;
    }

    public String getCSTCofins() {
        return CSTCofins;
    }

    public void setCSTCofins(String CSTCofins) {
        this.CSTCofins = CSTCofins;
    }

    public String getIdCST() {
        return idCST;
    }

    public void setIdCST(String idCST) {
        this.idCST = idCST;
    }

    @Override
    public String toString() {
        return CSTCofins;
    }
}
