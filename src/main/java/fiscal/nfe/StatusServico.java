/*
 * Queries the SEFAZ service status endpoint and turns the reply into a short text.
 * verificaStatusServico builds a consStatServ request from the HttpServicoNfe settings, wraps it
 * as an Axiom element in the stub's message, sends it to the configured URL, then parses the
 * response with DOM and joins its xMotivo texts. Listed parse and I/O failures are returned as
 * text rather than thrown, and debugStatus logs each stage with the time elapsed since the call
 * began.
 */
package fiscal.nfe;

import br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NfeStatusServico4Stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StatusServico {

    public StatusServico() {
    }

    public String verificaStatusServico(HttpServicoNfe serv) {
        long inicio = System.nanoTime();
        try {
            String codigoUf = serv.getIdUF();
            String ambiente = serv.getAmbiente();
            String versaoDados = serv.getVersaoStatusServico();
            String url = serv.getNfeStatusServico();

            debugStatus("inicio url=" + url + " ambiente=" + ambiente + " cUF=" + codigoUf, inicio);
            // Values from serv are placed into the request as given, with no checks here.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<consStatServ " +
                    "versao=\"" + versaoDados + "\" " +
                    "xmlns=\"http://www.portalfiscal.inf.br/nfe\">" +
                    "<tpAmb>" + ambiente + "</tpAmb>" +
                    "<cUF>" + codigoUf + "</cUF>" +
                    "<xServ>STATUS</xServ>" +
                    "</consStatServ>";
            debugStatus("XML de consulta montado", inicio);

            // stringToOM parses the text into an Axiom tree; malformed request text surfaces as
            // XMLStreamException and is reported through the catch below.
            OMElement omeElement = AXIOMUtil.stringToOM(xml);
            NfeStatusServico4Stub.NfeDadosMsg nfeDadosMsg = new NfeStatusServico4Stub.NfeDadosMsg();
            nfeDadosMsg.setExtraElement(omeElement);

            debugStatus("antes de criar cliente SOAP", inicio);
            NfeStatusServico4Stub stub = new NfeStatusServico4Stub(url);

            debugStatus("cliente SOAP criado; antes de aguardar resposta da SEFAZ", inicio);
            NfeStatusServico4Stub.NfeResultMsg result = stub.nfeStatusServicoNF(nfeDadosMsg);

            debugStatus("resposta da SEFAZ recebida", inicio);

            // The reply element is serialized and re-read as UTF-8 bytes so a standard DOM parser
            // can search it.
            ByteArrayInputStream in = new ByteArrayInputStream(result.getExtraElement().toString().trim().getBytes("UTF8"));

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Resposta externa: nao aceita DOCTYPE nem entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(in);

            Element element;

            NodeList nodeList = doc.getDocumentElement().getElementsByTagName("xMotivo");

            String retorno = "Status: ";

            // Every xMotivo found is appended with no separator; if none exists the result is just
            // "Status: ".
            for (int i = 0; i < nodeList.getLength(); i++) {

                element = (Element) nodeList.item(i);

                retorno = retorno + element.getTextContent();
            }

            return retorno;

        } catch (XMLStreamException | ParserConfigurationException | SAXException | IOException | DOMException e) {
            debugStatus("ERRO tipo=" + e.getClass().getName() + " mensagem=" + e.getMessage(), inicio);
            e.printStackTrace(System.err);
            System.err.flush();

            // Callers receive a message rather than an exception for these exception types; the
            // text carries the exception message and its toString.
            return "Função indisponivel temporariamente\n"
                    + e.getMessage() + "\n"
                    + e;
        }

    }

    /**
     * Elapsed time uses nanoTime and integer division, so 1,999,999 ns logs as 1 ms; output goes
     * to stderr and is flushed right away.
     */
    private void debugStatus(String etapa, long inicioNanos) {
        long duracaoMs = (System.nanoTime() - inicioNanos) / 1_000_000L;
        System.err.println("[NFE STATUS SEFAZ] etapa=" + etapa
                + " duracaoMs=" + duracaoMs
                + " thread=" + Thread.currentThread().getName());
        System.err.flush();
    }

}
