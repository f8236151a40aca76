package schema.lorlanex;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de ct_InsumoBasico complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_InsumoBasico">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="codigoInsumo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="numeroLoteInsumo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="insumoCNPJFornecedor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="quantidadeInsumo" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         <element name="tipoUnidade" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_InsumoBasico", propOrder = {
    "codigoInsumo",
    "numeroLoteInsumo",
    "insumoCNPJFornecedor",
    "quantidadeInsumo",
    "tipoUnidade"
})
public class CtInsumoBasico {

    // Same first three fields as CtInsumo, plus quantity and unit. Order in XML follows propOrder.
    @XmlElement(required = true)
    protected String codigoInsumo;
    @XmlElement(required = true)
    protected String numeroLoteInsumo;
    // Kept as text, so leading zeros are preserved. No format check is done here.
    @XmlElement(required = true)
    protected String insumoCNPJFornecedor;
    // xs:decimal maps to BigDecimal, so quantities keep their exact decimal digits with no binary
    // rounding.
    @XmlElement(required = true)
    protected BigDecimal quantidadeInsumo;
    // The unit is free text here. Nothing ties it to quantidadeInsumo in this class.
    @XmlElement(required = true)
    protected String tipoUnidade;

    /**
     * Obtem o valor da propriedade codigoInsumo.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCodigoInsumo() {
        return codigoInsumo;
    }

    /**
     * Define o valor da propriedade codigoInsumo.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCodigoInsumo(String value) {
        this.codigoInsumo = value;
    }

    /**
     * Obtem o valor da propriedade numeroLoteInsumo.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumeroLoteInsumo() {
        return numeroLoteInsumo;
    }

    /**
     * Define o valor da propriedade numeroLoteInsumo.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumeroLoteInsumo(String value) {
        this.numeroLoteInsumo = value;
    }

    /**
     * Obtem o valor da propriedade insumoCNPJFornecedor.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInsumoCNPJFornecedor() {
        return insumoCNPJFornecedor;
    }

    /**
     * Define o valor da propriedade insumoCNPJFornecedor.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInsumoCNPJFornecedor(String value) {
        this.insumoCNPJFornecedor = value;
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
     * Obtem o valor da propriedade tipoUnidade.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTipoUnidade() {
        return tipoUnidade;
    }

    /**
     * Define o valor da propriedade tipoUnidade.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTipoUnidade(String value) {
        this.tipoUnidade = value;
    }

}
