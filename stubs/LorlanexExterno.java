/*
 * STAND-IN (not part of the program): the health agency's controlled-medicine file service, in
 * memory, under /lorlanex. SOAP 1.1 at /lorlanex/webservice/lorlanex.asmx (setting
 * lorlanex.soap.endpoint; operations EnviaArquivoLORLANEX and ConsultaDadosArquivoLORLANEX, namespace
 * http://tempuri.org/) and the REST routes under /lorlanex/v1 (setting lorlanex.rest.base-url, when
 * lorlanex.transport=REST and lorlanex.rest.production-enabled=true).
 * A file sent is unzipped and its XML checked at once: well formed, an inventory
 * (mensagemLORLANEXInventario) or movement (mensagemLORLANEX) message of urn:lorlanex-schema, valid
 * CNPJ and CPF in the header, valid dates, and a movement only after an accepted inventory of that
 * CNPJ, starting after the last accepted period. The receipt carries the file's hash (MD5 of the
 * zip's Base64, uppercase); the query by CNPJ and hash answers the state computed: accepted, or
 * refused with the inconsistency found.
 */
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves the controlled-medicine file service in memory: atender routes the SOAP and REST
 * requests, receber hashes each sent zip and stores it once, validar checks it against the files
 * of the same CNPJ accepted earlier, and the queries read the stored state back.
 */
final class LorlanexExterno {

    private static final String NS = "urn:lorlanex-schema";

    /** A file received: its CNPJ, kind, reference period, validation time and inconsistency. */
    private record Arquivo(String cnpj, boolean inventario, LocalDate inicio, LocalDate fim,
            LocalDateTime validadoEm, String inconsistencia) {
    }

    private final Map<String, Arquivo> arquivos = new ConcurrentHashMap<>();
    private final Map<String, String> tokensRest = new ConcurrentHashMap<>();

