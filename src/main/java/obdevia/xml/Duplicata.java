package obdevia.xml;

/**
 * Parcela do grupo cobr/dup da NF-e de entrada: número, vencimento e valor, como texto do XML.
 */
public class Duplicata {

    private String nDup;
    private String dVenc;
    private String vDup;

    public String getnDup() {
        return nDup;
    }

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
