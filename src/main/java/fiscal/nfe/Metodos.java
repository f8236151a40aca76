/*
 * Builds the XML for the national distribution query and the recipient manifestation events, sends
 * them through generated SOAP stubs, and parses the replies into RespostaSefaz or
 * detalheXMLResumido. ManifestoFuncao takes the issuer CNPJ and UF from
 * FiscalContext.listDadosEmitente and the certificate from FiscalContext, so those must be loaded
 * before any call. The usual order is: query by NSU or key, decompress each returned docZip with
 * gZipToXml, and read it with lerXMLManifesto. After that, build and sign an event with
 * Manifestofuncao and send the signed string to manifesto. All parsing goes through the shared ler
 * and texto helpers, which match elements by local name in any namespace.
 */
package fiscal.nfe;

import br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub;
import br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub;
import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.util.AXIOMUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manifestacao do destinatario: consulta de documentos destinados (NFeDistribuicaoDFe), envio dos
 * eventos de manifestacao ao Ambiente Nacional e leitura dos XML devolvidos.
 */
public class Metodos {

    /**
     * Default namespace declared on the root of both the distDFeInt and the envEvento messages;
     * the readers never check it because texto matches elements in any namespace.
     */
    private static final String NS = "http://www.portalfiscal.inf.br/nfe";

    public static class ManifestoFuncao {

        /**
         * The NSU is left-padded with zeros to 15 digits, so 123 is sent as 000000000000123.
         */
        public RespostaSefaz consultarManifestoPeloUltimoNSU(long nsu) throws Exception {
            return distribuicao("<distNSU><ultNSU>" + String.format("%015d", nsu) + "</ultNSU></distNSU>");
        }

        /**
         * Asks for the single document stored under exactly this NSU, padded the same way as in
         * consultarManifestoPeloUltimoNSU.
         */
        public RespostaSefaz consultarManifestoPeloNSU(long nsu) throws Exception {
            return distribuicao("<consNSU><NSU>" + String.format("%015d", nsu) + "</NSU></consNSU>");
        }

        /**
         * The key goes into chNFe unchanged, with no padding, trimming or digit check.
         */
        public RespostaSefaz consultarManifestoPelaChave(String chave) throws Exception {
            return distribuicao("<consChNFe><chNFe>" + chave + "</chNFe></consChNFe>");
        }

