/*
 * Runs ApiBoletosClient against an in-process HTTP server whose single handler records every
 * request as method, path and Authorization header and chooses the reply from the token and the
 * path. Tests set the token source through SessaoApiBoletos.configurar, whose function is told
 * whether a renewal is being asked for. They cover one retry after a 401 with a renewed token, how
 * status and error replies become messages and Falha flags, and the gate on the boleto module.
 */
package financeiro.boleto.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import core.permissao.Modulos;
import core.permissao.Permissao;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cliente de boletos contra um servidor HTTP local no lugar do servidor de boletos. */
class ApiBoletosClientTest {

    private static final UUID CONEXAO = UUID.fromString("00000000-0000-0000-0000-000000000001");
    /**
     * Shared by all tests, filled from the server's handler and cleared by the test that asserts
     * on it.
     */
    private static final List<String> RECEBIDAS = new ArrayList<>();
    private static HttpServer servidor;
    private static ApiBoletosClient api;

    @BeforeAll
    static void iniciar() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the client's base
        // address.
        servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            String token = troca.getRequestHeaders().getFirst("Authorization");
            RECEBIDAS.add(troca.getRequestMethod() + " " + caminho + " " + token);
            // The checks run in order, so a stale token gets 401 before any path rule; a path
            // ending in /boletos is emission, answered with 422 and a text the client must not
            // show, and any other boleto path returns an existing charge.
            if (token.equals("Bearer vencido")) responder(troca, 401, "{}");
            else if (caminho.endsWith("/status")) responder(troca, 200, "{\"habilitado\":true,\"moduloHabilitado\":false}");
            else if (caminho.contains("/boletos/RECUSADO")) responder(troca, 422, "{\"mensagem\":\"Confira o CEP.\"}");
            else if (caminho.contains("/boletos/FORA")) responder(troca, 503, "");
            else if (caminho.endsWith("/boletos")) responder(troca, 422, "{\"mensagem\":\"texto qualquer do servidor\"}");
            else responder(troca, 200, "{\"codigoSolicitacao\":\"ABC-1\",\"situacao\":\"A_RECEBER\"}");
        });
        servidor.start();
        api = new ApiBoletosClient("http://localhost:" + servidor.getAddress().getPort() + "/v1/");
    }

    @AfterAll
    static void parar() {
        servidor.stop(0);
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, as in the empty 503; otherwise the
        // exact byte count is declared before writing.
        troca.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) troca.getResponseBody().write(bytes);
        troca.close();
    }

    @Test
    void consultaRenovaOTokenUmaVezEStatusDizOQueFalta() throws Exception {
        // The first token is the stale one; the 401 makes the client ask again with renovar true,
        // and the two recorded requests show exactly one retry.
        SessaoApiBoletos.configurar(renovar -> renovar ? "novo" : "vencido");
        RECEBIDAS.clear();

        assertEquals("A_RECEBER", api.consultar(CONEXAO, "ABC-1").path("situacao").asText());
        assertEquals(List.of("GET /v1/conexoes/" + CONEXAO + "/boletos/ABC-1 Bearer vencido",
                "GET /v1/conexoes/" + CONEXAO + "/boletos/ABC-1 Bearer novo"), RECEBIDAS);
        // The status reply says enabled but moduloHabilitado false, which the client turns into
        // unavailable with its own fixed message.
        SessaoApiBoletos.configurar(renovar -> "novo");
        ApiBoletosClient.Status status = api.status();
        assertFalse(status.disponivel());
        assertEquals("A emissao de boletos ainda nao esta liberada para esta instalacao.", status.mensagem());
    }

    @Test
    void recusaDoEnvioConfirmaQueNadaFoiEnviadoEFalhaDoServidorNao() {
        SessaoApiBoletos.configurar(renovar -> "novo");

        ApiBoletosClient.Falha recusa = assertThrows(ApiBoletosClient.Falha.class,
                () -> api.emitir(CONEXAO, "{}"));
        // A 422 on emission means the server refused, so emissaoNaoEnviada is true and the message
        // opens with the fixed confirmation and leaves out the server's text.
        assertTrue(recusa.emissaoNaoEnviada());
        assertTrue(recusa.getMessage().startsWith("O servidor confirmou que a cobranca nao foi enviada."));
        assertFalse(recusa.getMessage().contains("texto qualquer"));
        // On a cancellation the server's mensagem is appended to the end of the message.
        ApiBoletosClient.Falha motivo = assertThrows(ApiBoletosClient.Falha.class,
                () -> api.cancelar(CONEXAO, "RECUSADO", "motivo"));
        assertTrue(motivo.getMessage().endsWith("Confira o CEP."));
        // A 503 leaves the outcome unknown, so the flag stays false.
        ApiBoletosClient.Falha incerta = assertThrows(ApiBoletosClient.Falha.class,
                () -> api.cancelar(CONEXAO, "FORA", "motivo"));
        assertFalse(incerta.emissaoNaoEnviada());
        // The handler would answer a path ending in /status with 200, so this Falha comes from the
        // client refusing the id itself.
        assertThrows(ApiBoletosClient.Falha.class, () -> api.consultar(CONEXAO, "../status"));
    }

    @Test
    void moduloDesligadoBloqueiaOsBoletos() {
        // Duplicate permission is granted so that only the module flag decides; the flag is
        // switched off again at the end because Modulos is global state shared with other tests.
        Permissao.setPermDuplicatas(true);
        Modulos.setBOLETOS(false);
        assertFalse(AcessoModuloBoletos.podeAbrirFinanceiro());
        assertThrows(AcessoModuloBoletos.Bloqueado.class, AcessoModuloBoletos::verificar);
        Modulos.setBOLETOS(true);
        AcessoModuloBoletos.verificar();
        Modulos.setBOLETOS(false);
    }
}
