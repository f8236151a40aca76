/*
 * Sends the product inventory items of a system id to the backend in a single JSON POST.
 * enviarLote checks the id, turns each item into an ordered map with itemPayload, serializes the
 * batch with Gson and authenticates with the token held in AdministrativoContext. The base URL
 * comes from the norvotor.outbox.url property or the default, and the constructor normalizes it
 * once.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.objetos.InventarioSincronizacaoItem;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InventarioSincronizacaoEndpoint {

    private static final String DEFAULT_BASE_URL = "https://app.crm-servidor.example/backend-erp-welvivio";

    /**
     * Both the Gson instance and the HTTP client are reused for every batch this instance sends.
     */
    private final Gson gson = new Gson();
    private final HttpClient httpClient;
    private final String baseUrl;

    public InventarioSincronizacaoEndpoint() {
        // The system property norvotor.outbox.url overrides the base URL. A blank value falls back
        // to the default in normalizarBaseUrl.
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    /**
     * Takes the base URL directly instead of reading the system property; it is still normalized.
     */
    InventarioSincronizacaoEndpoint(String baseUrl) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    public void enviarLote(String idSistema, List<InventarioSincronizacaoItem> itens) throws Exception {
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistema nao encontrado para enviar inventario");
        }
        // A null or empty list sends nothing and returns quietly, while a missing id is an error.
        if (itens == null || itens.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps idSistema ahead of itens in the JSON; the id is sent trimmed.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema.trim());
        payload.put("itens", itens.stream().map(this::itemPayload).toList());

        String json = gson.toJson(payload);
        // The token is read while the request is built, so a missing token throws
        // IllegalStateException before anything is sent.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-inventarios/sincronizar"))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Any 2xx status is accepted; any other status throws with at most 300 characters of the
        // reply.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new RuntimeException("Erro ao enviar inventario Welvivio. HTTP "
                    + response.statusCode() + " Resposta: " + recorte(response.body(), 300));
        }
    }

    /**
     * Copies every field of the item under a fixed key in a fixed order, reading the item only
     * through its accessor methods.
     */
    private Map<String, Object> itemPayload(InventarioSincronizacaoItem item) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idProdutoLocal", item.idProdutoLocal());
        payload.put("codigoProduto", item.codigoProduto());
        payload.put("codigoBarras", item.codigoBarras());
        payload.put("produto", item.produto());
        payload.put("grupo", item.grupo());
        payload.put("unidade", item.unidade());
        payload.put("ncm", item.ncm());
        payload.put("cest", item.cest());
        payload.put("cfop", item.cfop());
        payload.put("localizacao", item.localizacao());
        payload.put("segmento", item.segmento());
        payload.put("fabricante", item.fabricante());
        payload.put("comissao", item.comissao());
        payload.put("fornecedor", item.fornecedor());
        payload.put("quantidade", item.quantidade());
        payload.put("custoMedio", item.custoMedio());
        payload.put("precoVenda", item.precoVenda());
        // alteradoEm is sent as its toString text rather than as a nested object; null stays null.
        payload.put("alteradoEm", item.alteradoEm() == null ? null : item.alteradoEm().toString());
        payload.put("controlaEstoque", item.controlaEstoque());
        payload.put("ativo", item.ativo());
        payload.put("possuiVinculoEstoque", item.possuiVinculoEstoque());
        payload.put("excluido", item.excluido());
        return payload;
    }

    private String bearerToken() {
        String token = AdministrativoContext.token;
        // The token is read fresh on each call from shared static state, and "SEM TOKEN" is
        // treated the same as no token.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio nao disponivel.");
        }
        return "Bearer " + token;
    }

    private String normalizarBaseUrl(String url) {
        String valor = url == null || url.isBlank() ? DEFAULT_BASE_URL : url.trim();
        return valor.endsWith("/") ? valor.substring(0, valor.length() - 1) : valor;
    }

    private String recorte(String texto, int maximo) {
        if (texto == null) {
            // A null body becomes an empty string so the error message never shows null.
            return "";
        }
        return texto.length() <= maximo ? texto : texto.substring(0, maximo) + "...";
    }
}
