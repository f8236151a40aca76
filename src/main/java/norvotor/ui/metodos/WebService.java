/*
 * One HttpClient is built once and shared by every call. It has a 15-second connect timeout and
 * follows redirects except from HTTPS to HTTP. getHttpGET adds a 30-second timeout for the whole
 * exchange and turns any non-2xx status into IOException, so the caller only ever receives a
 * successful body.
 */
package norvotor.ui.metodos;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Chamadas HTTP simples a serviços externos.
 */
public class WebService {

    private static final HttpClient CLIENTE = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private WebService() {
    }

    /**
     * Corpo da resposta de um GET, em UTF-8. Uma resposta fora da faixa 2xx vira IOException.
     */
    public static String getHttpGET(String url) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed url, before any request is
        // sent.
        HttpRequest requisicao = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();
        try {
            HttpResponse<String> resposta = CLIENTE.send(requisicao,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Integer division keeps only the hundreds: 204 / 100 = 2 passes, while 404 / 100 = 4
            // fails.
            if (resposta.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + resposta.statusCode() + " em " + url);
            }
            return resposta.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so code further up the stack
            // can still tell the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Requisição interrompida: " + url, e);
        }
    }
}
