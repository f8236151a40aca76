/*
 * Maps one loss record for a supply item to XML through JAXB field access: a reason, a single
 * CtInsumoPerda item, a calendar date and a supplier CNPJ string, all required and written in the
 * listed order.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_SaidaInsumoPerda", propOrder = {
    "motivoPerdaInsumo",
    "substanciaInsumoPerda",
    "dataPerdaInsumo",
    "insumoCNPJFornecedor"
})
public class CtSaidaInsumoPerda {

    @XmlElement(required = true)
    protected String motivoPerdaInsumo;
    // Holds a single object rather than a list, so each record describes one item. Reporting
    // several lost items means adding several records to the Insumos loss list.
    @XmlElement(required = true)
    protected CtInsumoPerda substanciaInsumoPerda;
    // The loss date here is an XMLGregorianCalendar, whereas the medicine loss record keeps its
    // date as plain text.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataPerdaInsumo;
    // The CNPJ is stored as given, with no format or digit check.
    @XmlElement(required = true)
    protected String insumoCNPJFornecedor;

    public String getMotivoPerdaInsumo() {
        return motivoPerdaInsumo;
    }

    public void setMotivoPerdaInsumo(String value) {
        this.motivoPerdaInsumo = value;
    }

    public CtInsumoPerda getSubstanciaInsumoPerda() {
        return substanciaInsumoPerda;
    }

    public void setSubstanciaInsumoPerda(CtInsumoPerda value) {
        this.substanciaInsumoPerda = value;
    }

    public XMLGregorianCalendar getDataPerdaInsumo() {
        return dataPerdaInsumo;
    }

    public void setDataPerdaInsumo(XMLGregorianCalendar value) {
        this.dataPerdaInsumo = value;
    }

    public String getInsumoCNPJFornecedor() {
        return insumoCNPJFornecedor;
    }

    public void setInsumoCNPJFornecedor(String value) {
        this.insumoCNPJFornecedor = value;
    }

}
