package schema.lorlanex;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_InsumoVendaAoConsumidor complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_InsumoVendaAoConsumidor", propOrder = {
    "usoProlongado",
    "insumoVendaAoConsumidor",
    "quantidadeDeInsumoPorUnidadeFarmacotecnica",
    "unidadeDeMedidaDoInsumo",
    "unidadeFarmacotecnica",
    "quantidadeDeUnidadesFarmacotecnicas"
})
public class CtInsumoVendaAoConsumidor {

    // Each field maps to the element of the same name, written in the propOrder sequence. Any
    // added field must join propOrder, or the JAXB context will not build. required only marks the
    // element mandatory in a generated schema; a null field is left out when marshalling.
    @XmlElement(required = true)
    protected String usoProlongado;
    @XmlElement(required = true)
    protected CtInsumo insumoVendaAoConsumidor;
    // BigDecimal keeps its scale in the output: 0.500 stays "0.500", and 5E+2 is printed in plain
    // form as "500".
    @XmlElement(required = true)
    protected BigDecimal quantidadeDeInsumoPorUnidadeFarmacotecnica;
    @XmlElement(required = true)
    protected String unidadeDeMedidaDoInsumo;
    // BigInteger, so only whole numbers fit here, and it is printed with no decimal point, unlike
    // the two decimal quantities beside it.
    @XmlElement(required = true)
    protected BigInteger unidadeFarmacotecnica;
    // Decimal, so fractional counts are allowed for this quantity.
    @XmlElement(required = true)
    protected BigDecimal quantidadeDeUnidadesFarmacotecnicas;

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
     * Obtem o valor da propriedade insumoVendaAoConsumidor.
     * 
     * @return
     *     possible object is
     *     {@link CtInsumo }
     *     
     */
    public CtInsumo getInsumoVendaAoConsumidor() {
        return insumoVendaAoConsumidor;
    }

    /**
     * Define o valor da propriedade insumoVendaAoConsumidor.
     * 
     * @param value
     *     allowed object is
     *     {@link CtInsumo }
     *     
     */
    public void setInsumoVendaAoConsumidor(CtInsumo value) {
        this.insumoVendaAoConsumidor = value;
    }

    /**
     * Obtem o valor da propriedade quantidadeDeInsumoPorUnidadeFarmacotecnica.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantidadeDeInsumoPorUnidadeFarmacotecnica() {
        return quantidadeDeInsumoPorUnidadeFarmacotecnica;
    }

    /**
     * Define o valor da propriedade quantidadeDeInsumoPorUnidadeFarmacotecnica.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantidadeDeInsumoPorUnidadeFarmacotecnica(BigDecimal value) {
        this.quantidadeDeInsumoPorUnidadeFarmacotecnica = value;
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

    /**
     * Obtem o valor da propriedade unidadeFarmacotecnica.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getUnidadeFarmacotecnica() {
        return unidadeFarmacotecnica;
    }

    /**
     * Define o valor da propriedade unidadeFarmacotecnica.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setUnidadeFarmacotecnica(BigInteger value) {
        this.unidadeFarmacotecnica = value;
    }

    /**
     * Obtem o valor da propriedade quantidadeDeUnidadesFarmacotecnicas.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantidadeDeUnidadesFarmacotecnicas() {
        return quantidadeDeUnidadesFarmacotecnicas;
    }

    /**
     * Define o valor da propriedade quantidadeDeUnidadesFarmacotecnicas.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantidadeDeUnidadesFarmacotecnicas(BigDecimal value) {
        this.quantidadeDeUnidadesFarmacotecnicas = value;
    }

}
