/*
 * Carries the fields of one SEFAZ response as a plain mutable bean with no logic of its own.
 * Callers fill it through setters and read it back through getters. No check ties the autorizado
 * flag to cStar or xMotivo, so the code that fills the object must keep them consistent.
 */
package fiscal.nfe;

import java.sql.Timestamp;

public class ListRespostaSefaz {

    private boolean autorizado;

    private String tbAmb;

    private String verAplic;

    private String chNfe;

    /**
     * Declared with the fully qualified type even though java.sql.Timestamp is imported, and its
     * accessors use the same type.
     */
    private java.sql.Timestamp dhRecbto;

    private String nProt;

    private String digVal;

    private String cStar;

    private String xMotivo;

    private String xmlProc;
    
    private String gZipToXml;
    
    /**
     * A primitive long, so it reads 0 until setNSU is called. The other fields, all objects, stay
     * null until set.
     */
    private long NSU;
    
    private String schema;

    public long getNSU() {
        return NSU;
    }

    public void setNSU(long NSU) {
        this.NSU = NSU;
    }

    
    
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getgZipToXml() {
        return gZipToXml;
    }

    public void setgZipToXml(String gZipToXml) {
        this.gZipToXml = gZipToXml;
    }

    public boolean isAutorizado() {
        return autorizado;
    }

    public void setAutorizado(boolean autorizado) {
        this.autorizado = autorizado;
    }

    

   
    
    

    public String getXmlProc() {
        return xmlProc;
    }

    public void setXmlProc(String xmlProc) {
        this.xmlProc = xmlProc;
    }

    public String getTbAmb() {
        return tbAmb;
    }

    public void setTbAmb(String tbAmb) {
        this.tbAmb = tbAmb;
    }

    public String getVerAplic() {
        return verAplic;
    }

    public void setVerAplic(String verAplic) {
        this.verAplic = verAplic;
    }

    public String getChNfe() {
        return chNfe;
    }

    public void setChNfe(String chNfe) {
        this.chNfe = chNfe;
    }

    public java.sql.Timestamp getDhRecbto() {
        return dhRecbto;
    }

    public void setDhRecbto(java.sql.Timestamp dhRecbto) {
        this.dhRecbto = dhRecbto;
    }

    /**
     * The accessors keep the field's lowercase first letter, as in getnProt, getcStar, getxMotivo
     * and getgZipToXml. Bean tools derive property names from these method names.
     */
    public String getnProt() {
        return nProt;
    }

    public void setnProt(String nProt) {
        this.nProt = nProt;
    }

    public String getDigVal() {
        return digVal;
    }

    public void setDigVal(String digVal) {
        this.digVal = digVal;
    }

    public String getcStar() {
        return cStar;
    }

    public void setcStar(String cStar) {
        this.cStar = cStar;
    }

    public String getxMotivo() {
        return xMotivo;
    }

    public void setxMotivo(String xMotivo) {
        this.xMotivo = xMotivo;
    }

}
