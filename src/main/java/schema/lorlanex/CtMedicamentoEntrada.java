/*
 * JAXB-bound type whose five text children are written in the propOrder sequence. JAXB reads and
 * writes the fields directly through field access. The class offers setters only, so code in this
 * program fills it and never reads values back through accessors.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_MedicamentoEntrada complex type: medicamento de uma entrada
 * por nota fiscal ou de um inventário.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_MedicamentoEntrada", propOrder = {
    "classeTerapeutica",
    "registroMSMedicamento",
    "numeroLoteMedicamento",
    "quantidadeMedicamento",
    "unidadeMedidaMedicamento"
})
public class CtMedicamentoEntrada {

    // Every field is text written as set; a null field is omitted when marshalling.
    @XmlElement(required = true)
    protected String classeTerapeutica;
    @XmlElement(required = true)
    protected String registroMSMedicamento;
    @XmlElement(required = true)
    protected String numeroLoteMedicamento;
    @XmlElement(required = true)
    protected String quantidadeMedicamento;
    @XmlElement(required = true)
    protected String unidadeMedidaMedicamento;

    // required = true marks the element as mandatory in a schema; these setters still accept null
    // without complaint.
    public void setClasseTerapeutica(String value) {
        this.classeTerapeutica = value;
    }

    public void setRegistroMSMedicamento(String value) {
        this.registroMSMedicamento = value;
    }

    public void setNumeroLoteMedicamento(String value) {
        this.numeroLoteMedicamento = value;
    }

    // The quantity is a String, so it reaches the XML exactly as the caller formatted it, decimal
    // separator included.
    public void setQuantidadeMedicamento(String value) {
        this.quantidadeMedicamento = value;
    }

    public void setUnidadeMedidaMedicamento(String value) {
        this.unidadeMedidaMedicamento = value;
    }
}
