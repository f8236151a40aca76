/*
 * Holds two string fields, balamt and dtasof, kept as given with no parsing, each with a getter
 * and setter.
 */
package financeiro.conciliacao.model;

public class LedgerBal {
    private String balamt;
    private String dtasof;

    public String getBalamt() {
        return balamt;
    }

    public void setBalamt(String balamt) {
        this.balamt = balamt;
    }

    public String getDtasof() {
        return dtasof;
    }

    public void setDtasof(String dtasof) {
        this.dtasof = dtasof;
    }
}
