/*
 * Pairs a sent event with its SEFAZ return so both can be written as procEventoNFe through the
 * package ObjectFactory, with evento written before retEvento.
 */
package br.inf.portalfiscal.nfe.procevento;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Evento processado (procEventoNFe): o evento enviado e o retorno que a SEFAZ deu a ele.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TProcEvento", propOrder = {"evento", "retEvento"})
public class TProcEvento {

    protected TEvento evento;
    // This TRetEvento is the same-package subclass, which reuses the retevento layout under the
    // XML type name TRetEventoProc.
    protected TRetEvento retEvento;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public void setEvento(TEvento evento) {
        this.evento = evento;
    }

    public void setRetEvento(TRetEvento retEvento) {
        this.retEvento = retEvento;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }
}
