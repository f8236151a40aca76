/*
 * Holds an ICMS CST id together with its display text. Only the text comes back from toString,
 * which is what a combo box or list cell shows by default.
 */
package cadastro.cadastroProduto.model.tributo;

public class CSTICMS {
    private String idCST;
    private String CST;

    public CSTICMS(String idCST, String CST) {
        this.idCST = idCST;
        this.CST = CST;
    }

    public String getCST() {
        return CST;
    }

    public void setCST(String CST) {
        this.CST = CST;
    }

    public String getIdCST() {
        return idCST;
    }

    public void setIdCST(String idCST) {
        this.idCST = idCST;
    }

    @Override
    public String toString() {
        return CST;
    }
}
