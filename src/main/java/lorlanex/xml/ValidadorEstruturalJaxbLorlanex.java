/*
 * Parses the text through XmlSeguro first, so DOCTYPE and external entities are refused before
 * JAXB sees it. The resulting DOM is then unmarshalled into tipoMensagem. Success means simply
 * that no exception was thrown.
 */
package lorlanex.xml;

import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Confere a estrutura de um XML LORLANEX gerado: ele precisa ser bem formado e ser lido de volta na
 * classe JAXB da mensagem sem nenhum evento de validação (elemento inesperado, valor inválido...).
 */
public final class ValidadorEstruturalJaxbLorlanex {

    private ValidadorEstruturalJaxbLorlanex() {
    }

    public static void validar(String xml, Class<?> tipoMensagem)
            throws JAXBException, ParserConfigurationException, SAXException, IOException {
        Document documento = XmlSeguro.ler(xml);
        // A new JAXBContext is built on every call for the given class.
        Unmarshaller unmarshaller = JAXBContext.newInstance(tipoMensagem).createUnmarshaller();
        // Qualquer evento, mesmo aviso, interrompe a leitura com UnmarshalException.
        unmarshaller.setEventHandler(evento -> false);
        // The unmarshalled object is discarded, because only a thrown exception carries the
        // outcome.
        unmarshaller.unmarshal(documento, tipoMensagem);
    }
}
