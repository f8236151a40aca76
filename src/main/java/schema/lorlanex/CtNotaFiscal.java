/*
 * Maps an invoice reference, the kind embedded in transfer records such as
 * CtSaidaInsumoTransferencia, to and from XML through JAXB field access. Its five string elements
 * are written in the listed order.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_NotaFiscal", propOrder = {
    "numeroNotaFiscal",
    "tipoOperacaoNotaFiscal",
    "dataNotaFiscal",
    "cnpjOrigem",
    "cnpjDestino"
})
public class CtNotaFiscal {

    // Every element is required in the mapping, yet every value is free text. The setters store
    // whatever is passed, null included, with no format or digit check.
    @XmlElement(required = true)
    protected String numeroNotaFiscal;
    @XmlElement(required = true)
    protected String tipoOperacaoNotaFiscal;
    // The date stays a string, so it is written verbatim with no calendar parsing. This differs
    // from the XMLGregorianCalendar dates in the record classes that contain this type.
    @XmlElement(required = true)
    protected String dataNotaFiscal;
    @XmlElement(required = true)
    protected String cnpjOrigem;
    @XmlElement(required = true)
    protected String cnpjDestino;

    public String getNumeroNotaFiscal() {
        return numeroNotaFiscal;
    }

    public void setNumeroNotaFiscal(String value) {
        this.numeroNotaFiscal = value;
    }

    public String getTipoOperacaoNotaFiscal() {
        return tipoOperacaoNotaFiscal;
    }

    public void setTipoOperacaoNotaFiscal(String value) {
        this.tipoOperacaoNotaFiscal = value;
    }

    public String getDataNotaFiscal() {
        return dataNotaFiscal;
    }

    public void setDataNotaFiscal(String value) {
        this.dataNotaFiscal = value;
    }

    public String getCnpjOrigem() {
        return cnpjOrigem;
    }

    public void setCnpjOrigem(String value) {
        this.cnpjOrigem = value;
    }

    public String getCnpjDestino() {
        return cnpjDestino;
    }

    public void setCnpjDestino(String value) {
        this.cnpjDestino = value;
    }

}
