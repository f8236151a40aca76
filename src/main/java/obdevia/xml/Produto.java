package obdevia.xml;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entidade que representa os dados detalhados de um item de uma nota fiscal.
 */
public class Produto {
    private String cProd; // Código do produto ( pode ser EAN )
    private String xProd; // Descrição do produto
    /**
     * Every BigDecimal field starts at zero, so an item whose setter never ran reads as 0 rather
     * than null. The setters do not reject null, and a null passed in replaces the zero.
     */
    private BigDecimal qCom = BigDecimal.ZERO; // Quantidade
    private String uCom; // Unidade
    private BigDecimal vUnCom = BigDecimal.ZERO; // Valor unitário
    private String ncm;
    private String CEST;
    private String CFOP;
    private String cEAN; // Código de barras
    private BigDecimal vDesc = BigDecimal.ZERO; // Valor de Desconto
    private BigDecimal vOutro = BigDecimal.ZERO; // Despesas acessórias
    private BigDecimal vFrete = BigDecimal.ZERO; // Valor do frete
    private BigDecimal vSeg = BigDecimal.ZERO; // Valor do seguro
    /**
     * rastro, nLote, qLote, dFab and dVal are plain text. addRastro fills the last four from the
     * first lot only, and their setters can still overwrite them afterwards.
     */
    private String rastro;
    private String nLote;
    private String qLote;
    private String dFab;
    private String dVal;
    /**
     * Lot entries in arrival order. Only addRastro writes here, and getRastros hands out a
     * read-only view rather than a copy.
     */
    private final List<Rastro> rastros = new ArrayList<>();
    private String med;
    private String cProdANVISA;
    private String xMotivoIsencaoAnvisa;
    private String vPMC;
    private String extipi;
    /**
     * NVE codes in arrival order, already trimmed. Duplicates are kept, and only addNve writes
     * here.
     */
    private final List<String> nves = new ArrayList<>();
    private String indEscala;
    private String cnpjFabricante;
    private String cCredPresumido;
    private String orig;
    private String CFOPEntrada;
    private BigDecimal qUnid = BigDecimal.ZERO;
    private BigDecimal vUnid = BigDecimal.ZERO;
    private BigDecimal valorBruto = BigDecimal.ZERO;
    private BigDecimal vTotTrib = BigDecimal.ZERO;
    private String numitem;
    private String cstICMS; // 70 =  Com redução de base de cálculo e cobrança do ICMS por ST
    private String CSOSN; // Código de Situação da Operação no Simples Nacional
    private BigDecimal vICMSST = BigDecimal.ZERO; // Valor do ICMS Subst. Tributária
    private BigDecimal vBCICMSST = BigDecimal.ZERO; // Base de cálculo do ICMS ST da UF destino
    private BigDecimal vBCICMS = BigDecimal.ZERO; // Base de cálculo do ICMS
    private BigDecimal vICMS = BigDecimal.ZERO; // Valor do ICMS
    private BigDecimal vICMSSubstituto = BigDecimal.ZERO; // Valor do ICMS o próprio emitente (substituto tributário)
    private BigDecimal vICMSSTRet = BigDecimal.ZERO; // Valor do ICMS retido anteriormente por substituição tributária
    private BigDecimal pICMSST = BigDecimal.ZERO; // Alíquota aplicável de cálculo do ICMS por substituição tributária
    private BigDecimal pICMS = BigDecimal.ZERO; // Alíquota do ICMS
    private BigDecimal pMVAST = BigDecimal.ZERO; // Percentual da margem de valor Adicionado do ICMS ST
    private BigDecimal pRedBC = BigDecimal.ZERO; // Percentual de redução da BC
    private BigDecimal pRedBCST = BigDecimal.ZERO; // Percentual de redução da BC do ICMS ST
    private BigDecimal vBCSTRet = BigDecimal.ZERO; // Valor da BC do ICMS ST retido anteriormente
    private BigDecimal pST = BigDecimal.ZERO; // Alíquota do ICMS retido anteriormente
    private BigDecimal pRedBCEfet = BigDecimal.ZERO;
    private BigDecimal vBCEfet = BigDecimal.ZERO;
    private BigDecimal pICMSEfet = BigDecimal.ZERO;
    private BigDecimal vICMSEfet = BigDecimal.ZERO;
    private BigDecimal vBCFCPSTRet = BigDecimal.ZERO;
    private BigDecimal vFCPSTRet = BigDecimal.ZERO;
    private BigDecimal vFCPST = BigDecimal.ZERO; // Valor do FCP retido por substituição tributária
    private BigDecimal pFCPSTRet = BigDecimal.ZERO;
    private BigDecimal vBCSTDest = BigDecimal.ZERO;
    private BigDecimal vICMSSTDest = BigDecimal.ZERO;
    /**
     * These are primitive ints, so an unset modality reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    private int modBC; // Modalidade de determinação da BC do ICMS
    private int modBCST; // Modalidade de determinação da BC do ICMS ST
    private String cstPIS;
    private BigDecimal  vBCPIS = BigDecimal.ZERO; // Valor da base de cálculo do PIS
    private BigDecimal  pPIS = BigDecimal.ZERO; // Alíquota do PIS (em percentual)
    private BigDecimal  vPIS = BigDecimal.ZERO; // Valor do PIS
    private String cstCOFINS; // cst 07 = Operação Isenta da Contribuição
    private BigDecimal  vBCCOFINS = BigDecimal.ZERO; // Valor da base de cálculo da COFINS
    private BigDecimal  pCOFINS = BigDecimal.ZERO; // Alíquota do COFINS (em percentual)
    private BigDecimal  vCOFINS = BigDecimal.ZERO; // Valor da COFINS
    /**
     * This is kept separate from cstCOFINS, and setting either one leaves the other untouched.
     */
    private String ConfinsCST; // CST - Consulta NFe
    private String cstIPI;
    private String clEnq; // Classe de enquadramento do IPI para Cigarros e Bebidas
    private String CNPJProd; // CNPJ do Produtor da Mercadoria, quando diferente do emitente. Somente para os casos de exportação direta ou indireta.
    private String cSelo; // Código do selo de controle
    private BigDecimal  vBCIPI = BigDecimal.ZERO; // Valor da BC do IPI
    private BigDecimal  pIPI = BigDecimal.ZERO; // Alíquota do IPI aplicável
    private BigDecimal  vIPI = BigDecimal.ZERO; // Valor do IPI devido
    private BigDecimal  vII = BigDecimal.ZERO; // Valor do II
    private BigDecimal  vIPIDevol = BigDecimal.ZERO;
    private BigDecimal  qSelo = BigDecimal.ZERO; // Quantidade de selo de controle
    private String cEnq; // Código de enquadramento legal do IPI
    private BigDecimal vProd = BigDecimal.ZERO; // Valor total do produto (qCom X vUnCom)
    private String cBenef; // Código de benefício fiscal
    private String cstIbsCbs;
    private String cClassTribIbsCbs;
    private BigDecimal vBcIbsCbs = BigDecimal.ZERO;
    private BigDecimal pIbsUf = BigDecimal.ZERO;
    private BigDecimal vIbsUf = BigDecimal.ZERO;
    private BigDecimal pIbsMun = BigDecimal.ZERO;
    private BigDecimal vIbsMun = BigDecimal.ZERO;
    private BigDecimal vIbs = BigDecimal.ZERO;
    private BigDecimal pCbs = BigDecimal.ZERO;
    private BigDecimal vCbs = BigDecimal.ZERO;
    private BigDecimal vIbsMono = BigDecimal.ZERO;
    private BigDecimal vCbsMono = BigDecimal.ZERO;
    private String cstIs;
    private String cClassTribIs;
    private BigDecimal vBcIs = BigDecimal.ZERO;
    private BigDecimal pIs = BigDecimal.ZERO;
    private BigDecimal pIsEspec = BigDecimal.ZERO;
    private BigDecimal vIs = BigDecimal.ZERO;
    /**
     * Raw XML text for these tax groups, stored as given. Nothing here parses it or keeps it in
     * step with the numeric IBS, CBS and IS fields.
     */
    private String ibsCbsXml;
    private String impostoSeletivoXml;

