/*
 * Carries an item's tax classification: CST and cClassTrib as text, plus two optional nested
 * groups, TCIBSNFe and TMonofasia. JAXB marshals all four from the fields in propOrder sequence.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TTribNFe", propOrder = {"CST", "cClassTrib", "gIBSCBS", "gIBSCBSMono"})
public class TTribNFe {

    @XmlElement(name = "CST")
    protected String CST;
    @XmlElement(name = "cClassTrib")
    protected String cClassTrib;
    // A group left null is omitted from the output. If both groups are set, both are written,
    // gIBSCBS first.
    @XmlElement(name = "gIBSCBS")
    protected TCIBSNFe gIBSCBS;
    @XmlElement(name = "gIBSCBSMono")
    protected TMonofasia gIBSCBSMono;

    public void setCST(String value) {
        this.CST = value;
    }

    public void setCClassTrib(String value) {
        this.cClassTrib = value;
    }

    public void setGIBSCBS(TCIBSNFe value) {
        this.gIBSCBS = value;
    }

    public void setGIBSCBSMono(TMonofasia value) {
        this.gIBSCBSMono = value;
    }
}
