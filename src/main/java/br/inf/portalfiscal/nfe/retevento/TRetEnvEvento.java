/*
 * Holds a parsed event-batch reply. JAXB fills the fields by field access, and the code reads them
 * only through getters. cStat and xMotivo give the status of the batch, while each retEvento entry
 * carries the result of one event.
 */
package br.inf.portalfiscal.nfe.retevento;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Retorno do envio de um lote de eventos (retEnvEvento).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetEnvEvento", propOrder = {"idLote", "tpAmb", "verAplic", "cOrgao", "cStat", "xMotivo", "retEvento"})
public class TRetEnvEvento {

    protected String idLote;
    protected String tpAmb;
    protected String verAplic;
    protected String cOrgao;
    protected String cStat;
    protected String xMotivo;
    // Starts as an empty list, so a reply with no retEvento gives an empty list; the getter
    // returns this same list.
    protected List<TRetEvento> retEvento = new ArrayList<>();
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public String getCStat() {
        return cStat;
    }

    public String getXMotivo() {
        return xMotivo;
    }

    public List<TRetEvento> getRetEvento() {
        return retEvento;
    }

    public String getVersao() {
        return versao;
    }
}