    /**
     * Valor da base de cálculo do ICMS por substituição tributária (ST) da UF de destino.
     */
    public BigDecimal getvBCICMSST() {
        return vBCICMSST;
    }

    /**
     * Código de Situação Tributária do ICMS
     */
    public String getCstICMS() {
        return cstICMS;
    }

    public void setCstICMS(String cstICMS) {
        this.cstICMS = cstICMS;
    }

    /**
     * CST da COFINS
     */
    public String getConfinsCST() {
        return ConfinsCST;
    }

    public void setConfinsCST(String confinsCST) {
        this.ConfinsCST = confinsCST;
    }

    public void setvBCICMSST(BigDecimal vBCICMSST) {
        this.vBCICMSST = vBCICMSST;
    }

    /**
     * Valor da base de cálculo do ICMS
     */
    public BigDecimal getvBCICMS() {
        return vBCICMS;
    }

    public void setvBCICMS(BigDecimal vBCICMS) {
        this.vBCICMS = vBCICMS;
    }

    /**
     * Valor total do ICMS
     */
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

    /**
     * Valor do ICMS da Substituição
     */
    public BigDecimal getvICMSST() {
        return vICMSST;
    }

    public void setvICMSST(BigDecimal vICMSST) {
        this.vICMSST = vICMSST;
    }

