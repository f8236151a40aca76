/*
 * JAXB binding for the TIS XML type, with eight string fields written in propOrder. CSTIS and
 * cClassTribIS are mandatory; vBCIS, pIS, adRemIS, uTrib, qTrib and vIS are optional and left out
 * when null. Under field access the field annotations decide element names, while the accessors
 * only read and write the fields, storing text unchanged.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIS", propOrder = {
    "cstis",
    "cClassTribIS",
    "vbcis",
    "pis",
    "adRemIS",
    "uTrib",
    "qTrib",
    "vis"
})
public class TIS {

    @XmlElement(name = "CSTIS", required = true)
    protected String cstis;
    @XmlElement(required = true)
    protected String cClassTribIS;
    @XmlElement(name = "vBCIS")
    protected String vbcis;
    // The field pis maps to the element pIS, and getPIS follows that spelling.
    @XmlElement(name = "pIS")
    protected String pis;
    // The unannotated adRemIS, uTrib and qTrib use their own field names as element names and are
    // optional.
    protected String adRemIS;
    protected String uTrib;
    protected String qTrib;
    @XmlElement(name = "vIS")
    protected String vis;

    
    public String getCSTIS() {
        return cstis;
    }

    
    public void setCSTIS(String value) {
        this.cstis = value;
    }

    
    public String getCClassTribIS() {
        return cClassTribIS;
    }

    
    public void setCClassTribIS(String value) {
        this.cClassTribIS = value;
    }

    
    public String getVBCIS() {
        return vbcis;
    }

    
    public void setVBCIS(String value) {
        this.vbcis = value;
    }

    
    public String getPIS() {
        return pis;
    }

    
    public void setPIS(String value) {
        this.pis = value;
    }

    
    public String getAdRemIS() {
        return adRemIS;
    }

    
    public void setAdRemIS(String value) {
        this.adRemIS = value;
    }

    
    public String getUTrib() {
        return uTrib;
    }

    
    public void setUTrib(String value) {
        this.uTrib = value;
    }

    
    public String getQTrib() {
        return qTrib;
    }

    
    public void setQTrib(String value) {
        this.qTrib = value;
    }

    
    public String getVIS() {
        return vis;
    }

    
    public void setVIS(String value) {
        this.vis = value;
    }

}
