/*
 * JAXB binding for the IBS/CBS group of an item: a base value, the gIBSUF and gIBSMun subgroups,
 * the vIBS total and the gCBS subgroup. Field access means JAXB reads the fields directly, and
 * propOrder fixes the output order whatever order the setters are called in. Every value is a
 * string stored as given, with no checks, and a null field is left out of the output.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TCIBSNFe", propOrder = {"vBC", "gIBSUF", "gIBSMun", "vIBS", "gCBS"})
public class TCIBSNFe {

    // Because vBC is a string, JAXB writes exactly the text set: "100.00" keeps two decimals while
    // "100" is written without any.
    @XmlElement(name = "vBC")
    protected String vBC;
    @XmlElement(name = "gIBSUF")
    protected GIBSUF gIBSUF;
    @XmlElement(name = "gIBSMun")
    protected GIBSMun gIBSMun;
    @XmlElement(name = "vIBS")
    protected String vIBS;
    @XmlElement(name = "gCBS")
    protected GCBS gCBS;

    public void setVBC(String value) {
        this.vBC = value;
    }

    public void setGIBSUF(GIBSUF value) {
        this.gIBSUF = value;
    }

    public void setGIBSMun(GIBSMun value) {
        this.gIBSMun = value;
    }

    public void setVIBS(String value) {
        this.vIBS = value;
    }

    public void setGCBS(GCBS value) {
        this.gCBS = value;
    }

    // The three subgroups share one shape, a rate, an optional gRed of type TRed and then the
    // value, in that order on output; the empty XmlType name makes each an anonymous type local to
    // its parent element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"pIBSUF", "gRed", "vIBSUF"})
    public static class GIBSUF {

        @XmlElement(name = "pIBSUF")
        protected String pIBSUF;
        @XmlElement(name = "gRed")
        protected TRed gRed;
        @XmlElement(name = "vIBSUF")
        protected String vIBSUF;

        public void setPIBSUF(String value) {
            this.pIBSUF = value;
        }

        public void setGRed(TRed value) {
            this.gRed = value;
        }

        public void setVIBSUF(String value) {
            this.vIBSUF = value;
        }
    }

    // Same layout as GIBSUF with municipal field names; it has its own gRed field, so a reduction
    // set on GIBSUF does not appear here.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"pIBSMun", "gRed", "vIBSMun"})
    public static class GIBSMun {

        @XmlElement(name = "pIBSMun")
        protected String pIBSMun;
        @XmlElement(name = "gRed")
        protected TRed gRed;
        @XmlElement(name = "vIBSMun")
        protected String vIBSMun;

        public void setPIBSMun(String value) {
            this.pIBSMun = value;
        }

        public void setGRed(TRed value) {
            this.gRed = value;
        }

        public void setVIBSMun(String value) {
            this.vIBSMun = value;
        }
    }

    // Same layout again for CBS; nothing here derives vCBS from pCBS and the base, so each value
    // holds whatever text the caller sets.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"pCBS", "gRed", "vCBS"})
    public static class GCBS {

        @XmlElement(name = "pCBS")
        protected String pCBS;
        @XmlElement(name = "gRed")
        protected TRed gRed;
        @XmlElement(name = "vCBS")
        protected String vCBS;

        public void setPCBS(String value) {
            this.pCBS = value;
        }

        public void setGRed(TRed value) {
            this.gRed = value;
        }

        public void setVCBS(String value) {
            this.vCBS = value;
        }
    }
}