    /**
     * Valor total do IPI
     **/
    public BigDecimal getvIPI() {
        return vIPI;
    }

    public void setvIPI(BigDecimal vIPI) {
        this.vIPI = vIPI;
    }

    /**
     * Código fiscal da operação no qual a nota foi emitida.
     *
     * @return CFOP
     */
    public String getCFOP() {
        return CFOP;
    }

    public void setCFOP(String CFOP) {
        this.CFOP = CFOP;
    }

    /**
     * Código de barras do item
     */
    public String getCodigoBarras() {
        // The getter name differs from the field and setter (cEAN), so bean-style tools will not
        // pair getCodigoBarras with setcEAN.
        return cEAN;
    }

    public void setcEAN(String cEAN) {
        this.cEAN = cEAN;
    }

    /**
     * Valor total do desconto
     */
    public BigDecimal getvDesc() {
        return vDesc;
    }

    public void setvDesc(BigDecimal vDesc) {
        this.vDesc = vDesc;
    }

    /**
     * Valor total de outros valores.
     */
    public BigDecimal getvOutro() {
        return vOutro;
    }

    public void setvOutro(BigDecimal vOutro) {
        this.vOutro = vOutro;
    }

    /**
     * Valor total do frete
     */
    public BigDecimal getvFrete() {
        return vFrete;
    }

    public void setvFrete(BigDecimal vFrete) {
        this.vFrete = vFrete;
    }

    /**
     * Valor total do seguro
     */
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

    public List<Rastro> getRastros() {
        // Callers cannot add or remove through this view, but it reflects later addRastro calls
        // because it wraps the live list.
        return Collections.unmodifiableList(rastros);
    }

    public void addRastro(Rastro novoRastro) {
        // A null entry is ignored, so the list never holds null and the flat lot fields stay as
        // they were.
        if (novoRastro == null) {
            return;
        }
        rastros.add(novoRastro);
        // Only the first lot is mirrored into nLote, qLote, dFab and dVal. A second or later lot
        // goes into the list but leaves those fields as the first one set them.
        if (rastros.size() == 1) {
            setnLote(novoRastro.lote());
            // toPlainString keeps the quantity out of exponent notation, so 1E+2 becomes "100". A
            // null quantity leaves qLote null.
            setqLote(novoRastro.quantidade() == null ? null : novoRastro.quantidade().toPlainString());
            // LocalDate.toString gives the ISO form yyyy-MM-dd. A null date leaves the field null,
            // and the same holds for validade below.
            setdFab(novoRastro.fabricacao() == null ? null : novoRastro.fabricacao().toString());
            setdVal(novoRastro.validade() == null ? null : novoRastro.validade().toString());
        }
    }

