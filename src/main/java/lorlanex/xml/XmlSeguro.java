/*
 * Builds a fresh DocumentBuilderFactory on each call with namespaces on and XInclude, entity
 * expansion and external access off, then parses the string. Nothing is cached, so concurrent
 * callers share no parser state.
 */
package lorlanex.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Leitura de XML recebido de fora (retornos de webservice, notas de fornecedor) sem DOCTYPE,
 * entidades externas nem acesso a DTD ou schema remotos. O DOM é namespace-aware.
 */
public final class XmlSeguro {

    private XmlSeguro() {
    }

    public static Document ler(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        // Secure processing also enforces the JAXP limits on entity and element sizes.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // This is a Xerces feature name. If the underlying parser does not know it, setFeature
        // throws ParserConfigurationException and no parsing takes place.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml == null ? "" : xml)));
    }
}
