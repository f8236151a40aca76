/*
 * Gives JAXB the retEnvEvento root element in the NF-e namespace, so that a SEFAZ event reply can
 * be read into TRetEnvEvento, which has no root annotation of its own.
 */
package br.inf.portalfiscal.nfe.retevento;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registro JAXB do elemento raiz retEnvEvento.
 */
@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/nfe", name = "retEnvEvento")
    public JAXBElement<TRetEnvEvento> createRetEnvEvento(TRetEnvEvento value) {
        return new JAXBElement<>(new QName("http://www.portalfiscal.inf.br/nfe", "retEnvEvento"), TRetEnvEvento.class, value);
    }
}
