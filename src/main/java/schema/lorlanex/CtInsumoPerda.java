package schema.lorlanex;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, each element takes its field's name, and propOrder fixes the output order. A
 * new field must also be listed in propOrder, or the JAXB context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_InsumoPerda", propOrder = {
    "insumoPerda",
    "quantidadeInsumoPerda",
    "tipoUnidadePerda"
})
public class CtInsumoPerda {

    // required is not checked when marshalling: a null field is simply left out of the output.
    @XmlElement(required = true)
    protected CtInsumo insumoPerda;
    // Written in plain notation with its scale kept, so 2.50 appears as "2.50", not "2.5".
    @XmlElement(required = true)
    protected BigDecimal quantidadeInsumoPerda;
    @XmlElement(required = true)
    protected String tipoUnidadePerda;

    /**
     * Obt√©m o valor da propriedade insumoPerda.
     * 
     * @return
     *     possible object is
     *     {@link CtInsumo }
     *     
     */
    public CtInsumo getInsumoPerda() {
        return insumoPerda;
    }

    /**
     * Define o valor da propriedade insumoPerda.
     * 
     * @param value
     *     allowed object is
     *     {@link CtInsumo }
     *     
     */
    public void setInsumoPerda(CtInsumo value) {
        this.insumoPerda = value;
    }

    /**
     * Obt√©m o valor da propriedade quantidadeInsumoPerda.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantidadeInsumoPerda() {
        return quantidadeInsumoPerda;
    }

    /**
     * Define o valor da propriedade quantidadeInsumoPerda.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantidadeInsumoPerda(BigDecimal value) {
        this.quantidadeInsumoPerda = value;
    }

    /**
     * Obt√©m o valor da propriedade tipoUnidadePerda.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTipoUnidadePerda() {
        return tipoUnidadePerda;
    }

    /**
     * Define o valor da propriedade tipoUnidadePerda.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTipoUnidadePerda(String value) {
        this.tipoUnidadePerda = value;
    }

}
