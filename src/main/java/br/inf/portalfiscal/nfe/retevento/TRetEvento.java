/*
 * Maps one event result, retEvento, and its InfEvento child. Unlike TEvento it has both getters
 * and setters, so it can be read after a reply is unmarshalled and can also be filled and passed
 * on for writing, as TProcEvento does through its subclass. Every value, including cStat and
 * dhRegEvento, is kept as an unparsed String, so callers compare status codes as text.
 */
package br.inf.portalfiscal.nfe.retevento;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Retorno de um evento (retEvento): o resultado do registro de um evento na SEFAZ.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetEvento", propOrder = {"infEvento"})
public class TRetEvento {

    // Has no annotation, so it is read and written as element infEvento in the package namespace.
    protected InfEvento infEvento;

    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public InfEvento getInfEvento() {
        return infEvento;
    }

    // Lets code build or replace the result, for example before placing it inside a TProcEvento.
    public void setInfEvento(InfEvento infEvento) {
        this.infEvento = infEvento;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    // Anonymous type nested in infEvento; when written, its fourteen children follow the propOrder
    // sequence and a null field is left out.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"tpAmb", "verAplic", "cOrgao", "cStat", "xMotivo", "chNFe", "tpEvento",
        "xEvento", "nSeqEvento", "cnpjDest", "cpfDest", "emailDest", "dhRegEvento", "nProt"})
    public static class InfEvento {

        protected String tpAmb;
        protected String verAplic;
        protected String cOrgao;
        protected String cStat;
        protected String xMotivo;
        protected String chNFe;
        protected String tpEvento;
        protected String xEvento;
        protected String nSeqEvento;
        // The field names are lowercase, so the element names CNPJDest and CPFDest are given
        // explicitly; otherwise JAXB would map them as cnpjDest and cpfDest.
        @javax.xml.bind.annotation.XmlElement(name = "CNPJDest")
        protected String cnpjDest;
        @javax.xml.bind.annotation.XmlElement(name = "CPFDest")
        protected String cpfDest;
        protected String emailDest;
        protected String dhRegEvento;
        protected String nProt;
        // Id is an optional attribute here, unlike the required Id of TEvento.InfEvento, so getId
        // may return null.
        @XmlAttribute(name = "Id")
        protected String id;

        public String getTpAmb() {
            return tpAmb;
        }

        public void setTpAmb(String tpAmb) {
            this.tpAmb = tpAmb;
        }

        public String getVerAplic() {
            return verAplic;
        }

        public void setVerAplic(String verAplic) {
            this.verAplic = verAplic;
        }

        public String getCOrgao() {
            return cOrgao;
        }

        public void setCOrgao(String cOrgao) {
            this.cOrgao = cOrgao;
        }

        // This cStat is the event's own status code, separate from the batch cStat in
        // TRetEnvEvento.
        public String getCStat() {
            return cStat;
        }

        public void setCStat(String cStat) {
            this.cStat = cStat;
        }

        public String getXMotivo() {
            return xMotivo;
        }

        public void setXMotivo(String xMotivo) {
            this.xMotivo = xMotivo;
        }

        public String getChNFe() {
            return chNFe;
        }

        public void setChNFe(String chNFe) {
            this.chNFe = chNFe;
        }

        public String getTpEvento() {
            return tpEvento;
        }

        public void setTpEvento(String tpEvento) {
            this.tpEvento = tpEvento;
        }

        public String getXEvento() {
            return xEvento;
        }

        public void setXEvento(String xEvento) {
            this.xEvento = xEvento;
        }

        public String getNSeqEvento() {
            return nSeqEvento;
        }

        public void setNSeqEvento(String nSeqEvento) {
            this.nSeqEvento = nSeqEvento;
        }

        public String getCNPJDest() {
            return cnpjDest;
        }

        public void setCNPJDest(String cnpjDest) {
            this.cnpjDest = cnpjDest;
        }

        public String getCPFDest() {
            return cpfDest;
        }

        public void setCPFDest(String cpfDest) {
            this.cpfDest = cpfDest;
        }

        public String getEmailDest() {
            return emailDest;
        }

        public void setEmailDest(String emailDest) {
            this.emailDest = emailDest;
        }

        // The registration timestamp is returned exactly as received, with no date parsing.
        public String getDhRegEvento() {
            return dhRegEvento;
        }

        public void setDhRegEvento(String dhRegEvento) {
            this.dhRegEvento = dhRegEvento;
        }

        // nProt is likewise the raw protocol text from the reply.
        public String getNProt() {
            return nProt;
        }

        public void setNProt(String nProt) {
            this.nProt = nProt;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
