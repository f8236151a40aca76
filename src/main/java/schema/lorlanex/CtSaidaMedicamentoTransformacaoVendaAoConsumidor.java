/*
 * Holds one consumer-sale record for JAXB binding. It covers prescription details, an optional
 * comprador and paciente, a list of sale items and the sale date. Fields are bound directly (FIELD
 * access) and written as child elements in propOrder order, so reordering that list changes the
 * XML element order. Both dates are XMLGregorianCalendar, so JAXB converts them to and from the
 * XML Schema lexical date form.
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
@XmlType(name = "ct_SaidaMedicamentoTransformacaoVendaAoConsumidor", propOrder = {"tipoReceituarioMedicamento", "numeroNotificacaoMedicamento", "dataPrescricaoMedicamento", "prescritorMedicamento", "usoMedicamento", "compradorMedicamento", "pacienteMedicamento", "medicamentoVenda", "dataVendaMedicamento"})
public class CtSaidaMedicamentoTransformacaoVendaAoConsumidor {

    @XmlElement(required = true)
    protected String tipoReceituarioMedicamento;
    @XmlElement(required = true)
    protected String numeroNotificacaoMedicamento;
    // JAXB parses and prints this value in the XML Schema date/time lexical form rather than as
    // free text.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataPrescricaoMedicamento;
    @XmlElement(required = true)
    protected CtPrescritor prescritorMedicamento;
    @XmlElement(required = true)
    protected String usoMedicamento;
    // Without @XmlElement(required = true), these two are optional elements. When they are null,
    // nothing is written for them.
    protected CtComprador compradorMedicamento;
    protected CtPaciente pacienteMedicamento;
    // This repeated element has no setter. Callers fill the list returned by getMedicamentoVenda,
    // and an empty list writes no elements.
    protected List<CtMedicamentoTransformacaoVenda> medicamentoVenda;
    // This field is last in propOrder, so it is written after every medicamentoVenda item.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataVendaMedicamento;

    public String getTipoReceituarioMedicamento() {
        return tipoReceituarioMedicamento;
    }

    public void setTipoReceituarioMedicamento(String value) {
        this.tipoReceituarioMedicamento = value;
    }

    public String getNumeroNotificacaoMedicamento() {
        return numeroNotificacaoMedicamento;
    }

    public void setNumeroNotificacaoMedicamento(String value) {
        this.numeroNotificacaoMedicamento = value;
    }

    public XMLGregorianCalendar getDataPrescricaoMedicamento() {
        return dataPrescricaoMedicamento;
    }

    public void setDataPrescricaoMedicamento(XMLGregorianCalendar value) {
        this.dataPrescricaoMedicamento = value;
    }

    public CtPrescritor getPrescritorMedicamento() {
        return prescritorMedicamento;
    }

    public void setPrescritorMedicamento(CtPrescritor value) {
        this.prescritorMedicamento = value;
    }

    public String getUsoMedicamento() {
        return usoMedicamento;
    }

    public void setUsoMedicamento(String value) {
        this.usoMedicamento = value;
    }

    public CtComprador getCompradorMedicamento() {
        return compradorMedicamento;
    }

    public void setCompradorMedicamento(CtComprador value) {
        this.compradorMedicamento = value;
    }

    public CtPaciente getPacienteMedicamento() {
        return pacienteMedicamento;
    }

    public void setPacienteMedicamento(CtPaciente value) {
        this.pacienteMedicamento = value;
    }

    public List<CtMedicamentoTransformacaoVenda> getMedicamentoVenda() {
        // Lazy creation keeps the getter from returning null, so callers can add items directly.
        if (medicamentoVenda == null) {
            medicamentoVenda = new ArrayList<CtMedicamentoTransformacaoVenda>();
        }
        return this.medicamentoVenda;
    }

    public XMLGregorianCalendar getDataVendaMedicamento() {
        return dataVendaMedicamento;
    }

    public void setDataVendaMedicamento(XMLGregorianCalendar value) {
        this.dataVendaMedicamento = value;
    }

}
