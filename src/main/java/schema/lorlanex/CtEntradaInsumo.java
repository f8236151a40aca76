package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Dados da entrada de insumo.
 * 
 * <p>Classe Java de ct_EntradaInsumo complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_EntradaInsumo">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="notaFiscalEntradaInsumo" type="{http://www.anvisa.gov.br/LORLANEX}ct_NotaFiscal"/>
 *         <element name="insumoEntrada" type="{http://www.anvisa.gov.br/LORLANEX}ct_InsumoBasicoEntrada" maxOccurs="unbounded"/>
 *         <element name="dataRecebimentoInsumo" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_EntradaInsumo", propOrder = {
    "notaFiscalEntradaInsumo",
    "insumoEntrada",
    "dataRecebimentoInsumo"
})
public class CtEntradaInsumo {

    // The element order in XML follows propOrder: invoice, items, then the receipt date.
    @XmlElement(required = true)
    protected CtNotaFiscal notaFiscalEntradaInsumo;
    // No annotation is needed; field access maps it anyway. It may repeat without limit and has no
    // setter, so items are added through the getter.
    protected List<CtInsumoBasicoEntrada> insumoEntrada;
    // xs:date is kept as XMLGregorianCalendar. Null until set or unmarshalled.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataRecebimentoInsumo;

    /**
     * Obtem o valor da propriedade notaFiscalEntradaInsumo.
     * 
     * @return
     *     possible object is
     *     {@link CtNotaFiscal }
     *     
     */
    public CtNotaFiscal getNotaFiscalEntradaInsumo() {
        return notaFiscalEntradaInsumo;
    }

    /**
     * Define o valor da propriedade notaFiscalEntradaInsumo.
     * 
     * @param value
     *     allowed object is
     *     {@link CtNotaFiscal }
     *     
     */
    public void setNotaFiscalEntradaInsumo(CtNotaFiscal value) {
        this.notaFiscalEntradaInsumo = value;
    }

    /**
     * Gets the value of the insumoEntrada property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the insumoEntrada property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInsumoEntrada().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CtInsumoBasicoEntrada }
     * 
     * 
     */
    public List<CtInsumoBasicoEntrada> getInsumoEntrada() {
        // Created on first access, so the getter never returns null, but the field may stay null
        // until then. The returned list is the live one.
        if (insumoEntrada == null) {
            insumoEntrada = new ArrayList<CtInsumoBasicoEntrada>();
        }
        return this.insumoEntrada;
    }

    /**
     * Obtem o valor da propriedade dataRecebimentoInsumo.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDataRecebimentoInsumo() {
        return dataRecebimentoInsumo;
    }

    /**
     * Define o valor da propriedade dataRecebimentoInsumo.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDataRecebimentoInsumo(XMLGregorianCalendar value) {
        this.dataRecebimentoInsumo = value;
    }

}
