/*
 * JAXB binding for the emitter address: string fields plus a TUfEmi for UF, written in propOrder
 * order whatever order the setters run. Setters store values as given, with no trimming or length
 * check, so any layout limits have to be applied before the values are set.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEnderEmi", propOrder = {"xLgr", "nro", "xCpl", "xBairro", "cMun", "xMun", "UF", "CEP", "cPais", "xPais", "fone"})
public class TEnderEmi {

    @XmlElement(name = "xLgr")
    protected String xLgr;
    @XmlElement(name = "nro")
    protected String nro;
    @XmlElement(name = "xCpl")
    protected String xCpl;
    @XmlElement(name = "xBairro")
    protected String xBairro;
    // cMun, CEP and cPais are strings, so a value such as "0123" keeps its leading zero on output.
    @XmlElement(name = "cMun")
    protected String cMun;
    @XmlElement(name = "xMun")
    protected String xMun;
    // UF is typed TUfEmi here, while TEndereco and TLocal use TUf, so this address only accepts
    // the constants of TUfEmi.
    @XmlElement(name = "UF")
    protected TUfEmi UF;
    @XmlElement(name = "CEP")
    protected String CEP;
    @XmlElement(name = "cPais")
    protected String cPais;
    @XmlElement(name = "xPais")
    protected String xPais;
    // Null fields are omitted when marshalling, so leaving fone unset drops the element
    // altogether.
    @XmlElement(name = "fone")
    protected String fone;

    public void setXLgr(String value) {
        this.xLgr = value;
    }

    public void setNro(String value) {
        this.nro = value;
    }

    public void setXCpl(String value) {
        this.xCpl = value;
    }

    public void setXBairro(String value) {
        this.xBairro = value;
    }

    public void setCMun(String value) {
        this.cMun = value;
    }

    public void setXMun(String value) {
        this.xMun = value;
    }

    public void setUF(TUfEmi value) {
        this.UF = value;
    }

    public void setCEP(String value) {
        this.CEP = value;
    }

    public void setCPais(String value) {
        this.cPais = value;
    }

    public void setXPais(String value) {
        this.xPais = value;
    }

    public void setFone(String value) {
        this.fone = value;
    }
}
