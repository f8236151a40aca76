/*
 * Serves three outbox events from a local HttpServer, out of idOutbox order.
 * listarProdutosDaLojaPrincipal must build the catalog from the newest event of each barcode, so a
 * product whose newest event is EXCLUIDO is left out.
 */
package welvivio.ultimate.status.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import welvivio.WelvivioContext;
import welvivio.ultimate.status.model.ProdutoCatalogo;

/**
 * O catálogo da loja principal fica com o evento mais novo de cada código de barras, em qualquer ordem.
 */
class StatusUltimateEndpointTest {

    @Test
    void exclusaoMaisNovaNaoVoltaPorEventoMaisAntigo() throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler ignores the query string, so every request gets the same three events.
        servidor.createContext("/outbox/lista", troca -> {
            // Barcode 789 has ATUALIZADO at id 5 and EXCLUIDO at id 7, listed with 7 first.
            // Barcode 790 has only CRIADO at id 6. Applying events in arrival order would let id 5
            // bring 789 back, so only 790 may remain.
            byte[] corpo = ("[{\"idOutbox\":7,\"tipoEntidade\":\"tbl_produto\",\"tipoEvento\":\"EXCLUIDO\","
                    + "\"idSistemaOrigem\":\"loja-a\",\"dadosEvento\":{\"codigoBarra\":\"789\"}},"
                    + "{\"idOutbox\":5,\"tipoEntidade\":\"tbl_produto\",\"tipoEvento\":\"ATUALIZADO\","
                    + "\"idSistemaOrigem\":\"loja-a\",\"dadosEvento\":{\"codigoBarra\":\"789\",\"descricao\":\"Sabão\"}},"
                    + "{\"idOutbox\":6,\"tipoEntidade\":\"tbl_produto\",\"tipoEvento\":\"CRIADO\","
                    + "\"idSistemaOrigem\":\"loja-a\",\"dadosEvento\":{\"codigoBarra\":\"790\",\"descricao\":\"Pão\"}}]")
                    .getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        try {
            WelvivioContext.configurarTokenApiProvider(() -> "tk");
            List<ProdutoCatalogo> produtos = new StatusUltimateEndpoint("http://localhost:" + servidor.getAddress().getPort())
                    .listarProdutosDaLojaPrincipal(3, "loja-a");
            assertEquals(List.of("790"), produtos.stream().map(ProdutoCatalogo::codigoBarra).toList());
        } finally {
            // The provider goes back to null, and the server stops with no delay, so nothing is
            // left for later tests.
            WelvivioContext.configurarTokenApiProvider(null);
            servidor.stop(0);
        }
    }
}
