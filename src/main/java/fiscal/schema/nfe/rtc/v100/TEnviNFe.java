/*
 * JAXB binding for the batch sent for authorization: idLote, indSinc and a list of NFe, with
 * versao written as an attribute. Elements come out in propOrder order.
 */
package fiscal.schema.nfe.rtc.v100;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEnviNFe", propOrder = {"idLote", "indSinc", "NFe"})
public class TEnviNFe {

    @XmlElement(name = "idLote")
    protected String idLote;
    @XmlElement(name = "indSinc")
    protected String indSinc;
    @XmlElement(name = "NFe")
    protected List<TNFe> NFe;
    @XmlAttribute(name = "versao")
    protected String versao;

    public void setIdLote(String value) {
        this.idLote = value;
    }

    public void setIndSinc(String value) {
        this.indSinc = value;
    }

    // Creates the list on first call and returns the live list, so notes are added through it; a
    // batch that never calls this keeps NFe null and writes no NFe element.
    public List<TNFe> getNFe() {
        if (NFe == null) {
            NFe = new ArrayList<>();
        }
        return NFe;
    }

    public void setVersao(String value) {
        this.versao = value;
    }
}
