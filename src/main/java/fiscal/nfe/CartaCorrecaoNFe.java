/*
 * Builds, signs and sends an NF-e correction-letter event (tpEvento 110110) to the URL supplied by
 * HttpServicoNfe, then turns the reply into a Map for the caller. The public method normalises and
 * validates its inputs, assembles the envEvento XML by string concatenation, signs the infEvento
 * element with AssinaturaXML, posts the result through the RecepcaoEvento4 stub and unmarshals the
 * answer with JAXB. When the first returned event has cStat "135", xmlProcEvento rebuilds the sent
 * event together with the returned retEvento as a procEventoNFe document. Each step writes a
 * one-line trace to standard output.
 */
package fiscal.nfe;

import br.inf.portalfiscal.nfe.retevento.TRetEnvEvento;
import br.inf.portalfiscal.nfe.retevento.TRetEvento;

import fiscal.certificado.Certificado;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.apache.axiom.om.util.AXIOMUtil;

public class CartaCorrecaoNFe {
    /**
     * Maximum number of characters that preview returns after collapsing whitespace; longer text
     * is cut at this point.
     */
    private static final int LOG_PREVIEW_LIMIT = 800;
    /**
     * The lowercase xxx pattern always prints the offset with a colon, such as -03:00, and never
     * prints Z, even at offset zero.
     */
    private static final DateTimeFormatter FORMATO_DATA_HORA_EVENTO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    /**
     * The same constant fills xCondUso in the signed request and in the rebuilt procEvento, so the
     * two copies match.
     */
    private static final String X_COND_USO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";

