/*
 * Emits a fixed two-line block G: an opening record with indicator 1 and a closing record
 * reporting 2 lines. Nothing is computed or kept between calls.
 */
package financeiro.sped.blocos;

public class BlocoG {

    private String blocoG001() {
        String reg = "|G001|";
        String indDad = "1" + "|";
        return reg + indDad + "\n";
    }
    
    private String blocoG990() {
        String reg = "|G990|";
        String indDad = "2" + "|";
        return reg + indDad + "\n";
    }
    
    
    public String getInfSalvas(){
        String blocoG001 = blocoG001();
        String blocoG990 = blocoG990();
        return blocoG001 + blocoG990;
    }
}
