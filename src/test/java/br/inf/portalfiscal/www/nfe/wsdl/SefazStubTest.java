/*
 * Runs NfeStatusServico4Stub against the JDK's built-in HttpServer on a free local port. iniciar
 * sets the HTTP status and body the server returns, and stores the request's Content-Type and body
 * in an AtomicReference for the asserts. consulta builds the outgoing status query. Each test
 * calls iniciar first, so parar always has a server to stop.
 */
package br.inf.portalfiscal.www.nfe.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NfeStatusServico4Stub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SefazStubTest {

    private HttpServer servidor;

    private String iniciar(int status, String resposta, AtomicReference<String> recebido) throws Exception {
        // Port 0 lets the system pick a free port, and the URL is then built from the address the
        // server actually bound.
        servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/ws", troca -> {
            // The Content-Type header and the body are stored together, separated by a newline, so
            // one string can be searched for both the SOAP action and the payload.
            recebido.set(troca.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent up front, so the client reads a response of fixed
            // length.
            troca.sendResponseHeaders(status, corpo.length);
            troca.getResponseBody().write(corpo);
            // Closing the exchange ends the response, and without it the stub would keep waiting
            // for more data.
            troca.close();
        });
        servidor.start();
        return "http://localhost:" + servidor.getAddress().getPort() + "/ws";
    }

    @AfterEach
    void parar() {
        // Stopping with a zero delay frees the port right away between tests.
        servidor.stop(0);
    }

    private static NfeStatusServico4Stub.NfeDadosMsg consulta() throws Exception {
        NfeStatusServico4Stub.NfeDadosMsg dados = new NfeStatusServico4Stub.NfeDadosMsg();
        // The consStatServ element is attached as the message's extra element, which the stub is
        // expected to wrap inside nfeDadosMsg.
        dados.setExtraElement(AXIOMUtil.stringToOM(
                "<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><tpAmb>2</tpAmb></consStatServ>"));
        return dados;
    }

    @Test
    void enviaEnvelopeSoap12EDevolveORetornoDoServico() throws Exception {
        AtomicReference<String> recebido = new AtomicReference<>();
        String url = iniciar(200, "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<nfeResultMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4\">"
                + "<retConsStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\"><cStat>107</cStat></retConsStatServ>"
                + "</nfeResultMsg></soap:Body></soap:Envelope>", recebido);

        NfeStatusServico4Stub.NfeResultMsg resultado = new NfeStatusServico4Stub(url).nfeStatusServicoNF(consulta());

        assertEquals("retConsStatServ", resultado.getExtraElement().getLocalName());
        assertTrue(resultado.getExtraElement().toString().contains("<cStat>107</cStat>"));
        // SOAP 1.2 carries the action as a parameter of Content-Type, which is why the check looks
        // in the captured header text.
        assertTrue(recebido.get().contains("action=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4/nfeStatusServicoNF\""));
        assertTrue(recebido.get().contains("<nfeDadosMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4\"><consStatServ"));
    }

    @Test
    void falhaSoapViraAxisFault() throws Exception {
        // An HTTP 500 reply whose body is a SOAP 1.2 Fault must reach the caller as AxisFault and
        // not as a result.
        String url = iniciar(500, "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<soap:Fault><soap:Reason><soap:Text>erro</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>",
                new AtomicReference<>());

        assertThrows(AxisFault.class, () -> new NfeStatusServico4Stub(url).nfeStatusServicoNF(consulta()));
    }
}