    synchronized void atender(HttpExchange troca, String metodo, String caminho, String texto) throws IOException {
        if (caminho.equals("/webservice/lorlanex.asmx") && metodo.equals("POST")) {
            soap(troca, texto);
        } else if (caminho.equals("/v1/Authentication/GetToken")) {
            Map<String, Object> login = JsonExterno.objeto(texto);
            // In this stub, any non-blank username and password get a token, which is kept only in
            // memory; the real service checks the credentials against its registered accounts.
            if (!(login.get("username") instanceof String u) || u.isBlank()
                    || !(login.get("password") instanceof String s) || s.isBlank()) {
                ServidorExterno.responder(troca, 401, "\"Usuario ou senha invalidos\"");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokensRest.put(token, u);
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(token));
        } else if (!tokensRest.containsKey(ServidorExterno.bearer(troca))) {
            ServidorExterno.responder(troca, 401, "");
        } else if (caminho.equals("/v1/FileXml/EnviarArquivoXmlSNGPC")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(receber(
                    Base64.getDecoder().decode((String) JsonExterno.ler(texto)))));
        } else if (caminho.startsWith("/v1/FileXml/ConsultaDadosArquivoXml/")) {
            String[] partes = caminho.substring("/v1/FileXml/ConsultaDadosArquivoXml/".length()).split("/");
            Arquivo arquivo = partes.length == 3 ? arquivos.get(partes[2].toUpperCase()) : null;
            String cnpj = partes.length == 3 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "";
            if (arquivo == null || !arquivo.cnpj().equals(cnpj)) {
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(naoExiste(partes.length == 3 ? partes[2] : "")));
                return;
            }
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("Hash", partes[2].toUpperCase(),
                    "DataValidacao", arquivo.validadoEm().toString(),
                    "MensagemValidacao", arquivo.inconsistencia() == null ? "" : arquivo.inconsistencia(),
                    "InicioReferencia", texto(arquivo.inicio()), "FimReferencia", texto(arquivo.fim()))));
        } else {
            ServidorExterno.responder(troca, 404, "");
        }
    }

    private void soap(HttpExchange troca, String envelope) throws IOException {
        Element operacao;
        try {
            Element corpo = filho(ler(envelope.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "Body");
            operacao = corpo == null ? null : primeiroElemento(corpo);
        } catch (Exception e) {
            operacao = null;
        }
        if (operacao == null) {
            ServidorExterno.responder(troca, 400, "");
            return;
        }
        String nome = operacao.getLocalName();
        String resultado;
        // In this stub, any non-blank email and senha are accepted, unlike the real service, which
        // refuses credentials it does not know.
        if (texto(operacao, "email").isBlank() || texto(operacao, "senha").isBlank()) {
            resultado = "Usuario ou senha invalidos.";
        } else if (nome.equals("EnviaArquivoLORLANEX")) {
            resultado = receber(Base64.getMimeDecoder().decode(texto(operacao, "arq")));
        } else if (nome.equals("ConsultaDadosArquivoLORLANEX")) {
            resultado = consultar(texto(operacao, "CNPJ"), texto(operacao, "hash").toUpperCase());
        } else {
            ServidorExterno.responder(troca, 400, "");
            return;
        }
        troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        String resposta = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + nome + "Response xmlns=\"http://tempuri.org/\"><" + nome + "Result>"
                + escapar(resultado) + "</" + nome + "Result></" + nome + "Response></soap:Body></soap:Envelope>";
        ServidorExterno.responder(troca, 200, resposta.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the file and checks it; answers the receipt with the file's hash. */
    private String receber(byte[] zip) {
        String hash;
        try {
            hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5")
                    .digest(Base64.getEncoder().encode(zip)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (!arquivos.containsKey(hash)) {
            arquivos.put(hash, validar(zip));
        }
        return "Arquivo recebido com sucesso - " + hash;
    }

    private String consultar(String cnpj, String hash) {
        Arquivo arquivo = arquivos.get(hash);
        if (arquivo == null || !arquivo.cnpj().equals(cnpj.replaceAll("\\D", ""))) {
            return (String) naoExiste(hash).get("MensagemValidacao");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><mensagemLORLANEXRetorno xmlns=\"" + NS + "\"><cabecalho>"
                + "<CODIGOHASH>" + hash + "</CODIGOHASH><DATAVALIDACAO>" + arquivo.validadoEm() + "</DATAVALIDACAO>"
                + "<MENSAGEMVALIDACAO>" + escapar(arquivo.inconsistencia() == null ? "" : arquivo.inconsistencia())
                + "</MENSAGEMVALIDACAO><INICIOREFERENCIA>" + texto(arquivo.inicio()) + "</INICIOREFERENCIA>"
                + "<FIMREFERENCIA>" + texto(arquivo.fim()) + "</FIMREFERENCIA></cabecalho></mensagemLORLANEXRetorno>";
    }

    private static Map<String, Object> naoExiste(String hash) {
        return JsonExterno.mapa("MensagemValidacao", "O hash " + hash + " nao existe na base de dados da Anvisa para este CNPJ.");
    }

    /** The state of a file: accepted (no inconsistency) or refused with the first one found. */
    private Arquivo validar(byte[] zip) {
        LocalDateTime agora = LocalDateTime.now().withNano(0);
        byte[] xml = null;
        try (ZipInputStream entrada = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = entrada.getNextEntry()) != null; ) {
                if (e.getName().toLowerCase().endsWith(".xml")) {
                    xml = entrada.readAllBytes();
                }
            }
        } catch (IOException e) {
            xml = null;
        }
        if (xml == null) {
            return new Arquivo("", false, null, null, agora, "Inconsistencia: o arquivo compactado nao contem um XML.");
        }
        Element raiz;
        try {
            raiz = ler(xml).getDocumentElement();
        } catch (Exception e) {
            return new Arquivo("", false, null, null, agora, "Inconsistencia: XML mal formado (" + e.getMessage() + ").");
        }
        boolean inventario = raiz.getLocalName().equals("mensagemLORLANEXInventario");
        Element cabecalho = filho(raiz, "cabecalho");
        if (!NS.equals(raiz.getNamespaceURI()) || !inventario && !raiz.getLocalName().equals("mensagemLORLANEX")
                || cabecalho == null || filho(raiz, "corpo") == null) {
            return new Arquivo("", false, null, null, agora,
                    "Inconsistencia: o XML nao e uma mensagem de inventario ou de movimentacao do esquema " + NS + ".");
        }
        String cnpj = texto(cabecalho, "cnpjEmissor");
        LocalDate inicio;
        LocalDate fim;
        try {
            inicio = LocalDate.parse(texto(cabecalho, inventario ? "data" : "dataInicio"));
            fim = inventario ? inicio : LocalDate.parse(texto(cabecalho, "dataFim"));
        } catch (DateTimeParseException e) {
            return new Arquivo(cnpj, inventario, null, null, agora, "Inconsistencia: data do cabecalho invalida.");
        }
        String erro = null;
        if (!digitosValidos(cnpj, 14)) {
            erro = "Inconsistencia: CNPJ do emissor " + cnpj + " invalido.";
        } else if (!digitosValidos(texto(cabecalho, "cpfTransmissor"), 11)) {
            erro = "Inconsistencia: CPF do transmissor invalido.";
        } else if (fim.isBefore(inicio) || fim.isAfter(agora.toLocalDate())) {
            erro = "Inconsistencia: periodo de " + inicio + " a " + fim + " invalido.";
        } else if (!inventario) {
            LocalDate inventarioAceito = null;
            LocalDate ultimoFim = null;
            for (Arquivo a : arquivos.values()) {
                if (a.cnpj().equals(cnpj) && a.inconsistencia() == null) {
                    if (a.inventario() && (inventarioAceito == null || a.inicio().isAfter(inventarioAceito))) {
                        inventarioAceito = a.inicio();
                    } else if (!a.inventario() && (ultimoFim == null || a.fim().isAfter(ultimoFim))) {
                        ultimoFim = a.fim();
                    }
                }
            }
            if (inventarioAceito == null) {
                erro = "Inconsistencia: nao ha inventario aceito para o CNPJ " + cnpj + ".";
            } else if (inicio.isBefore(inventarioAceito) || ultimoFim != null && !inicio.isAfter(ultimoFim)) {
                erro = "Inconsistencia: o periodo deve comecar depois do inventario ("
                        + inventarioAceito + ") e do ultimo periodo aceito (" + (ultimoFim == null ? "nenhum" : ultimoFim) + ").";
            }
        }
        return new Arquivo(cnpj, inventario, inicio, fim, agora, erro);
    }

    /** Digits of a CNPJ (14) or CPF (11) with both check digits right. */
    private static boolean digitosValidos(String numero, int tamanho) {
        if (numero == null || !numero.matches("\\d{" + tamanho + "}") || numero.chars().distinct().count() == 1) {
            return false;
        }
        for (int posicao = tamanho - 2; posicao < tamanho; posicao++) {
            int soma = 0;
            for (int i = 0; i < posicao; i++) {
                int peso = tamanho == 11 ? posicao + 1 - i : (posicao - 1 - i) % 8 + 2;
                soma += (numero.charAt(i) - '0') * peso;
            }
            int resto = soma % 11;
            if (numero.charAt(posicao) - '0' != (resto < 2 ? 0 : 11 - resto)) {
                return false;
            }
        }
        return true;
    }

    private static Document ler(byte[] xml) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(true);
        fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element filho(Element pai, String nome) {
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && nome.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static Element primeiroElemento(Element pai) {
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                return e;
            }
        }
        return null;
    }

    private static String texto(Element pai, String nome) {
        Element e = filho(pai, nome);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String texto(LocalDate data) {
        return data == null ? "" : data.toString();
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
