/*
 * Builds the text of block E as pipe-delimited records, one per line: an opening record, the ICMS
 * period and its settlement computed from the static C190 product list, then one ST pair per state
 * recorded in listUF, and a closing count. getInfSalvas is the only public entry point and calls
 * the record builders in a fixed order. Each builder bumps countLinha, which the closing record
 * reports. The C190 list must be filled and the states registered through addListUF before
 * getInfSalvas runs; afterwards the counter and the state list are reset.
 */
package financeiro.sped.blocos;

import financeiro.sped.objeto.Produto;

import java.math.BigDecimal;
import java.util.ArrayList;

import static financeiro.sped.GerarSped.sDtFinal;
import static financeiro.sped.GerarSped.sDtInicial;
import static java.math.BigDecimal.ZERO;

public class BlocoE {

    /**
     * Lines emitted in the current run, including the closing record; setDefault resets it to
     * zero.
     */
    private int countLinha = 0;
    /**
     * Static and shared by all instances, so states added from anywhere accumulate until the next
     * getInfSalvas clears them. Insertion order sets the order of the E200 records.
     */
    public static ArrayList<String> listUF = new ArrayList<>();
    
    private String blocoE001() {
        String reg = "|E001|";
        String indDad = "0" + "|";
        countLinha++;
        return reg + indDad + "\n";
    }
    
    private String blocoE100() {
        String reg = "|E100|";
        String dtIni = sDtInicial + "|";
        String dtFin = sDtFinal + "|";
        countLinha++;
        return reg + dtIni + dtFin + "\n";
    }
    
