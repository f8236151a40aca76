/*
 * Drives ActionsEndpoint against an in-process HTTP server that answers the order routes and
 * records every request, so a test can inspect the method, path, bearer token and body that were
 * sent. The server is created and started while the class initialises, and that step also points
 * the ifood.api.url system property at its port, so the property is set before any endpoint is
 * built in a test. The server is stopped once, after all tests. Three path cases cover the reasons
 * list, an error reply and an empty accepted reply.
 */
package ifood.endpoint.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ifood.funcao.Credenciais;
import ifood.model.orderSupport.CancellationCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Ações de pedido contra um servidor HTTP local, para onde a propriedade ifood.api.url aponta a
 * API do iFood.
 */
class ActionsEndpointTest {

    /**
     * Shared by all tests and appended to from the server's handler thread; the test reads only
     * the last entry, right after a call returns.
     */
    private static final List<String> RECEBIDAS = new ArrayList<>();
    private static final HttpServer SERVIDOR = iniciarServidor();

    private static HttpServer iniciarServidor() {
        try {
            // Port 0 lets the system pick a free port, which is read back below to build the
            // property value.
            HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            servidor.createContext("/order/v1.0/orders/", troca -> {
                String caminho = troca.getRequestURI().getPath();
                String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Each entry has the shape "METHOD path Authorization body", which the
                // cancellation asserts match with startsWith and contains.
                RECEBIDAS.add(troca.getRequestMethod() + " " + caminho + " " + troca.getRequestHeaders().getFirst("Authorization") + " " + corpo);
                // Checked first, so a reasons request for any order id gets one code, 501.
                if (caminho.endsWith("/cancellationReasons")) {
                    responder(troca, 200, "[{\"cancelCodeId\":\"501\",\"description\":\"Sem produto\"}]");
                } else if (caminho.contains("/p-erro/")) {
                    responder(troca, 400, "{\"message\":\"pedido invalido\"}");
                } else {
                    responder(troca, 202, "");
                }
            });
            servidor.start();
            System.setProperty("ifood.api.url", "http://localhost:" + servidor.getAddress().getPort());
            return servidor;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void responder(com.sun.net.httpserver.HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, so the 202 reply goes out without a
        // write; a length of 0 would mean a chunked body instead.
        troca.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            troca.getResponseBody().write(bytes);
        }
        troca.close();
    }

    @AfterAll
    static void parar() {
        SERVIDOR.stop(0);
    }

    @Test
    void cancelaComMotivoListadoPeloIfood() throws Exception {
        Credenciais credenciais = new Credenciais();
        credenciais.setAccessToken("tk");
        ActionsEndpoint endpoint = new ActionsEndpoint(credenciais);

        // Fetching the reasons first yields a real CancellationCode, and its id 501 must travel
        // into the cancellation body.
        List<CancellationCode> motivos = endpoint.obterCodigoDeCancelamentoPorId("p-1");
        assertEquals(1, motivos.size());
        assertEquals("Sem produto", motivos.get(0).getDescription());

        endpoint.solicitarCancelamentoDePedido("p-1", motivos.get(0));
        String cancelamento = RECEBIDAS.get(RECEBIDAS.size() - 1);
        assertTrue(cancelamento.startsWith("POST /order/v1.0/orders/p-1/requestCancellation Bearer tk {"), cancelamento);
        assertTrue(cancelamento.contains("\"cancellationCode\":\"501\""), cancelamento);

        // p-erro takes the 400 branch, and the asserted text comes from the server's reply body.
        Exception erro = assertThrows(Exception.class, () -> endpoint.confirmarOrdemComId("p-erro"));
        assertTrue(erro.getMessage().contains("pedido invalido"));
    }
}
