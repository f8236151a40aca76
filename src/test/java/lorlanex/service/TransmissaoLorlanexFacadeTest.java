/*
 * Sends a one-entry zip through TransmissaoLorlanexFacade to a local HttpServer. The endpoint
 * system property is pointed at that server for the duration of the call and restored afterwards.
 * The handler records the SOAPAction header and replies with a received message, which the test
 * checks against the facade's result. Two further tests feed reply texts straight to
 * ResultadoTransmissaoParser to check how negations are read.
 */
package lorlanex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lorlanex.transmissao.ConfiguracaoTransmissaoLorlanex;
import lorlanex.transmissao.CredenciaisLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.ResultadoTransmissaoParser;

/**
 * Envio SOAP do pacote a um servidor HTTP local (porta livre em localhost) que faz o papel do
 * webservice: devolve o recibo com o hash calculado do arquivo que recebeu.
 */
class TransmissaoLorlanexFacadeTest {

    @Test
    void envioSoapDevolveReciboComOHashDoPacote(@TempDir Path pasta) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream in this try writes the zip's trailing structures before
        // toByteArray reads the bytes.
        try (ZipOutputStream saida = new ZipOutputStream(zip)) {
            saida.putNextEntry(new ZipEntry("lorlanex.xml"));
            saida.write("<m/>".getBytes(StandardCharsets.ISO_8859_1));
        }
        Path arquivo = Files.write(pasta.resolve("pacote.zip"), zip.toByteArray());

        // The handler runs on the server's thread, and the lambda can capture only an effectively
        // final variable. The action header is stored here and read after enviar returns.
        AtomicReference<String> acao = new AtomicReference<>();
        // Port 0 lets the operating system pick a free port, and backlog 0 uses the system
        // default.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/lorlanex.asmx", troca -> {
            String envelope = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            acao.set(troca.getRequestHeaders().getFirst("SOAPAction"));
            // Only the text of the first arq element is hashed. If no arq element is present, the
            // reply carries an empty hash.
            Matcher arq = Pattern.compile("<arq>([^<]*)</arq>").matcher(envelope);
            String hash = "";
            if (arq.find()) {
                try {
                    // The hash is MD5 over the arq text as US-ASCII bytes, written as uppercase
                    // hex.
                    hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5")
                            .digest(arq.group(1).getBytes(StandardCharsets.US_ASCII)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><EnviaArquivoLORLANEXResponse xmlns=\"http://tempuri.org/\"><EnviaArquivoLORLANEXResult>"
                    + "Arquivo recebido com sucesso " + hash
                    + "</EnviaArquivoLORLANEXResult></EnviaArquivoLORLANEXResponse></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The body length is known in advance, so it is sent as a fixed Content-Length.
            troca.sendResponseHeaders(200, resposta.length);
            troca.getResponseBody().write(resposta);
            troca.close();
        });
        servidor.start();
        // The previous value is kept so the finally block can restore it, or clear the property if
        // it was unset, leaving other tests unaffected.
        String anterior = System.getProperty(ConfiguracaoTransmissaoLorlanex.PROP_SOAP_ENDPOINT);
        System.setProperty(ConfiguracaoTransmissaoLorlanex.PROP_SOAP_ENDPOINT,
                "http://localhost:" + servidor.getAddress().getPort() + "/lorlanex.asmx");
        try (CredenciaisLorlanex credenciais = new CredenciaisLorlanex("rt@farmacia.com.br", "senha".toCharArray())) {
            ResultadoOperacaoLorlanex resultado = new TransmissaoLorlanexFacade()
                    .enviar(arquivo, "11222333000181", credenciais);

            // Quotes are stripped because a SOAPAction header value may be sent quoted.
            assertEquals("http://tempuri.org/EnviaArquivoLORLANEX", acao.get().replace("\"", ""));
            assertEquals(EstadoTransmissao.RECEBIDO, resultado.resultado().estado());
            // The server hashed the arq text it actually received and returned that hash in the
            // reply. It must equal the payload hash that the facade reports.
            assertEquals(resultado.payloadHash(), resultado.resultado().hash());
        } finally {
            servidor.stop(0);
            if (anterior == null) {
                System.clearProperty(ConfiguracaoTransmissaoLorlanex.PROP_SOAP_ENDPOINT);
            } else {
                System.setProperty(ConfiguracaoTransmissaoLorlanex.PROP_SOAP_ENDPOINT, anterior);
            }
        }
    }

    @Test
    void respostaSemInconsistenciaNaoNegaAceiteNemRecebimento() {
        // "não foram encontradas inconsistências" and "Sem inconsistências" deny only
        // inconsistencies, so "aceito" still yields ACEITO, and "recebido" with "não há
        // inconsistências" still yields RECEBIDO.
        assertEquals(EstadoTransmissao.ACEITO,
                ResultadoTransmissaoParser.interpretar("Arquivo aceito, não foram encontradas inconsistências.").estado());
        assertEquals(EstadoTransmissao.ACEITO,
                ResultadoTransmissaoParser.interpretar("Sem inconsistências, arquivo aceito.").estado());
        assertEquals(EstadoTransmissao.RECEBIDO,
                ResultadoTransmissaoParser.interpretar("Arquivo recebido com sucesso, não há inconsistências.").estado());
    }

    @Test
    void negacaoEmOutraFraseNaoNegaORecebimento() {
        // The "Não" in the second sentence must not cancel the "recebido" of the first.
        assertEquals(EstadoTransmissao.RECEBIDO,
                ResultadoTransmissaoParser.interpretar("Arquivo recebido com sucesso. Não é necessário reenviar o arquivo.").estado());
    }
}