    /**
     * Sums ICMS debits and credits over the C190 list and derives the settlement. Every
     * adjustment, reversal and deduction field stays zero, so only the two sums move the result.
     */
    private String blocoE110() {
        String reg = "|E110|";
        BigDecimal VL_TOT_DEBITOS = ZERO;
        BigDecimal VL_AJ_DEBITOS = ZERO;
        BigDecimal VL_TOT_AJ_DEBITOS = ZERO;
        BigDecimal VL_ESTORNOS_CRED = ZERO;
        BigDecimal VL_TOT_CREDITOS = ZERO;
        BigDecimal VL_AJ_CREDITOS = ZERO;
        BigDecimal VL_TOT_AJ_CREDITOS = ZERO;
        BigDecimal VL_ESTORNOS_DEB = ZERO;
        BigDecimal VL_SLD_CREDOR_ANT = ZERO;
        BigDecimal VL_SLD_APURADO = ZERO;
        BigDecimal VL_TOT_DED = ZERO;
        BigDecimal VL_ICMS_RECOLHER = ZERO;
        BigDecimal VL_SLD_CREDOR_TRANSPORTAR = ZERO;
        BigDecimal DEB_ESP = ZERO;
        
        //Débitos
        for (Produto prod : BlocoC170a197.listC190) {
            // Counts as a debit only lines with indEmit 0 whose situation code is neither 01 nor
            // 07.
            if (prod.getIndEmit() == 0 && !prod.getCodSit().equals("01") && !prod.getCodSit().equals("07")) {
                VL_TOT_DEBITOS = VL_TOT_DEBITOS.add(prod.getVlIcms());
            }
        }
        
        //Créditos
        for (Produto prod : BlocoC170a197.listC190) {
            // Credits take lines with indEmit 1, leaving out CFOP 1605.
            if (prod.getIndEmit() == 1 && !prod.getCfop().equals("1605")) {
                VL_TOT_CREDITOS = VL_TOT_CREDITOS.add(prod.getVlIcms());
            }
        }
        
        //Apuração
        VL_SLD_APURADO = VL_TOT_DEBITOS.add(VL_AJ_DEBITOS).add(VL_TOT_AJ_DEBITOS).add(VL_ESTORNOS_CRED)
                .subtract(VL_TOT_CREDITOS.add(VL_AJ_CREDITOS).add(VL_TOT_AJ_CREDITOS).add(VL_ESTORNOS_DEB).add(VL_SLD_CREDOR_ANT));
        // A negative balance becomes credit carried forward and the balance due drops to zero. For
        // example, debits 1000 and credits 1500 give 500 to carry and 0 to pay, while debits 1500
        // and credits 1000 give 500 to pay and nothing to carry.
        if (VL_SLD_APURADO.compareTo(ZERO) == -1) {
            VL_SLD_CREDOR_TRANSPORTAR = VL_SLD_APURADO.abs();
            VL_SLD_APURADO = ZERO;
        } else if (VL_SLD_APURADO.compareTo(ZERO) == 1 || VL_SLD_APURADO.compareTo(ZERO) == 0) {
            VL_SLD_CREDOR_TRANSPORTAR = ZERO;
        }
        
        VL_ICMS_RECOLHER = VL_SLD_APURADO.subtract(VL_TOT_DED);
        
        // BigDecimal text uses a dot, so it is swapped for a comma as the decimal separator;
        // 1234.50 is written as 1234,50.
        String vlTotDebitos = VL_TOT_DEBITOS.toString().replace(".", ",") + "|";
        String vlAjDebitos = VL_AJ_DEBITOS.toString().replace(".", ",") + "|";
        String vlTorAjDebitos = VL_TOT_AJ_DEBITOS.toString().replace(".", ",") + "|";
        String vlEstornosCred = VL_ESTORNOS_CRED.toString().replace(".", ",") + "|";
        String vlTotCreditos = VL_TOT_CREDITOS.toString().replace(".", ",") + "|";
        String vlAjCreditos = VL_AJ_CREDITOS.toString().replace(".", ",") + "|";
        String vlTotAjCreditos = VL_TOT_AJ_CREDITOS.toString().replace(".", ",") + "|";
        String vlEstornosDeb = VL_ESTORNOS_DEB.toString().replace(".", ",") + "|";
        String vlSldCredorAnt = VL_SLD_CREDOR_ANT.toString().replace(".", ",") + "|";
        String vlSldApurado = VL_SLD_APURADO.toString().replace(".", ",") + "|";
        String vlTotDed = VL_TOT_DED.toString().replace(".", ",") + "|";
        String vlIcmsRecolher = VL_ICMS_RECOLHER.toString().replace(".", ",") + "|";
        if (VL_SLD_CREDOR_TRANSPORTAR.compareTo(ZERO) == -1){
            VL_SLD_CREDOR_TRANSPORTAR = ZERO;
        }
        String vlSldCredorTransportar = VL_SLD_CREDOR_TRANSPORTAR.toString().replace(".", ",") + "|";
        String depEsp = DEB_ESP + "|";
        
        countLinha++;
        return reg + vlTotDebitos + vlAjDebitos + vlTorAjDebitos + vlEstornosCred +
                vlTotCreditos + vlAjCreditos + vlTotAjCreditos + vlEstornosDeb +
                vlSldCredorAnt + vlSldApurado + vlTotDed + vlIcmsRecolher +
                vlSldCredorTransportar + depEsp + "\n";
    }
    
    /**
     * Must run last: it counts itself and reports the total number of lines built since the last
     * reset. For example, one state gives 6 (E001, E100, E110, E200, E210, E990).
     */
    private String blocoE990(){
        String reg = "|E990|";
        countLinha++;
        String indDad = countLinha + "|";
        return reg + indDad + "\n";
    }
    
    /*Início do Bloco E para os regitros da operações com apuração do ICMS-ST, 
    * por unidade da federação, quando houver movimentação.*/
    
    private String blocoE200(){
        // Returns an empty string when listUF is empty; otherwise each state yields its E200 line
        // directly followed by its E210.
        String reg = "|E200|";
        String uf = "";
        String dtIni = sDtInicial + "|";
        String dtFin = sDtFinal + "|";
        String blocoE200 = "";
        String blocoE210 = "";
        for (String obj : listUF) {
            uf = obj + "|";
            blocoE210 = blocoE210(obj);
            blocoE200 += reg + uf + dtIni + dtFin + "\n" + blocoE210;
            // Only the E200 line is counted here, because blocoE210 counts its own line.
            countLinha++;
        }
        return blocoE200;
    }
    
