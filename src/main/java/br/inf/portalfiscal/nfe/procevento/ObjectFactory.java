/*
 * Lets JAXB write a TProcEvento as a root element: createProcEventoNFe wraps the value in a
 * JAXBElement named procEventoNFe in the NF-e namespace, because TProcEvento has no root
 * annotation.
 */
package br.inf.portalfiscal.nfe.procevento;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registro JAXB do elemento raiz procEventoNFe.
 */
@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/nfe", name = "procEventoNFe")
    public JAXBElement<TProcEvento> createProcEventoNFe(TProcEvento value) {
        return new JAXBElement<>(new QName("http://www.portalfiscal.inf.br/nfe", "procEventoNFe"), TProcEvento.class, value);
    }
}
