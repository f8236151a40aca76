/*
 * Sends NFC-e/NF-e XML to SEFAZ SOAP web services and turns the XML replies into RespostaSefaz
 * objects. Three request flows (batch authorization, receipt query by recibo, and status query by
 * access key) each take or build a request XML, wrap it in an Axiom element and call a generated
 * Axis2 stub. Each stub is prepared by SefazSoapConfig and called through executarSoapComTimeout,
 * and each reply is then parsed with a namespace-aware DOM parser that rejects DOCTYPE
 * declarations. When a protocol reports authorization, an XmlProc overload joins the sent NFe with
 * its protNFe into an nfeProc document stored on the response. Requests and replies are printed to
 * standard error and saved through XmlDebugWriter; instances keep no fields, and the only shared
 * state is the Axis2 logger level set once in the static block.
 */
package fiscal.nfe;

import norvotor.ui.metodos.Datas;

import br.inf.portalfiscal.www.nfe.wsdl.nfeautorizacao4.NfeAutorizacao4Stub;
import br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4.NfeConsulta4Stub;
import br.inf.portalfiscal.www.nfe.wsdl.nferetautorizacao4.NfeRetAutorizacao4Stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serviço de envio/consulta da NFCe — SEFAZ (NFCe usa a identificação NFe, igual).
 */
public class EnviaNfe {

    /**
     * Delegates unchanged to enviaNFCe, so results and exceptions are identical; the NFC-e flow
     * uses the same NFe identification.
     */
    public RespostaSefaz enviaNfe(String xml, HttpServicoNfe servico) throws Exception {
        return enviaNFCe(xml, servico);
    }

    static {
        // Raises the threshold of the Axis2 HTTP sender logger so that only WARNING and above is
        // emitted for every SOAP call made through this class.
        Logger.getLogger(EnviaNfe.LOGGER_AXIS2_HTTP_SENDER).setLevel(java.util.logging.Level.WARNING);
    }
    
