/*
 * Mutable holder with no logic of its own: every field is read and written through a plain getter
 * and setter pair, and no setter validates or derives anything. Until set, the int fields read as
 * zero and the String and BigDecimal fields as null, so code reading an instance must handle unset
 * values.
 */
package norvotor.ui.util.pesquisa.model;

import java.math.BigDecimal;

public class BalancaEtiqueta {

    /**
     * The field and its accessors contain a non-ASCII letter, so callers must spell them exactly
     * as getqBalança and setqBalança.
     */
    private int qBalança;
    private int term1;
    private int inic2;
    private int term2;
    private int casaDecimais;
    private int funcaoBalanca;
    private String identificadorBalanca;
    /**
     * Compare weights with compareTo rather than equals, because BigDecimal.equals also checks
     * scale, so 1.0 and 1.00 are not equal.
     */
    private BigDecimal pesoBalanca;
    private String codBalanca;

    public BigDecimal getPesoBalanca() {
        return pesoBalanca;
    }

    public void setPesoBalanca(BigDecimal pesoBalanca) {
        this.pesoBalanca = pesoBalanca;
    }

    public String getCodBalanca() {
        return codBalanca;
    }

    public void setCodBalanca(String codBalanca) {
        this.codBalanca = codBalanca;
    }

    public String getIdentificadorBalanca() {
        return identificadorBalanca;
    }

    public void setIdentificadorBalanca(String identificadorBalanca) {
        this.identificadorBalanca = identificadorBalanca;
    }

    public int getqBalança() {
        return qBalança;
    }

    public void setqBalança(int qBalança) {
        this.qBalança = qBalança;
    }

    public int getTerm1() {
        return term1;
    }

    public void setTerm1(int term1) {
        this.term1 = term1;
    }

    public int getInic2() {
        return inic2;
    }

    public void setInic2(int inic2) {
        this.inic2 = inic2;
    }

    public int getTerm2() {
        return term2;
    }

    public void setTerm2(int term2) {
        this.term2 = term2;
    }

    public int getCasaDecimais() {
        return casaDecimais;
    }

    public void setCasaDecimais(int casaDecimais) {
        this.casaDecimais = casaDecimais;
    }

    public int getFuncaoBalanca() {
        return funcaoBalanca;
    }

    public void setFuncaoBalanca(int funcaoBalanca) {
        this.funcaoBalanca = funcaoBalanca;
    }

}
