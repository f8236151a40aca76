/*
 * Sends a cancellation event for an authorized NF-e or NFC-e key and reports the outcome as a map.
 * cancelaNfe builds the envEvento XML as a string, signs infEvento through AssinaturaXML, posts it
 * with RecepcaoEvento4Stub and reads the lot status and the event status from the reply. On
 * success it builds procEventoNFe from the signed event, parsed again, plus the retEvento
 * returned. The private helpers parse with namespace awareness and look tags up by local name in
 * any namespace.
 */
package fiscal.nfe;

import br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub;
import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.util.AXIOMUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Evento de cancelamento (110111) de NF-e e NFC-e. O mapa devolvido tem "nfeCancelada"
 * (Boolean), "motivo1" (lote) e "motivo2" (evento); com cStat 135 tambem "evento" (dhRegEvento),
 * "protocolo" e "xmlCancelamento" (procEventoNFe).
 */
public class CancelaNfe {

    public Map<String, Object> cancelaNfe(Certificado certificado, HttpServicoNfe servico, String chave,
            String protocolo, String justificativa, String cnpj) throws Exception {
        // The Id is "ID", the event type, the key, then "01", the two-digit form of the nSeqEvento
        // 1 written below.
        String id = "ID110111" + chave + "01";
        // Only digits are kept. An 11-digit result is sent as CPF, and anything else, including
        // the empty string from a null cnpj, is sent as CNPJ.
        String autor = cnpj == null ? "" : cnpj.replaceAll("\\D", "");
        // dhEvento uses the local clock, and the xxx pattern writes the offset with a colon, as in
        // -03:00.
        String xml = "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>1</idLote>"
                + "<evento versao=\"1.00\"><infEvento Id=\"" + id + "\"><cOrgao>" + servico.getIdUF() + "</cOrgao>"
                + "<tpAmb>" + servico.getAmbiente() + "</tpAmb>"
                + (autor.length() == 11 ? "<CPF>" + autor + "</CPF>" : "<CNPJ>" + autor + "</CNPJ>")
                + "<chNFe>" + chave + "</chNFe><dhEvento>"
                + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))
                + "</dhEvento><tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento>"
                + "<detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento><nProt>" + protocolo + "</nProt>"
                + "<xJust>" + justificativa + "</xJust></detEvento></infEvento></evento></envEvento>";
        // The "#" + id URI matches the Id attribute written above, so the Reference points at this
        // infEvento.
        xml = AssinaturaXML.assinaXML(xml, certificado.getAlias(), certificado.getKs(), certificado.getSenha(),
                "#" + id, "evento", "infEvento", "Id");

        RecepcaoEvento4Stub.NfeDadosMsg dados = new RecepcaoEvento4Stub.NfeDadosMsg();
        // The XML declaration is removed because the string is inserted as an element inside the
        // SOAP body.
        dados.setExtraElement(AXIOMUtil.stringToOM(xml.replaceFirst("^<\\?xml[^>]*\\?>", "")));
        RecepcaoEvento4Stub stub = new RecepcaoEvento4Stub(servico.getRecepcaoEvento());
        SefazSoapConfig.configurar(stub);
        RecepcaoEvento4Stub.NfeResultMsg resultado = stub.nfeRecepcaoEvento(dados);

        Map<String, Object> mapa = new HashMap<>();
        mapa.put("nfeCancelada", false);
        // With no body element the method returns early, with nfeCancelada still false.
        if (resultado.getExtraElement() == null) {
            mapa.put("motivo1", "Retorno da SEFAZ nao identificado.");
            mapa.put("motivo2", "Resposta vazia no cancelamento da NF-e.");
            return mapa;
        }
        Document retorno = ler(resultado.getExtraElement().toString());
        Element lote = retorno.getDocumentElement();
        // texto gives "" for a missing tag, so motivo1 can read "Cod  : ".
        mapa.put("motivo1", "Cod " + texto(lote, "cStat") + " : " + texto(lote, "xMotivo"));
        Element retEvento = (Element) lote.getElementsByTagNameNS("*", "retEvento").item(0);
        if (retEvento == null) {
            mapa.put("motivo2", "Retorno da SEFAZ sem detalhe do evento de cancelamento.");
            return mapa;
        }
        mapa.put("motivo2", "Cod " + texto(retEvento, "cStat") + " : " + texto(retEvento, "xMotivo"));
        // Only this status sets nfeCancelada and adds evento, protocolo and xmlCancelamento. Any
        // other status leaves just the two motivos.
        if ("135".equals(texto(retEvento, "cStat"))) {
            // The signed request is parsed again to take the evento element together with its
            // Signature, which goes into procEventoNFe as it is.
            Node evento = ler(xml).getElementsByTagNameNS("*", "evento").item(0);
            mapa.put("nfeCancelada", true);
            mapa.put("evento", texto(retEvento, "dhRegEvento"));
            mapa.put("protocolo", texto(retEvento, "nProt"));
            mapa.put("xmlCancelamento", "<procEventoNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
                    + semDeclaracao(evento) + semDeclaracao(retEvento) + "</procEventoNFe>");
        }
        return mapa;
    }

    private static Document ler(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String texto(Element pai, String nome) {
        Node no = pai.getElementsByTagNameNS("*", nome).item(0);
        // Returns the first match in document order, or "" when none exists, never null.
        return no == null ? "" : no.getTextContent();
    }

    private static String semDeclaracao(Node no) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Leaving out the declaration lets the two fragments be joined inside one procEventoNFe
        // element.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter saida = new StringWriter();
        t.transform(new DOMSource(no), new StreamResult(saida));
        return saida.toString();
    }
}
