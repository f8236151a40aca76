/*
 * Holds the two rate values of a TRed group for JAXB, which writes them from the fields in the
 * order pRedAliq then pAliqEfet, exactly as the text was set and with no numeric formatting.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRed", propOrder = {"pRedAliq", "pAliqEfet"})
public class TRed {

    @XmlElement(name = "pRedAliq")
    protected String pRedAliq;
    @XmlElement(name = "pAliqEfet")
    protected String pAliqEfet;

    public void setPRedAliq(String value) {
        this.pRedAliq = value;
    }

    public void setPAliqEfet(String value) {
        this.pAliqEfet = value;
    }
}
