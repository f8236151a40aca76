/*
 * Couples a CST IPI id with its text. toString yields the text alone, so the object can sit
 * directly in a selection control while the id is read back through getIdCstIpi.
 */
package cadastro.cadastroProduto.model.tributo;

public class CSTIpi {
    private String idCstIpi;
    private String cstIpi;

    public CSTIpi(String id, String cst) {
        this.idCstIpi = id;
        this.cstIpi = cst;
    }

    public String getCstIpi() {
        return cstIpi;
    }

    public void setCstIpi(String cst) {
        this.cstIpi = cst;
    }

    public String getIdCstIpi() {
        return idCstIpi;
    }

    public void setIdCstIpi(String id) {
        this.idCstIpi = id;
    }

    @Override
    public String toString() {
        return cstIpi;
    }

}
