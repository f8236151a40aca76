/*
 * Runs a JDK HttpServer on a free local port as the multi-lojas/grupo endpoint and points the
 * norvotor.outbox.url property at it. WelvivioContext gets an id and a token provider.
 * obterLojaAtual must read serialLoja and idGrupo from the JSON and reach the server only once
 * across two calls. The global property, idSistema and token provider are saved first and restored
 * in finally, so later tests see the earlier state.
 */
package welvivio.identidade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import welvivio.WelvivioContext;

/**
 * A loja atual vem do Welvivio na primeira consulta e do cache nas seguintes.
 */
class MultiLojaIdentidadeServiceTest {

    @Test
    void consultaOWelvivioUmaVezEGuardaALoja() throws Exception {
        AtomicInteger consultas = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/multi-lojas/grupo", troca -> {
            consultas.incrementAndGet();
            byte[] corpo = "{\"idGrupo\":4,\"usuario\":{\"idSistema\":\"loja-a\",\"nome\":\"Loja A\",\"serialLoja\":12}}"
                    .getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        String urlAnterior = System.getProperty("norvotor.outbox.url");
        String idAnterior = WelvivioContext.idSistema;
        try {
            System.setProperty("norvotor.outbox.url", "http://localhost:" + servidor.getAddress().getPort());
            WelvivioContext.idSistema = " loja-a ";
            WelvivioContext.configurarTokenApiProvider(() -> "tk");

            MultiLojaIdentidade loja = MultiLojaIdentidadeService.obterLojaAtual();
            assertEquals(12, loja.serialLoja());
            assertEquals(4, loja.idGrupo());
            MultiLojaIdentidadeService.obterLojaAtual();
            // The counter staying at 1 shows the second call never reached the server.
            assertEquals(1, consultas.get());
        } finally {
            if (urlAnterior == null) {
                System.clearProperty("norvotor.outbox.url");
            } else {
                System.setProperty("norvotor.outbox.url", urlAnterior);
            }
            WelvivioContext.idSistema = idAnterior;
            WelvivioContext.configurarTokenApiProvider(null);
            servidor.stop(0);
        }
    }
}
