/*
 * Holds one consumer-sale record for JAXB binding, with the same element names and propOrder as
 * CtSaidaMedicamentoTransformacaoVendaAoConsumidor. Here, though, the sale items are
 * CtMedicamentoVenda and both dates are plain Strings. Fields are bound directly (FIELD access)
 * and written as child elements in propOrder order. Comprador and paciente are optional, and the
 * item list is repeated and filled through its getter.
 */
package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_SaidaMedicamentoVendaAoConsumidor", propOrder = {"tipoReceituarioMedicamento", "numeroNotificacaoMedicamento", "dataPrescricaoMedicamento", "prescritorMedicamento", "usoMedicamento", "compradorMedicamento", "pacienteMedicamento", "medicamentoVenda", "dataVendaMedicamento"})
public class CtSaidaMedicamentoVendaAoConsumidor {

    @XmlElement(required = true)
    protected String tipoReceituarioMedicamento;
    @XmlElement(required = true)
    protected String numeroNotificacaoMedicamento;

    // Because this is a String, JAXB reads and writes the text exactly as given, with no date
    // parsing or format check. Callers choose the format.
    @XmlElement(required = true)
    protected String dataPrescricaoMedicamento;
    @XmlElement(required = true)
    protected CtPrescritor prescritorMedicamento;
    @XmlElement(required = true)
    protected String usoMedicamento;
    // These are optional elements; if left null, they are left out of the XML.
    protected CtComprador compradorMedicamento;
    protected CtPaciente pacienteMedicamento;
    // There is no setter. Items go into the list returned by getMedicamentoVenda, with one element
    // per item and none when the list is empty.
    protected List<CtMedicamentoVenda> medicamentoVenda;
    // Also a String, and written after every item because it is last in propOrder.
    @XmlElement(required = true)
    protected String dataVendaMedicamento;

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

    public String getDataPrescricaoMedicamento() {
        return dataPrescricaoMedicamento;
    }

    public void setDataPrescricaoMedicamento(String value) {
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

    public List<CtMedicamentoVenda> getMedicamentoVenda() {
        // The list is created on first access, so the getter never returns null even if no such
        // elements were read.
        if (medicamentoVenda == null) {
            medicamentoVenda = new ArrayList<CtMedicamentoVenda>();
        }
        return this.medicamentoVenda;
    }

    public String getDataVendaMedicamento() {
        return dataVendaMedicamento;
    }

    public void setDataVendaMedicamento(String value) {
        this.dataVendaMedicamento = value;
    }

}
