/*
 * JAXB binding for the TISTot XML type, holding one mandatory vIS amount stored and written as
 * text exactly as set.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TISTot", propOrder = {
    "vis"
})
public class TISTot {

    // Field vis is renamed to the element vIS.
    @XmlElement(name = "vIS", required = true)
    protected String vis;

    
    public String getVIS() {
        return vis;
    }

    
    public void setVIS(String value) {
        this.vis = value;
    }

}
