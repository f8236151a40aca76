/*
 * Collects the rows and totals from one NF-e export run: a list of export rows, seven independent
 * integer counters and two monetary totals. Callers append rows with add, bump counters with the
 * inc methods or overwrite them with the setters, and accumulate the totals with the somar
 * methods. All counters start at zero and both totals start at BigDecimal.ZERO, so a fresh
 * instance reports an empty, zero result.
 */
package financeiro.extrairnfe.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ResultadoExportaNfe {

    /**
     * getLista returns this same instance, so anything a caller adds or removes through it changes
     * the result directly.
     */
    private List<NfeExportacaoModel> lista = new ArrayList<>();

    private int nfeE;
    private int nfeC;
    private int nfeI;

    private int nfceE;
    private int nfceC;
    private int nfceI;
    private int nfceEntrada;
    
    public int getNfeE() {
        return nfeE;
    }

    public void setNfeE(int nfeE) {
        this.nfeE = nfeE;
    }

    public int getNfeC() {
        return nfeC;
    }

    public void setNfeC(int nfeC) {
        this.nfeC = nfeC;
    }

    public int getNfeI() {
        return nfeI;
    }

    public void setNfeI(int nfeI) {
        this.nfeI = nfeI;
    }

    public int getNfceE() {
        return nfceE;
    }

    public void setNfceE(int nfceE) {
        this.nfceE = nfceE;
    }

    public int getNfceC() {
        return nfceC;
    }

    public void setNfceC(int nfceC) {
        this.nfceC = nfceC;
    }

    public int getNfceI() {
        return nfceI;
    }

    public void setNfceI(int nfceI) {
        this.nfceI = nfceI;
    }

    public int getNfceEntrada() {
        return nfceEntrada;
    }

    public void setNfceEntrada(int nfceEntrada) {
        this.nfceEntrada = nfceEntrada;
    }

    public BigDecimal getTotalNF() {
        return totalNF;
    }

    public void setTotalNF(BigDecimal totalNF) {
        this.totalNF = totalNF;
    }

    public BigDecimal getTotalNFCe() {
        return totalNFCe;
    }

    public void setTotalNFCe(BigDecimal totalNFCe) {
        this.totalNFCe = totalNFCe;
    }

    
    
    /**
     * The somar methods call add on these fields, so they depend on the fields being non-null;
     * starting at ZERO covers that, but passing null to setTotalNF or setTotalNFCe removes that
     * guarantee.
     */
    private BigDecimal totalNF = BigDecimal.ZERO;
    private BigDecimal totalNFCe = BigDecimal.ZERO;

    // =====================
    // GETTER DA LISTA
    // =====================
    public List<NfeExportacaoModel> getLista() {
        return lista;
    }

    // =====================
    // MÉTODOS DE ALTERAÇÃO
    // =====================
    public void add(NfeExportacaoModel model) {
        lista.add(model);
    }

    public void incNfeE() {
        nfeE++;
    }

    public void incNfeC() {
        nfeC++;
    }

    public void incNfeI() {
        nfeI++;
    }

    public void incNfceE() {
        nfceE++;
    }

    public void incNfceC() {
        nfceC++;
    }

    public void incNfceI() {
        nfceI++;
    }
    
    public void incNfceEntrada() {
        nfceEntrada++;
    }

    /**
     * A null valor is ignored rather than treated as an error; for example, a total of 10.00 plus
     * 2.50 gives 12.50, while adding null leaves it at 10.00.
     */
    public void somarTotalNF(BigDecimal valor) {
        if (valor != null) {
            totalNF = totalNF.add(valor);
        }
    }

    /**
     * Same null-skipping rule as somarTotalNF, applied to the NFC-e total.
     */
    public void somarTotalNFCe(BigDecimal valor) {
        if (valor != null) {
            totalNFCe = totalNFCe.add(valor);
        }
    }
    
    
    
}
