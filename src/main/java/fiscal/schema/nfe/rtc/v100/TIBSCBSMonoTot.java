/*
 * JAXB binding for the TIBSCBSMonoTot XML type. It is a totals group with a mandatory vBCIBSCBS
 * value followed by optional gIBS, gCBS, gMono and gEstornoCred subgroups, each a nested class.
 * Field access means the annotated fields, not the accessors, decide element names, and propOrder
 * fixes the output order whatever order the setters are called in. Every amount is held as a
 * String, so no number formatting or rounding happens here; the text is written exactly as set. A
 * null subgroup is left out of the XML, and this class fills in no required field left null.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIBSCBSMonoTot", propOrder = {
    "vbcibscbs",
    "gibs",
    "gcbs",
    "gMono",
    "gEstornoCred"
})
public class TIBSCBSMonoTot {

    // The name attribute restores the XML spelling vBCIBSCBS for the lower-case Java field.
    @XmlElement(name = "vBCIBSCBS", required = true)
    protected String vbcibscbs;
    @XmlElement(name = "gIBS")
    protected TIBSCBSMonoTot.GIBS gibs;
    @XmlElement(name = "gCBS")
    protected TIBSCBSMonoTot.GCBS gcbs;
    // With no @XmlElement, the element name defaults to the field name gMono, matching its
    // propOrder entry; the same holds for gEstornoCred below.
    protected TIBSCBSMonoTot.GMono gMono;
    protected TIBSCBSMonoTot.GEstornoCred gEstornoCred;

    
    // Accessor names follow the XML spelling while the field is lower-case; under field access
    // JAXB does not use them.
    public String getVBCIBSCBS() {
        return vbcibscbs;
    }

    
    // The string is stored as given; any decimal format the XML expects must already be applied by
    // the caller.
    public void setVBCIBSCBS(String value) {
        this.vbcibscbs = value;
    }

    
    public TIBSCBSMonoTot.GIBS getGIBS() {
        return gibs;
    }

    
    public void setGIBS(TIBSCBSMonoTot.GIBS value) {
        this.gibs = value;
    }

    
    public TIBSCBSMonoTot.GCBS getGCBS() {
        return gcbs;
    }

    
    public void setGCBS(TIBSCBSMonoTot.GCBS value) {
        this.gcbs = value;
    }

    
    public TIBSCBSMonoTot.GMono getGMono() {
        return gMono;
    }

    
    public void setGMono(TIBSCBSMonoTot.GMono value) {
        this.gMono = value;
    }

    
    public TIBSCBSMonoTot.GEstornoCred getGEstornoCred() {
        return gEstornoCred;
    }

    
    public void setGEstornoCred(TIBSCBSMonoTot.GEstornoCred value) {
        this.gEstornoCred = value;
    }


    
    // Anonymous type (empty name) bound to the gCBS element, with five mandatory string amounts
    // written in the listed order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "vDif",
        "vDevTrib",
        "vcbs",
        "vCredPres",
        "vCredPresCondSus"
    })
    public static class GCBS {

        @XmlElement(required = true)
        protected String vDif;
        @XmlElement(required = true)
        protected String vDevTrib;
        // Renamed to vCBS; vDif, vDevTrib, vCredPres and vCredPresCondSus keep their field names
        // as element names.
        @XmlElement(name = "vCBS", required = true)
        protected String vcbs;
        @XmlElement(required = true)
        protected String vCredPres;
        @XmlElement(required = true)
        protected String vCredPresCondSus;

        
        public String getVDif() {
            return vDif;
        }

        
        // Same accessor pattern as the outer class; setting a value has no effect on any other
        // field or total.
        public void setVDif(String value) {
            this.vDif = value;
        }

        
        public String getVDevTrib() {
            return vDevTrib;
        }

        
        public void setVDevTrib(String value) {
            this.vDevTrib = value;
        }

        
        public String getVCBS() {
            return vcbs;
        }

        
        public void setVCBS(String value) {
            this.vcbs = value;
        }

        
        public String getVCredPres() {
            return vCredPres;
        }

        
        public void setVCredPres(String value) {
            this.vCredPres = value;
        }

        
        public String getVCredPresCondSus() {
            return vCredPresCondSus;
        }

        
        public void setVCredPresCondSus(String value) {
            this.vCredPresCondSus = value;
        }

    }


    
    // Anonymous type for gEstornoCred, holding two mandatory amounts written as vIBSEstCred and
    // then vCBSEstCred.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "vibsEstCred",
        "vcbsEstCred"
    })
    public static class GEstornoCred {

        @XmlElement(name = "vIBSEstCred", required = true)
        protected String vibsEstCred;
        @XmlElement(name = "vCBSEstCred", required = true)
        protected String vcbsEstCred;

        
        public String getVIBSEstCred() {
            return vibsEstCred;
        }

        
        public void setVIBSEstCred(String value) {
            this.vibsEstCred = value;
        }

        
        public String getVCBSEstCred() {
            return vcbsEstCred;
        }

        
        public void setVCBSEstCred(String value) {
            this.vcbsEstCred = value;
        }

    }


    
    // Anonymous type for gIBS: the gIBSUF subgroup, then the gIBSMun subgroup, then vIBS and the
    // two credit amounts, in that order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "gibsuf",
        "gibsMun",
        "vibs",
        "vCredPres",
        "vCredPresCondSus"
    })
    public static class GIBS {

        // Both nested groups are marked required inside gIBS, even though gIBS itself is optional
        // in the outer type.
        @XmlElement(name = "gIBSUF", required = true)
        protected TIBSCBSMonoTot.GIBS.GIBSUF gibsuf;
        @XmlElement(name = "gIBSMun", required = true)
        protected TIBSCBSMonoTot.GIBS.GIBSMun gibsMun;
        @XmlElement(name = "vIBS", required = true)
        protected String vibs;
        // Without a name attribute, the element takes the field name vCredPres unchanged.
        @XmlElement(required = true)
        protected String vCredPres;
        @XmlElement(required = true)
        protected String vCredPresCondSus;

        
        public TIBSCBSMonoTot.GIBS.GIBSUF getGIBSUF() {
            return gibsuf;
        }

        
        public void setGIBSUF(TIBSCBSMonoTot.GIBS.GIBSUF value) {
            this.gibsuf = value;
        }

        
        public TIBSCBSMonoTot.GIBS.GIBSMun getGIBSMun() {
            return gibsMun;
        }

        
        public void setGIBSMun(TIBSCBSMonoTot.GIBS.GIBSMun value) {
            this.gibsMun = value;
        }

        
        public String getVIBS() {
            return vibs;
        }

        
        public void setVIBS(String value) {
            this.vibs = value;
        }

        
        public String getVCredPres() {
            return vCredPres;
        }

        
        public void setVCredPres(String value) {
            this.vCredPres = value;
        }

        
        public String getVCredPresCondSus() {
            return vCredPresCondSus;
        }

        
        public void setVCredPresCondSus(String value) {
            this.vCredPresCondSus = value;
        }


        
        // Anonymous type for gIBSMun holding vDif, vDevTrib and vIBSMun, all mandatory, in that
        // order.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "vDif",
            "vDevTrib",
            "vibsMun"
        })
        public static class GIBSMun {

            @XmlElement(required = true)
            protected String vDif;
            @XmlElement(required = true)
            protected String vDevTrib;
            @XmlElement(name = "vIBSMun", required = true)
            protected String vibsMun;

            
            public String getVDif() {
                return vDif;
            }

            
            public void setVDif(String value) {
                this.vDif = value;
            }

            
            public String getVDevTrib() {
                return vDevTrib;
            }

            
            public void setVDevTrib(String value) {
                this.vDevTrib = value;
            }

            
            public String getVIBSMun() {
                return vibsMun;
            }

            
            public void setVIBSMun(String value) {
                this.vibsMun = value;
            }

        }


        
        // Same shape as GIBSMun, except that its last element is vIBSUF.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "vDif",
            "vDevTrib",
            "vibsuf"
        })
        public static class GIBSUF {

            @XmlElement(required = true)
            protected String vDif;
            @XmlElement(required = true)
            protected String vDevTrib;
            @XmlElement(name = "vIBSUF", required = true)
            protected String vibsuf;

            
            public String getVDif() {
                return vDif;
            }

            
            public void setVDif(String value) {
                this.vDif = value;
            }

            
            public String getVDevTrib() {
                return vDevTrib;
            }

            
            public void setVDevTrib(String value) {
                this.vDevTrib = value;
            }

            
            public String getVIBSUF() {
                return vibsuf;
            }

            
            public void setVIBSUF(String value) {
                this.vibsuf = value;
            }

        }

    }


    
    // Anonymous type for gMono with six mandatory amounts; every field carries an explicit name
    // because the field names differ in case from the XML element names.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "vibsMono",
        "vcbsMono",
        "vibsMonoReten",
        "vcbsMonoReten",
        "vibsMonoRet",
        "vcbsMonoRet"
    })
    public static class GMono {

        @XmlElement(name = "vIBSMono", required = true)
        protected String vibsMono;
        @XmlElement(name = "vCBSMono", required = true)
        protected String vcbsMono;
        @XmlElement(name = "vIBSMonoReten", required = true)
        protected String vibsMonoReten;
        @XmlElement(name = "vCBSMonoReten", required = true)
        protected String vcbsMonoReten;
        @XmlElement(name = "vIBSMonoRet", required = true)
        protected String vibsMonoRet;
        @XmlElement(name = "vCBSMonoRet", required = true)
        protected String vcbsMonoRet;

        
        public String getVIBSMono() {
            return vibsMono;
        }

        
        public void setVIBSMono(String value) {
            this.vibsMono = value;
        }

        
        public String getVCBSMono() {
            return vcbsMono;
        }

        
        public void setVCBSMono(String value) {
            this.vcbsMono = value;
        }

        
        public String getVIBSMonoReten() {
            return vibsMonoReten;
        }

        
        public void setVIBSMonoReten(String value) {
            this.vibsMonoReten = value;
        }

        
        public String getVCBSMonoReten() {
            return vcbsMonoReten;
        }

        
        public void setVCBSMonoReten(String value) {
            this.vcbsMonoReten = value;
        }

        
        public String getVIBSMonoRet() {
            return vibsMonoRet;
        }

        
        public void setVIBSMonoRet(String value) {
            this.vibsMonoRet = value;
        }

        
        public String getVCBSMonoRet() {
            return vcbsMonoRet;
        }

        
        // This is the last element in gMono's propOrder, so it is written last whichever setter
        // was called first.
        public void setVCBSMonoRet(String value) {
            this.vcbsMonoRet = value;
        }

    }

}
