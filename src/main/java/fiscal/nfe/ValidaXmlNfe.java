/*
 * Compiles the schema resource chosen by SchemaNfeVersao.configurada() into a new validator on
 * every call, with nothing cached between calls, and feeds it the XML string from memory;
 * returning normally means the document passed.
 */
package fiscal.nfe;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Valida o lote enviNFe contra o XSD da versao de schema configurada (SchemaNfeVersao); a
 * primeira violacao sai como excecao com a mensagem do validador.
 */
public class ValidaXmlNfe {

    public void validaXmlEnvio(String xml) throws Exception {
        SchemaFactory fabrica = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        fabrica.newSchema(SchemaNfeVersao.configurada().recurso()).newValidator()
                .validate(new StreamSource(new StringReader(xml)));
    }
}
