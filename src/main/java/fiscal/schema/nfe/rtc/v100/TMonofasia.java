/*
 * JAXB binding for an item's monofasia group: four subgroups followed by the item totals
 * vTotIBSMonoItem and vTotCBSMonoItem, written in propOrder order. Each subgroup holds the IBS and
 * CBS values for its case, but the field order differs between subgroups and is fixed by each
 * propOrder, not by the order the setters are called. Every value is a string formatted by the
 * caller, and unset fields or subgroups are omitted from the output.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TMonofasia", propOrder = {"gMonoPadrao", "gMonoReten", "gMonoRet", "gMonoDif", "vTotIBSMonoItem", "vTotCBSMonoItem"})
public class TMonofasia {

    // The four subgroups are independent fields, so any combination of them can be set and all
    // non-null ones are written in declared order.
    @XmlElement(name = "gMonoPadrao")
    protected GMonoPadrao gMonoPadrao;
    @XmlElement(name = "gMonoReten")
    protected GMonoReten gMonoReten;
    @XmlElement(name = "gMonoRet")
    protected GMonoRet gMonoRet;
    @XmlElement(name = "gMonoDif")
    protected GMonoDif gMonoDif;
    // The two totals are set separately and are not derived from the subgroup values, so they hold
    // whatever text the caller sets.
    @XmlElement(name = "vTotIBSMonoItem")
    protected String vTotIBSMonoItem;
    @XmlElement(name = "vTotCBSMonoItem")
    protected String vTotCBSMonoItem;

    public void setGMonoPadrao(GMonoPadrao value) {
        this.gMonoPadrao = value;
    }

    public void setGMonoReten(GMonoReten value) {
        this.gMonoReten = value;
    }

    public void setGMonoRet(GMonoRet value) {
        this.gMonoRet = value;
    }

    public void setGMonoDif(GMonoDif value) {
        this.gMonoDif = value;
    }

    public void setVTotIBSMonoItem(String value) {
        this.vTotIBSMonoItem = value;
    }

    public void setVTotCBSMonoItem(String value) {
        this.vTotCBSMonoItem = value;
    }

    // Order is qBCMono, both adRem values, then both tax values; the empty XmlType name makes this
    // an anonymous type named only by the gMonoPadrao element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"qBCMono", "adRemIBS", "adRemCBS", "vIBSMono", "vCBSMono"})
    public static class GMonoPadrao {

        @XmlElement(name = "qBCMono")
        protected String qBCMono;
        @XmlElement(name = "adRemIBS")
        protected String adRemIBS;
        @XmlElement(name = "adRemCBS")
        protected String adRemCBS;
        @XmlElement(name = "vIBSMono")
        protected String vIBSMono;
        @XmlElement(name = "vCBSMono")
        protected String vCBSMono;

        public void setQBCMono(String value) {
            this.qBCMono = value;
        }

        public void setAdRemIBS(String value) {
            this.adRemIBS = value;
        }

        public void setAdRemCBS(String value) {
            this.adRemCBS = value;
        }

        public void setVIBSMono(String value) {
            this.vIBSMono = value;
        }

        public void setVCBSMono(String value) {
            this.vCBSMono = value;
        }
    }

    // Unlike GMonoPadrao, each adRem value is followed by its own value, IBS before CBS; moving a
    // name in propOrder changes the output order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"qBCMonoReten", "adRemIBSReten", "vIBSMonoReten", "adRemCBSReten", "vCBSMonoReten"})
    public static class GMonoReten {

        @XmlElement(name = "qBCMonoReten")
        protected String qBCMonoReten;
        @XmlElement(name = "adRemIBSReten")
        protected String adRemIBSReten;
        @XmlElement(name = "vIBSMonoReten")
        protected String vIBSMonoReten;
        @XmlElement(name = "adRemCBSReten")
        protected String adRemCBSReten;
        @XmlElement(name = "vCBSMonoReten")
        protected String vCBSMonoReten;

        public void setQBCMonoReten(String value) {
            this.qBCMonoReten = value;
        }

        public void setAdRemIBSReten(String value) {
            this.adRemIBSReten = value;
        }

        public void setVIBSMonoReten(String value) {
            this.vIBSMonoReten = value;
        }

        public void setAdRemCBSReten(String value) {
            this.adRemCBSReten = value;
        }

        public void setVCBSMonoReten(String value) {
            this.vCBSMonoReten = value;
        }
    }

    // Same interleaved shape as GMonoReten with the Ret suffix: quantity base, then the IBS adRem
    // and value, then the CBS adRem and value.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"qBCMonoRet", "adRemIBSRet", "vIBSMonoRet", "adRemCBSRet", "vCBSMonoRet"})
    public static class GMonoRet {

        @XmlElement(name = "qBCMonoRet")
        protected String qBCMonoRet;
        @XmlElement(name = "adRemIBSRet")
        protected String adRemIBSRet;
        @XmlElement(name = "vIBSMonoRet")
        protected String vIBSMonoRet;
        @XmlElement(name = "adRemCBSRet")
        protected String adRemCBSRet;
        @XmlElement(name = "vCBSMonoRet")
        protected String vCBSMonoRet;

        public void setQBCMonoRet(String value) {
            this.qBCMonoRet = value;
        }

        public void setAdRemIBSRet(String value) {
            this.adRemIBSRet = value;
        }

        public void setVIBSMonoRet(String value) {
            this.vIBSMonoRet = value;
        }

        public void setAdRemCBSRet(String value) {
            this.adRemCBSRet = value;
        }

        public void setVCBSMonoRet(String value) {
            this.vCBSMonoRet = value;
        }
    }

    // Has no quantity base; each pDif value is followed by its value, IBS pair first and CBS pair
    // second.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"pDifIBS", "vIBSMonoDif", "pDifCBS", "vCBSMonoDif"})
    public static class GMonoDif {

        @XmlElement(name = "pDifIBS")
        protected String pDifIBS;
        @XmlElement(name = "vIBSMonoDif")
        protected String vIBSMonoDif;
        @XmlElement(name = "pDifCBS")
        protected String pDifCBS;
        @XmlElement(name = "vCBSMonoDif")
        protected String vCBSMonoDif;

        public void setPDifIBS(String value) {
            this.pDifIBS = value;
        }

        public void setVIBSMonoDif(String value) {
            this.vIBSMonoDif = value;
        }

        public void setPDifCBS(String value) {
            this.pDifCBS = value;
        }

        public void setVCBSMonoDif(String value) {
            this.vCBSMonoDif = value;
        }
    }
}
