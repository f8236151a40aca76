/*
 * Holds one invoice's numeric id together with its text number; both stay at 0 and null until they
 * are set.
 */
package operacional.etiqueta.model;

public class NotaFiscalCb {

   private int id_notafiscal;
    private String notafiscal;

    public NotaFiscalCb() {
    }

    public int getId_notafiscal() {
        return id_notafiscal;
    }

    public void setId_notafiscal(int id_notafiscal) {
        this.id_notafiscal = id_notafiscal;
    }

    public String getNotafiscal() {
        return notafiscal;
    }

    public void setNotafiscal(String notafiscal) {
        this.notafiscal = notafiscal;
    }
     
   
    
}
