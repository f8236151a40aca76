/*
 * JAXB binding for a location with CNPJ or CPF followed by address fields, written in propOrder
 * order. Setters store values as given, and null fields are left out of the output.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TLocal", propOrder = {"CNPJ", "CPF", "xLgr", "nro", "xCpl", "xBairro", "cMun", "xMun", "UF", "CEP"})
public class TLocal {

    // CNPJ and CPF are separate fields with nothing here linking them; whichever are non-null are
    // written, CNPJ first.
    @XmlElement(name = "CNPJ")
    protected String CNPJ;
    @XmlElement(name = "CPF")
    protected String CPF;
    @XmlElement(name = "xLgr")
    protected String xLgr;
    @XmlElement(name = "nro")
    protected String nro;
    @XmlElement(name = "xCpl")
    protected String xCpl;
    @XmlElement(name = "xBairro")
    protected String xBairro;
    @XmlElement(name = "cMun")
    protected String cMun;
    @XmlElement(name = "xMun")
    protected String xMun;
    // UF uses TUf, the same enum type as TEndereco.
    @XmlElement(name = "UF")
    protected TUf UF;
    @XmlElement(name = "CEP")
    protected String CEP;

    public void setCNPJ(String value) {
        this.CNPJ = value;
    }

    public void setCPF(String value) {
        this.CPF = value;
    }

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

    public void setUF(TUf value) {
        this.UF = value;
    }

    public void setCEP(String value) {
        this.CEP = value;
    }
}
