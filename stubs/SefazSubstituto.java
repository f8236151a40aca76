/*
 * STAND-IN (not part of the program): a small local replacement for the SEFAZ web services of
 * NF-e and NFC-e 4.00 (SOAP 1.2), so a run or test never leaves this machine. It is not the real
 * service: it keeps the notes it authorized in memory and answers in the tax authority's format.
 *
 *   java stubs/SefazSubstituto.java 8095
 *
 * Point the program at it with the existing setting (JVM system property) named in the README:
 *   -Dsefaz.url=http://127.0.0.1:8095
 * which replaces scheme://host of every SEFAZ address; the service is told by the root element
 * of the message, so any path is accepted.
 *
 * What it does, by message:
 * - enviNFe (authorization): for each NFe checks the access key (44 digits, check digit, and that
 *   it is the concatenation of the ide/emit fields), the XML signature (present and valid for
 *   infNFe, with the certificate in KeyInfo), the NFC-e QR-Code, the values (each item's vProd is
 *   qCom x vUnCom, vProd is the sum of the items, vNF is the sum of its parts) and duplicates; answers 100 with a protocol made from
 *   the key's state, the year and the time, or the refusal's cStat. indSinc 1 answers at once
 *   (104); indSinc 0 answers 103 with a receipt for consReciNFe.
 * - consReciNFe: the result of that receipt (104), or 106 when unknown;
 * - consStatServ: 107 "Servico em Operacao";
 * - consSitNFe: 100 with the protocol, 101 when cancelled, 217 when unknown;
 * - envEvento (cancelamento 110111, carta de correcao 110110): signed event for an authorized note
 *   (217 unknown, 218 already cancelled, 222 wrong protocol), answers 128 with 135 per event;
 * - inutNFe: signed request, 102 with a protocol (241 when a number of the range was authorized).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers SEFAZ NF-e and NFC-e 4.00 SOAP 1.2 messages, picking the handler from the root element
 * inside nfeDadosMsg. Authorized notes and pending receipts are kept in maps that start empty on
 * every launch, while the real services keep them permanently.
 */
public class SefazSubstituto {

    private static final String NS = "http://www.portalfiscal.inf.br/nfe";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String VER_APLIC = "SefazSubstituto";

    /** Nota autorizada: protocolo, digest e se foi cancelada. */
    record Nota(String protocolo, String digVal, String dhRecbto, boolean cancelada) {
    }

