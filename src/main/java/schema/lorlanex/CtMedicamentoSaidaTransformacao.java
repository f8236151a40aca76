package schema.lorlanex;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_MedicamentoSaidaTransformacao complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_MedicamentoSaidaTransformacao", propOrder = {
    "registroMSMedicamento",
    "numeroLoteMedicamento",
    "quantidadeInsumo",
    "unidadeDeMedidaDoInsumo"
})
public class CtMedicamentoSaidaTransformacao {

    // Field access maps each field to the element of its name, in the propOrder sequence. A field
    // added without a propOrder entry stops the JAXB context from building. A null field is
    // omitted when marshalling, despite required.
    @XmlElement(required = true)
    protected String registroMSMedicamento;
    @XmlElement(required = true)
    protected String numeroLoteMedicamento;
    // Unlike the Strings around it, this quantity is a BigDecimal, printed in plain notation with
    // its scale kept: 1.250 is written "1.250".
    @XmlElement(required = true)
    protected BigDecimal quantidadeInsumo;
    // Free text written as set; nothing in this class checks it against the quantity it describes.
    @XmlElement(required = true)
    protected String unidadeDeMedidaDoInsumo;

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
     * Obtem o valor da propriedade quantidadeInsumo.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantidadeInsumo() {
        return quantidadeInsumo;
    }

    /**
     * Define o valor da propriedade quantidadeInsumo.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantidadeInsumo(BigDecimal value) {
        this.quantidadeInsumo = value;
    }

    /**
     * Obtem o valor da propriedade unidadeDeMedidaDoInsumo.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnidadeDeMedidaDoInsumo() {
        return unidadeDeMedidaDoInsumo;
    }

    /**
     * Define o valor da propriedade unidadeDeMedidaDoInsumo.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnidadeDeMedidaDoInsumo(String value) {
        this.unidadeDeMedidaDoInsumo = value;
    }

}
