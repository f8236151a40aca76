/*
 * JAXB binding for an NF-e event document, with fields mapped straight to XML because of FIELD
 * access. A TEvento carries the versao attribute and one InfEvento; the InfEvento carries the
 * event header and one DetEvento with the event text. Only setters exist, so callers build the
 * tree top-down and hand it to a marshaller. A field left null is not written under JAXB defaults.
 * CartaCorrecaoNFeTest relies on this when it expects a correction event to have no xJust element.
 */
package br.inf.portalfiscal.nfe.procevento;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Evento da NF-e (cancelamento, carta de correcao...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEvento", propOrder = {"infEvento"})
public class TEvento {

    // Has no annotation, so it is written as a child element named infEvento.
    protected InfEvento infEvento;
    // Written as an attribute of the event element, not as a child element.
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public void setInfEvento(InfEvento infEvento) {
        this.infEvento = infEvento;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    // The empty type name makes this an anonymous type. propOrder fixes the order of the child
    // elements, so reordering that list changes the XML that is produced.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"cOrgao", "tpAmb", "cnpj", "chNFe", "dhEvento", "tpEvento", "nSeqEvento",
        "verEvento", "detEvento"})
    public static class InfEvento {

        protected String cOrgao;
        protected String tpAmb;
        // The element is named CNPJ in upper case even though the field is lower case; its setter
        // is setCNPJ.
        @XmlElement(name = "CNPJ")
        protected String cnpj;
        protected String chNFe;
        protected String dhEvento;
        protected String tpEvento;
        protected String nSeqEvento;
        protected String verEvento;
        protected DetEvento detEvento;
        // The Id attribute sits on infEvento, separate from the versao attribute of the outer
        // element.
        @XmlAttribute(name = "Id", required = true)
        protected String id;

        public void setCOrgao(String cOrgao) {
            this.cOrgao = cOrgao;
        }

        public void setTpAmb(String tpAmb) {
            this.tpAmb = tpAmb;
        }

        public void setCNPJ(String cnpj) {
            this.cnpj = cnpj;
        }

        public void setChNFe(String chNFe) {
            this.chNFe = chNFe;
        }

        public void setDhEvento(String dhEvento) {
            this.dhEvento = dhEvento;
        }

        public void setTpEvento(String tpEvento) {
            this.tpEvento = tpEvento;
        }

        public void setNSeqEvento(String nSeqEvento) {
            this.nSeqEvento = nSeqEvento;
        }

        public void setVerEvento(String verEvento) {
            this.verEvento = verEvento;
        }

        public void setDetEvento(DetEvento detEvento) {
            this.detEvento = detEvento;
        }

        public void setId(String id) {
            this.id = id;
        }

        // One class holds the text fields for several kinds of event. The caller sets only the
        // fields its event uses and leaves the rest null, so they are not written. For example, a
        // correction sets descEvento, xCorrecao and xCondUso, in the order that propOrder gives.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"descEvento", "nProt", "xJust", "xCorrecao", "xCondUso"})
        public static class DetEvento {

            protected String descEvento;
            protected String nProt;
            protected String xJust;
            protected String xCorrecao;
            protected String xCondUso;
            // The detEvento element has its own versao attribute, separate from the one on
            // TEvento.
            @XmlAttribute(name = "versao", required = true)
            protected String versao;

            public void setDescEvento(String descEvento) {
                this.descEvento = descEvento;
            }

            public void setNProt(String nProt) {
                this.nProt = nProt;
            }

            public void setXJust(String xJust) {
                this.xJust = xJust;
            }

            public void setXCorrecao(String xCorrecao) {
                this.xCorrecao = xCorrecao;
            }

            public void setXCondUso(String xCondUso) {
                this.xCondUso = xCondUso;
            }

            public void setVersao(String versao) {
                this.versao = versao;
            }
        }
    }
}
