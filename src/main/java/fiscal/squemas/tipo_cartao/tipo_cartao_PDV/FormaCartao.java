/*
 * Keeps running BigDecimal totals for each card payment kind: debit, credit in one to twelve
 * installments, and two voucher kinds. The constructor sets every total to zero. Each add method
 * then swaps its field for the sum, and the matching getter reads the current value. Because no
 * field starts as null, the first add on any total works without a special case.
 */
package fiscal.squemas.tipo_cartao.tipo_cartao_PDV;

import java.math.BigDecimal;

public class FormaCartao {

    /**
     * Fifteen totals with no other state; the constructor gives each one a value before any add
     * can run.
     */
    private BigDecimal credito6;
    private BigDecimal credito5;
    private BigDecimal credito4;
    private BigDecimal credito3;
    private BigDecimal credito2;
    private BigDecimal credito1;
    private BigDecimal debito;
    private BigDecimal credito7;
    private BigDecimal credito8;
    private BigDecimal credito9;
    private BigDecimal credito10;
    private BigDecimal credito11;
    private BigDecimal credito12;
    private BigDecimal valeAliment;
    private BigDecimal valeRefei;

    public void addCredito6(BigDecimal valor) {
        // BigDecimal is immutable, so add returns a new object and the result must be stored back.
        // For example, 0 plus 10.50 gives 10.50, and adding 5 after that gives 15.50. A null
        // argument makes BigDecimal.add throw NullPointerException.
        this.credito6 = credito6.add(valor);
    }

    public void addCredito5(BigDecimal valor) {
        this.credito5 = credito5.add(valor);
    }

    public void addCredito4(BigDecimal valor) {
        this.credito4 = credito4.add(valor);
    }

    public void addCredito3(BigDecimal valor) {
        this.credito3 = credito3.add(valor);
    }

    public void addCredito2(BigDecimal valor) {
        this.credito2 = credito2.add(valor);
    }

    public void addCredito1(BigDecimal valor) {
        this.credito1 = credito1.add(valor);
    }

    public void addDebito(BigDecimal valor) {
        this.debito = debito.add(valor);
    }

    public void addCredito7(BigDecimal valor) {
        this.credito7 = credito7.add(valor);
    }

    public void addCredito8(BigDecimal valor) {
        this.credito8 = credito8.add(valor);
    }

    public BigDecimal getCredito6() {
        return credito6;
    }

    public BigDecimal getCredito5() {
        return credito5;
    }

    public BigDecimal getCredito4() {
        return credito4;
    }

    public BigDecimal getCredito3() {
        return credito3;
    }

    public BigDecimal getCredito2() {
        return credito2;
    }

    public BigDecimal getCredito1() {
        return credito1;
    }

    public BigDecimal getDebito() {
        return debito;
    }

    public BigDecimal getCredito7() {
        return credito7;
    }

    public BigDecimal getCredito8() {
        return credito8;
    }

    public BigDecimal getCredito9() {
        return credito9;
    }

    public BigDecimal getCredito10() {
        return credito10;
    }

    public BigDecimal getCredito11() {
        return credito11;
    }

    public BigDecimal getCredito12() {
        return credito12;
    }

    public BigDecimal getValeAliment() {
        return valeAliment;
    }

    public BigDecimal getValeRefei() {
        return valeRefei;
    }
    
    
    public void addCredito9(BigDecimal valor) {
        this.credito9 = credito9.add(valor);
    }

    public void addCredito10(BigDecimal valor) {
         this.credito10 = credito10.add(valor);
    }

    public void addCredito11(BigDecimal valor) {
        this.credito11 = credito11.add(valor);
    }

    public void addCredito12(BigDecimal valor) {
         this.credito12 = credito12.add(valor);
    }
    
    public void addValeAliment(BigDecimal valor) {
         this.valeAliment = valeAliment.add(valor);
    }
    
    public void addValeRefei(BigDecimal valor) {
         this.valeRefei = valeRefei.add(valor);
    }

    public FormaCartao() {
        // The scale of ZERO is 0, so a sum takes the larger scale of its two operands, as 0 plus
        // 10.50 keeps two decimals.
        BigDecimal decimal = BigDecimal.ZERO;
        // Every field points at the same ZERO instance. That cannot link the totals, because each
        // add replaces only its own field.
        credito12 = credito11 = credito10 = credito9 = credito8 = credito7 = valeRefei = valeAliment = debito = credito1 = credito2 = credito3 = credito4 = credito5 = credito6 = decimal;
    }
    
}
