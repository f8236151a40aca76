/*
 * Builds block H and adds an inventory record only when the generator's final date falls in
 * February. The opening indicator and the closing line count follow from that choice, and state is
 * reset after each getInfSalvas.
 */
package financeiro.sped.blocos;

import java.util.Calendar;

import static financeiro.sped.GerarSped.dtFinalBD;
import static financeiro.sped.GerarSped.sDtInicial;
import static java.math.BigDecimal.ZERO;

public class BlocoH {

    private int countLinha = 0;
    /**
     * Set on each call from the final date and read by blocoH001, so it must be set before that
     * method runs.
     */
    private boolean temMov = false;
    
    private String blocoH001() {
        String reg = "|H001|";
        String indDad = temMov ? "0" + "|" : "1" + "|";
        countLinha++;
        return reg + indDad + "\n";
    }

    /*Informação relativa ao inventário físico (em processo, firmes e em terceiros).*/
    
    private String blocoH005() {
        String reg = "|H005|";
        String dtInv = sDtInicial + "|";
        String vlInv = ZERO + "|";
        String motInv = "01" + "|";
        countLinha++;
        return reg + dtInv + vlInv + motInv + "\n";
    }
    
    private String blocoH990(){
        String reg = "|H990|";
        countLinha++;
        // Counts itself, so the total is 3 with the inventory record and 2 without.
        String indDad = countLinha + "|";
        return reg + indDad + "\n";
    }
    
    public String getInfSalvas(){
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dtFinalBD.getTime());
        
        // The month comes from the final date in the default time zone. Calendar months are
        // zero-based, so the check compares against the constant rather than a number.
        temMov = (cal.get(Calendar.MONTH) == Calendar.FEBRUARY);
        
        String blocoH005 = "";
        if(temMov){
            blocoH005 = blocoH005();
        }
        
        String blocoH001 = blocoH001();
        String blocoH990 = blocoH990();
        setDefault();
        return blocoH001 + blocoH005 + blocoH990;
    }
    
    private void setDefault(){
        countLinha = 0;
        temMov = false;
    }
}
