/*
 * Holds the cash report in string form: four lists of DescricaoDemonstrativoCaixa records (banco,
 * vr, credito, debito) and five String values that also cover dinheiro, which has no list. The
 * lists start empty, and the strings stay null until they are set.
 */
package impressao.caixa;

import java.util.ArrayList;

public class DemonstrativoCaixaXML {

    /**
     * Getters return the live list and setters keep the caller's list, not a copy. Changes made
     * through either side show up in both.
     */
    private ArrayList<DescricaoDemonstrativoCaixa> descBanco = new ArrayList<>(), // Lista de registros
            descVr = new ArrayList<>(),
            descCredito = new ArrayList<>(),
            descDebito = new ArrayList<>();

    private String banco, vr, credito, debito, dinheiro;

    /**
     * After setDescBanco(null), addDescBanco throws NullPointerException. The other three list
     * setters behave the same way.
     */
    public void setDescBanco(ArrayList<DescricaoDemonstrativoCaixa> descBanco) {
        this.descBanco = descBanco;
    }

    public void setDescVr(ArrayList<DescricaoDemonstrativoCaixa> descVr) {
        this.descVr = descVr;
    }

    public void setDescCredito(ArrayList<DescricaoDemonstrativoCaixa> descCredito) {
        this.descCredito = descCredito;
    }

    public void setDescDebito(ArrayList<DescricaoDemonstrativoCaixa> descDebito) {
        this.descDebito = descDebito;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescBanco() {
        return descBanco;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescVr() {
        return descVr;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescCredito() {
        return descCredito;
    }

    public ArrayList<DescricaoDemonstrativoCaixa> getDescDebito() {
        return descDebito;
    }

    /**
     * Appends to whichever list is current at the time, so the record may land in a list the
     * caller passed in earlier.
     */
    public void addDescBanco(DescricaoDemonstrativoCaixa descBanco) {
        this.descBanco.add(descBanco);
    }

    public void addVr(DescricaoDemonstrativoCaixa descVr) {
        this.descVr.add(descVr);
    }

    public void addCredito(DescricaoDemonstrativoCaixa descCredito) {
        this.descCredito.add(descCredito);
    }

    public void addDebito(DescricaoDemonstrativoCaixa descDebito) {
        this.descDebito.add(descDebito);
    }

    /**
     * These strings are only stored here and are never derived from the lists.
     */
    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public String getVr() {
        return vr;
    }

    public void setVr(String vr) {
        this.vr = vr;
    }

    public String getCredito() {
        return credito;
    }

    public void setCredito(String credito) {
        this.credito = credito;
    }

    public String getDebito() {
        return debito;
    }

    public void setDebito(String debito) {
        this.debito = debito;
    }

    public String getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(String dinheiro) {
        this.dinheiro = dinheiro;
    }
    
    
}
