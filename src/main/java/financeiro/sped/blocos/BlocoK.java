/*
 * Emits a fixed two-line block K: an opening record with indicator 1 and a closing record
 * reporting 2 lines. Nothing is computed or kept between calls.
 */
package financeiro.sped.blocos;

public class BlocoK {

    private String blocoK001() {
        String reg = "|K001|";
        String indDad = "1" + "|";
        return reg + indDad + "\n";
    }
    
    private String blocoK990() {
        String reg = "|K990|";
        String indDad = "2" + "|";
        return reg + indDad + "\n";
    }
    
    public String getInfSalvas(){
        String blocoK001 = blocoK001();
        String blocoK990 = blocoK990();
        return blocoK001 + blocoK990;
    }
}