    /*Apuração do saldo devedor do ICMS-ST, por Unidade da Federação, 
    * a recolher.*/
    
    private String blocoE210(String uf) {
        // Filters the C190 list by state and sorts each line's ST value into a single bucket. The
        // first matching test wins, so a devolution CFOP starting with 5 or 6 would still count as
        // devolution.
        String reg = "|E210|";
        // The movement indicator starts at 0 and turns to 1 once any line of this state has a
        // non-zero ST value.
        String indMovSt = "0" + "|";
        BigDecimal VL_SLD_CRED_ANT_ST = ZERO;
        BigDecimal VL_DEVOL_ST = ZERO;
        BigDecimal VL_RESSARC_ST = ZERO;
        BigDecimal VL_OUT_CRED_ST = ZERO;
        BigDecimal VL_AJ_CREDITOS_ST = ZERO;
        BigDecimal VL_RETENCAO_ST = ZERO;
        BigDecimal VL_OUT_DEB_ST = ZERO;
        BigDecimal VL_AJ_DEBITOS_ST = ZERO;
        BigDecimal VL_SLD_DEV_ANT_ST = ZERO;
        BigDecimal VL_DEDUCOES_ST = ZERO;
        BigDecimal VL_ICMS_RECOL_ST = ZERO;
        BigDecimal VL_SLD_CRED_ST_TRANSPORTAR = ZERO;
        BigDecimal DEB_ESP_ST = ZERO;
        
        for (Produto prod : BlocoC170a197.listC190) {
            // Lines without a state are skipped. getCfop must be non-null and non-empty here,
            // because the retention test reads its first character.
            if (prod.getUf() != null && prod.getUf().equals(uf)) {
                if (prod.getVlIcmsSt().compareTo(ZERO) != 0) {
                    indMovSt = "1" + "|";
                }

                //Devolução
                if (verificarCFOPDevol(prod.getCfop())) {
                    VL_DEVOL_ST = VL_DEVOL_ST.add(prod.getVlIcmsSt());
                } //Ressarcimento
                else if (verificarCFOPRessarc(prod.getCfop())) {
                    VL_RESSARC_ST = VL_RESSARC_ST.add(prod.getVlIcmsSt());
                } //Retenção Saídas
                else if (verificarCFOPRetencao(prod.getCfop())) {
                    VL_RETENCAO_ST = VL_RETENCAO_ST.add(prod.getVlIcmsSt());
                } //Outros Créditos
                else {
                    // Anything not matched above, including zero-valued lines, adds to other
                    // credits.
                    VL_OUT_CRED_ST = VL_OUT_CRED_ST.add(prod.getVlIcmsSt());
                }
            }
        }
        
        String vlSldCredAntSt = VL_SLD_CRED_ANT_ST.toString().replace(".", ",") + "|";
        String vlDevolSt = VL_DEVOL_ST.toString().replace(".", ",") + "|";
        String vlRessarcSt = VL_RESSARC_ST.toString().replace(".", ",") + "|";
        String vlOutCredSt = VL_OUT_CRED_ST.toString().replace(".", ",") + "|";
        String vlAjCreditosSt = VL_AJ_CREDITOS_ST.toString().replace(".", ",") + "|";
        String vlRetencaoSt = VL_RETENCAO_ST.toString().replace(".", ",") + "|";
        String vlOutDebSt = VL_OUT_DEB_ST.toString().replace(".", ",") + "|";
        String vlAjDebitosSt = VL_AJ_DEBITOS_ST.toString().replace(".", ",") + "|";
        
        // Balance is retention plus other debits plus debit adjustments, minus the previous
        // credit, devolutions, refunds, other credits and credit adjustments. For example,
        // retention 300 and devolutions 100 give 200.
        VL_SLD_DEV_ANT_ST = VL_RETENCAO_ST.add(VL_OUT_DEB_ST).add(VL_AJ_DEBITOS_ST)
                .subtract(VL_SLD_CRED_ANT_ST.add(VL_DEVOL_ST).add(VL_RESSARC_ST).add(VL_OUT_CRED_ST).add(VL_AJ_CREDITOS_ST));
        
        // A negative result is carried as credit and the balance is set to zero; for example,
        // retention 100 and devolutions 250 give 150 to carry. The balance text is built only
        // after this step, so the record shows 0.
        if (VL_SLD_DEV_ANT_ST.compareTo(ZERO) == -1) {
            VL_SLD_CRED_ST_TRANSPORTAR = VL_SLD_DEV_ANT_ST.abs();
            VL_SLD_DEV_ANT_ST = ZERO;
        }
        
        String vlSldDevAntSt = VL_SLD_DEV_ANT_ST.toString().replace(".", ",") + "|";
        String vlDeducoesSt = VL_DEDUCOES_ST.toString().replace(".", ",") + "|";
        
        VL_ICMS_RECOL_ST = VL_SLD_DEV_ANT_ST.subtract(VL_DEDUCOES_ST);
        
        String vlIcmsRecolSt = VL_ICMS_RECOL_ST.toString().replace(".", ",") + "|";
        String vlSldCredStTransportar = VL_SLD_CRED_ST_TRANSPORTAR.toString().replace(".", ",") + "|";
        String depEspSt = DEB_ESP_ST.toString().replace(".", ",") + "|";
        
        countLinha++;
        return reg + indMovSt + vlSldCredAntSt + vlDevolSt + vlRessarcSt + vlOutCredSt
                + vlAjCreditosSt + vlRetencaoSt + vlOutDebSt + vlAjDebitosSt + vlSldDevAntSt
                + vlDeducoesSt + vlIcmsRecolSt + vlSldCredStTransportar + depEspSt + "\n";
    }
    
