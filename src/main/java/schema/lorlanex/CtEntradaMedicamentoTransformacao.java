package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Dados da entrada de medicamento por transformacao.
 * 
 * <p>Classe Java de ct_EntradaMedicamentoTransformacao complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_EntradaMedicamentoTransformacao">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="medicamentoTransformacaoEntrada" type="{http://www.anvisa.gov.br/LORLANEX}ct_MedicamentoTransformacao" maxOccurs="unbounded"/>
 *         <element name="dataTransformacaoEntrada" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_EntradaMedicamentoTransformacao", propOrder = {
    "medicamentoTransformacaoEntrada",
    "dataTransformacaoEntrada"
})
public class CtEntradaMedicamentoTransformacao {

    // Repeating element with no setter. Add items through the getter.
    protected List<CtMedicamentoTransformacao> medicamentoTransformacaoEntrada;
    // xs:date is kept as XMLGregorianCalendar. Setters accept null despite required.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataTransformacaoEntrada;

    /**
     * Gets the value of the medicamentoTransformacaoEntrada property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the medicamentoTransformacaoEntrada property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMedicamentoTransformacaoEntrada().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CtMedicamentoTransformacao }
     * 
     * 
     */
    public List<CtMedicamentoTransformacao> getMedicamentoTransformacaoEntrada() {
        // Created on first access, so the getter never returns null. Changes to the returned list
        // change this object.
        if (medicamentoTransformacaoEntrada == null) {
            medicamentoTransformacaoEntrada = new ArrayList<CtMedicamentoTransformacao>();
        }
        return this.medicamentoTransformacaoEntrada;
    }

    /**
     * Obtem o valor da propriedade dataTransformacaoEntrada.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDataTransformacaoEntrada() {
        return dataTransformacaoEntrada;
    }

    /**
     * Define o valor da propriedade dataTransformacaoEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDataTransformacaoEntrada(XMLGregorianCalendar value) {
        this.dataTransformacaoEntrada = value;
    }

}
