/*
 * Keeps a PIS CST id and its text. Because toString returns just the text, a control listing these
 * objects shows readable labels without needing a converter.
 */
package cadastro.cadastroProduto.model.tributo;

public class CSTPis {
    private String idCST;
    private String CST;

    public CSTPis(String idCST, String CST) {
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
