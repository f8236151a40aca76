/*
 * Sends a multi-store order transfer to a remote REST service and checks whether a system id may
 * send one. Both calls share one HttpClient, one Jackson ObjectMapper and a base URL fixed at
 * construction, and each request reads its bearer token from WelvivioContext at call time.
 * podeEnviar makes a GET and reads the transfPedidoPost flag, while enviar turns the order into
 * JSON and POSTs it; nothing here makes callers check permission first. Any non-2xx reply becomes
 * a RuntimeException through validarStatus.
 */
package pdv.pedidoFaturado.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import welvivio.WelvivioContext;

public class TransferenciaPedidoMultilojaEndpoint {

    private static final String DEFAULT_BASE_URL = "https://app.erp-vendor.example/backend-erp-welvivio";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient httpClient;
    private final String baseUrl;

    /**
     * The system property "norvotor.outbox.url" overrides the default; when it is absent the
     * default is used, and a blank value is mapped back to the default by normalizarBaseUrl.
     */
    public TransferenciaPedidoMultilojaEndpoint() {
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    /**
     * Package-private, so code in the same package can pass another base URL. The 15-second
     * connect timeout covers every request, and each request also sets its own 30-second overall
     * timeout.
     */
    TransferenciaPedidoMultilojaEndpoint(String baseUrl) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    /**
     * The token is checked while the request is built, so a missing token throws
     * IllegalStateException before anything is sent; errors from send propagate through the
     * declared Exception.
     */
    public void enviar(String idSistema, Integer numeroPedido, Integer status, Timestamp emissao, BigDecimal valorliq, String xml) throws Exception {
        String json = objectMapper.writeValueAsString(payload(idSistema, numeroPedido, status, emissao, valorliq, xml));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-transferencia-pedidos/criar"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "enviar pedido para Welvivio");
    }

    /**
     * Returns true only when the flag is exactly true; a missing or null flag in the response
     * gives false rather than an exception.
     */
    public boolean podeEnviar(String idSistema) throws Exception {
        MultiLojaPermissao permissao = buscarPermissao(idSistema);
        return Boolean.TRUE.equals(permissao.transfPedidoPost);
    }

    private MultiLojaPermissao buscarPermissao(String idSistema) throws Exception {
        // Encoding keeps characters such as spaces or ampersands in the id from breaking the query
        // string.
        String query = URLEncoder.encode(idSistema, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-lojas/buscar?idSistema=" + query))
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
     * LinkedHashMap keeps insertion order, so the JSON fields come out as idSistema, status,
     * numeroPedido, emissao, valorliq, xml, with null values still written.
     */
    private Map<String, Object> payload(String idSistema, Integer numeroPedido, Integer status, Timestamp emissao, BigDecimal valorliq, String xml) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        payload.put("status", status);
        payload.put("numeroPedido", numeroPedido);
        // LocalDateTime.toString yields ISO-8601 text with no zone or offset, and it omits seconds
        // when they are zero.
        payload.put("emissao", emissao == null ? null : emissao.toLocalDateTime().toString());
        payload.put("valorliq", valorliq);
        payload.put("xml", xml);
        return payload;
    }

    /**
     * Only codes 200 to 299 pass; a 404, for example, throws with the action name, the code and at
     * most 300 characters of the body.
     */
    private void validarStatus(HttpResponse<String> response, String acao) {
        int statusCode = response.statusCode();
        if (statusCode >= 200 && statusCode < 300) {
            return;
        }

        throw new RuntimeException("Erro ao " + acao + ". HTTP " + statusCode + " Body: " + recorte(response.body(), 300));
    }

    private String bearerToken() {
        String token = WelvivioContext.getTokenApi();
        // The literal "SEM TOKEN" counts as no token, just like null or blank.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio nao disponivel.");
        }
        return "Bearer " + token;
    }

    private String normalizarBaseUrl(String url) {
        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }
        // Drops one trailing slash so the appended paths don't produce "//"; e.g.
        // ".../welvivio/" becomes ".../welvivio".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * A 500-character body gives its first 300 characters plus "...", which is 303 in all; a null
     * body stays null and shows as "null" in the message.
     */
    private static String recorte(String texto, int max) {
        if (texto == null) {
            return null;
        }
        return texto.length() <= max ? texto : texto.substring(0, max) + "...";
    }

    /**
     * With ignoreUnknown, other fields in the response don't make deserialization fail; only
     * transfPedidoPost is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MultiLojaPermissao {
        public Boolean transfPedidoPost;
    }
}