        /**
         * Monta e assina o envEvento de manifestacao tpEvento para a chave; justificativa so entra
         * quando informada (Operacao nao Realizada).
         */
        public String Manifestofuncao(String chave, String tpEvento, String justificativa) throws Exception {
            HttpServicoNfe servico = servico();
            // The Id is ID, the event code, the key and 01, so code 210210 with a 44-digit key
            // gives a 54-character value; the signature reference built from it below must match
            // it exactly.
            String id = "ID" + tpEvento + chave + "01";
            // The CNPJ loses every non-digit, so 12.345.678/0001-90 becomes 12345678000190.
            // dhEvento is the current local time with its offset written as +hh:mm. descricao
            // throws for an unknown code before anything is signed.
            String xml = "<envEvento xmlns=\"" + NS + "\" versao=\"1.00\"><idLote>1</idLote><evento versao=\"1.00\">"
                    + "<infEvento Id=\"" + id + "\"><cOrgao>91</cOrgao><tpAmb>" + servico.getAmbiente() + "</tpAmb>"
                    + "<CNPJ>" + FiscalContext.listDadosEmitente.getCnpj().replaceAll("\\D", "") + "</CNPJ>"
                    + "<chNFe>" + chave + "</chNFe><dhEvento>"
                    + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))
                    + "</dhEvento><tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento>"
                    + "<detEvento versao=\"1.00\"><descEvento>" + descricao(tpEvento) + "</descEvento>"
                    + (justificativa == null || justificativa.isBlank() ? "" : "<xJust>" + justificativa + "</xJust>")
                    + "</detEvento></infEvento></evento></envEvento>";
            Certificado certificado = FiscalContext.obterCertificado();
            // The unsent event goes to AssinaturaXML with the certificate from FiscalContext and
            // the reference #id, and the returned string is what manifesto expects as input.
            return AssinaturaXML.assinaXML(xml, certificado.getAlias(), certificado.getKs(), certificado.getSenha(),
                    "#" + id, "evento", "infEvento", "Id");
        }

        /**
         * Envia o evento assinado; cStat e xMotivo sao os do evento (135, 573...) quando a SEFAZ o
         * devolve, senao os do lote.
         */
        public RespostaSefaz manifesto(String xml) throws Exception {
            RecepcaoEvento4Stub.NfeDadosMsg dados = new RecepcaoEvento4Stub.NfeDadosMsg();
            // A leading XML declaration, if the signed string has one, is cut off so that only the
            // envEvento element becomes the OMElement placed in the SOAP body.
            dados.setExtraElement(AXIOMUtil.stringToOM(xml.replaceFirst("^<\\?xml[^>]*\\?>", "")));
            RecepcaoEvento4Stub stub = new RecepcaoEvento4Stub(servico().getRecepcaoEventoNacional());
            // The stub is configured before the call, and the distribution stub goes through the
            // same step.
            SefazSoapConfig.configurar(stub);
            Document doc = ler(stub.nfeRecepcaoEvento(dados).getExtraElement().toString());
            RespostaSefaz resposta = new RespostaSefaz();
            Element raiz = doc.getDocumentElement();
            // texto returns the first cStat in document order, which is the batch-level one. Both
            // values are then overwritten by the first infEvento's when the reply carries one, so
            // callers see the event outcome instead of the batch status.
            resposta.setcStat(texto(raiz, "cStat"));
            resposta.setxMotivo(texto(raiz, "xMotivo"));
            NodeList eventos = doc.getElementsByTagNameNS("*", "infEvento");
            if (eventos.getLength() > 0) {
                resposta.setcStat(texto((Element) eventos.item(0), "cStat"));
                resposta.setxMotivo(texto((Element) eventos.item(0), "xMotivo"));
            }
            return resposta;
        }

        /** Descompacta um docZip (base64 de GZip) no XML do documento. */
        public String gZipToXml(String conteudo) throws IOException {
            // The MIME decoder skips line breaks and other non-base64 characters in the element
            // text. A payload that is not GZip makes the GZIPInputStream constructor throw an
            // IOException.
            byte[] zip = Base64.getMimeDecoder().decode(conteudo);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zip))) {
                // The decompressed bytes are always decoded as UTF-8.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /**
         * Wraps one of the three query elements in distDFeInt with environment, UF code and CNPJ.
         * It calls the distribution service and copies the reply's header fields and its docZip
         * list into a RespostaSefaz.
         */
        private RespostaSefaz distribuicao(String consulta) throws Exception {
            HttpServicoNfe servico = servico();
            String xml = "<distDFeInt xmlns=\"" + NS + "\" versao=\"1.01\"><tpAmb>" + servico.getAmbiente() + "</tpAmb>"
                    + "<cUFAutor>" + servico.getIdUF() + "</cUFAutor>"
                    + "<CNPJ>" + FiscalContext.listDadosEmitente.getCnpj().replaceAll("\\D", "") + "</CNPJ>"
                    + consulta + "</distDFeInt>";
            NFeDistribuicaoDFeStub.NfeDadosMsg dados = new NFeDistribuicaoDFeStub.NfeDadosMsg();
            dados.setExtraElement(AXIOMUtil.stringToOM(xml));
            NFeDistribuicaoDFeStub stub = new NFeDistribuicaoDFeStub(servico.getNFeDistribuicaoDFe());
            SefazSoapConfig.configurar(stub);
            Element raiz = ler(stub.nfeDistDFeInteresse(dados).getExtraElement().toString()).getDocumentElement();
            RespostaSefaz resposta = new RespostaSefaz();
            resposta.setTbAmb(texto(raiz, "tpAmb"));
            resposta.setVerAplic(texto(raiz, "verAplic"));
            resposta.setcStat(texto(raiz, "cStat"));
            resposta.setxMotivo(texto(raiz, "xMotivo"));
            resposta.setUltNSU(texto(raiz, "ultNSU"));
            // Each docZip becomes one list item in reply order. A missing NSU attribute yields an
            // empty string, so parseLong throws NumberFormatException and the whole query fails.
            NodeList docs = raiz.getElementsByTagNameNS("*", "docZip");
            for (int i = 0; i < docs.getLength(); i++) {
                Element doc = (Element) docs.item(i);
                ListRespostaSefaz item = resposta.addResposta();
                item.setNSU(Long.parseLong(doc.getAttribute("NSU")));
                item.setSchema(doc.getAttribute("schema"));
                // The still-compressed base64 text is stored here; gZipToXml turns it into XML
                // when the caller needs it.
                item.setgZipToXml(doc.getTextContent().trim());
            }
            return resposta;
        }

        /**
         * A new HttpServicoNfe is built on every call from the issuer's UF, so a change of issuer
         * in FiscalContext takes effect on the next request.
         */
        private HttpServicoNfe servico() {
            return new HttpServicoNfe(FiscalContext.listDadosEmitente.getUf(), 0, false);
        }

        /**
         * Maps the four manifestation codes to their descEvento text; any other code throws
         * IllegalArgumentException, which stops the event from being built.
         */
        private static String descricao(String tpEvento) {
            return switch (tpEvento) {
                case "210200" -> "Confirmacao da Operacao";
                case "210210" -> "Ciencia da Operacao";
                case "210220" -> "Desconhecimento da Operacao";
                case "210240" -> "Operacao nao Realizada";
                default -> throw new IllegalArgumentException("Evento de manifestacao desconhecido: " + tpEvento);
            };
        }
    }

    /** Dados de uma NF-e destinada lidos do resumo (resNFe) ou do XML completo (nfeProc). */
    public static class detalheXMLResumido {

        /**
         * chave starts empty while the other fields start null. lerXMLManifesto writes these
         * private fields directly, which nested classes of the same outer class may do.
         */
        private String chave = "";
        private String cnpj;
        private String fantasia;
        private String emissao;
        private BigDecimal vNf;

        public String getChave() {
            return chave;
        }

        public String getCnpj() {
            return cnpj;
        }

        public String getFantasia() {
            return fantasia;
        }

        public String getEmissao() {
            return emissao;
        }

        public BigDecimal getvNf() {
            return vNf;
        }
    }

    public static class lerXMLManifesto {

        /**
         * Reads a resNFe summary, taking every field from the first matching element anywhere in
         * the document, with CPF as the fallback when CNPJ is absent. A missing vNF makes texto
         * return null, and the BigDecimal constructor then throws.
         */
        public detalheXMLResumido lerXMLResumido(String xml) throws IOException, ParserConfigurationException, SAXException {
            Element raiz = ler(xml).getDocumentElement();
            detalheXMLResumido detalhe = new detalheXMLResumido();
            detalhe.chave = texto(raiz, "chNFe");
            detalhe.cnpj = texto(raiz, "CNPJ") != null ? texto(raiz, "CNPJ") : texto(raiz, "CPF");
            detalhe.fantasia = texto(raiz, "xNome");
            detalhe.emissao = texto(raiz, "dhEmi");
            detalhe.vNf = new BigDecimal(texto(raiz, "vNF"));
            return detalhe;
        }

        public detalheXMLResumido lerXMLCompleto(String xml) throws IOException, ParserConfigurationException, SAXException {
            Document doc = ler(xml);
            // Issuer fields are read only inside the first emit element, so a CNPJ or name that
            // belongs to the recipient further on is never picked up.
            Element emit = (Element) doc.getElementsByTagNameNS("*", "emit").item(0);
            detalheXMLResumido detalhe = new detalheXMLResumido();
            String chave = texto(doc.getDocumentElement(), "chNFe");
            // The key comes from chNFe when the document has one. Otherwise it comes from the
            // infNFe Id with "NFe" removed, so NFe plus 44 digits leaves the bare 44-digit key.
            detalhe.chave = chave != null ? chave
                    : ((Element) doc.getElementsByTagNameNS("*", "infNFe").item(0)).getAttribute("Id").replace("NFe", "");
            detalhe.cnpj = texto(emit, "CNPJ") != null ? texto(emit, "CNPJ") : texto(emit, "CPF");
            // The trade name xFant is preferred, and the legal name xNome is the fallback.
            detalhe.fantasia = texto(emit, "xFant") != null ? texto(emit, "xFant") : texto(emit, "xNome");
            detalhe.emissao = texto(doc.getDocumentElement(), "dhEmi");
            detalhe.vNf = new BigDecimal(texto(doc.getDocumentElement(), "vNF"));
            return detalhe;
        }
    }

    /**
     * Namespace awareness is required because every lookup uses getElementsByTagNameNS with a
     * wildcard, which only matches nodes that have a local name. Any DOCTYPE makes parse throw
     * SAXException.
     */
    private static Document ler(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Texto do primeiro elemento com esse nome abaixo de pai, ou null. */
    private static String texto(Element pai, String nome) {
        NodeList lista = pai.getElementsByTagNameNS("*", nome);
        // Descendants at any depth count, and only the first match is used with its text trimmed,
        // so <cStat> abc </cStat> yields abc.
        return lista.getLength() == 0 ? null : lista.item(0).getTextContent().trim();
    }
}
