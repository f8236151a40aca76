/*
 * Pairs a payment code with its amount. Both are unparsed text and are stored without validation.
 */
package fiscal.xml.cupom;

/**
 * Meio de pagamento do cupom: codigo (cMP) e valor (vMP).
 */
public class MP {

    private String cMP;
    private String vMP;

    public void setcMP(String cMP) {
        this.cMP = cMP;
    }

    public void setvMP(String vMP) {
        this.vMP = vMP;
    }
}
