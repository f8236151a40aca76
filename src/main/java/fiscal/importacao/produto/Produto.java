/*
 * Holds the data of one imported product item as a mutable bean, with no constructor logic,
 * validation or behaviour beyond field access. Callers fill it through the setters and read it
 * back through the getters. Codes, identifiers, lot data and several descriptive values are held
 * as Strings, most amounts and rates as BigDecimal, and two mode values as int. Nearly every
 * getter returns its field exactly as stored. Only getValorBruto and getPrecoUnitario transform
 * the value, rounding it to two decimal places.
 */
package fiscal.importacao.produto;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Instances are not synchronized, so one instance filled by one thread and read by another needs
 * outside coordination.
 */
public class Produto {

	/**
	 * String fields have no initializer, so a getter for a code that was never set returns null.
	 */
	private String cProd;
	private String xProd;
	/**
	 * Every BigDecimal field starts at BigDecimal.ZERO, so an amount or rate that was never set
	 * reads as 0 rather than null. A setter called with null replaces that default, and the
	 * matching getter then returns null.
	 */
	private BigDecimal qCom = BigDecimal.ZERO;
	private String uCom;
	private BigDecimal vUnCom = BigDecimal.ZERO;
	private String ncm;
	private String CEST;
	private String CFOP;
	private String cEAN;
	private BigDecimal vDesc = BigDecimal.ZERO;
	private BigDecimal vOutro = BigDecimal.ZERO;
	private BigDecimal vFrete = BigDecimal.ZERO;
	private BigDecimal vSeg = BigDecimal.ZERO;

	// RASTRO
	private String rastro;
	private String nLote;
	/**
	 * qLote, dFab and dVal are kept as raw text and never parsed here, so any number or date
	 * format arrives at readers exactly as it was set.
	 */
	private String qLote;
	private String dFab;
	private String dVal;

	private String med;
	private String cProdANVISA;
	/**
	 * vPMC is a String, unlike the other v-prefixed amounts, so no numeric conversion or rounding
	 * is applied to it.
	 */
	private String vPMC;
	private String orig;
	private String CFOPEntrada;

	private BigDecimal qUnid = BigDecimal.ZERO;
	private BigDecimal vUnid = BigDecimal.ZERO;

	/**
	 * valorBruto keeps whatever scale it was given; rounding happens only on read, in
	 * getValorBruto.
	 */
	private BigDecimal valorBruto = BigDecimal.ZERO;
	private BigDecimal vTotTrib = BigDecimal.ZERO;
	private String numitem;

	private String cstICMS;
	private String CSOSN;
	private BigDecimal vICMSST = BigDecimal.ZERO;
	private BigDecimal vBCICMSST = BigDecimal.ZERO;
	private BigDecimal vBCICMS = BigDecimal.ZERO;
	private BigDecimal vICMS = BigDecimal.ZERO;
	private BigDecimal vICMSSubstituto = BigDecimal.ZERO;

	private BigDecimal vICMSSTRet = BigDecimal.ZERO;
	private BigDecimal pICMSST = BigDecimal.ZERO;
	private BigDecimal pICMS = BigDecimal.ZERO;
	private BigDecimal pMVAST = BigDecimal.ZERO;
	private BigDecimal pRedBC = BigDecimal.ZERO;
	private BigDecimal pRedBCST = BigDecimal.ZERO;

	private BigDecimal vBCSTRet = BigDecimal.ZERO;
	private BigDecimal pST = BigDecimal.ZERO;
	private BigDecimal pRedBCEfet = BigDecimal.ZERO;
	private BigDecimal vBCEfet = BigDecimal.ZERO;
	private BigDecimal pICMSEfet = BigDecimal.ZERO;
	private BigDecimal vICMSEfet = BigDecimal.ZERO;
	
	private BigDecimal vBCFCPSTRet = BigDecimal.ZERO;
	private BigDecimal vFCPSTRet = BigDecimal.ZERO;;
	private BigDecimal pFCPSTRet = BigDecimal.ZERO;;
	
