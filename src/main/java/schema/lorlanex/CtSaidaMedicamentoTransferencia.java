/*
 * Holds one transfer record for JAXB binding. It carries a required CtNotaFiscal, a list of
 * CtMedicamento items and a required date. JAXB writes these as child elements in propOrder order
 * and reads and writes the fields directly (FIELD access), so the getters and setters serve Java
 * callers only.
 */
package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_SaidaMedicamentoTransferencia", propOrder = {"notaFiscalTransferenciaMedicamento", "medicamentoTransferencia", "dataTransferenciaMedicamento"})
public class CtSaidaMedicamentoTransferencia {

    @XmlElement(required = true)
    protected CtNotaFiscal notaFiscalTransferenciaMedicamento;
    // This list has no @XmlElement and no setter. Each item becomes one repeated element, and
    // callers add items through the live list the getter returns.
    protected List<CtMedicamento> medicamentoTransferencia;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataTransferenciaMedicamento;

    public CtNotaFiscal getNotaFiscalTransferenciaMedicamento() {
        return notaFiscalTransferenciaMedicamento;
    }

    public void setNotaFiscalTransferenciaMedicamento(CtNotaFiscal value) {
        this.notaFiscalTransferenciaMedicamento = value;
    }

    public List<CtMedicamento> getMedicamentoTransferencia() {
        // The list is created on first access, so the getter never returns null, even after
        // reading XML with no such elements.
        if (medicamentoTransferencia == null) {
            medicamentoTransferencia = new ArrayList<CtMedicamento>();
        }
        return this.medicamentoTransferencia;
    }

    public XMLGregorianCalendar getDataTransferenciaMedicamento() {
        return dataTransferenciaMedicamento;
    }

    public void setDataTransferenciaMedicamento(XMLGregorianCalendar value) {
        this.dataTransferenciaMedicamento = value;
    }

}