    // Medicamentos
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
     * Valor bruto do item, com duas casas decimais.
     *
     * @return Valor bruto do item
     */
    public BigDecimal getValorBruto() {
        // This rounds on every read, and the stored value keeps its full scale. HALF_DOWN sends an
        // exact tie downward: 10.125 reads as 10.12, while 10.1251 reads as 10.13. A null set
        // through setValorBruto makes this throw NullPointerException.
        return valorBruto.setScale(2, RoundingMode.HALF_DOWN);
    }

    public void setValorBruto(BigDecimal valorBruto) {
        this.valorBruto = valorBruto;
    }

    /**
     * Código do CEST
     *
     * @return CEST
     */
    public String getCEST() {
        return CEST;
    }

    public void setCEST(String CEST) {
        this.CEST = CEST;
    }

    /**
     * Código do NCM
     *
     * @return NCM
     */
    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    /**
     * Código de identificação do item dentro da nota fiscal.
     */
    public String getCProd() {
        return cProd;
    }

    public void setcProd(String cProd) {
        this.cProd = cProd;
    }

    /**
     * Nome/Descrição do produto
     */
    public String getProduto() {
        // The getter name differs from the field and setter (xProd), so bean-style tools will not
        // pair getProduto with setxProd.
        return xProd;
    }

    public void setxProd(String xProd) {
        this.xProd = xProd;
    }

    /**
     * Quantidade do produto
     */
    public BigDecimal getQuantidade() {
        // The getter name differs from the field and setter (qCom), so bean-style tools will not
        // pair getQuantidade with setqCom.
        return qCom;
    }

    public void setqCom(BigDecimal qCom) {
        this.qCom = qCom;
    }

    /**
     * Unidade de medida do produto pois pode conter peso, medida, etc
     * <p>
     * Ex: kg, g, KG, cm, pç
     */
    public String getuCom() {
        return uCom;
    }

    public void setuCom(String uCom) {
        this.uCom = uCom;
    }

    /**
     * Preço unitário do produto, com duas casas decimais.
     */
    public BigDecimal getPrecoUnitario() {
        // This uses the same HALF_DOWN rounding as getValorBruto, applied to vUnCom. A four-place
        // price of 3.4550 reads as 3.45, and 3.4551 reads as 3.46. The unrounded unit price has no
        // getter of its own. Quantity times this price need not match vProd: with a quantity of 3
        // and a price of 3.4550, the product is 10.3650, but 3 × 3.45 = 10.35. A null set through
        // setvUnCom makes this throw NullPointerException.
        return vUnCom.setScale(2, RoundingMode.HALF_DOWN);
    }