	private BigDecimal vBCSTDest = BigDecimal.ZERO;
	private BigDecimal vICMSSTDest = BigDecimal.ZERO;

	/**
	 * modBC and modBCST are primitive ints with a default of 0, so a value that was never set
	 * cannot be told apart from an explicit 0.
	 */
	private int modBC;
	private int modBCST;

	private String cstPIS;
	private BigDecimal vBCPIS = BigDecimal.ZERO;
	private BigDecimal pPIS = BigDecimal.ZERO;
	private BigDecimal vPIS = BigDecimal.ZERO;
	
	private String cstCOFINS;
	private BigDecimal vBCCOFINS = BigDecimal.ZERO;
	private BigDecimal pCOFINS = BigDecimal.ZERO;
	private BigDecimal vCOFINS = BigDecimal.ZERO;

	/**
	 * ConfinsCST is a separate field from cstCOFINS. Each has its own accessor pair, and neither
	 * accessor reads or writes the other field.
	 */
	private String ConfinsCST;
	private String cstIPI;
	private String clEnq;
	private String CNPJProd;
	private String cSelo;
	private BigDecimal vBCIPI = BigDecimal.ZERO;
	private BigDecimal pIPI = BigDecimal.ZERO;
	private BigDecimal vIPI = BigDecimal.ZERO;

	private BigDecimal qSelo = BigDecimal.ZERO;
	private String cEnq;
	private BigDecimal vProd = BigDecimal.ZERO;
	
	private String cBenef;
	
	/**
	 * Returned as stored, with no rounding, unlike getValorBruto and getPrecoUnitario.
	 */
	public BigDecimal getvBCICMSST() {
		return vBCICMSST;
	}

	public String getCstICMS() {
		return cstICMS;
	}

	public void setCstICMS(String cstICMS) {
		this.cstICMS = cstICMS;
	}

	public String getConfinsCST() {
		return ConfinsCST;
	}

	public void setConfinsCST(String confinsCST) {
		ConfinsCST = confinsCST;
	}

	public void setvBCICMSST(BigDecimal vBCICMSST) {
		this.vBCICMSST = vBCICMSST;
	}

	public BigDecimal getvBCICMS() {
		return vBCICMS;
	}

	public void setvBCICMS(BigDecimal vBCICMS) {
		this.vBCICMS = vBCICMS;
	}

	public BigDecimal getvICMS() {
		return vICMS;
	}

	public void setvICMS(BigDecimal vICMS) {
		this.vICMS = vICMS;
	}

	public String getCFOPEntrada() {
		return CFOPEntrada;
	}

	public void setCFOPEntrada(String CFOPEntrada) {
		this.CFOPEntrada = CFOPEntrada;
	}

	public String getOrig() {
		return orig;
	}

	public void setOrig(String orig) {
		this.orig = orig;
	}

	public BigDecimal getvICMSST() {
		return vICMSST;
	}

	public void setvICMSST(BigDecimal vICMSST) {
		this.vICMSST = vICMSST;
	}

	public BigDecimal getvIPI() {
		return vIPI;
	}

	public void setvIPI(BigDecimal vIPI) {
		this.vIPI = vIPI;
	}

	public String getCFOP() {
		return CFOP;
	}

	public void setCFOP(String cFOP) {
		CFOP = cFOP;
	}

	/**
	 * Reads cEAN even though the setter is named setcEAN, so the getter and setter names do not
	 * match for this field.
	 */
	public String getCodigoBarras() {
		return cEAN;
	}
	 
	public void setcEAN(String cEAN) {
		this.cEAN = cEAN;
	}

	public BigDecimal getvDesc() {
		return vDesc;
	}

	public void setvDesc(BigDecimal vDesc) {
		this.vDesc = vDesc;
	}

	public BigDecimal getvOutro() {
		return vOutro;
	}

