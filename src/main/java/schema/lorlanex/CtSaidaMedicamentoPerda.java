/*
 * Maps one loss record for a medicine to XML through JAXB field access: a reason string, a single
 * CtMedicamento and a date, all required and written in the listed order.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_SaidaMedicamentoPerda", propOrder = {
    "motivoPerdaMedicamento",
    "medicamentoPerda",
    "dataPerdaMedicamento"
})
public class CtSaidaMedicamentoPerda {

    @XmlElement(required = true)
    protected String motivoPerdaMedicamento;
    // Holds a single medicine, so each lost medicine needs its own record in the Medicamentos loss
    // list.
    @XmlElement(required = true)
    protected CtMedicamento medicamentoPerda;
    // The date is a string, so it is written verbatim with no calendar parsing, unlike the
    // XMLGregorianCalendar date in CtSaidaInsumoPerda.
    @XmlElement(required = true)
    protected String dataPerdaMedicamento;

    public String getMotivoPerdaMedicamento() {
        return motivoPerdaMedicamento;
    }

    public void setMotivoPerdaMedicamento(String value) {
        this.motivoPerdaMedicamento = value;
    }

    public CtMedicamento getMedicamentoPerda() {
        return medicamentoPerda;
    }

    public void setMedicamentoPerda(CtMedicamento value) {
        this.medicamentoPerda = value;
    }

    public String getDataPerdaMedicamento() {
        return dataPerdaMedicamento;
    }

    public void setDataPerdaMedicamento(String value) {
        this.dataPerdaMedicamento = value;
    }

}