    public void setvUnCom(BigDecimal vUnCom) {
        this.vUnCom = vUnCom;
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

    public BigDecimal getvTotTrib() {
        return vTotTrib;
    }

    public void setvTotTrib(BigDecimal vTotTrib) {
        this.vTotTrib = vTotTrib;
    }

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

    /**
     * Código da Situação da Operação no Simples Nacional
     */
    public String getCSOSN() {
        return CSOSN;
    }

    public void setCSOSN(String CSOSN) {
        this.CSOSN = CSOSN;
    }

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

    public void setCNPJProd(String CNPJProd) {
        this.CNPJProd = CNPJProd;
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

    public BigDecimal getvFCPST() {
        return vFCPST;
    }

    public void setvFCPST(BigDecimal vFCPST) {
        this.vFCPST = vFCPST;
    }

    public BigDecimal getvII() {
        return vII;
    }

    public void setvII(BigDecimal vII) {
        this.vII = vII;
    }

    public BigDecimal getvIPIDevol() {
        return vIPIDevol;
    }

    public void setvIPIDevol(BigDecimal vIPIDevol) {
        this.vIPIDevol = vIPIDevol;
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

    public BigDecimal getvProd() {
        return vProd;
    }

    public void setvProd(BigDecimal vProd) {
        this.vProd = vProd;
    }

    public String getcBenef() {
        return cBenef;
    }

    public void setcBenef(String cBenef) {
        this.cBenef = cBenef;
    }

    public String getxMotivoIsencaoAnvisa() {
        return xMotivoIsencaoAnvisa;
    }

    public void setxMotivoIsencaoAnvisa(String xMotivoIsencaoAnvisa) {
        this.xMotivoIsencaoAnvisa = xMotivoIsencaoAnvisa;
    }

    public String getExtipi() {
        return extipi;
    }

    public void setExtipi(String extipi) {
        this.extipi = extipi;
    }

    public List<String> getNves() {
        // Read-only view over the live list, so later addNve calls show through it.
        return Collections.unmodifiableList(nves);
    }

    public void addNve(String nve) {
        // Null, empty and whitespace-only codes are dropped. The rest are trimmed before storing,
        // so " 123 " is kept as "123".
        if (nve != null && !nve.isBlank()) {
            nves.add(nve.trim());
        }
    }

    public String getIndEscala() {
        return indEscala;
    }

    public void setIndEscala(String indEscala) {
        this.indEscala = indEscala;
    }

    public String getCnpjFabricante() {
        return cnpjFabricante;
    }

    public void setCnpjFabricante(String cnpjFabricante) {
        this.cnpjFabricante = cnpjFabricante;
    }

    public String getcCredPresumido() {
        return cCredPresumido;
    }

    public void setcCredPresumido(String cCredPresumido) {
        this.cCredPresumido = cCredPresumido;
    }

    public String getCstIbsCbs() { return cstIbsCbs; }
    public void setCstIbsCbs(String valor) { cstIbsCbs = valor; }

    public String getcClassTribIbsCbs() { return cClassTribIbsCbs; }
    public void setcClassTribIbsCbs(String valor) { cClassTribIbsCbs = valor; }

    public BigDecimal getvBcIbsCbs() { return vBcIbsCbs; }
    public void setvBcIbsCbs(BigDecimal valor) { vBcIbsCbs = valor; }

    public BigDecimal getpIbsUf() { return pIbsUf; }
    public void setpIbsUf(BigDecimal valor) { pIbsUf = valor; }

    public BigDecimal getvIbsUf() { return vIbsUf; }
    public void setvIbsUf(BigDecimal valor) { vIbsUf = valor; }

    public BigDecimal getpIbsMun() { return pIbsMun; }
    public void setpIbsMun(BigDecimal valor) { pIbsMun = valor; }

    public BigDecimal getvIbsMun() { return vIbsMun; }
    public void setvIbsMun(BigDecimal valor) { vIbsMun = valor; }

    public BigDecimal getvIbs() { return vIbs; }
    public void setvIbs(BigDecimal valor) { vIbs = valor; }

    public BigDecimal getpCbs() { return pCbs; }
    public void setpCbs(BigDecimal valor) { pCbs = valor; }

    public BigDecimal getvCbs() { return vCbs; }
    public void setvCbs(BigDecimal valor) { vCbs = valor; }

    public BigDecimal getvIbsMono() { return vIbsMono; }
    public void setvIbsMono(BigDecimal valor) { vIbsMono = valor; }

    public BigDecimal getvCbsMono() { return vCbsMono; }
    public void setvCbsMono(BigDecimal valor) { vCbsMono = valor; }

    public String getCstIs() { return cstIs; }
    public void setCstIs(String valor) { cstIs = valor; }

    public String getcClassTribIs() { return cClassTribIs; }
    public void setcClassTribIs(String valor) { cClassTribIs = valor; }

    public BigDecimal getvBcIs() { return vBcIs; }
    public void setvBcIs(BigDecimal valor) { vBcIs = valor; }

    public BigDecimal getpIs() { return pIs; }
    public void setpIs(BigDecimal valor) { pIs = valor; }

    public BigDecimal getpIsEspec() { return pIsEspec; }
    public void setpIsEspec(BigDecimal valor) { pIsEspec = valor; }

    public BigDecimal getvIs() { return vIs; }
    public void setvIs(BigDecimal valor) { vIs = valor; }

    public String getIbsCbsXml() { return ibsCbsXml; }
    public void setIbsCbsXml(String valor) { ibsCbsXml = valor; }

    public String getImpostoSeletivoXml() { return impostoSeletivoXml; }
    public void setImpostoSeletivoXml(String valor) { impostoSeletivoXml = valor; }
}
