package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Insumos validados
 * 
 * <p>Classe Java de ct_Insumo complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_Insumo">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="codigoInsumo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="numeroLoteInsumo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="insumoCNPJFornecedor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_Insumo", propOrder = {
    "codigoInsumo",
    "numeroLoteInsumo",
    "insumoCNPJFornecedor"
})
public class CtInsumo {

    // All three elements are required in the schema. The setters do not enforce it.
    @XmlElement(required = true)
    protected String codigoInsumo;
    @XmlElement(required = true)
    protected String numeroLoteInsumo;
    // The CNPJ is kept as text, so leading zeros are preserved. No format check is done here.
    @XmlElement(required = true)
    protected String insumoCNPJFornecedor;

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

}
