/*
 * Serves /multi-pedidos/listar from a local HttpServer. Pages 0 and 1 overlap on id 2, and every
 * later page is empty. PedidoRelatorioEndpoint.listar must refuse the "SEM TOKEN" token with
 * IllegalStateException. With a real token, it must merge the pages into ids 1, 2 and 3 without
 * the duplicate.
 */
package welvivio.ultimate.pedido.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import welvivio.WelvivioContext;
import welvivio.ultimate.pedido.model.PedidoRelatorioObjeto;

/**
 * Listagem paginada de pedidos Welvivio contra um servidor HTTP local.
 */
class PedidoRelatorioEndpointTest {

    @Test
    void juntaPaginasSemRepetirPedidoEExigeToken() throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/multi-pedidos/listar", troca -> {
            String consulta = troca.getRequestURI().getQuery();
            // Any page past 1 returns an empty array, which is where the merged listing is
            // expected to end.
            String corpo = consulta.contains("pagina=0") ? "[{\"idMultiPedido\":1},{\"idMultiPedido\":2}]"
                    : consulta.contains("pagina=1") ? "[{\"idMultiPedido\":2},{\"idMultiPedido\":3}]" : "[]";
            byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, bytes.length);
            troca.getResponseBody().write(bytes);
            troca.close();
        });
        servidor.start();
        try {
            // The base URL ends in a slash, and requests must still reach the
            // /multi-pedidos/listar context.
            PedidoRelatorioEndpoint endpoint = new PedidoRelatorioEndpoint("http://localhost:" + servidor.getAddress().getPort() + "/", 2);

            WelvivioContext.configurarTokenApiProvider(() -> "SEM TOKEN");
            assertThrows(IllegalStateException.class, () -> endpoint.listar("loja", null, null, null, null, null, null, null));

            WelvivioContext.configurarTokenApiProvider(() -> "tk");
            List<PedidoRelatorioObjeto> pedidos = endpoint.listar("loja", null, null, null, null, null, null, null);
            assertEquals(List.of(1L, 2L, 3L), pedidos.stream().map(PedidoRelatorioObjeto::getIdMultiPedido).toList());
        } finally {
            // Resetting the provider to null keeps the fake token away from tests that run later
            // in the same JVM.
            WelvivioContext.configurarTokenApiProvider(null);
            servidor.stop(0);
        }
    }
}