    private final Map<String, Nota> notas = new ConcurrentHashMap<>();
    private final Map<String, String> lotes = new ConcurrentHashMap<>();
    private final AtomicLong sequencia = new AtomicLong(System.currentTimeMillis() % 10_000_000_000L);

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        // Listens over plain HTTP on the loopback address and asks for no client certificate,
        // unlike the real SEFAZ endpoints, which require TLS with the issuer's certificate.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        SefazSubstituto estado = new SefazSubstituto();
        servidor.createContext("/", troca -> {
            try {
                estado.atender(troca);
            } catch (Exception e) {
                e.printStackTrace();
                troca.sendResponseHeaders(500, -1);
            } finally {
                troca.close();
            }
        });
        servidor.start();
        System.out.println("SefazSubstituto (stand-in) em http://127.0.0.1:" + porta + "/");
    }

    void atender(HttpExchange troca) throws Exception {
        Document envelope = ler(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Element dadosMsg = (Element) envelope.getElementsByTagNameNS("*", "nfeDadosMsg").item(0);
        Element pedido = dadosMsg == null ? null : primeiroFilho(dadosMsg);
        if (pedido == null) {
            responder(troca, 400, "<soap12:Fault xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap12:Reason><soap12:Text>nfeDadosMsg ausente</soap12:Text></soap12:Reason></soap12:Fault>");
            return;
        }
        String retorno = switch (pedido.getLocalName()) {
            case "enviNFe" -> autorizar(pedido);
            case "consReciNFe" -> consultarRecibo(pedido);
            case "consStatServ" -> "<retConsStatServ xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", texto(pedido, "tpAmb"))
                    + tag("verAplic", VER_APLIC) + tag("cStat", "107") + tag("xMotivo", "Servico em Operacao")
                    + tag("cUF", texto(pedido, "cUF")) + tag("dhRecbto", agora()) + "</retConsStatServ>";
            case "consSitNFe" -> consultarSituacao(pedido);
            case "envEvento" -> registrarEventos(pedido);
            case "inutNFe" -> inutilizar(pedido);
            default -> null;
        };
        if (retorno == null) {
            responder(troca, 400, "<soap12:Fault xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap12:Reason><soap12:Text>Servico nao atendido: " + pedido.getLocalName()
                    + "</soap12:Text></soap12:Reason></soap12:Fault>");
            return;
        }
        responder(troca, 200, "<nfeResultMsg xmlns=\"" + dadosMsg.getNamespaceURI() + "\">" + retorno + "</nfeResultMsg>");
    }

    /**
     * Takes any number of notes in one batch and does not validate the message against the XML
     * schema; 225 is sent only when the batch holds no NFe. The real service refuses a batch that
     * breaks the schema, limits a batch to 50 notes and takes only one note when indSinc is 1.
     */
    private String autorizar(Element lote) throws Exception {
        String tpAmb = "";
        String cUF = "";
        StringBuilder protocolos = new StringBuilder();
        NodeList nfes = lote.getElementsByTagNameNS(NS, "NFe");
        for (int i = 0; i < nfes.getLength(); i++) {
            Element nfe = (Element) nfes.item(i);
            tpAmb = texto(nfe, "tpAmb");
            cUF = texto(nfe, "cUF");
            protocolos.append(protocolo(nfe));
        }
        String cabecalho = tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC);
        if (nfes.getLength() == 0) {
            return "<retEnviNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + tag("cStat", "225")
                    + tag("xMotivo", "Rejeicao: Falha no Schema XML do lote de NFe") + tag("cUF", cUF)
                    + tag("dhRecbto", agora()) + "</retEnviNFe>";
        }
        if ("0".equals(texto(lote, "indSinc"))) {
            String recibo = cUF + String.format("%013d", sequencia.incrementAndGet());
            lotes.put(recibo, protocolos.toString());
            return "<retEnviNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + tag("cStat", "103")
                    + tag("xMotivo", "Lote recebido com sucesso") + tag("cUF", cUF) + tag("dhRecbto", agora())
                    + "<infRec>" + tag("nRec", recibo) + tag("tMed", "1") + "</infRec></retEnviNFe>";
        }
        return "<retEnviNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + tag("cStat", "104")
                + tag("xMotivo", "Lote processado") + tag("cUF", cUF) + tag("dhRecbto", agora())
                + protocolos + "</retEnviNFe>";
    }

    /** protNFe de uma nota: 100 com protocolo, ou a recusa da primeira regra que falha. */
    private String protocolo(Element nfe) throws Exception {
        Element infNFe = (Element) nfe.getElementsByTagNameNS(NS, "infNFe").item(0);
        String id = infNFe == null ? "" : infNFe.getAttribute("Id");
        String chave = id.startsWith("NFe") ? id.substring(3) : id;
        String digVal = textoNs(nfe, DSIG, "DigestValue");
        String[] recusa = recusa(nfe, infNFe, chave);
        String dhRecbto = agora();
        String infProt = tag("tpAmb", texto(nfe, "tpAmb")) + tag("verAplic", VER_APLIC) + tag("chNFe", chave)
                + tag("dhRecbto", dhRecbto);
        if (recusa != null) {
            infProt += (digVal.isEmpty() ? "" : tag("digVal", digVal)) + tag("cStat", recusa[0]) + tag("xMotivo", recusa[1]);
        } else {
            String nProt = "1" + chave.substring(0, 2) + dhRecbto.substring(2, 4)
                    + String.format("%010d", sequencia.incrementAndGet() % 10_000_000_000L);
            notas.put(chave, new Nota(nProt, digVal, dhRecbto, false));
            infProt += tag("nProt", nProt) + tag("digVal", digVal) + tag("cStat", "100")
                    + tag("xMotivo", "Autorizado o uso da NF-e");
        }
        return "<protNFe versao=\"4.00\"><infProt>" + infProt + "</infProt></protNFe>";
    }

    private String[] recusa(Element nfe, Element infNFe, String chave) throws Exception {
        if (infNFe == null || !chave.matches("\\d{44}")) {
            return new String[] {"236", "Rejeicao: Chave de Acesso com digito verificador invalido"};
        }
        if (digito(chave.substring(0, 43)) != chave.charAt(43)) {
            return new String[] {"253", "Rejeicao: Digito Verificador da chave de acesso composta invalida"};
        }
        String emitente = texto(nfe, "emit", "CNPJ");
        if (emitente.isEmpty()) {
            emitente = texto(nfe, "emit", "CPF");
        }
        String dhEmi = texto(nfe, "dhEmi");
        String composta = texto(nfe, "cUF") + (dhEmi.length() >= 7 ? dhEmi.substring(2, 4) + dhEmi.substring(5, 7) : "")
                + "0".repeat(Math.max(0, 14 - emitente.length())) + emitente + texto(nfe, "mod")
                + String.format("%03d", inteiro(texto(nfe, "serie"))) + String.format("%09d", inteiro(texto(nfe, "nNF")))
                + texto(nfe, "tpEmis") + texto(nfe, "cNF") + texto(nfe, "cDV");
        if (!composta.equals(chave)) {
            return new String[] {"502", "Rejeicao: Erro na Chave de Acesso - Campo Id nao corresponde a concatenacao dos campos correspondentes"};
        }
        String assinatura = assinaturaInvalida(nfe, "infNFe");
        if (assinatura != null) {
            return new String[] {"297", "Rejeicao: Assinatura difere do calculado (" + assinatura + ")"};
        }
        if ("65".equals(texto(nfe, "mod")) && texto(nfe, "qrCode").isBlank()) {
            return new String[] {"394", "Rejeicao: Nota Fiscal sem a informacao do QR-Code"};
        }
        BigDecimal somaItens = BigDecimal.ZERO;
        NodeList itens = nfe.getElementsByTagNameNS(NS, "prod");
        for (int i = 0; i < itens.getLength(); i++) {
            Element prod = (Element) itens.item(i);
            if (valor(prod, "qCom").multiply(valor(prod, "vUnCom")).subtract(valor(prod, "vProd")).abs()
                    .compareTo(new BigDecimal("0.01")) > 0) {
                return new String[] {"629", "Rejeicao: Valor do Produto difere do produto Valor Unitario de Comercializacao e Quantidade Comercial (item " + (i + 1) + ")"};
            }
            somaItens = somaItens.add(valor(prod, "vProd"));
        }
        Element total = (Element) nfe.getElementsByTagNameNS(NS, "ICMSTot").item(0);
        if (total == null || somaItens.compareTo(valor(total, "vProd")) != 0) {
            return new String[] {"564", "Rejeicao: Total do Produto / Servico difere do somatorio dos itens"};
        }
        BigDecimal partes = valor(total, "vProd").subtract(valor(total, "vDesc")).subtract(valor(total, "vICMSDeson"))
                .add(valor(total, "vST")).add(valor(total, "vFCPST")).add(valor(total, "vFrete")).add(valor(total, "vSeg"))
                .add(valor(total, "vOutro")).add(valor(total, "vII")).add(valor(total, "vIPI")).add(valor(total, "vIPIDevol"));
        if (partes.subtract(valor(total, "vNF")).abs().compareTo(new BigDecimal("0.01")) > 0) {
            return new String[] {"610", "Rejeicao: Total da NF difere do somatorio dos Valores compoe o valor Total da NF"};
        }
        if (notas.containsKey(chave)) {
            Nota nota = notas.get(chave);
            return new String[] {"204", "Rejeicao: Duplicidade de NF-e [nRec:" + nota.protocolo() + "]"};
        }
        return null;
    }

    private String consultarRecibo(Element pedido) {
        String recibo = texto(pedido, "nRec");
        String protocolos = lotes.get(recibo);
        String cabecalho = tag("tpAmb", texto(pedido, "tpAmb")) + tag("verAplic", VER_APLIC) + tag("nRec", recibo);
        if (protocolos == null) {
            return "<retConsReciNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + tag("cStat", "106")
                    + tag("xMotivo", "Lote nao localizado") + tag("cUF", recibo.length() > 2 ? recibo.substring(0, 2) : "")
                    + tag("dhRecbto", agora()) + "</retConsReciNFe>";
        }
        return "<retConsReciNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + tag("cStat", "104")
                + tag("xMotivo", "Lote processado") + tag("cUF", recibo.substring(0, 2)) + tag("dhRecbto", agora())
                + protocolos + "</retConsReciNFe>";
    }

    private String consultarSituacao(Element pedido) {
        String chave = texto(pedido, "chNFe");
        Nota nota = notas.get(chave);
        String cabecalho = tag("tpAmb", texto(pedido, "tpAmb")) + tag("verAplic", VER_APLIC);
        String cUF = chave.length() >= 2 ? chave.substring(0, 2) : "";
        if (nota == null) {
            return "<retConsSitNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + tag("cStat", "217")
                    + tag("xMotivo", "Rejeicao: NF-e nao consta na base de dados da SEFAZ") + tag("cUF", cUF)
                    + tag("dhRecbto", agora()) + tag("chNFe", chave) + "</retConsSitNFe>";
        }
        String situacao = nota.cancelada()
                ? tag("cStat", "101") + tag("xMotivo", "Cancelamento de NF-e homologado")
                : tag("cStat", "100") + tag("xMotivo", "Autorizado o uso da NF-e");
        return "<retConsSitNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + cabecalho + situacao + tag("cUF", cUF)
                + tag("dhRecbto", agora()) + tag("chNFe", chave) + "<protNFe versao=\"4.00\"><infProt>" + cabecalho
                + tag("chNFe", chave) + tag("dhRecbto", nota.dhRecbto()) + tag("nProt", nota.protocolo())
                + tag("digVal", nota.digVal()) + tag("cStat", "100") + tag("xMotivo", "Autorizado o uso da NF-e")
                + "</infProt></protNFe></retConsSitNFe>";
    }

    /**
     * Does not refuse an event that repeats a nSeqEvento already registered for the same note and
     * type, which the real service rejects as a duplicate event.
     */
    private String registrarEventos(Element lote) throws Exception {
        StringBuilder eventos = new StringBuilder();
        String tpAmb = "";
        String cOrgao = "";
        NodeList lista = lote.getElementsByTagNameNS(NS, "evento");
        for (int i = 0; i < lista.getLength(); i++) {
            Element evento = (Element) lista.item(i);
            tpAmb = texto(evento, "tpAmb");
            cOrgao = texto(evento, "cOrgao");
            String chave = texto(evento, "chNFe");
            String tpEvento = texto(evento, "tpEvento");
            Nota nota = notas.get(chave);
            String cStat;
            String xMotivo;
            String nProt = "";
            String assinatura = assinaturaInvalida(evento, "infEvento");
            if (assinatura != null) {
                cStat = "297";
                xMotivo = "Rejeicao: Assinatura difere do calculado (" + assinatura + ")";
            } else if (nota == null) {
                cStat = "217";
                xMotivo = "Rejeicao: NF-e nao consta na base de dados da SEFAZ";
            } else if (nota.cancelada()) {
                cStat = "218";
                xMotivo = "Rejeicao: NF-e ja esta cancelada na base de dados da SEFAZ";
            } else if ("110111".equals(tpEvento) && !nota.protocolo().equals(texto(evento, "detEvento", "nProt"))) {
                cStat = "222";
                xMotivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
            } else if (!"110111".equals(tpEvento) && !"110110".equals(tpEvento)) {
                cStat = "490";
                xMotivo = "Rejeicao: Tipo do evento nao atendido";
            } else {
                cStat = "135";
                xMotivo = "Evento registrado e vinculado a NF-e";
                nProt = "1" + chave.substring(0, 2) + agora().substring(2, 4)
                        + String.format("%010d", sequencia.incrementAndGet() % 10_000_000_000L);
                if ("110111".equals(tpEvento)) {
                    notas.put(chave, new Nota(nota.protocolo(), nota.digVal(), nota.dhRecbto(), true));
                }
            }
            eventos.append("<retEvento versao=\"1.00\"><infEvento>").append(tag("tpAmb", tpAmb))
                    .append(tag("verAplic", VER_APLIC)).append(tag("cOrgao", cOrgao)).append(tag("cStat", cStat))
                    .append(tag("xMotivo", xMotivo)).append(tag("chNFe", chave)).append(tag("tpEvento", tpEvento))
                    .append(tag("xEvento", texto(evento, "descEvento"))).append(tag("nSeqEvento", texto(evento, "nSeqEvento")))
                    .append(tag("dhRegEvento", agora())).append(nProt.isEmpty() ? "" : tag("nProt", nProt))
                    .append("</infEvento></retEvento>");
        }
        return "<retEnvEvento xmlns=\"" + NS + "\" versao=\"1.00\">" + tag("idLote", texto(lote, "idLote"))
                + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("cOrgao", cOrgao) + tag("cStat", "128")
                + tag("xMotivo", "Lote de Evento Processado") + eventos + "</retEnvEvento>";
    }

    /**
     * Keeps no record of the ranges it voids, so a note numbered inside a voided range is still
     * authorized afterwards, and the same range can be voided again; the real service refuses
     * both.
     */
    private String inutilizar(Element pedido) throws Exception {
        String cUF = texto(pedido, "cUF");
        String cabecalho = tag("tpAmb", texto(pedido, "tpAmb")) + tag("verAplic", VER_APLIC);
        String assinatura = assinaturaInvalida(pedido, "infInut");
        String situacao;
        String protocolo = "";
        int inicio = inteiro(texto(pedido, "nNFIni"));
        int fim = inteiro(texto(pedido, "nNFFin"));
        String autorizada = null;
        for (String chave : notas.keySet()) {
            int numero = inteiro(chave.substring(25, 34));
            if (chave.substring(6, 20).equals(texto(pedido, "CNPJ")) && chave.substring(20, 22).equals(texto(pedido, "mod"))
                    && inteiro(chave.substring(22, 25)) == inteiro(texto(pedido, "serie")) && numero >= inicio && numero <= fim) {
                autorizada = chave;
            }
        }
        if (assinatura != null) {
            situacao = tag("cStat", "297") + tag("xMotivo", "Rejeicao: Assinatura difere do calculado (" + assinatura + ")");
        } else if (inicio < 1 || fim < inicio) {
            situacao = tag("cStat", "211") + tag("xMotivo", "Rejeicao: Faixa de numeracao invalida");
        } else if (autorizada != null) {
            situacao = tag("cStat", "241") + tag("xMotivo", "Rejeicao: Um numero da faixa ja foi utilizado (" + autorizada + ")");
        } else {
            situacao = tag("cStat", "102") + tag("xMotivo", "Inutilizacao de numero homologado");
            protocolo = tag("nProt", "1" + cUF + agora().substring(2, 4)
                    + String.format("%010d", sequencia.incrementAndGet() % 10_000_000_000L));
        }
        return "<retInutNFe xmlns=\"" + NS + "\" versao=\"4.00\"><infInut>" + cabecalho + situacao + tag("cUF", cUF)
                + tag("ano", texto(pedido, "ano")) + tag("CNPJ", texto(pedido, "CNPJ")) + tag("mod", texto(pedido, "mod"))
                + tag("serie", texto(pedido, "serie")) + tag("nNFIni", texto(pedido, "nNFIni"))
                + tag("nNFFin", texto(pedido, "nNFFin")) + tag("dhRecbto", agora()) + protocolo + "</infInut></retInutNFe>";
    }

    /**
     * Motivo da falha da assinatura XML de assinado (que deve cobrir o filho referenciado), ou null
     * se valida. Valida uma copia fora do envelope SOAP, como o emissor assinou.
     */
    private static String assinaturaInvalida(Element original, String referenciado) {
        try {
            Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element assinado = (Element) documento.importNode(original, true);
            assinado.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS);
            documento.appendChild(assinado);
            Element assinatura = (Element) assinado.getElementsByTagNameNS(DSIG, "Signature").item(0);
            Element infAssinado = (Element) assinado.getElementsByTagNameNS(NS, referenciado).item(0);
            if (assinatura == null || infAssinado == null) {
                return "sem assinatura";
            }
            infAssinado.setIdAttribute("Id", true);
            // Takes the public key from the first certificate in KeyInfo and checks neither its
            // chain nor its validity period nor whether it belongs to the issuer; the real service
            // checks all three before accepting a signature.
            DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod metodo, XMLCryptoContext ctx) {
                    for (Object item : keyInfo == null ? List.of() : keyInfo.getContent()) {
                        if (item instanceof X509Data dados) {
                            for (Object conteudo : dados.getContent()) {
                                if (conteudo instanceof X509Certificate certificado) {
                                    Key chave = certificado.getPublicKey();
                                    return () -> chave;
                                }
                            }
                        }
                    }
                    return () -> null;
                }
            }, assinatura);
            // NF-e signs with rsa-sha1, which the JDK's secure validation refuses by default.
            contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            boolean valida = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
            String uri = "#" + infAssinado.getAttribute("Id");
            if (valida && !uri.equals(((Element) assinatura.getElementsByTagNameNS(DSIG, "Reference").item(0)).getAttribute("URI"))) {
                return "referencia diferente de " + uri;
            }
            return valida ? null : "assinatura nao confere";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static char digito(String chave43) {
        int soma = 0;
        int peso = 2;
        for (int i = chave43.length() - 1; i >= 0; i--) {
            soma += (chave43.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return (char) ('0' + (resto < 2 ? 0 : 11 - resto));
    }

    private static Document ler(String xml) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(true);
        fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element primeiroFilho(Element pai) {
        for (Node no = pai.getFirstChild(); no != null; no = no.getNextSibling()) {
            if (no instanceof Element elemento) {
                return elemento;
            }
        }
        return null;
    }

    /** Texto do primeiro elemento com o nome (dentro do primeiro grupo, quando dado), ou "". */
    private static String texto(Element pai, String grupoOuNome, String... nome) {
        if (nome.length > 0) {
            Element grupo = (Element) pai.getElementsByTagNameNS(NS, grupoOuNome).item(0);
            return grupo == null ? "" : texto(grupo, nome[0]);
        }
        return textoNs(pai, NS, grupoOuNome);
    }

    private static String textoNs(Element pai, String ns, String nome) {
        Node no = pai.getElementsByTagNameNS(ns, nome).item(0);
        return no == null ? "" : no.getTextContent().trim();
    }

    private static BigDecimal valor(Element pai, String nome) {
        String texto = texto(pai, nome);
        return texto.isEmpty() ? BigDecimal.ZERO : new BigDecimal(texto);
    }

    private static int inteiro(String texto) {
        return texto.matches("\\d+") ? Integer.parseInt(texto) : -1;
    }

    private static String tag(String nome, String valor) {
        String escapado = valor == null ? "" : valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + nome + ">" + escapado + "</" + nome + ">";
    }

    /**
     * Always stamps times at the fixed offset -03:00, whereas the real service answers in the
     * local time of the state that authorizes the note.
     */
    private static String agora() {
        return OffsetDateTime.now(ZoneOffset.ofHours(-3)).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body>" + corpo + "</soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length);
        troca.getResponseBody().write(bytes);
    }
}
