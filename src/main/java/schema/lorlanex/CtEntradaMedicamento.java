package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Dados da entrada de medicamento.
 * 
 * <p>Classe Java de ct_EntradaMedicamento complex type.
 * 
 * <p>O seguinte fragmento do esquema especifica o conteudo esperado contido dentro desta classe.
 * 
 * <pre>{@code
 * <complexType name="ct_EntradaMedicamento">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="notaFiscalEntradaMedicamento" type="{http://www.anvisa.gov.br/LORLANEX}ct_NotaFiscal"/>
 *         <element name="medicamentoEntrada" type="{http://www.anvisa.gov.br/LORLANEX}ct_MedicamentoEntrada" maxOccurs="unbounded"/>
 *         <element name="dataRecebimentoMedicamento" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_EntradaMedicamento", propOrder = {
    "notaFiscalEntradaMedicamento",
    "medicamentoEntrada",
    "dataRecebimentoMedicamento"
})
public class CtEntradaMedicamento {

    // The element order in XML follows propOrder: invoice, items, then the receipt date.
    @XmlElement(required = true)
    protected CtNotaFiscal notaFiscalEntradaMedicamento;
    // Repeating element with no setter. Fill it through getMedicamentoEntrada.
    protected List<CtMedicamentoEntrada> medicamentoEntrada;
    // Kept as plain text because the schema types it as xs:string. No date parsing or check
    // happens here, unlike the insumo entry, which uses XMLGregorianCalendar.
    @XmlElement(required = true)
    protected String dataRecebimentoMedicamento;

    /**
     * Obtem o valor da propriedade notaFiscalEntradaMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link CtNotaFiscal }
     *     
     */
    public CtNotaFiscal getNotaFiscalEntradaMedicamento() {
        return notaFiscalEntradaMedicamento;
    }

    /**
     * Define o valor da propriedade notaFiscalEntradaMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link CtNotaFiscal }
     *     
     */
    public void setNotaFiscalEntradaMedicamento(CtNotaFiscal value) {
        this.notaFiscalEntradaMedicamento = value;
    }

    /**
     * Gets the value of the medicamentoEntrada property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the medicamentoEntrada property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMedicamentoEntrada().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CtMedicamentoEntrada }
     * 
     * 
     */
    public List<CtMedicamentoEntrada> getMedicamentoEntrada() {
        // Created on first access, so the getter never returns null. Changes to the returned list
        // change this object.
        if (medicamentoEntrada == null) {
            medicamentoEntrada = new ArrayList<CtMedicamentoEntrada>();
        }
        return this.medicamentoEntrada;
    }

    /**
     * Obtem o valor da propriedade dataRecebimentoMedicamento.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDataRecebimentoMedicamento() {
        return dataRecebimentoMedicamento;
    }

    /**
     * Define o valor da propriedade dataRecebimentoMedicamento.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDataRecebimentoMedicamento(String value) {
        this.dataRecebimentoMedicamento = value;
    }

}
