package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Comprador, consumidor final ou usuario de substancia controlada.
 * 
 * <p>Classe Java de ct_Comprador complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_Comprador">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="nomeComprador" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="tipoDocumento" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="numeroDocumento" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="orgaoExpedidor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="UFEmissaoDocumento" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_Comprador", propOrder = {
    "nomeComprador",
    "tipoDocumento",
    "numeroDocumento",
    "orgaoExpedidor",
    "ufEmissaoDocumento"
})
public class CtComprador {

    // Field access: JAXB reads and writes the fields directly, so field names must match
    // propOrder. required only shapes the schema; the setters still accept null.
    @XmlElement(required = true)
    protected String nomeComprador;
    @XmlElement(required = true)
    protected String tipoDocumento;
    @XmlElement(required = true)
    protected String numeroDocumento;
    @XmlElement(required = true)
    protected String orgaoExpedidor;
    // The XML name is UFEmissaoDocumento, while propOrder refers to the Java field name
    // ufEmissaoDocumento. The accessors use the upper-case form.
    @XmlElement(name = "UFEmissaoDocumento", required = true)
    protected String ufEmissaoDocumento;

    /**
     * Obtem o valor da propriedade nomeComprador.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNomeComprador() {
        // Null until set or unmarshalled.
        return nomeComprador;
    }

    /**
     * Define o valor da propriedade nomeComprador.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNomeComprador(String value) {
        this.nomeComprador = value;
    }

    /**
     * Obtem o valor da propriedade tipoDocumento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTipoDocumento() {
        return tipoDocumento;
    }

    /**
     * Define o valor da propriedade tipoDocumento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTipoDocumento(String value) {
        this.tipoDocumento = value;
    }

    /**
     * Obtem o valor da propriedade numeroDocumento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    /**
     * Define o valor da propriedade numeroDocumento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumeroDocumento(String value) {
        this.numeroDocumento = value;
    }

    /**
     * Obtem o valor da propriedade orgaoExpedidor.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrgaoExpedidor() {
        return orgaoExpedidor;
    }

    /**
     * Define o valor da propriedade orgaoExpedidor.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrgaoExpedidor(String value) {
        this.orgaoExpedidor = value;
    }

    /**
     * Obtem o valor da propriedade ufEmissaoDocumento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUFEmissaoDocumento() {
        // Returns the field mapped to the UFEmissaoDocumento element.
        return ufEmissaoDocumento;
    }

    /**
     * Define o valor da propriedade ufEmissaoDocumento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUFEmissaoDocumento(String value) {
        this.ufEmissaoDocumento = value;
    }

}
