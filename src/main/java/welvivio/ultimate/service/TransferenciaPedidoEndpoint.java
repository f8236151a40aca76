/*
 * Wraps three HTTP routes: listing order transfers for a system id, reading that id's
 * transfer-query permission flag, and patching one transfer's status. Each public call builds a
 * GET or PATCH request on the normalized base URL, attaches a bearer token read fresh from the
 * context, and sends it synchronously. The reply then goes through validarStatus before Jackson
 * parses the body. One HttpClient and one ObjectMapper are created per instance and reused by
 * every call.
 */
package welvivio.ultimate.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import welvivio.WelvivioContext;
import welvivio.ultimate.model.TransferenciaPedidoObjeto;

/**
 * Client for the Welvivio order-transfer routes. Every request needs the API token from
 * WelvivioContext, and any non-2xx reply becomes an exception.
 */
public class TransferenciaPedidoEndpoint {

    /**
     * Used when the system property is absent, and also when the given URL is null or blank.
     */
    private static final String DEFAULT_BASE_URL =
            "https://app.lojas-erp.example/backend-erp-welvivio";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient httpClient;
    private final String baseUrl;

    public TransferenciaPedidoEndpoint() {
        // The system property "norvotor.outbox.url" overrides the default base URL.
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    /**
     * Package-private so a base URL can be passed in directly. The 15-second connect timeout
     * covers every request, and each request adds its own 30-second overall timeout.
     */
    TransferenciaPedidoEndpoint(String baseUrl) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    public List<TransferenciaPedidoObjeto> listar(String idSistema) throws Exception {
        // Encoding keeps reserved characters from breaking the query string; for example "loja 1"
        // is sent as "loja+1".
        String encodedId = URLEncoder.encode(idSistema, StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-transferencia-pedidos/listar?idSistema=" + encodedId))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        // Blocks the calling thread until a reply arrives or the 30-second timeout ends; I/O and
        // interruption errors propagate to the caller.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "listar pedidos de transferencia Welvivio");

        // The anonymous TypeReference keeps the generic element type, so Jackson builds
        // TransferenciaPedidoObjeto items instead of plain maps.
        return objectMapper.readValue(response.body(), new TypeReference<List<TransferenciaPedidoObjeto>>() {});
    }

    /**
     * True only when the returned flag is exactly true; a missing or null flag gives false. HTTP
     * or parse errors from the lookup propagate instead of becoming false.
     */
    public boolean podeConsultar(String idSistema) throws Exception {
        MultiLojaPermissao permissao = buscarPermissao(idSistema);
        return Boolean.TRUE.equals(permissao.transfPedidoGet);
    }

    private MultiLojaPermissao buscarPermissao(String idSistema) throws Exception {
        String encodedId = URLEncoder.encode(idSistema, StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-lojas/buscar?idSistema=" + encodedId))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "buscar permissao de transferencia Welvivio");

        return objectMapper.readValue(response.body(), MultiLojaPermissao.class);
    }

    /**
     * PATCH has no shortcut on the builder, so it is set by name with an empty body. A 2xx reply
     * is accepted without reading its body.
     */
    public void atualizarStatus(Long idTransfPedido, int status) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-transferencia-pedidos/" + idTransfPedido + "/status?status=" + status))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .method("PATCH", HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "atualizar status da transferencia Welvivio");
    }

    private void validarStatus(HttpResponse<String> response, String acao) {
        int statusCode = response.statusCode();
        if (statusCode >= 200 && statusCode < 300) return;

        // The action text picks the 403 wording. Only text containing "listar" counts as a query,
        // so a 403 from buscarPermissao ("buscar permissao…") reports "alterar".
        boolean consulta = acao != null && acao.toLowerCase().contains("listar");

        if (statusCode == 403) {
            String acaoPermissao = consulta ? "consultar" : "alterar";
            throw new IllegalStateException(
                    "Esta loja não possui permissão para "
                            + acaoPermissao
                            + " transferências de pedido Welvivio."
            );
        }

        if (statusCode == 401) {
            throw new IllegalStateException("Sessão expirada. Atualize o token e tente novamente.");
        }

        if (statusCode == 404) {
            throw new IllegalStateException("A transferência de pedido não foi encontrada no Welvivio.");
        }

        // Any other non-2xx code carries the action, the code and at most 300 characters of the
        // body.
        throw new RuntimeException("Erro ao " + acao + ". HTTP " + statusCode + " Body: " + recorte(response.body(), 300));
    }

    /**
     * Read on every request, so a token updated in the context applies to the next call. The "SEM
     * TOKEN" marker counts as no token, and the exception is thrown before anything is sent.
     */
    private String bearerToken() {
        String token = WelvivioContext.getTokenApi();
        if (token != null && !token.isBlank() && !"SEM TOKEN".equals(token)) {
            return "Bearer " + token;
        }
        throw new IllegalStateException("Token da API Welvivio nao disponivel.");
    }

    private String normalizarBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) return DEFAULT_BASE_URL;
        // Removes a single trailing slash so the path joins with exactly one "/". A value ending
        // in "//" keeps one slash.
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * A 500-character body becomes its first 300 characters plus "..."; null stays null.
     */
    private static String recorte(String value, int max) {
        if (value == null) return null;
        return value.length() <= max ? value : value.substring(0, max) + "...";
    }

    /**
     * Holds only the one flag podeConsultar needs; every other field in the reply is ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MultiLojaPermissao {
        public Boolean transfPedidoGet;
    }
}