    /**
     * Sends one authorization batch and reads the synchronous retEnviNFe reply. The steps run in a
     * fixed order: log and save the request, add the namespace to each NFe, call the service,
     * parse the reply and fill resposta. If the reply holds zero or several retEnviNFe elements,
     * nothing is read and an empty RespostaSefaz is returned without error.
     */
    public RespostaSefaz enviaNFCe(String xml, HttpServicoNfe servico) throws Exception {
        RespostaSefaz resposta = new RespostaSefaz();
        String url = servico.getNfeAutorizacao();

        // Only the length and two regex extracts are logged: the CNPJ inside emit and the 44
        // digits after the NFe prefix of the infNFe Id; either shows as an empty string when not
        // found.
        logSefaz("enviaNFCe.request",
                "url=" + url
                + " ambiente=" + servico.getAmbiente()
                + " xmlLength=" + tamanho(xml)
                + " emitCNPJ=" + primeiroGrupo(xml, "<emit>.*?<CNPJ>(.*?)</CNPJ>.*?</emit>")
                + " chave=" + primeiroGrupo(xml, "<infNFe[^>]*Id=\"NFe([0-9]{44})\""));
        // Logged before the network call so the exact sent XML is recorded even when the call
        // later fails.
        logXmlCompleto("enviaNFCe.request.xml", xml);
        // A blank return means there is no file to report, so the log line is skipped.
        String arquivoXmlEnviado = XmlEnvioNfceWriter.salvarSeNfce(xml);
        if (!arquivoXmlEnviado.isBlank()) {
            logSefaz("enviaNFCe.request.arquivo", "arquivo=" + arquivoXmlEnviado);
        }
        
        // Malformed request XML throws here, before any stub is created or any network traffic
        // happens.
        OMElement omeElement = AXIOMUtil.stringToOM(xml);
        // Only direct children of the root with local name NFe are visited; each gets the NFe
        // namespace as a plain xmlns attribute, so the serialized NFe carries its own namespace
        // declaration inside the SOAP body.
        Iterator<?> children = omeElement.getChildrenWithLocalName("NFe");
        while (children.hasNext()) {
            OMElement omElement = (OMElement) children.next();
            if (omElement != null && "NFe".equals(omElement.getLocalName())) {
                omElement.addAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe", null);
            }

        }
        
        // The whole root element, not just the NFe children, becomes the SOAP payload.
        NfeAutorizacao4Stub.NfeDadosMsg nfeDadosMsg = new NfeAutorizacao4Stub.NfeDadosMsg();
        nfeDadosMsg.setExtraElement(omeElement);
        
        // configurar must run before the call so that this stub uses the shared SOAP settings.
        NfeAutorizacao4Stub st = new NfeAutorizacao4Stub(url);
        SefazSoapConfig.configurar(st);
        
        // A timeout is rethrown as SefazTimeoutException labelled with this operation name; every
        // other failure propagates unchanged.
        NfeAutorizacao4Stub.NfeResultMsg result = executarSoapComTimeout(
                "autorizacao da NF-e",
                () -> st.nfeAutorizacaoLote(nfeDadosMsg));
        
        // Throws IllegalStateException when the reply element is null or blank, so parsing below
        // always receives non-blank text.
        ByteArrayInputStream in = respostaComoStream("enviaNFCe.response", result.getExtraElement());
        
        // The same factory is passed on to XmlProc, so the sent XML is reparsed there with these
        // same settings.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Any document containing a DOCTYPE declaration fails to parse with an exception instead
        // of being processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(in);
        
        // getElementsByTagName and getNodeName compare qualified names, so an element written with
        // a prefix, such as ns:retEnviNFe, does not match these plain names.
        NodeList retConsReciNFe = doc.getElementsByTagName("retEnviNFe");
        if (retConsReciNFe.getLength() == 1) {
            Node noRetConsReciNFe = retConsReciNFe.item(0);
            Element elementRetConsReciNFe = (Element) noRetConsReciNFe;
            NodeList nodeListFilhoInfCFe = elementRetConsReciNFe.getChildNodes();
            // Only element children are handled; whitespace text nodes between tags are skipped.
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                Node noFinhoInfCFe = nodeListFilhoInfCFe.item(i);
                if (!(noFinhoInfCFe instanceof Element)) {
                    continue;
                }
                Element elemtentFilhoInfCFe = (Element) noFinhoInfCFe;
                // Child names not listed in the switch are ignored silently.
                switch (elemtentFilhoInfCFe.getNodeName()) {
                    case "cStat":
                        resposta.setcStat(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "xMotivo":
                        resposta.setxMotivo(elemtentFilhoInfCFe.getTextContent());
                        break;
                    // The infProt case below also writes dhRecbto, so whichever of the two appears
                    // later in document order is the value kept.
                    case "dhRecbto":
                        resposta.setDhRecbto(elemtentFilhoInfCFe.getTextContent());
                        break;
                    // The whole protNFe is kept aside for XmlProc because elementoResposta is
                    // reassigned while walking its grandchildren.
                    case "protNFe":
                        Element elementProtNFe = elemtentFilhoInfCFe;
                        NodeList nodeListFilho = elemtentFilhoInfCFe.getChildNodes();
                        for (int j = 0; j < nodeListFilho.getLength(); j++) {
                            Node noResp = nodeListFilho.item(j);
                            if (!(noResp instanceof Element)) {
                                continue;
                            }
                            Element elementoResposta = (Element) noResp;
                            switch (elementoResposta.getNodeName()) {
                                case "infProt":
                                    // Walks the children of infProt; the outer loop stays correct
                                    // because it reloads noResp from its own list on every pass.
                                    NodeList nodeListFilho1 = elementoResposta.getChildNodes();
                                    for (int k = 0; k < nodeListFilho1.getLength(); k++) {
                                        noResp = nodeListFilho1.item(k);
                                        if (!(noResp instanceof Element)) {
                                            continue;
                                        }
                                        elementoResposta = (Element) noResp;
                                        switch (elementoResposta.getNodeName()) {
                                            case "chNFe":
                                                resposta.setInfProtChNFe(elementoResposta.getTextContent());
                                                break;
                                            case "cStat":
                                                resposta.setInfProtCStat(elementoResposta.getTextContent());
                                                // XmlProc may run before nProt or digVal are read,
                                                // but it serializes the fully parsed protNFe DOM, so
                                                // the nfeProc includes every child regardless of
                                                // order.
                                                if (StatusAutorizacaoNfe.autorizada(elementoResposta.getTextContent())) {
                                                    XmlProc(elementProtNFe, dbf, xml, resposta);
                                                }
                                                break;
                                            case "xMotivo":
                                                resposta.setInfProtXMotivo(elementoResposta.getTextContent());
                                                break;
                                            case "dhRecbto":
                                                resposta.setDhRecbto(elementoResposta.getTextContent());
                                                break;
                                            case "nProt":
                                                resposta.setInfnProt(elementoResposta.getTextContent());
                                                break;
                                            case "digVal":
                                                resposta.setInfndigVal(elementoResposta.getTextContent());
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        // Fields missing from the reply stay at whatever RespostaSefaz sets by default.
        return resposta;
    }

    /**
     * Builds the nfeProc text: the protNFe and the first NFe of the sent XML are serialized, their
     * XML declarations are stripped, and both are wrapped in an nfeProc root of version 4.00 in
     * the NFe namespace. The NFe comes first and the protNFe second. The NFe is always the first
     * in the sent XML, whatever key the protocol carries; the result goes to setInfXmlProc.
     */
    private void XmlProc(Element element, DocumentBuilderFactory dbf,
            String xmlEnviNfe, RespostaSefaz resposta)
            throws TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
        
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        
        ByteArrayOutputStream outProt = new ByteArrayOutputStream();
        trans.transform(new DOMSource(element), new StreamResult(outProt));
        // The declaration is removed so it cannot appear in the middle of nfeProc; the pattern
        // matches only this exact spelling, and a declaration written differently stays in the
        // string.
        String xmlProt = outProt.toString("UTF-8").replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
        
        // The sent XML is reparsed on each call from its UTF-8 bytes rather than reused from the
        // Axiom tree.
        ByteArrayInputStream inEnviNfe = new ByteArrayInputStream(xmlEnviNfe.getBytes("UTF-8"));
        DocumentBuilder builder1 = dbf.newDocumentBuilder();
        Document docEnviNfe = builder1.parse(inEnviNfe);
        
        ByteArrayOutputStream outNfe = new ByteArrayOutputStream();
        // getElementsByTagName returns matches in document order, so item(0) is the first NFe
        // anywhere in the document.
        trans.transform(new DOMSource(docEnviNfe.getElementsByTagName("NFe").item(0)), new StreamResult(outNfe));
        String xmlNfe = outNfe.toString("UTF-8").replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
        
        // The declaration is added back once, at the very start of the combined document.
        String xmlProc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xmlProc += "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">";
        xmlProc += xmlNfe;
        xmlProc += xmlProt;
        xmlProc += "</nfeProc>";
        resposta.setInfXmlProc(xmlProc);
    }

    /**
     * Same composition as the other overload, but the NFe is chosen by the protocol's chNFe
     * through nfeDoProtocolo, and the result is stored on entry i of resposta. Entry i must
     * already exist through addResposta before this is called.
     */
    private void XmlProc(int i, Element element, DocumentBuilderFactory dbf,
            String xmlEnviNfe, RespostaSefaz resposta)
            throws TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
        
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        
        ByteArrayOutputStream outProt = new ByteArrayOutputStream();
        trans.transform(new DOMSource(element), new StreamResult(outProt));
        String xmlProt = outProt.toString("UTF-8").replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
        
        ByteArrayInputStream inEnviNfe = new ByteArrayInputStream(xmlEnviNfe.getBytes("UTF-8"));
        DocumentBuilder builder1 = dbf.newDocumentBuilder();
        Document docEnviNfe = builder1.parse(inEnviNfe);
        
        ByteArrayOutputStream outNfe = new ByteArrayOutputStream();
        // Choosing the NFe by key keeps each nfeProc paired with its own NFe when the sent XML
        // holds several.
        trans.transform(new DOMSource(nfeDoProtocolo(docEnviNfe, element)), new StreamResult(outNfe));
        String xmlNfe = outNfe.toString("UTF-8").replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
        
        String xmlProc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xmlProc += "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">";
        xmlProc += xmlNfe;
        xmlProc += xmlProt;
        xmlProc += "</nfeProc>";
        resposta.get(i).setXmlProc(xmlProc);
    }

    /**
     * Returns the NFe whose infNFe Id matches the chNFe of the protNFe, or the first NFe when none
     * matches.
     */
    private static Node nfeDoProtocolo(Document docEnviNfe, Element protNFe) {
        // Both lookups search all descendants, not just direct children.
        NodeList nfes = docEnviNfe.getElementsByTagName("NFe");
        NodeList chaves = protNFe.getElementsByTagName("chNFe");
        if (chaves.getLength() > 0) {
            // Surrounding whitespace is trimmed before the prefix is added; a chNFe whose text is
            // K yields the id NFeK, which is compared with the infNFe Id attribute.
            String id = "NFe" + chaves.item(0).getTextContent().trim();
            for (int n = 0; n < nfes.getLength(); n++) {
                // Only the first infNFe inside each NFe is checked.
                NodeList infs = ((Element) nfes.item(n)).getElementsByTagName("infNFe");
                if (infs.getLength() > 0 && id.equals(((Element) infs.item(0)).getAttribute("Id"))) {
                    return nfes.item(n);
                }
            }
        }
        // Fallback when there is no chNFe or no Id matches; this is null when the sent XML has no
        // NFe at all.
        return nfes.item(0);
    }
    
    /**
     * Queries the result of an earlier batch by its recibo and reads retConsReciNFe. Each element
     * child of each protNFe adds one entry to resposta, and entries are numbered in document
     * order. xmlEnviNfe must be the XML that was sent, because authorized entries rebuild their
     * nfeProc from it.
     */
    public RespostaSefaz consultaEnvioNfe(String numeroRecibo, String xmlEnviNfe, HttpServicoNfe servico) throws Exception {
        RespostaSefaz resposta = new RespostaSefaz();
        String url = servico.getNfeRetAutorizacao();

        logSefaz("consultaEnvioNfe.request",
                "url=" + url
                + " ambiente=" + servico.getAmbiente()
                + " recibo=" + seguro(numeroRecibo)
                + " xmlEnvioLength=" + tamanho(xmlEnviNfe));
        
        // Values are concatenated without escaping, so numeroRecibo and the service values must
        // not contain XML markup characters, or stringToOM fails.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<consReciNFe versao=\"" + servico.getVersaoNfeRetAutorizacao() + "\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                + "<tpAmb>" + servico.getAmbiente() + "</tpAmb>"
                + "<nRec>" + numeroRecibo + "</nRec>"
                + "</consReciNFe>";
        
        OMElement omeElement = AXIOMUtil.stringToOM(xml);
        NfeRetAutorizacao4Stub.NfeDadosMsg nfeDadosMsg = new NfeRetAutorizacao4Stub.NfeDadosMsg();
        nfeDadosMsg.setExtraElement(omeElement);
        
        // Unlike the authorization flow, this payload is sent exactly as built, with the namespace
        // already on its root.
        NfeRetAutorizacao4Stub st = new NfeRetAutorizacao4Stub(url);
        SefazSoapConfig.configurar(st);
        
        NfeRetAutorizacao4Stub.NfeResultMsg result = executarSoapComTimeout(
                "consulta do recibo da NF-e",
                () -> st.nfeRetAutorizacaoLote(nfeDadosMsg));
        
        ByteArrayInputStream in = respostaComoStream("consultaEnvioNfe.response", result.getExtraElement());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document docResposta = builder.parse(in);
        
        NodeList retConsReciNFe = docResposta.getElementsByTagName("retConsReciNFe");
        // Starts at -1 so that the first addResposta plus increment gives index 0; it keeps
        // counting across every protNFe. For example, two protNFe each with one infProt give
        // entries 0 and 1.
        int indiceResposta = -1;
        if (retConsReciNFe.getLength() == 1) {
            Node noRetConsReciNFe = retConsReciNFe.item(0);
            Element elementRetConsReciNFe = (Element) noRetConsReciNFe;
            NodeList nodeListFilhoInfCFe = elementRetConsReciNFe.getChildNodes();
            
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                Node noFinhoInfCFe = nodeListFilhoInfCFe.item(i);
                
                if (noFinhoInfCFe instanceof Element) {
                    Element elemtentFilhoInfCFe = (Element) noFinhoInfCFe;
                    switch (elemtentFilhoInfCFe.getNodeName()) {
                        case "tpAmb":
                            resposta.setTbAmb(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "verAplic":
                            resposta.setVerAplic(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "nRec":
                            resposta.setnRec(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "cStat":
                            resposta.setcStat(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "xMotivo":
                            resposta.setxMotivo(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "cUF":
                            resposta.setcUF(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "dhRecbto":
                            resposta.setDhRecbto(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "cMsg":
                            resposta.setcMsg(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "xMsg":
                            resposta.setxMsg(elemtentFilhoInfCFe.getTextContent());
                            break;
                        case "protNFe":
                            Element elementProtNFe = elemtentFilhoInfCFe;
                            NodeList nodeListFilho = elemtentFilhoInfCFe.getChildNodes();
                            // The child count is read once before the loop; the list is not
                            // modified while it is walked.
                            int y = nodeListFilho.getLength();
                            
                            for (int x = 0; x < y; x++) {
                                Node noFinho = nodeListFilho.item(x);
                                if (noFinho instanceof Element) {
                                    Element elementInfProf = (Element) noFinho;
                                    NodeList noInfProf = elementInfProf.getChildNodes();
                                    
                                    // Any element child of protNFe adds an entry, whatever its
                                    // name, and its own children are then matched by name.
                                    resposta.addResposta();
                                    indiceResposta++;
                                    for (int j = 0; j < noInfProf.getLength(); j++) {
                                        Node noResp = noInfProf.item(j);
                                        if (noResp instanceof Element) {
                                            Element elementoResposta = (Element) noResp;
                                            // Reset for every grandchild; only the xMotivo case
                                            // sets it.
                                            boolean autorizado = false;
                                            switch (elementoResposta.getNodeName()) {
                                                case "tpAmb":
                                                    resposta.get(indiceResposta).setTbAmb(elementoResposta.getTextContent());
                                                    break;
                                                case "verAplic":
                                                    resposta.get(indiceResposta).setVerAplic(elementoResposta.getTextContent());
                                                    break;
                                                case "chNFe":
                                                    resposta.get(indiceResposta).setChNfe(elementoResposta.getTextContent());
                                                    break;
                                                case "dhRecbto":
                                                    // Converted through Datas.dataHoraSegMilisegundo
                                                    // before storing, unlike the top-level dhRecbto,
                                                    // which is stored as raw text.
                                                    resposta.get(indiceResposta).setDhRecbto(Datas.dataHoraSegMilisegundo(elementoResposta.getTextContent()));
                                                    break;
                                                case "nProt":
                                                    resposta.get(indiceResposta).setnProt(elementoResposta.getTextContent());
                                                    break;
                                                case "digVal":
                                                    resposta.get(indiceResposta).setDigVal(elementoResposta.getTextContent());
                                                    break;
                                                case "cStat":
                                                    resposta.get(indiceResposta).setcStar(elementoResposta.getTextContent());
                                                    break;
                                                case "xMotivo":
                                                    // Authorization is decided by the xMotivo text
                                                    // starting with "Autorizado" (case-sensitive), not
                                                    // by cStat; for example "Autorizado o uso da NF-e"
                                                    // yields true.
                                                    autorizado = elementoResposta.getTextContent().startsWith("Autorizado");
                                                    resposta.get(indiceResposta).setxMotivo(elementoResposta.getTextContent());
                                                    resposta.get(indiceResposta).setAutorizado(autorizado);
                                                    if (autorizado) {
                                                        // nfeDoProtocolo reads chNFe straight from the DOM,
                                                        // so the pairing works even if chNFe comes after
                                                        // xMotivo.
                                                        XmlProc(indiceResposta, elementProtNFe, dbf, xmlEnviNfe, resposta);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        return resposta;
    }

    /**
     * Queries one NF-e by its access key through consSitNFe with xServ CONSULTAR and reads
     * retConsSitNFe. The version comes from getVersaoConsutaProtocolo and the environment from
     * tpAmb. The parsing mirrors consultaEnvioNfe, except that each protNFe reads only its first
     * element child.
     */
    public RespostaSefaz verificaNFeChave(String chaveNFE, String xmlEnviNfe, HttpServicoNfe serv) throws Exception {
        RespostaSefaz resposta = new RespostaSefaz();
        String ambiente = serv.getAmbiente();
        String versaoDados = serv.getVersaoConsutaProtocolo();
        String url = serv.getNfeConsultaProtocolo();

        logSefaz("verificaNFeChave.request",
                "url=" + url
                + " ambiente=" + ambiente
                + " chave=" + seguro(chaveNFE)
                + " xmlEnvioLength=" + tamanho(xmlEnviNfe));
        
        // chaveNFE is inserted unescaped; the same rule on markup characters applies as for the
        // recibo query.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<consSitNFe versao=\"" + versaoDados + "\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                + "<tpAmb>" + ambiente + "</tpAmb>"
                + "<xServ>CONSULTAR</xServ>"
                + "<chNFe>" + chaveNFE + "</chNFe>"
                + "</consSitNFe>";
        
        OMElement omeElement = AXIOMUtil.stringToOM(xml);
        NfeConsulta4Stub.NfeDadosMsg nfeDadosMsg = new NfeConsulta4Stub.NfeDadosMsg();
        nfeDadosMsg.setExtraElement(omeElement);
        
        NfeConsulta4Stub st = new NfeConsulta4Stub(url);
        SefazSoapConfig.configurar(st);
        
        NfeConsulta4Stub.NfeResultMsg result = executarSoapComTimeout(
                "consulta da NF-e pela chave",
                () -> st.nfeConsultaNF(nfeDadosMsg));
        
        ByteArrayInputStream in = respostaComoStream("verificaNFeChave.response", result.getExtraElement());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document docResposta = builder.parse(in);
        
        // The variable name is reused from the other flows; here it holds retConsSitNFe elements.
        NodeList retConsReciNFe = docResposta.getElementsByTagName("retConsSitNFe");
        if (retConsReciNFe.getLength() == 1) {
            Node noRetConsReciNFe = retConsReciNFe.item(0);
            Element elementRetConsReciNFe = (Element) noRetConsReciNFe;
            NodeList nodeListFilhoInfCFe = elementRetConsReciNFe.getChildNodes();
            
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                Node noFinhoInfCFe = nodeListFilhoInfCFe.item(i);
                if (!(noFinhoInfCFe instanceof Element)) {
                    continue;
                }
                Element elemtentFilhoInfCFe = (Element) noFinhoInfCFe;
                switch (elemtentFilhoInfCFe.getNodeName()) {
                    case "tpAmb":
                        resposta.setTbAmb(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "verAplic":
                        resposta.setVerAplic(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "nRec":
                        resposta.setnRec(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "cStat":
                        resposta.setcStat(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "xMotivo":
                        resposta.setxMotivo(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "cUF":
                        resposta.setcUF(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "dhRecbto":
                        resposta.setDhRecbto(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "cMsg":
                        resposta.setcMsg(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "xMsg":
                        resposta.setxMsg(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "protNFe":
                        Element elementProtNFe = elemtentFilhoInfCFe;
                        NodeList nodeListFilho = elemtentFilhoInfCFe.getChildNodes();
                        
                        // Only the first element child of protNFe is read and x stays 0, so each
                        // protNFe adds exactly one entry.
                        int x = 0;
                        Node noFinho = nodeListFilho.item(x);
                        // Steps over leading whitespace text nodes to reach the first element
                        // child of protNFe.
                        while (noFinho != null && !(noFinho instanceof Element)) {
                            noFinho = noFinho.getNextSibling();
                        }
                        Element elementInfProf = (Element) noFinho;
                        NodeList noInfProf = elementInfProf.getChildNodes();
                        
                        resposta.addResposta();
                        for (int j = 0; j < noInfProf.getLength(); j++) {
                            Node noResp = noInfProf.item(j);
                            if (!(noResp instanceof Element)) {
                                continue;
                            }
                            Element elementoResposta = (Element) noResp;
                            boolean autorizado = false;
                            switch (elementoResposta.getNodeName()) {
                                case "tpAmb":
                                    resposta.get(x).setTbAmb(elementoResposta.getTextContent());
                                    break;
                                case "verAplic":
                                    resposta.get(x).setVerAplic(elementoResposta.getTextContent());
                                    break;
                                case "chNFe":
                                    resposta.get(x).setChNfe(elementoResposta.getTextContent());
                                    break;
                                case "dhRecbto":
                                    // Same date conversion as in the recibo flow.
                                    resposta.get(x).setDhRecbto(Datas.dataHoraSegMilisegundo(elementoResposta.getTextContent()));
                                    break;
                                case "nProt":
                                    resposta.get(x).setnProt(elementoResposta.getTextContent());
                                    break;
                                case "digVal":
                                    resposta.get(x).setDigVal(elementoResposta.getTextContent());
                                    break;
                                case "cStat":
                                    resposta.get(x).setcStar(elementoResposta.getTextContent());
                                    break;
                                case "xMotivo":
                                    // Same rule as the recibo flow: only an xMotivo beginning with
                                    // "Autorizado" marks the entry authorized.
                                    autorizado = elementoResposta.getTextContent().startsWith("Autorizado");
                                    resposta.get(x).setxMotivo(elementoResposta.getTextContent());
                                    resposta.get(x).setAutorizado(autorizado);
                                    if (autorizado) {
                                        // Passes index 0, so the nfeProc is stored on the first
                                        // entry.
                                        XmlProc(x, elementProtNFe, dbf, xmlEnviNfe, resposta);
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        return resposta;
    }

    /**
     * Maximum characters of a reply shown in a log preview before "..." is appended.
     */
    private static final int LOG_PREVIEW_LIMIT = 800;
 
    /**
     * Logger name used by the static block to set the level.
     */
    private static final String LOGGER_AXIS2_HTTP_SENDER = "org.apache.axis2.transport.http.impl.httpclient3.HTTPSenderImpl";

    /**
     * Converts a stub reply into a byte stream for DOM parsing. The Axiom element is serialized
     * with toString and trimmed, and its length, blank flag and a preview are logged. The full
     * text is also written out before the blank check, so an empty reply is still recorded before
     * the exception.
     */
    private static ByteArrayInputStream respostaComoStream(String etapa, OMElement extraElement) throws Exception {
        if (extraElement == null) {
            logSefaz(etapa, "extraElement=null");
            throw new IllegalStateException("Resposta SEFAZ sem XML em " + etapa + " (extraElement null)");
        }
        String raw = extraElement.toString();
        // Guards a null serialization so it is treated as an empty reply rather than failing on
        // trim.
        String resposta = raw == null ? "" : raw.trim();
        logSefaz(etapa,
                "length=" + resposta.length()
                + " blank=" + resposta.isBlank()
                + " preview=" + preview(resposta));
        logXmlCompleto(etapa + ".xml", resposta);
        // A blank reply raises IllegalStateException naming the stage instead of failing later
        // inside the parser.
        if (resposta.isBlank()) {
            throw new IllegalStateException("Resposta SEFAZ vazia em " + etapa);
        }
        // "UTF8" is the Java alias of the UTF-8 charset, matching how the parser reads the bytes.
        return new ByteArrayInputStream(resposta.getBytes("UTF8"));
    }

    /**
     * Allows the stub calls to be passed as lambdas that throw checked exceptions, which the
     * standard Supplier cannot do.
     */
    @FunctionalInterface
    private interface OperacaoSoap<T> {
        T executar() throws Exception;
    }

    /**
     * Generic so each stub's own result type passes through unchanged; the operation text labels
     * the timeout exception.
     */
    private static <T> T executarSoapComTimeout(String operacao, OperacaoSoap<T> chamada) throws Exception {
        try {
            return chamada.executar();
        } catch (Exception e) {
            // Whether a failure counts as a timeout is decided by SefazSoapConfig; the original
            // exception is kept as the cause.
            if (SefazSoapConfig.causadoPorTimeout(e)) {
                throw new SefazTimeoutException(operacao, e);
            }
            throw e;
        }
    }

    /**
     * Every line gets a fixed prefix so SEFAZ traffic can be filtered out of standard error.
     */
    private static void logSefaz(String etapa, String detalhe) {
        System.err.println("[NFCe-SEFAZ] " + etapa + " | " + detalhe);
    }

    /**
     * Prints the whole XML between BEGIN and END markers, with null printed as an empty line.
     */
    private static void logXmlCompleto(String etapa, String xml) {
        System.err.println("[NFCe-SEFAZ-XML] " + etapa + " BEGIN");
        System.err.println(xml == null ? "" : xml);
        System.err.println("[NFCe-SEFAZ-XML] " + etapa + " END");
        // Also saved through XmlDebugWriter under the "autorizacao" category for every stage,
        // including the two query flows.
        System.err.println("[NFCe-SEFAZ-XML] " + etapa + " arquivo=" + XmlDebugWriter.salvar("autorizacao", etapa, xml));
    }

    /**
     * Returns -1 for null so the log tells a missing value apart from an empty one, which gives 0.
     */
    private static int tamanho(String texto) {
        return texto == null ? -1 : texto.length();
    }

    /**
     * Null or blank values are logged as "<vazio>" so an empty field stays visible.
     */
    private static String seguro(String valor) {
        return valor == null || valor.isBlank() ? "<vazio>" : valor;
    }

    /**
     * Builds a one-line, bounded view of a reply for the log.
     */
    private static String preview(String resposta) {
        if (resposta == null || resposta.isBlank()) {
            return "<vazio>";
        }
        // Line breaks and tabs become spaces so the preview stays on one log line.
        String normalizada = resposta.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        // For example, a 1000-character reply is cut to its first 800 characters plus "...", 803
        // in all.
        if (normalizada.length() <= LOG_PREVIEW_LIMIT) {
            return normalizada;
        }
        // The cut is by char count, so it ignores XML tag boundaries.
        return normalizada.substring(0, LOG_PREVIEW_LIMIT) + "...";
    }

    /**
     * Returns group 1 of the first match, or "" for null or blank text or when nothing matches.
     * The regex must declare at least one capturing group.
     */
    private static String primeiroGrupo(String texto, String regex) {
        if (texto == null || texto.isBlank()) {
            return "";
        }
        // DOTALL lets .*? cross line breaks, so tags split across lines still match; the pattern
        // is compiled anew on each call.
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(texto);
        if (!matcher.find()) {
            return "";
        }
        // group(1) is null when that group took no part in the match; runs of whitespace inside
        // the value collapse to single spaces.
        return matcher.group(1) == null ? "" : matcher.group(1).replaceAll("\\s+", " ").trim();
    }
}
