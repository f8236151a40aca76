/*
 * Mutable holder for one note's C100 values, its participant and its items. Bloco0 reads codPart,
 * part and the items to build the cadastral lines. BlocoC001a165 writes every header field in
 * C100. BlocoC170a197 groups the items into summaries using indEmit, codSit and uf. No setter
 * checks or converts anything: null text becomes an empty field, null amounts are passed to
 * isNullArq, and dates stay as the text given until BlocoC001a165.data formats them.
 */
package financeiro.sped.objeto;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Nota fiscal do periodo (registro C100) com seus itens (C170).
 */
public class NotaFiscal {

    /**
     * Created once and never replaced. getListProd returns this same list, so items are added
     * through the getter and every reader sees the same contents.
     */
    private final ArrayList<Produto> listProd = new ArrayList<>();

    /**
     * A primitive int, written as-is into C100 and 0 until set.
     */
    private int indOper;
    /**
     * A primitive int. A value of 1 makes BlocoC170a197 write item lines, and it is copied into
     * each summary.
     */
    private int indEmit;
    /**
     * Key for the participant map in Bloco0, where the first note with a given code supplies that
     * code's participant.
     */
    private String codPart;
    /**
     * A 0150 line is written only when both this and codPart are set. Its UF is used for summaries
     * when the note's own uf is null.
     */
    private Participante part;
    private String codMod;
    /**
     * Written into C100 and copied into each summary of the note.
     */
    private String codSit;
    private String ser;
    private String numDoc;
    /**
     * Written as-is, and null gives an empty field.
     */
    private String chvNfe;
    /**
     * Either "yyyy-mm-dd..." text or any text whose digits are already in day, month and year
     * order. Other orders keep their digits as written.
     */
    private String dtDoc;
    private String dtES;
    /**
     * Like the other amounts, this is passed to isNullArq when C100 is built, and nothing here
     * sums or checks it.
     */
    private BigDecimal vlDoc;
    /**
     * Text, not a number, so it is written exactly as set.
     */
    private String indPgto;
    private BigDecimal vlDesc;
    private BigDecimal vlAbatNt;
    private BigDecimal vlMerc;
    private String indFrt;
    private BigDecimal vlFrt;
    private BigDecimal vlSeg;
    private BigDecimal vlOutDa;
    private BigDecimal vlBcIcms;
    private BigDecimal vlIcms;
    private BigDecimal vlBcIcmsSt;
    private BigDecimal vlIcmsSt;
    private BigDecimal vlIpi;
    private BigDecimal vlPis;
    private BigDecimal vlCofins;
    private BigDecimal vlPisSt;
    private BigDecimal vlCofinsSt;
    /**
     * Preferred over the participant's UF when summaries are built, and it reaches BlocoE only
     * when substitution tax is positive.
     */
    private String uf;

    public int getIndOper() {
        return indOper;
    }

    public void setIndOper(int indOper) {
        this.indOper = indOper;
    }

    public int getIndEmit() {
        return indEmit;
    }

    public void setIndEmit(int indEmit) {
        this.indEmit = indEmit;
    }

    public String getCodPart() {
        return codPart;
    }

    public void setCodPart(String codPart) {
        this.codPart = codPart;
    }

    public Participante getPart() {
        return part;
    }

    public void setPart(Participante part) {
        this.part = part;
    }

    public String getCodMod() {
        return codMod;
    }

    public void setCodMod(String codMod) {
        this.codMod = codMod;
    }

    public String getCodSit() {
        return codSit;
    }

    public void setCodSit(String codSit) {
        this.codSit = codSit;
    }

    public String getSer() {
        return ser;
    }

    public void setSer(String ser) {
        this.ser = ser;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public void setNumDoc(String numDoc) {
        this.numDoc = numDoc;
    }

    public String getChvNfe() {
        return chvNfe;
    }

    public void setChvNfe(String chvNfe) {
        this.chvNfe = chvNfe;
    }

    public String getDtDoc() {
        return dtDoc;
    }

    public void setDtDoc(String dtDoc) {
        this.dtDoc = dtDoc;
    }

    public String getDtES() {
        return dtES;
    }

    public void setDtES(String dtES) {
        this.dtES = dtES;
    }

    public BigDecimal getVlDoc() {
        return vlDoc;
    }

    public void setVlDoc(BigDecimal vlDoc) {
        this.vlDoc = vlDoc;
    }

    public String getIndPgto() {
        return indPgto;
    }

    public void setIndPgto(String indPgto) {
        this.indPgto = indPgto;
    }

    public BigDecimal getVlDesc() {
        return vlDesc;
    }

    public void setVlDesc(BigDecimal vlDesc) {
        this.vlDesc = vlDesc;
    }

    public BigDecimal getVlAbatNt() {
        return vlAbatNt;
    }

    public void setVlAbatNt(BigDecimal vlAbatNt) {
        this.vlAbatNt = vlAbatNt;
    }

    public BigDecimal getVlMerc() {
        return vlMerc;
    }

    public void setVlMerc(BigDecimal vlMerc) {
        this.vlMerc = vlMerc;
    }

    public String getIndFrt() {
        return indFrt;
    }

    public void setIndFrt(String indFrt) {
        this.indFrt = indFrt;
    }

    public BigDecimal getVlFrt() {
        return vlFrt;
    }

    public void setVlFrt(BigDecimal vlFrt) {
        this.vlFrt = vlFrt;
    }

    public BigDecimal getVlSeg() {
        return vlSeg;
    }

    public void setVlSeg(BigDecimal vlSeg) {
        this.vlSeg = vlSeg;
    }

    public BigDecimal getVlOutDa() {
        return vlOutDa;
    }

    public void setVlOutDa(BigDecimal vlOutDa) {
        this.vlOutDa = vlOutDa;
    }

    public BigDecimal getVlBcIcms() {
        return vlBcIcms;
    }

    public void setVlBcIcms(BigDecimal vlBcIcms) {
        this.vlBcIcms = vlBcIcms;
    }

    public BigDecimal getVlIcms() {
        return vlIcms;
    }

    public void setVlIcms(BigDecimal vlIcms) {
        this.vlIcms = vlIcms;
    }

    public BigDecimal getVlBcIcmsSt() {
        return vlBcIcmsSt;
    }

    public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
        this.vlBcIcmsSt = vlBcIcmsSt;
    }

    public BigDecimal getVlIcmsSt() {
        return vlIcmsSt;
    }

    public void setVlIcmsSt(BigDecimal vlIcmsSt) {
        this.vlIcmsSt = vlIcmsSt;
    }

    public BigDecimal getVlIpi() {
        return vlIpi;
    }

    public void setVlIpi(BigDecimal vlIpi) {
        this.vlIpi = vlIpi;
    }

    public BigDecimal getVlPis() {
        return vlPis;
    }

    public void setVlPis(BigDecimal vlPis) {
        this.vlPis = vlPis;
    }

    public BigDecimal getVlCofins() {
        return vlCofins;
    }

    public void setVlCofins(BigDecimal vlCofins) {
        this.vlCofins = vlCofins;
    }

    public BigDecimal getVlPisSt() {
        return vlPisSt;
    }

    public void setVlPisSt(BigDecimal vlPisSt) {
        this.vlPisSt = vlPisSt;
    }

    public BigDecimal getVlCofinsSt() {
        return vlCofinsSt;
    }

    public void setVlCofinsSt(BigDecimal vlCofinsSt) {
        this.vlCofinsSt = vlCofinsSt;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Produto> getListProd() {
        return listProd;
    }
}
