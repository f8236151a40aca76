package schema.lorlanex;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlElement;

/**
 * XStream writes fields directly, does not read the JAXB annotation below, and names this element
 * by the alias.
 */
@XStreamAlias("entradaMedicamentos")
public class CtMedicamentoInventario {

    @XmlElement(required = true)
    protected CtMedicamentoEntrada medicamentoEntrada;

    /**
     * Define o valor da propriedade medicamentoEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link CtMedicamentoEntrada }
     *     
     */
    public void setMedicamentoEntrada(CtMedicamentoEntrada value) {
        this.medicamentoEntrada = value;
    }

}
