package schema.lorlanex;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Insumo entrada
 * 
 * <p>Classe Java de ct_InsumoEntrada complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_InsumoEntrada">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="insumoEntrada" type="{http://www.anvisa.gov.br/LORLANEX}ct_Insumo"/>
 *         <element name="quantidadeInsumoEntrada" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         <element name="tipoUnidadeEntrada" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_InsumoEntrada", propOrder = {
    "insumoEntrada",
    "quantidadeInsumoEntrada",
    "tipoUnidadeEntrada"
})
public class CtInsumoEntrada {

    // Nests a CtInsumo, so code, lot and supplier sit inside a child element rather than at this
    // level.
    @XmlElement(required = true)
    protected CtInsumo insumoEntrada;
    // BigDecimal keeps the exact decimal value of xs:decimal.
    @XmlElement(required = true)
    protected BigDecimal quantidadeInsumoEntrada;
    // The unit is free text and is not checked against the quantity.
    @XmlElement(required = true)
    protected String tipoUnidadeEntrada;

    /**
     * Obtem o valor da propriedade insumoEntrada.
     * 
     * @return
     *     possible object is
     *     {@link CtInsumo }
     *     
     */
    public CtInsumo getInsumoEntrada() {
        return insumoEntrada;
    }

    /**
     * Define o valor da propriedade insumoEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link CtInsumo }
     *     
     */
    public void setInsumoEntrada(CtInsumo value) {
        this.insumoEntrada = value;
    }

    /**
     * Obtem o valor da propriedade quantidadeInsumoEntrada.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getQuantidadeInsumoEntrada() {
        return quantidadeInsumoEntrada;
    }

    /**
     * Define o valor da propriedade quantidadeInsumoEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setQuantidadeInsumoEntrada(BigDecimal value) {
        this.quantidadeInsumoEntrada = value;
    }

    /**
     * Obtem o valor da propriedade tipoUnidadeEntrada.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTipoUnidadeEntrada() {
        return tipoUnidadeEntrada;
    }

    /**
     * Define o valor da propriedade tipoUnidadeEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTipoUnidadeEntrada(String value) {
        this.tipoUnidadeEntrada = value;
    }

}
