/*
 * Maps a supply transfer record to XML through JAXB field access. It ties a required CtNotaFiscal
 * invoice and a required calendar date to a repeatable list of CtInsumoBasico items, written in
 * that order.
 */
package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_SaidaInsumoTransferencia", propOrder = {
    "notaFiscalTransferenciaInsumo",
    "insumoTransferencia",
    "dataTransferenciaInsumo"
})
public class CtSaidaInsumoTransferencia {

    @XmlElement(required = true)
    protected CtNotaFiscal notaFiscalTransferenciaInsumo;
    // Has no @XmlElement, so the list is optional and its items become repeated
    // insumoTransferencia elements placed between the invoice and the date. An empty list emits no
    // item elements.
    protected List<CtInsumoBasico> insumoTransferencia;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataTransferenciaInsumo;

    public CtNotaFiscal getNotaFiscalTransferenciaInsumo() {
        return notaFiscalTransferenciaInsumo;
    }

    public void setNotaFiscalTransferenciaInsumo(CtNotaFiscal value) {
        this.notaFiscalTransferenciaInsumo = value;
    }

    // Creates the list on first call and returns the live instance. Items are added through it,
    // because no setter exists.
    public List<CtInsumoBasico> getInsumoTransferencia() {
        if (insumoTransferencia == null) {
            insumoTransferencia = new ArrayList<CtInsumoBasico>();
        }
        return this.insumoTransferencia;
    }

    public XMLGregorianCalendar getDataTransferenciaInsumo() {
        return dataTransferenciaInsumo;
    }

    public void setDataTransferenciaInsumo(XMLGregorianCalendar value) {
        this.dataTransferenciaInsumo = value;
    }

}