    /**
     * Returns a raw Map whose key nfeCancelada is true only when the first retEvento's infEvento
     * has cStat "135"; only in that case are xml, datahoraautorizado and protocolo added. The keys
     * motivo1 and motivo2 are set on every returned path. Validation, signing, transport and JAXB
     * errors propagate as exceptions and produce no map.
     */
    public Map CartaCorrecaoNFe(Certificado certificado, HttpServicoNfe servico, String chaveAcesso, String numeroProtocolo, String justificativa, String cnpj, int seguencia) throws Exception {
        // One version string is used for envEvento, evento, verEvento and detEvento, and it is
        // passed on to the rebuilt procEvento.
        String versaoDados = "1.00";
        String url = servico.getRecepcaoEvento();
        String codigoUf = servico.getIdUF();
        String ambiente = servico.getAmbiente();

        // Non-digits are stripped before validation, so a formatted key or CNPJ still passes the
        // length checks. A null value becomes empty and then fails them.
        chaveAcesso = somenteDigitos(chaveAcesso);
        cnpj = somenteDigitos(cnpj);
        // The justification is escaped here because it is concatenated straight into the XML. The
        // length check therefore counts entities: a single "&" counts as five characters.
        justificativa = textoXml(justificativa);
        validarDadosEvento(chaveAcesso, cnpj, justificativa, seguencia);
        // The timestamp is taken once and reused by xmlProcEvento, so the stored event carries the
        // same dhEvento as the signed one.
        String dataHoraEvento = OffsetDateTime.now().format(FORMATO_DATA_HORA_EVENTO);
        String comp;
        // 11 digits, the only other length that validation allows, produce a CPF element instead.
        if(cnpj.length() == 14) {
            comp = "<CNPJ>"+cnpj+"</CNPJ>";
        } else {
            comp = "<CPF>"+cnpj+"</CPF>";
        }
        // The Id is "ID110110" plus the 44-digit key plus the sequence padded to two digits. That
        // makes 54 characters for sequences 1 to 99; sequence 100 adds a third digit.
        String xmlEvento = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                +"<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\""+versaoDados+"\"><idLote>1</idLote><evento versao=\""+versaoDados+"\">"
                +"<infEvento Id=\"ID110110"+chaveAcesso+String.format("%02d", seguencia)+"\"><cOrgao>"+codigoUf+"</cOrgao><tpAmb>"+ambiente+"</tpAmb>"
                +comp
                +"<chNFe>"+chaveAcesso+"</chNFe><dhEvento>"+dataHoraEvento+"</dhEvento><tpEvento>110110</tpEvento><nSeqEvento>"+seguencia+"</nSeqEvento><verEvento>"+versaoDados+"</verEvento>"
                +"<detEvento versao=\""+versaoDados+"\"><descEvento>Carta de Correcao</descEvento><xCorrecao>"+justificativa+"</xCorrecao>"
                +"<xCondUso>"+X_COND_USO+"</xCondUso>"
                +"</detEvento></infEvento></evento></envEvento>";
        // Only the digit count of the CNPJ/CPF is logged, not the number itself.
        logCartaCorrecao("request.preAssinatura", "url=" + url + " ambiente=" + ambiente + " versao=" + versaoDados
                + " chave=" + chaveAcesso + " sequencia=" + seguencia + " autorDigits=" + cnpj.length()
                + " dhEvento=" + dataHoraEvento + " xmlLength=" + xmlEvento.length() + " preview=" + preview(xmlEvento));
        // The reference "#ID110110"+key+two-digit sequence must equal the Id attribute built above, or
        // the signature points at no element. With sequence 1 the Id ends in "01".
        xmlEvento = fiscal.certificado.AssinaturaXML.assinaXML(new String(xmlEvento.getBytes(StandardCharsets.UTF_8), "UTF-8"), certificado.getAlias(), certificado.getKs(), certificado.getSenha(), "#ID110110"+chaveAcesso+String.format("%02d", seguencia), "evento", "infEvento", "Id");
        logCartaCorrecao("request.assinado", "xmlLength=" + xmlEvento.length() + " preview=" + preview(xmlEvento));
        // The signed text is parsed into an Axiom element so the stub can carry it as the extra
        // element of NfeDadosMsg.
        org.apache.axiom.om.OMElement omElement = AXIOMUtil.stringToOM(xmlEvento);
        br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub.NfeDadosMsg dadosMsg = new br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub.NfeDadosMsg();
        dadosMsg.setExtraElement(omElement);
        br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub stub = new br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub(url);
        br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.RecepcaoEvento4Stub.NfeResultMsg result = stub.nfeRecepcaoEvento(dadosMsg);
        // A missing extra element becomes an empty string, so it takes the blank-response branch
        // below.
        String respostaXml = result.getExtraElement() == null ? "" : result.getExtraElement().toString();
        logCartaCorrecao("response", "length=" + respostaXml.length() + " blank=" + respostaXml.isBlank()
                + " preview=" + preview(respostaXml));
        // This returns before JAXB runs, because unmarshalling empty input would throw.
        if(respostaXml.isBlank()) {
            Map map = new HashMap<>();
            map.put("nfeCancelada", false);
            map.put("motivo1", "Retorno da SEFAZ nao identificado.");
            map.put("motivo2", "Resposta vazia na Carta de Correcao da NF-e.");
            return map;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(respostaXml.getBytes(StandardCharsets.UTF_8));
        // The context is built on every call from the retevento package. The cast assumes the root
        // element unmarshals to a JAXBElement wrapping TRetEnvEvento.
        JAXBContext jc = JAXBContext.newInstance( "br.inf.portalfiscal.nfe.retevento" );
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        JAXBElement<TRetEnvEvento> retEvento = (JAXBElement)unmarshaller.unmarshal( in );
        TRetEnvEvento retorno = retEvento.getValue();
        // Only the first retEvento is examined; any further entries in the list are not read.
        TRetEvento evento = primeiroRetEvento(retorno);
        Map map = new HashMap<>();
        logCartaCorrecao("retorno", "cStat=" + valor(retorno == null ? null : retorno.getCStat())
                + " motivo=" + valor(retorno == null ? null : retorno.getXMotivo())
                + " retEvento=" + (evento != null)
                + " retEventoCStat=" + cStat(evento)
                + " retEventoMotivo=" + motivo(evento));
        // The event's infEvento must exist before its cStat can be read. Without it, control falls
        // through to the lot-level fallback at the end.
        if(evento != null && evento.getInfEvento() != null) {
            if("135".equals(evento.getInfEvento().getCStat())) {
                map.put("nfeCancelada", true);
                
                // This call depends on the check above, because xmlProcEvento dereferences the
                // first retEvento's infEvento without null checks.
                xmlEvento = xmlProcEvento(retorno, versaoDados, codigoUf, ambiente, chaveAcesso, numeroProtocolo, justificativa, cnpj, dataHoraEvento, seguencia);
                // Strips the exact xmlns:ns2 declaration for the xmldsig namespace from the
                // marshalled text. A declaration with any other prefix is left untouched.
                xmlEvento = xmlEvento.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
                xmlEvento = new String(xmlEvento.getBytes(StandardCharsets.UTF_8), "UTF-8");
                
                map.put("xml", xmlEvento);
                
                // The registration time and the protocol number come from the reply, not from
                // local values.
                map.put("datahoraautorizado", evento.getInfEvento().getDhRegEvento());
                map.put("protocolo", evento.getInfEvento().getNProt());
            } else {
                map.put("nfeCancelada", false);
            }
            // In both branches, motivo1 holds the lot status as "Cod <cStat> : <xMotivo>" and
            // motivo2 holds the event's own reason.
            map.put("motivo1", motivoLote(retorno));
            map.put("motivo2", motivo(evento));
            return map;
        }
        // Reached when the lot has no retEvento or its first entry lacks infEvento.
        map.put("nfeCancelada", false);
        map.put("motivo1", motivoLote(retorno));
        map.put("motivo2", "Retorno da SEFAZ sem detalhe do evento da Carta de Correcao.");
        return map;
    }
    /**
     * Recreates the sent event from the same inputs instead of parsing the signed XML. Every value
     * set here must therefore match what the caller concatenated, including the Id format,
     * nSeqEvento and xCondUso. It then copies each field of the first returned infEvento and
     * marshals the procEventoNFe element.
     */
    private String xmlProcEvento(TRetEnvEvento retorno, String versaoDados, String codigoUf, String ambiente, String chaveAcesso, String numeroProtocolo, String justificativa, String cnpj, String dataHoraEvento, int seg) throws Exception {
        br.inf.portalfiscal.nfe.procevento.TProcEvento xml = new br.inf.portalfiscal.nfe.procevento.TProcEvento();
        xml.setVersao( versaoDados );
            br.inf.portalfiscal.nfe.procevento.TEvento evento = new br.inf.portalfiscal.nfe.procevento.TEvento();
            xml.setEvento( evento );
                br.inf.portalfiscal.nfe.procevento.TEvento.InfEvento infEvento = new br.inf.portalfiscal.nfe.procevento.TEvento.InfEvento();
                evento.setInfEvento( infEvento );
                evento.setVersao( versaoDados );
                    br.inf.portalfiscal.nfe.procevento.TEvento.InfEvento.DetEvento detEvento = new br.inf.portalfiscal.nfe.procevento.TEvento.InfEvento.DetEvento();
                    infEvento.setDetEvento( detEvento );
                    infEvento.setCNPJ( cnpj );
                    infEvento.setCOrgao( codigoUf );
                    infEvento.setChNFe( chaveAcesso );
                    infEvento.setDhEvento( dataHoraEvento );
                    infEvento.setId( "ID110110" + chaveAcesso + String.format("%02d", seg) );
                    // The sequence is stored as plain decimal text, matching nSeqEvento in the
                    // sent XML, while the Id above keeps its two-digit padding.
                    infEvento.setNSeqEvento( "" + seg );
                    infEvento.setTpAmb( ambiente );
                    infEvento.setTpEvento( "110110" );
                    infEvento.setVerEvento( versaoDados );
                    detEvento.setDescEvento( "Carta de Correcao" );
                    detEvento.setXCorrecao( justificativa );
                    detEvento.setVersao( versaoDados );
                    detEvento.setXCondUso( X_COND_USO );
        br.inf.portalfiscal.nfe.procevento.TRetEvento retEvento = new br.inf.portalfiscal.nfe.procevento.TRetEvento();
        xml.setRetEvento( retEvento );
            br.inf.portalfiscal.nfe.procevento.TRetEvento.InfEvento retInfEvento = new br.inf.portalfiscal.nfe.procevento.TRetEvento.InfEvento();
            retEvento.setInfEvento( retInfEvento );
        TRetEvento retornoEvento = primeiroRetEvento(retorno);
        // The retEvento version is taken from the lot, not from the individual event.
        retEvento.setVersao( retorno.getVersao() );
                    retInfEvento.setCPFDest( retornoEvento.getInfEvento().getCPFDest() );
                    retInfEvento.setCNPJDest( retornoEvento.getInfEvento().getCNPJDest() );
                    retInfEvento.setCOrgao( retornoEvento.getInfEvento().getCOrgao() );
                    retInfEvento.setCStat( retornoEvento.getInfEvento().getCStat() );
                    retInfEvento.setChNFe( retornoEvento.getInfEvento().getChNFe() );
                    retInfEvento.setDhRegEvento( retornoEvento.getInfEvento().getDhRegEvento() );
                    retInfEvento.setEmailDest( retornoEvento.getInfEvento().getEmailDest() );
                    retInfEvento.setId( retornoEvento.getInfEvento().getId() );
                    retInfEvento.setNProt( retornoEvento.getInfEvento().getNProt() );
                    retInfEvento.setNSeqEvento( retornoEvento.getInfEvento().getNSeqEvento() );
                    retInfEvento.setTpAmb( retornoEvento.getInfEvento().getTpAmb() );
                    retInfEvento.setTpEvento( retornoEvento.getInfEvento().getTpEvento() );
                    retInfEvento.setVerAplic( retornoEvento.getInfEvento().getVerAplic() );
                    retInfEvento.setXEvento( retornoEvento.getInfEvento().getXEvento() );
                    retInfEvento.setXMotivo( retornoEvento.getInfEvento().getXMotivo() );
        JAXBContext jc = JAXBContext.newInstance( "br.inf.portalfiscal.nfe.procevento" );
        javax.xml.bind.Marshaller marshaller = jc.createMarshaller();
        // Unformatted output keeps the document free of added line breaks and indentation.
        marshaller.setProperty( javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, false );
        JAXBElement<br.inf.portalfiscal.nfe.procevento.TProcEvento> e = new br.inf.portalfiscal.nfe.procevento.ObjectFactory().createProcEventoNFe(xml);
        StringWriter writer = new StringWriter();
        marshaller.marshal( e, writer );
        return writer.toString();
    }

    /**
     * Checks the already normalised values: a 44-digit key, 14 or 11 digits for CNPJ/CPF, 15 to
     * 1000 characters of escaped justification, and a sequence of at least 1. Each failure throws
     * a plain Exception before anything is signed or sent.
     */
    private void validarDadosEvento(String chaveAcesso, String cnpj, String justificativa, int sequencia) throws Exception {
        if(chaveAcesso.length() != 44) {
            throw new Exception("Chave de acesso da NF-e invalida para Carta de Correcao.");
        }
        if(cnpj.length() != 14 && cnpj.length() != 11) {
            throw new Exception("CNPJ/CPF do emitente invalido para Carta de Correcao.");
        }
        if(justificativa.length() < 15 || justificativa.length() > 1000) {
            throw new Exception("Justificativa da Carta de Correcao deve ter entre 15 e 1000 caracteres.");
        }
        if(sequencia < 1) {
            throw new Exception("Sequencia da Carta de Correcao invalida.");
        }
    }

    private String somenteDigitos(String valor) {
        if(valor == null) {
            return "";
        }
        // \D matches every non-digit, so "a.1-2 b3" becomes "123".
        return valor.replaceAll("\\D", "");
    }

    /**
     * The ampersand is replaced first; replacing it later would turn "&lt;" into "&amp;lt;".
     * Trimming comes before escaping, so surrounding spaces don't count toward the length.
     */
    private String textoXml(String valor) {
        if(valor == null) {
            return "";
        }
        return valor.trim()
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Returns null for a null lot, a null list or an empty list, so callers need to test only one
     * value.
     */
    private TRetEvento primeiroRetEvento(TRetEnvEvento retorno) {
        if(retorno == null || retorno.getRetEvento() == null || retorno.getRetEvento().isEmpty()) {
            return null;
        }
        return retorno.getRetEvento().get(0);
    }

    private String motivoLote(TRetEnvEvento retorno) {
        if(retorno == null) {
            return "Retorno da SEFAZ nao identificado.";
        }
        // Null parts print as empty, so cStat X with a null xMotivo gives "Cod X : ".
        return "Cod " + valor(retorno.getCStat()) + " : " + valor(retorno.getXMotivo());
    }

    private String cStat(TRetEvento evento) {
        return evento == null || evento.getInfEvento() == null ? "" : valor(evento.getInfEvento().getCStat());
    }

    private String motivo(TRetEvento evento) {
        return evento == null || evento.getInfEvento() == null ? "" : valor(evento.getInfEvento().getXMotivo());
    }

    /**
     * Maps null to empty, so log lines and map messages never contain the text null.
     */
    private String valor(String valor) {
        return valor == null ? "" : valor;
    }

    private void logCartaCorrecao(String etapa, String mensagem) {
        System.out.println("[NFe-CCE] " + etapa + " | " + mensagem);
    }

    private String preview(String xml) {
        if(xml == null || xml.isBlank()) {
            return "vazio";
        }
        // Newlines and indentation collapse to single spaces before the cut, so the limit counts
        // content rather than layout.
        String normalizado = xml.replaceAll("\\s+", " ").trim();
        return normalizado.length() <= LOG_PREVIEW_LIMIT ? normalizado : normalizado.substring(0, LOG_PREVIEW_LIMIT);
    }
}
