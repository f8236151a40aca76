/*
 * Describes a vehicle that JAXB writes from the fields in the order placa, UF, RNTC. The plate and
 * RNTC stay free text.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TVeiculo", propOrder = {"placa", "UF", "RNTC"})
public class TVeiculo {

    @XmlElement(name = "placa")
    protected String placa;
    // Typed as TUf rather than TUfEmi, so EX is accepted here. A null value leaves the UF element
    // out.
    @XmlElement(name = "UF")
    protected TUf UF;
    @XmlElement(name = "RNTC")
    protected String RNTC;

    public void setPlaca(String value) {
        this.placa = value;
    }

    public void setUF(TUf value) {
        this.UF = value;
    }

    public void setRNTC(String value) {
        this.RNTC = value;
    }
}
