package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_Medicamento complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_Medicamento", propOrder = {
    "registroMSMedicamento",
    "numeroLoteMedicamento",
    "quantidadeMedicamento",
    "unidadeMedidaMedicamento"
})
public class CtMedicamento {

    // Every field, including the quantity, is a String, so values are written exactly as set. No
    // numeric parsing or formatting happens here; the caller must supply the form the receiver
    // expects.
    @XmlElement(required = true)
    protected String registroMSMedicamento;
    @XmlElement(required = true)
    protected String numeroLoteMedicamento;
    // CtMedicamentoTransformacao holds this element as a BigInteger. Text such as "10.0" fits here
    // but could not be read into that field.
    @XmlElement(required = true)
    protected String quantidadeMedicamento;
    // A null field is omitted when marshalling; required only marks the element mandatory in a
    // generated schema.
    @XmlElement(required = true)
    protected String unidadeMedidaMedicamento;

    /**
     * Obtem o valor da propriedade registroMSMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRegistroMSMedicamento() {
        return registroMSMedicamento;
    }

    /**
     * Define o valor da propriedade registroMSMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRegistroMSMedicamento(String value) {
        this.registroMSMedicamento = value;
    }

    /**
     * Obtem o valor da propriedade numeroLoteMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumeroLoteMedicamento() {
        return numeroLoteMedicamento;
    }

    /**
     * Define o valor da propriedade numeroLoteMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumeroLoteMedicamento(String value) {
        this.numeroLoteMedicamento = value;
    }

    /**
     * Obtem o valor da propriedade quantidadeMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQuantidadeMedicamento() {
        return quantidadeMedicamento;
    }

    /**
     * Define o valor da propriedade quantidadeMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQuantidadeMedicamento(String value) {
        this.quantidadeMedicamento = value;
    }

    /**
     * Obtem o valor da propriedade unidadeMedidaMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnidadeMedidaMedicamento() {
        return unidadeMedidaMedicamento;
    }

    /**
     * Define o valor da propriedade unidadeMedidaMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnidadeMedidaMedicamento(String value) {
        this.unidadeMedidaMedicamento = value;
    }

}
