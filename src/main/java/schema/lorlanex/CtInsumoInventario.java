package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads and writes the field directly, so the getter and setter play no part in the XML.
 * Renaming the field renames the element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_Insumo_Inventario", propOrder = {
    "insumoEntrada"
})
public class CtInsumoInventario {

	@XmlElement(required = true)
    protected CtInsumoBasicoEntrada insumoEntrada;

    /**
     * Obt√©m o valor da propriedade insumoEntrada.
     * 
     * @return
     *     possible object is
     *     {@link CtInsumoBasicoEntrada }
     *     
     */
    public CtInsumoBasicoEntrada getInsumoEntrada() {
        return insumoEntrada;
    }

    /**
     * Define o valor da propriedade insumoEntrada.
     * 
     * @param value
     *     allowed object is
     *     {@link CtInsumoBasicoEntrada }
     *     
     */
    public void setInsumoEntrada(CtInsumoBasicoEntrada value) {
        this.insumoEntrada = value;
    }

}
