/*
 * Maps a response record to and from XML through JAXB field access. It holds a hash string, four
 * calendar timestamps, a repeatable list of description strings and a flag of type StSimNao,
 * written in the listed order. Unlike the outgoing message classes, its dates are
 * XMLGregorianCalendar values.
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
@XmlType(name = "ct_Retorno", propOrder = {
    "hash",
    "dataInicioRetorno",
    "dataFimRetorno",
    "dataTransmissao",
    "dataValidacao",
    "descricaoValidacao",
    "validado"
})
public class CtRetorno {

    @XmlElement(required = true)
    protected String hash;
    // JAXB writes these using the calendar's own lexical form. A calendar holding only year, month
    // and day prints as a date, while one with time fields set prints as a dateTime, so the fields
    // populated decide the output.
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataInicioRetorno;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataFimRetorno;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataTransmissao;
    @XmlElement(required = true)
    protected XMLGregorianCalendar dataValidacao;
    // Optional and repeatable: each string becomes one descricaoValidacao element, and an empty
    // list writes none. Values are read or added through the getter, since no setter exists.
    protected List<String> descricaoValidacao;
    @XmlElement(required = true)
    protected StSimNao validado;

    public String getHash() {
        return hash;
    }

    public void setHash(String value) {
        this.hash = value;
    }

    public XMLGregorianCalendar getDataInicioRetorno() {
        return dataInicioRetorno;
    }

    public void setDataInicioRetorno(XMLGregorianCalendar value) {
        this.dataInicioRetorno = value;
    }

    public XMLGregorianCalendar getDataFimRetorno() {
        return dataFimRetorno;
    }

    public void setDataFimRetorno(XMLGregorianCalendar value) {
        this.dataFimRetorno = value;
    }

    public XMLGregorianCalendar getDataTransmissao() {
        return dataTransmissao;
    }

    public void setDataTransmissao(XMLGregorianCalendar value) {
        this.dataTransmissao = value;
    }

    public XMLGregorianCalendar getDataValidacao() {
        return dataValidacao;
    }

    public void setDataValidacao(XMLGregorianCalendar value) {
        this.dataValidacao = value;
    }

    // Lazily creates the list, so it never returns null. The returned list is the one marshalled,
    // which means additions made through it appear in the XML.
    public List<String> getDescricaoValidacao() {
        if (descricaoValidacao == null) {
            descricaoValidacao = new ArrayList<String>();
        }
        return this.descricaoValidacao;
    }

    public StSimNao getValidado() {
        return validado;
    }

    public void setValidado(StSimNao value) {
        this.validado = value;
    }

}
