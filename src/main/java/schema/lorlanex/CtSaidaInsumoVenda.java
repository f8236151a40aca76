/*
 * Maps one consumer sale of supplies to XML through JAXB field access. It combines prescription
 * data, a required CtPrescritor, an optional buyer and patient, a repeatable list of sold items
 * and a sale date, all written in the nine-step propOrder sequence. Callers set the scalar and
 * object fields through setters and add sold items to the list returned by its getter.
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
@XmlType(name = "ct_SaidaInsumoVenda", propOrder = {
    "tipoReceituarioInsumo",
    "numeroNotificacaoInsumo",
    "dataPrescricaoInsumo",
    "prescritorInsumo",
    "usoInsumo",
    "compradorInsumo",
    "pacienteInsumo",
    "substanciaInsumoVendaAoConsumidor",
    "dataVendaInsumo"
})
public class CtSaidaInsumoVenda {

    // Five elements are required: receituario type, notification number, prescription date,
    // prescriber and usage. The strings among them are stored unchecked, and the setters accept
    // null.
    @XmlElement(required = true)
    protected String tipoReceituarioInsumo;
    @XmlElement(required = true)
    protected String numeroNotificacaoInsumo;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataPrescricaoInsumo;
    @XmlElement(required = true)
    protected CtPrescritor prescritorInsumo;
    @XmlElement(required = true)
    protected String usoInsumo;
    // Buyer and patient have no @XmlElement, so they are optional. A null value simply omits that
    // element, while a set value is written between usoInsumo and the item list.
    protected CtComprador compradorInsumo;
    protected CtPaciente pacienteInsumo;
    // A repeatable, optional list filled only through its getter. Each CtInsumoVendaAoConsumidor
    // becomes one substanciaInsumoVendaAoConsumidor element.
    protected List<CtInsumoVendaAoConsumidor> substanciaInsumoVendaAoConsumidor;
    // Always written last, after all sold items, because propOrder places it at the end whatever
    // order the caller sets fields in.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataVendaInsumo;

    public String getTipoReceituarioInsumo() {
        return tipoReceituarioInsumo;
    }

    public void setTipoReceituarioInsumo(String value) {
        this.tipoReceituarioInsumo = value;
    }

    public String getNumeroNotificacaoInsumo() {
        return numeroNotificacaoInsumo;
    }

    public void setNumeroNotificacaoInsumo(String value) {
        this.numeroNotificacaoInsumo = value;
    }

    public XMLGregorianCalendar getDataPrescricaoInsumo() {
        return dataPrescricaoInsumo;
    }

    public void setDataPrescricaoInsumo(XMLGregorianCalendar value) {
        this.dataPrescricaoInsumo = value;
    }

    public CtPrescritor getPrescritorInsumo() {
        return prescritorInsumo;
    }

    public void setPrescritorInsumo(CtPrescritor value) {
        this.prescritorInsumo = value;
    }

    public String getUsoInsumo() {
        return usoInsumo;
    }

    public void setUsoInsumo(String value) {
        this.usoInsumo = value;
    }

    public CtComprador getCompradorInsumo() {
        return compradorInsumo;
    }

    public void setCompradorInsumo(CtComprador value) {
        this.compradorInsumo = value;
    }

    public CtPaciente getPacienteInsumo() {
        return pacienteInsumo;
    }

    public void setPacienteInsumo(CtPaciente value) {
        this.pacienteInsumo = value;
    }

    // Lazily creates and returns the live list, never null. Adding two items here yields two
    // consecutive substanciaInsumoVendaAoConsumidor elements before dataVendaInsumo.
    public List<CtInsumoVendaAoConsumidor> getSubstanciaInsumoVendaAoConsumidor() {
        if (substanciaInsumoVendaAoConsumidor == null) {
            substanciaInsumoVendaAoConsumidor = new ArrayList<CtInsumoVendaAoConsumidor>();
        }
        return this.substanciaInsumoVendaAoConsumidor;
    }

    public XMLGregorianCalendar getDataVendaInsumo() {
        return dataVendaInsumo;
    }

    public void setDataVendaInsumo(XMLGregorianCalendar value) {
        this.dataVendaInsumo = value;
    }

}
