/*
 * JAXB binding for four contact strings written in propOrder order; setters store each value as
 * given, without checks.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TInfRespTec", propOrder = {"CNPJ", "xContato", "email", "fone"})
public class TInfRespTec {

    // CNPJ as a string keeps leading zeros and any punctuation the caller leaves in; nothing here
    // strips them.
    @XmlElement(name = "CNPJ")
    protected String CNPJ;
    @XmlElement(name = "xContato")
    protected String xContato;
    @XmlElement(name = "email")
    protected String email;
    @XmlElement(name = "fone")
    protected String fone;

    public void setCNPJ(String value) {
        this.CNPJ = value;
    }

    public void setXContato(String value) {
        this.xContato = value;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public void setFone(String value) {
        this.fone = value;
    }
}
