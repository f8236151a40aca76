package fiscal.nfe;

/**
 * Duplicata (grupo dup da cobranca da NF-e): numero, vencimento e valor como no XML.
 */
public class Duplicata {

    private String nDup;
    private String dVenc;
    private String vDup;

    public void setnDup(String nDup) {
        this.nDup = nDup;
    }

    public String getdVenc() {
        return dVenc;
    }

    public void setdVenc(String dVenc) {
        this.dVenc = dVenc;
    }

    public String getvDup() {
        return vDup;
    }

    public void setvDup(String vDup) {
        this.vDup = vDup;
    }
}