	public void setvOutro(BigDecimal vOutro) {
		this.vOutro = vOutro;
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

	public String getRastro() {
		return rastro;
	}

	public void setRastro(String rastro) {
		this.rastro = rastro;
	}

	public String getnLote() {
		return nLote;
	}

	public void setnLote(String nLote) {
		this.nLote = nLote;
	}

	public String getqLote() {
		return qLote;
	}

	public void setqLote(String qLote) {
		this.qLote = qLote;
	}

	public String getdFab() {
		return dFab;
	}

	public void setdFab(String dFab) {
		this.dFab = dFab;
	}

	public String getdVal() {
		return dVal;
	}

	public void setdVal(String dVal) {
		this.dVal = dVal;
	}

	public String getMed() {
		return med;
	}

	public void setMed(String med) {
		this.med = med;
	}

	public String getcProdANVISA() {
		return cProdANVISA;
	}

	public void setcProdANVISA(String cProdANVISA) {
		this.cProdANVISA = cProdANVISA;
	}

	public String getvPMC() {
		return vPMC;
	}

	public void setvPMC(String vPMC) {
		this.vPMC = vPMC;
	}

	/**
	 * The result is a new BigDecimal and the stored value keeps its full scale. HALF_DOWN rounds
	 * only exact ties toward zero: 10.125 gives 10.12, 10.126 gives 10.13, 10.1 gives 10.10 and
	 * -2.345 gives -2.34. A null stored through setValorBruto makes this call throw
	 * NullPointerException.
	 */
	public BigDecimal getValorBruto() {
		return valorBruto.setScale(2, RoundingMode.HALF_DOWN);
	}

	/**
	 * Stores the value unrounded. Any rounding is applied later, each time getValorBruto is
	 * called.
	 */
	public void setValorBruto(BigDecimal valorBruto) {
		this.valorBruto = valorBruto;
	}

	public String getCEST() {
		return CEST;
	}

	public void setCEST(String cEST) {
		this.CEST = cEST;
	}

	public String getNcm() {
		return ncm;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public String getCProd() {
		return cProd;
	}

	public void setcProd(String cProd) {
		this.cProd = cProd;
	}

	/**
	 * Returns xProd, which is written through setxProd, so the getter and setter names differ for
	 * this field.
	 */
	public String getProduto() {
		return xProd;
	}

	public void setxProd(String xProd) {
		this.xProd = xProd;
	}

	/**
	 * Returns qCom unrounded at whatever scale it was set, unlike the unit price getter.
	 */
	public BigDecimal getQuantidade() {
		return qCom;
	}

	/**
	 * Written by setqCom and read back through getQuantidade.
	 */
	public void setqCom(BigDecimal quantidade) {
		this.qCom = quantidade;
	}

	public String getuCom() {
		return uCom;
	}

	public void setuCom(String uCom) {
		this.uCom = uCom;
	}

	/**
	 * Rounds vUnCom the same way getValorBruto rounds its value. For example, a stored 3.4550
	 * gives 3.45 and 3.4551 gives 3.46. The stored field keeps its precision, so readers that need
	 * more than two places cannot get it through this method. A null passed to setvUnCom makes
	 * this call throw NullPointerException.
	 */
	public BigDecimal getPrecoUnitario() {
		return vUnCom.setScale(2, RoundingMode.HALF_DOWN);
	}

	/**
	 * Stored unrounded and read back only through getPrecoUnitario.
	 */
	public void setvUnCom(BigDecimal precoUnitario) {
		this.vUnCom = precoUnitario;
	}

	public BigDecimal getvBCSTRet() {
		return vBCSTRet;
	}

	public void setvBCSTRet(BigDecimal vBCSTRet) {
		this.vBCSTRet = vBCSTRet;
	}

	public BigDecimal getpST() {
		return pST;
	}

	public void setpST(BigDecimal pST) {
		this.pST = pST;
	}

	public BigDecimal getvICMSSubstituto() {
		return vICMSSubstituto;
	}

	public void setvICMSSubstituto(BigDecimal vICMSSubstituto) {
		this.vICMSSubstituto = vICMSSubstituto;
	}

	public BigDecimal getvICMSSTRet() {
		return vICMSSTRet;
	}

	public void setvICMSSTRet(BigDecimal vICMSSTRet) {
		this.vICMSSTRet = vICMSSTRet;
	}

	public String getcEnq() {
		return cEnq;
	}

	public void setcEnq(String cEnq) {
		this.cEnq = cEnq;
	}

	public String getCstIPI() {
		return cstIPI;
	}

	public void setCstIPI(String cstIPI) {
		this.cstIPI = cstIPI;
	}

	public String getCstPIS() {
		return cstPIS;
	}

	public void setCstPIS(String cstPIS) {
		this.cstPIS = cstPIS;
	}

	public BigDecimal getvBCPIS() {
		return vBCPIS;
	}

	public void setvBCPIS(BigDecimal vBCPIS) {
		this.vBCPIS = vBCPIS;
	}

	public BigDecimal getpPIS() {
		return pPIS;
	}

	public void setpPIS(BigDecimal pPIS) {
		this.pPIS = pPIS;
	}

	public BigDecimal getvPIS() {
		return vPIS;
	}

	public void setvPIS(BigDecimal vPIS) {
		this.vPIS = vPIS;
	}

	public String getCstCOFINS() {
		return cstCOFINS;
	}

	public void setCstCOFINS(String cstCOFINS) {
		this.cstCOFINS = cstCOFINS;
	}

	public BigDecimal getvBCCOFINS() {
		return vBCCOFINS;
	}

	public void setvBCCOFINS(BigDecimal vBCCOFINS) {
		this.vBCCOFINS = vBCCOFINS;
	}

	public BigDecimal getpCOFINS() {
		return pCOFINS;
	}

	public void setpCOFINS(BigDecimal pCOFINS) {
		this.pCOFINS = pCOFINS;
	}

	public BigDecimal getvCOFINS() {
		return vCOFINS;
	}

	public void setvCOFINS(BigDecimal vCOFINS) {
		this.vCOFINS = vCOFINS;
	}

	/**
	 * vTotTrib is stored as given. Nothing here sums it from vICMS, vIPI, vPIS, vCOFINS or any
	 * other amount field.
	 */
	public BigDecimal getvTotTrib() {
		return vTotTrib;
	}

	public void setvTotTrib(BigDecimal vTotTrib) {
		this.vTotTrib = vTotTrib;
	}

	/**
	 * Returns 0 when setModBC was never called.
	 */
	public int getModBC() {
		return modBC;
	}

	public void setModBC(int modBC) {
		this.modBC = modBC;
	}

	public BigDecimal getpICMS() {
		return pICMS;
	}

	public void setpICMS(BigDecimal pICMS) {
		this.pICMS = pICMS;
	}

	/**
	 * Returns 0 when setModBCST was never called.
	 */
	public int getModBCST() {
		return modBCST;
	}

	public void setModBCST(int modBCST) {
		this.modBCST = modBCST;
	}

	public BigDecimal getpMVAST() {
		return pMVAST;
	}

	public void setpMVAST(BigDecimal pMVAST) {
		this.pMVAST = pMVAST;
	}

	public BigDecimal getpICMSST() {
		return pICMSST;
	}

	public void setpICMSST(BigDecimal pICMSST) {
		this.pICMSST = pICMSST;
	}

	public BigDecimal getvBCIPI() {
		return vBCIPI;
	}

	public void setvBCIPI(BigDecimal vBCIPI) {
		this.vBCIPI = vBCIPI;
	}

	public BigDecimal getpIPI() {
		return pIPI;
	}

	public void setpIPI(BigDecimal pIPI) {
		this.pIPI = pIPI;
	}

	public String getCSOSN() {
		return CSOSN;
	}

	public void setCSOSN(String cSOSN) {
		CSOSN = cSOSN;
	}

	/**
	 * qUnid and vUnid are held apart from qCom and vUnCom, and no conversion between the two pairs
	 * happens in this class.
	 */
	public BigDecimal getqUnid() {
		return qUnid;
	}

	public void setqUnid(BigDecimal qUnid) {
		this.qUnid = qUnid;
	}

	public BigDecimal getvUnid() {
		return vUnid;
	}

	public void setvUnid(BigDecimal vUnid) {
		this.vUnid = vUnid;
	}

	public BigDecimal getpRedBC() {
		return pRedBC;
	}

	public void setpRedBC(BigDecimal pRedBC) {
		this.pRedBC = pRedBC;
	}

	public BigDecimal getpRedBCST() {
		return pRedBCST;
	}

	public void setpRedBCST(BigDecimal pRedBCST) {
		this.pRedBCST = pRedBCST;
	}

	public String getClEnq() {
		return clEnq;
	}

	public void setClEnq(String clEnq) {
		this.clEnq = clEnq;
	}

	public String getCNPJProd() {
		return CNPJProd;
	}

	public void setCNPJProd(String cNPJProd) {
		CNPJProd = cNPJProd;
	}

	public String getcSelo() {
		return cSelo;
	}

	public void setcSelo(String cSelo) {
		this.cSelo = cSelo;
	}

	public BigDecimal getqSelo() {
		return qSelo;
	}

	public void setqSelo(BigDecimal qSelo) {
		this.qSelo = qSelo;
	}

	/**
	 * The Efet fields are independent values. The class computes none of them from pRedBC, vBCICMS
	 * or pICMS.
	 */
	public BigDecimal getpRedBCEfet() {
		return pRedBCEfet;
	}

	public void setpRedBCEfet(BigDecimal pRedBCEfet) {
		this.pRedBCEfet = pRedBCEfet;
	}

	public BigDecimal getvBCEfet() {
		return vBCEfet;
	}

	public void setvBCEfet(BigDecimal vBCEfet) {
		this.vBCEfet = vBCEfet;
	}

	public BigDecimal getpICMSEfet() {
		return pICMSEfet;
	}

	public void setpICMSEfet(BigDecimal pICMSEfet) {
		this.pICMSEfet = pICMSEfet;
	}

	public BigDecimal getvICMSEfet() {
		return vICMSEfet;
	}

	public void setvICMSEfet(BigDecimal vICMSEfet) {
		this.vICMSEfet = vICMSEfet;
	}

	/**
	 * vBCFCPSTRet, vFCPSTRet and pFCPSTRet are stored separately. No field here is derived from
	 * the other two.
	 */
	public BigDecimal getvBCFCPSTRet() {
		return vBCFCPSTRet;
	}

	public void setvBCFCPSTRet(BigDecimal vBCFCPSTRet) {
		this.vBCFCPSTRet = vBCFCPSTRet;
	}

	public BigDecimal getvFCPSTRet() {
		return vFCPSTRet;
	}

	public void setvFCPSTRet(BigDecimal vFCPSTRet) {
		this.vFCPSTRet = vFCPSTRet;
	}

	public BigDecimal getpFCPSTRet() {
		return pFCPSTRet;
	}

	public void setpFCPSTRet(BigDecimal pFCPSTRet) {
		this.pFCPSTRet = pFCPSTRet;
	}

	public BigDecimal getvBCSTDest() {
		return vBCSTDest;
	}

	public void setvBCSTDest(BigDecimal vBCSTDest) {
		this.vBCSTDest = vBCSTDest;
	}

	public BigDecimal getvICMSSTDest() {
		return vICMSSTDest;
	}

	public void setvICMSSTDest(BigDecimal vICMSSTDest) {
		this.vICMSSTDest = vICMSSTDest;
	}

	public String getNumitem() {
		return numitem;
	}

	public void setNumitem(String numitem) {
		this.numitem = numitem;
	}

	/**
	 * vProd is stored exactly as set. Nothing here derives it from qCom times vUnCom or checks it
	 * against that product, so for example a quantity of 2 at a unit price of 5.00 does not force
	 * vProd to 10.00.
	 */
	public BigDecimal getvProd() {
		return vProd;
	}

	public void setvProd(BigDecimal vProd) {
		this.vProd = vProd;
	}
	
	
	public String getcBenef() {
		return cBenef;
	}

	/**
	 * Like the other String setters, this stores the reference unchanged, with no trimming or
	 * format check, and accepts null.
	 */
	public void setcBenef(String cBenef) {
		this.cBenef = cBenef;
	}

}
