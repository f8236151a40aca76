/*
 * JAXB binding for an item's IPI group: cEnq followed by IPITrib and IPINT, each settable on its
 * own. Null fields are not written, so which subgroup the caller sets decides which element
 * appears in the output. All values are strings, formatted by the caller.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIpi", propOrder = {"cEnq", "IPITrib", "IPINT"})
public class TIpi {

    @XmlElement(name = "cEnq")
    protected String cEnq;
    @XmlElement(name = "IPITrib")
    protected IPITrib IPITrib;
    @XmlElement(name = "IPINT")
    protected IPINT IPINT;

    public void setCEnq(String value) {
        this.cEnq = value;
    }

    public void setIPITrib(IPITrib value) {
        this.IPITrib = value;
    }

    public void setIPINT(IPINT value) {
        this.IPINT = value;
    }

    // Fields left null are skipped, so an IPITrib with vBC and pIPI set but qUnid and vUnid unset
    // writes only the first pair, plus CST and vIPI if set.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"CST", "vBC", "pIPI", "qUnid", "vUnid", "vIPI"})
    public static class IPITrib {

        @XmlElement(name = "CST")
        protected String CST;
        @XmlElement(name = "vBC")
        protected String vBC;
        @XmlElement(name = "pIPI")
        protected String pIPI;
        @XmlElement(name = "qUnid")
        protected String qUnid;
        @XmlElement(name = "vUnid")
        protected String vUnid;
        @XmlElement(name = "vIPI")
        protected String vIPI;

        public void setCST(String value) {
            this.CST = value;
        }

        public void setVBC(String value) {
            this.vBC = value;
        }

        public void setPIPI(String value) {
            this.pIPI = value;
        }

        public void setQUnid(String value) {
            this.qUnid = value;
        }

        public void setVUnid(String value) {
            this.vUnid = value;
        }

        public void setVIPI(String value) {
            this.vIPI = value;
        }
    }

    // Holds only CST; nothing in TIpi clears IPITrib when this is set, so setting both on one TIpi
    // writes both elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"CST"})
    public static class IPINT {

        @XmlElement(name = "CST")
        protected String CST;

        public void setCST(String value) {
            this.CST = value;
        }
    }
}
