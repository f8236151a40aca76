package schema.lorlanex;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_MedicamentoTransformacao complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_MedicamentoTransformacao", propOrder = {
    "registroMSMedicamento",
    "numeroLoteMedicamento",
    "quantidadeMedicamento",
    "unidadeMedidaMedicamento",
    "quantidadeInsumo",
    "unidadeDeMedidaDoInsumo"
})
public class CtMedicamentoTransformacao {

    // Element names follow the field names, and their order follows propOrder. Adding a field
    // needs a propOrder entry, or the JAXB context will not build. required only marks elements
    // mandatory in a generated schema, and a null field is left out of the output.
    @XmlElement(required = true)
    protected String registroMSMedicamento;
    @XmlElement(required = true)
    protected String numeroLoteMedicamento;
    // A whole-number count, while CtMedicamento and CtMedicamentoVenda hold the same element as a
    // String. Text such as "10.0" cannot be read into this field.
    @XmlElement(required = true)
    protected BigInteger quantidadeMedicamento;
    @XmlElement(required = true)
    protected String unidadeMedidaMedicamento;
    // The ingredient amount may be fractional and keeps its scale: 0.75 is written "0.75", and
    // 7.5E-1 also appears as "0.75".
    @XmlElement(required = true)
    protected BigDecimal quantidadeInsumo;
    // Unit text written as set. It pairs with quantidadeInsumo, as unidadeMedidaMedicamento pairs
    // with quantidadeMedicamento.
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
     * Obtem o valor da propriedade quantidadeMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getQuantidadeMedicamento() {
        return quantidadeMedicamento;
    }

    /**
     * Define o valor da propriedade quantidadeMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setQuantidadeMedicamento(BigInteger value) {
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