    /**
     * Order matters: the closing record reads countLinha after every other record is built.
     * setDefault runs only after all strings exist, so the next call starts from zero with no
     * states.
     */
    public String getInfSalvas(){
        String blocoE001 = blocoE001();
        String blocoE100 = blocoE100();
        String blocoE110 = blocoE110();
        String blocoE200 = blocoE200();
        String blocoE990 = blocoE990();
        setDefault();
        return blocoE001 + blocoE100 + blocoE110 + blocoE200 + blocoE990;
    }
    
    /**
     * True only for the fourteen listed devolution CFOPs, which are compared as exact strings.
     */
    private boolean verificarCFOPDevol(String cfop) {
        return cfop.equals("1410") || cfop.equals("1411") || cfop.equals("1414")
                || cfop.equals("1415") || cfop.equals("1660") || cfop.equals("1661")
                || cfop.equals("1662") || cfop.equals("2410") || cfop.equals("2411")
                || cfop.equals("2414") || cfop.equals("2415") || cfop.equals("2660")
                || cfop.equals("2661") || cfop.equals("2662");
    }
    
    private boolean verificarCFOPRessarc(String cfop) {
        return cfop.equals("1603") || cfop.equals("2603");
    }
    
    /**
     * Any CFOP starting with 5 or 6 counts as retention; an empty string makes substring throw.
     */
    private boolean verificarCFOPRetencao(String cfop) {
        String primeiroDigito = cfop.substring(0, 1);
        return primeiroDigito.equals("5") || primeiroDigito.equals("6");
    }
    
    /**
     * Adds a state only once and keeps first-seen order; adding A, B, A leaves [A, B].
     */
    public static void addListUF(String uf) {
        boolean add = true;
        for (String obj : listUF) {
            if (obj.equals(uf)) {
                add = false;
                break;
            }
        }
        if (add) {
            listUF.add(uf);
        }
    }
    
    /**
     * Because listUF is static, clearing it here also empties the list for every other BlocoE.
     */
    private void setDefault() {
        countLinha = 0;
        listUF.clear();
    }
}
