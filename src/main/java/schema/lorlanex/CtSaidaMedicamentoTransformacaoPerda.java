/*
 * Holds one loss record for JAXB binding: a required motivo string, one
 * CtMedicamentoSaidaTransformacao and a required date. JAXB writes them as child elements in
 * propOrder order. There is no list field, so each getter returns the field as set, which stays
 * null until assigned or unmarshalled.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_SaidaMedicamentoTransformacaoPerda", propOrder = {"motivoPerdaMedicamento", "medicamentoPerda", "dataPerdaMedicamento"})
public class CtSaidaMedicamentoTransformacaoPerda {

    // required = true marks the element as mandatory in the schema JAXB derives. The setters do
    // not reject null, and a null field is simply left out when marshalled.
    @XmlElement(required = true)
    protected String motivoPerdaMedicamento;
    @XmlElement(required = true)
    protected CtMedicamentoSaidaTransformacao medicamentoPerda;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataPerdaMedicamento;

    public String getMotivoPerdaMedicamento() {
        return motivoPerdaMedicamento;
    }

    public void setMotivoPerdaMedicamento(String value) {
        this.motivoPerdaMedicamento = value;
    }

    public CtMedicamentoSaidaTransformacao getMedicamentoPerda() {
        return medicamentoPerda;
    }

    public void setMedicamentoPerda(CtMedicamentoSaidaTransformacao value) {
        this.medicamentoPerda = value;
    }

    public XMLGregorianCalendar getDataPerdaMedicamento() {
        return dataPerdaMedicamento;
    }

    public void setDataPerdaMedicamento(XMLGregorianCalendar value) {
        this.dataPerdaMedicamento = value;
    }

}
