package schema.lorlanex;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the inventory message. JAXB names the root element through XmlRootElement and XStream
 * through XStreamAlias. Both give mensagemLORLANEXInventario, but only the JAXB name carries the
 * urn:lorlanex-schema namespace, so the two names must be kept in step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_msgInventario", propOrder = {
    "cabecalho",
    "corpo"
})
@XmlRootElement(name = "mensagemLORLANEXInventario",
		namespace = "urn:lorlanex-schema")
@XStreamAlias("mensagemLORLANEXInventario")
public class CtMsgInventario {

    // propOrder places cabecalho before corpo in the output. A null part is omitted when
    // marshalling rather than rejected.
    @XmlElement(required = true)
    protected Cabecalho cabecalho;
    @XmlElement(required = true)
    protected Corpo corpo;

    /**
     * Obtem o valor da propriedade cabecalho.
     * 
     * @return
     *     possible object is
     *     {@link Cabecalho }
     *     
     */
    public Cabecalho getCabecalho() {
        return cabecalho;
    }

    /**
     * Define o valor da propriedade cabecalho.
     * 
     * @param value
     *     allowed object is
     *     {@link Cabecalho }
     *     
     */
    public void setCabecalho(Cabecalho value) {
        this.cabecalho = value;
    }

    /**
     * Obtem o valor da propriedade corpo.
     * 
     * @return
     *     possible object is
     *     {@link Corpo }
     *     
     */
    public Corpo getCorpo() {
        return corpo;
    }

    /**
     * Define o valor da propriedade corpo.
     * 
     * @param value
     *     allowed object is
     *     {@link Corpo }
     *     
     */
    public void setCorpo(Corpo value) {
        this.corpo = value;
    }


    // Anonymous nested type (empty XmlType name), so a generated schema gives it no named type; it
    // is reachable only through this message.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "cnpjEmissor",
        "cpfTransmissor",
        "data"
    })
    public static class Cabecalho {

        // The document numbers are held as Strings, so leading zeros survive; a numeric type would
        // drop them.
        @XmlElement(required = true)
        protected String cnpjEmissor;
        @XmlElement(required = true)
        protected String cpfTransmissor;
        // Plain text written as set. No date type or formatting applies, so the caller chooses the
        // format.
        @XmlElement(required = true)
        protected String data;

        /**
         * Obtem o valor da propriedade cnpjEmissor.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getCnpjEmissor() {
            return cnpjEmissor;
        }

        /**
         * Define o valor da propriedade cnpjEmissor.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setCnpjEmissor(String value) {
            this.cnpjEmissor = value;
        }

        /**
         * Obtem o valor da propriedade cpfTransmissor.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getCpfTransmissor() {
            return cpfTransmissor;
        }

        /**
         * Define o valor da propriedade cpfTransmissor.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setCpfTransmissor(String value) {
            this.cpfTransmissor = value;
        }

        /**
         * Obtem o valor da propriedade data.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getData() {
            return data;
        }

        /**
         * Define o valor da propriedade data.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setData(String value) {
            this.data = value;
        }

    }


    // Also anonymous; propOrder writes medicamentos before insumos. Both are required by the
    // schema, but a null one is just omitted when marshalling.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "medicamentos",
        "insumos"
    })
    public static class Corpo {

        @XmlElement(required = true)
        protected Medicamentos medicamentos;
        @XmlElement(required = true)
        protected Insumos insumos;

        /**
         * Obtem o valor da propriedade medicamentos.
         * 
         * @return
         *     possible object is
         *     {@link Medicamentos }
         *     
         */
        public Medicamentos getMedicamentos() {
            return medicamentos;
        }

        /**
         * Define o valor da propriedade medicamentos.
         * 
         * @param value
         *     allowed object is
         *     {@link Medicamentos }
         *     
         */
        public void setMedicamentos(Medicamentos value) {
            this.medicamentos = value;
        }

        /**
         * Obtem o valor da propriedade insumos.
         * 
         * @return
         *     possible object is
         *     {@link Insumos }
         *     
         */
        public Insumos getInsumos() {
            return insumos;
        }

        /**
         * Define o valor da propriedade insumos.
         * 
         * @param value
         *     allowed object is
         *     {@link Insumos }
         *     
         */
        public void setInsumos(Insumos value) {
            this.insumos = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "entradaInsumos"
        })
        public static class Insumos {

            // Implicit collection: XStream writes each item as its own entradaInsumos element with
            // no wrapper, matching the JAXB layout.
            @XStreamImplicit(itemFieldName = "entradaInsumos")
            protected List<CtInsumoInventario> entradaInsumos;

            /**
             * Gets the value of the entradaInsumos property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the entradaInsumos property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getEntradaInsumos().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link CtInsumoInventario }
             * 
             * 
             */
            public List<CtInsumoInventario> getEntradaInsumos() {
                // Lazy creation means this getter never returns null, and an empty list marshals
                // to no entradaInsumos elements. JAXB fills the field directly on unmarshal, so a
                // message with no items leaves it null until this getter runs.
                if (entradaInsumos == null) {
                    entradaInsumos = new ArrayList<CtInsumoInventario>();
                }
                return this.entradaInsumos;
            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "entradaMedicamentos"
        })
        public static class Medicamentos {

            // Implicit collection: XStream writes each item straight under medicamentos, named by
            // the item class alias entradaMedicamentos, with no wrapping list element. This
            // matches the JAXB layout.
            @XStreamImplicit
            protected List<CtMedicamentoInventario> entradaMedicamentos;

            /**
             * Gets the value of the entradaMedicamentos property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the entradaMedicamentos property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getEntradaMedicamentos().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link CtMedicamentoInventario }
             * 
             * 
             */
            public List<CtMedicamentoInventario> getEntradaMedicamentos() {
                // After the first call the field holds a list, never null, so an empty inventory
                // writes no entradaMedicamentos entries under either serializer.
                if (entradaMedicamentos == null) {
                    entradaMedicamentos = new ArrayList<CtMedicamentoInventario>();
                }
                return this.entradaMedicamentos;
            }

        }

    }

}
