/*
 * Registers JAXB element declarations for the enviNFe root and for the tax groups inside an item's
 * Imposto, wrapping a given value in a JAXBElement with the matching qualified name. Every tax
 * factory goes through imposto, which sets Imposto as the scope so that ICMS, IPI, PIS, COFINS, IS
 * and IBSCBS resolve as local elements of that type. TEnviNFe has no root element annotation of
 * its own, so the enviNFe wrapper built here is what gives it an element name when marshalled.
 */
package fiscal.schema.nfe.rtc.v100;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Elementos do leiaute que nao tem classe propria: a raiz enviNFe e os grupos de tributo do item
 * (conteudo de Imposto).
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://www.portalfiscal.inf.br/nfe";

    @XmlElementDecl(namespace = NS, name = "enviNFe")
    public JAXBElement<TEnviNFe> createEnviNFe(TEnviNFe value) {
        return new JAXBElement<>(new QName(NS, "enviNFe"), TEnviNFe.class, value);
    }

    /**
     * ICMS, PIS and COFINS use classes nested in Imposto, while IPI, IS and IBSCBS use top-level
     * types; the element name passed to imposto, not the Java type, decides the tag written.
     */
    @XmlElementDecl(namespace = NS, name = "ICMS", scope = TNFe.InfNFe.Det.Imposto.class)
    public JAXBElement<TNFe.InfNFe.Det.Imposto.ICMS> createTNFeInfNFeDetImpostoICMS(TNFe.InfNFe.Det.Imposto.ICMS value) {
        return imposto("ICMS", TNFe.InfNFe.Det.Imposto.ICMS.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "IPI", scope = TNFe.InfNFe.Det.Imposto.class)
    public JAXBElement<TIpi> createTNFeInfNFeDetImpostoIPI(TIpi value) {
        return imposto("IPI", TIpi.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "PIS", scope = TNFe.InfNFe.Det.Imposto.class)
    public JAXBElement<TNFe.InfNFe.Det.Imposto.PIS> createTNFeInfNFeDetImpostoPIS(TNFe.InfNFe.Det.Imposto.PIS value) {
        return imposto("PIS", TNFe.InfNFe.Det.Imposto.PIS.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "COFINS", scope = TNFe.InfNFe.Det.Imposto.class)
    public JAXBElement<TNFe.InfNFe.Det.Imposto.COFINS> createTNFeInfNFeDetImpostoCOFINS(TNFe.InfNFe.Det.Imposto.COFINS value) {
        return imposto("COFINS", TNFe.InfNFe.Det.Imposto.COFINS.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "IS", scope = TNFe.InfNFe.Det.Imposto.class)
    public JAXBElement<TIS> createTNFeInfNFeDetImpostoIS(TIS value) {
        return imposto("IS", TIS.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "IBSCBS", scope = TNFe.InfNFe.Det.Imposto.class)
    public JAXBElement<TTribNFe> createTNFeInfNFeDetImpostoIBSCBS(TTribNFe value) {
        return imposto("IBSCBS", TTribNFe.class, value);
    }

    /**
     * The declared type lets JAXB write the value with the content of that class, and the Imposto
     * scope ties the element name to that parent only; every name uses the NS namespace.
     */
    private static <T> JAXBElement<T> imposto(String nome, Class<T> tipo, T value) {
        return new JAXBElement<>(new QName(NS, nome), tipo, TNFe.InfNFe.Det.Imposto.class, value);
    }
}
