/*
 * Maps a prescriber's name and professional registration details to XML through JAXB field access.
 * It is used by sale records such as CtSaidaInsumoVenda, and the four required string elements are
 * written in the listed order.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_Prescritor", propOrder = {
    "nomePrescritor",
    "numeroRegistroProfissional",
    "conselhoProfissional",
    "ufConselho"
})
public class CtPrescritor {

    // All four values are unchecked strings: the setters store them as given, null included.
    @XmlElement(required = true)
    protected String nomePrescritor;
    @XmlElement(required = true)
    protected String numeroRegistroProfissional;
    @XmlElement(required = true)
    protected String conselhoProfissional;
    // The XML element is named UFConselho, not after the field, and the accessors follow that
    // spelling. Renaming the field leaves the XML unchanged, while editing the name attribute
    // changes the wire format.
    @XmlElement(name = "UFConselho", required = true)
    protected String ufConselho;

    public String getNomePrescritor() {
        return nomePrescritor;
    }

    public void setNomePrescritor(String value) {
        this.nomePrescritor = value;
    }

    public String getNumeroRegistroProfissional() {
        return numeroRegistroProfissional;
    }

    public void setNumeroRegistroProfissional(String value) {
        this.numeroRegistroProfissional = value;
    }

    public String getConselhoProfissional() {
        return conselhoProfissional;
    }

    public void setConselhoProfissional(String value) {
        this.conselhoProfissional = value;
    }

    public String getUFConselho() {
        return ufConselho;
    }

    public void setUFConselho(String value) {
        this.ufConselho = value;
    }

}
