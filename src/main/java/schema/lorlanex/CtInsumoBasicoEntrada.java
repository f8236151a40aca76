package schema.lorlanex;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Informacoes do insumo com o numero de sua respectiva classe terapeutica.
 * 
 * <p>Classe Java de ct_InsumoBasicoEntrada complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_InsumoBasicoEntrada">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="classeTerapeutica" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
@XmlType(name = "ct_InsumoBasicoEntrada", propOrder = {
    "classeTerapeutica",
    "codigoInsumo",
    "numeroLoteInsumo",
    "insumoCNPJFornecedor",
    "quantidadeInsumo",
    "tipoUnidade"
})
public class CtInsumoBasicoEntrada {

    // classeTerapeutica comes first in the XML, before the fields shared with CtInsumoBasico.
    // propOrder fixes this order.
    @XmlElement(required = true)
    protected String classeTerapeutica;
    // All six elements are required in the schema. The setters still accept null.
    @XmlElement(required = true)
    protected String codigoInsumo;
    @XmlElement(required = true)
    protected String numeroLoteInsumo;
    // Kept as text, so leading zeros are preserved. No format check is done here.
    @XmlElement(required = true)
    protected String insumoCNPJFornecedor;
    // BigDecimal keeps the exact decimal value of xs:decimal.
    @XmlElement(required = true)
    protected BigDecimal quantidadeInsumo;
    // The unit is free text and is not checked against the quantity.
    @XmlElement(required = true)
    protected String tipoUnidade;

    /**
     * Obtem o valor da propriedade classeTerapeutica.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClasseTerapeutica() {
        return classeTerapeutica;
    }

    /**
     * Define o valor da propriedade classeTerapeutica.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClasseTerapeutica(String value) {
        this.classeTerapeutica = value;
    }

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
