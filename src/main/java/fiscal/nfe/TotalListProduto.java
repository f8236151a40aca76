/*
 * Carries the invoice-level tax and value totals as BigDecimal fields that other code fills and
 * reads one at a time through plain accessors. No method computes, rounds or checks anything: each
 * setter stores the reference it receives, including null, and each getter returns that same
 * reference. Every field starts null, so a total that was never set reads as null rather than
 * zero, and code that adds or prints these values has to allow for that.
 */
package fiscal.nfe;

import java.math.BigDecimal;

/**
 * Totais da NF-e (grupo ICMSTot) somados dos itens por TotalizadorFiscal.
 */
public class TotalListProduto {

    /**
     * The fields do not depend on one another, and each keeps the scale of the BigDecimal it was
     * given, so 10.5 and 10.50 are stored as different scales and are not equal under equals.
     */
    private BigDecimal vBC;
    private BigDecimal vICMS;
    private BigDecimal vICMSDeston;
    private BigDecimal vFCP;
    private BigDecimal vBCST;
    private BigDecimal vST;
    private BigDecimal vFCPST;
    private BigDecimal vFCPSTRet;
    private BigDecimal vProduto;
    private BigDecimal vFrete;
    private BigDecimal vSeg;
    private BigDecimal vDesc;
    private BigDecimal vII;
    private BigDecimal vIPI;
    private BigDecimal vPIS;
    private BigDecimal vCOFINS;
    private BigDecimal vOutro;
    /**
     * vNF is stored as given and is never derived from the other fields, so changing vProduto or
     * vDesc after setting vNF leaves vNF unchanged until it is set again.
     */
    private BigDecimal vNF;
    private BigDecimal vTotTrib;
    private BigDecimal vICMSUFDest;

    public BigDecimal getvBC() {
        return vBC;
    }

    /**
     * The setter keeps the caller's reference; because BigDecimal is immutable, later arithmetic
     * by the caller cannot change the stored value.
     */
    public void setvBC(BigDecimal vBC) {
        this.vBC = vBC;
    }

    public BigDecimal getvICMS() {
        return vICMS;
    }

    public void setvICMS(BigDecimal vICMS) {
        this.vICMS = vICMS;
    }

    public BigDecimal getvICMSDeston() {
        return vICMSDeston;
    }

    public void setvICMSDeston(BigDecimal vICMSDeston) {
        this.vICMSDeston = vICMSDeston;
    }

    public void setvFCP(BigDecimal vFCP) {
        this.vFCP = vFCP;
    }

    public BigDecimal getvBCST() {
        return vBCST;
    }

    public void setvBCST(BigDecimal vBCST) {
        this.vBCST = vBCST;
    }

    public BigDecimal getvST() {
        return vST;
    }

    public void setvST(BigDecimal vST) {
        this.vST = vST;
    }

    public void setvFCPST(BigDecimal vFCPST) {
        this.vFCPST = vFCPST;
    }

    public void setvFCPSTRet(BigDecimal vFCPSTRet) {
        this.vFCPSTRet = vFCPSTRet;
    }

    public BigDecimal getvProduto() {
        return vProduto;
    }

    public void setvProduto(BigDecimal vProduto) {
        this.vProduto = vProduto;
    }

    public BigDecimal getvFrete() {
        return vFrete;
    }

    public void setvFrete(BigDecimal vFrete) {
        this.vFrete = vFrete;
    }

    public BigDecimal getvSeg() {
        return vSeg;
    }

    public void setvSeg(BigDecimal vSeg) {
        this.vSeg = vSeg;
    }

    public BigDecimal getvDesc() {
        return vDesc;
    }

    public void setvDesc(BigDecimal vDesc) {
        this.vDesc = vDesc;
    }

    public BigDecimal getvII() {
        return vII;
    }

    public void setvII(BigDecimal vII) {
        this.vII = vII;
    }

    public BigDecimal getvIPI() {
        return vIPI;
    }

    public void setvIPI(BigDecimal vIPI) {
        this.vIPI = vIPI;
    }

    public BigDecimal getvPIS() {
        return vPIS;
    }

    public void setvPIS(BigDecimal vPIS) {
        this.vPIS = vPIS;
    }

    public BigDecimal getvCOFINS() {
        return vCOFINS;
    }

    public void setvCOFINS(BigDecimal vCOFINS) {
        this.vCOFINS = vCOFINS;
    }

    public BigDecimal getvOutro() {
        return vOutro;
    }

    public void setvOutro(BigDecimal vOutro) {
        this.vOutro = vOutro;
    }

    public BigDecimal getvNF() {
        return vNF;
    }

    public void setvNF(BigDecimal vNF) {
        this.vNF = vNF;
    }

    public void setvTotTrib(BigDecimal vTotTrib) {
        this.vTotTrib = vTotTrib;
    }

    public BigDecimal getvICMSUFDest() {
        return vICMSUFDest;
    }

    public void setvICMSUFDest(BigDecimal vICMSUFDest) {
        this.vICMSUFDest = vICMSUFDest;
    }
}
