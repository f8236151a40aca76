/*
 * Mutable holder for a single lacre string, set by the constructor or by setLacre.
 */
package fiscal.nfe;

public class ListLacre {
    private  String lacre;

    public ListLacre(String lacre) {
        this.lacre = lacre;
    }

    public String getLacre() {
        return lacre;
    }

    public void setLacre(String lacre) {
        this.lacre = lacre;
    }
    
    
}
