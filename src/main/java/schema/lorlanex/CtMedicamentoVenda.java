package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_MedicamentoVenda complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_MedicamentoVenda", propOrder = {
    "usoProlongado",
    "registroMSMedicamento",
    "numeroLoteMedicamento",
    "quantidadeMedicamento",
    "unidadeMedidaMedicamento"
})
public class CtMedicamentoVenda {

    // Every field is a String and is written exactly as set. No numeric or format check happens in
    // this class, so the caller must supply values in the form the receiver expects. A null field
    // is omitted when marshalling, since required is only a schema marker. usoProlongado comes
    // first in propOrder, ahead of the product fields, as in CtInsumoVendaAoConsumidor.
    @XmlElement(required = true)
    protected String usoProlongado;
    @XmlElement(required = true)
    protected String registroMSMedicamento;
    @XmlElement(required = true)
    protected String numeroLoteMedicamento;
    // The quantity is text here, while CtMedicamentoTransformacao uses a BigInteger. A value such
    // as "2.0" is accepted here but could not be read into that type.
    @XmlElement(required = true)
    protected String quantidadeMedicamento;
    @XmlElement(required = true)
    protected String unidadeMedidaMedicamento;

    /**
     * Obtem o valor da propriedade usoProlongado.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsoProlongado() {
        return usoProlongado;
    }

    /**
     * Define o valor da propriedade usoProlongado.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsoProlongado(String value) {
        this.usoProlongado = value;
    }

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
