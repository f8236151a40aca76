package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a CtInsumoBasico, while CtInsumoInventario holds a CtInsumoBasicoEntrada under the same
 * element name, so the two wrappers are not interchangeable.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_InsumosEntrada", propOrder = {
    "insumoEntrada"
})
public class CtInsumosEntrada {

    @XmlElement(required = true)
    protected CtInsumoBasico insumoEntrada;

    /**
     * Obt√©m o valor da propriedade insumoEntrada.
     * 
     * @return
     *     possible object is
     *     {@link CtInsumoBasico }
     *     
     */
    public CtInsumoBasico getInsumoEntrada() {
        return insumoEntrada;
    }

    /**
     * Define o valor da propriedade insumoEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link CtInsumoBasico }
     *     
     */
    public void setInsumoEntrada(CtInsumoBasico value) {
        this.insumoEntrada = value;
    }

}
