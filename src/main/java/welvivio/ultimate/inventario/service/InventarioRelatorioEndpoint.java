/*
 * Fetches the inventory listing over HTTP as JSON into lists of InventarioRelatorioObjeto, either
 * one filtered page through listarPagina or every page for a store through listarTodos, which
 * calls listarPagina for pages 0, 1, 2 and so on until a page comes back short. Each request reads
 * its token from WelvivioContext when it is built, so a token must be set before any call. Non-2xx
 * responses become exceptions in validarStatus before the body is parsed. Base URL and page size
 * are fixed at construction.
 */
package welvivio.ultimate.inventario.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import welvivio.WelvivioContext;
import welvivio.ultimate.inventario.model.InventarioRelatorioObjeto;

/**
 * Client for the Welvivio inventory listing, read in pages of at most tamanhoPagina items; every
 * request needs a token from WelvivioContext.
 */
public class InventarioRelatorioEndpoint {

    private static final String DEFAULT_BASE_URL =
            "https://app.sistema-erp.example/backend-erp-welvivio";

    /**
     * Default page size, sent as limite; a page holding exactly this many items is taken to mean
     * more may follow.
     */
    public static final int TAMANHO_PAGINA = 2000;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient httpClient;
    private final String baseUrl;
    private final int tamanhoPagina;

    public InventarioRelatorioEndpoint() {
        // Without the system property the default URL is used; a blank property value also falls
        // back to it in normalizarBaseUrl.
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    InventarioRelatorioEndpoint(String baseUrl) {
        this(baseUrl, TAMANHO_PAGINA);
    }

    /**
     * A page size of zero or less is rejected: with zero, every empty page would count as full and
     * listarTodos would never stop.
     */
    InventarioRelatorioEndpoint(String baseUrl, int tamanhoPagina) {
        if (tamanhoPagina <= 0) {
            throw new IllegalArgumentException("O tamanho da página deve ser maior que zero.");
        }
        // A trailing slash is stripped so the path appended in requestBuilder does not produce a
        // double slash.
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.tamanhoPagina = tamanhoPagina;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    /**
     * Pages are fetched without filters until one is short: with 4000 items and pages of 2000,
     * pages 0 and 1 are full and page 2 comes back empty, so three requests are made. An exception
     * on any page ends the loop and discards the items already gathered.
     */
    public List<InventarioRelatorioObjeto> listarTodos(String idSistema) throws Exception {
        List<InventarioRelatorioObjeto> todos = new ArrayList<>();
        int pagina = 0;
        PaginaInventario resultado;
        do {
            resultado = listarPagina(idSistema, null, null, null, null, pagina);
            todos.addAll(resultado.itens());
            pagina++;
        } while (resultado.possuiProxima());
        return todos;
    }

    /**
     * Null or blank filters are left out of the query; a negative page is rejected before any
     * request is sent.
     */
    public PaginaInventario listarPagina(String idSistema, String produto, String codigoBarras,
                                         String grupo, String situacao, int pagina) throws Exception {
        if (pagina < 0) {
            throw new IllegalArgumentException("A página não pode ser negativa.");
        }
        List<String> parametros = new ArrayList<>();
        adicionar(parametros, "idSistema", idSistema);
        adicionar(parametros, "produto", produto);
        adicionar(parametros, "codigoBarras", codigoBarras);
        adicionar(parametros, "grupo", grupo);
        // `TODOS` não filtra; por isso nunca é enviado em `situacao`.
        if (situacao != null && !"TODOS".equalsIgnoreCase(situacao.trim())) {
            adicionar(parametros, "situacao", situacao);
        }
        // The page number goes through adicionar as an Object, so page 0 is still sent because "0"
        // is not blank.
        adicionar(parametros, "pagina", pagina);
        adicionar(parametros, "limite", tamanhoPagina);
        HttpRequest request = requestBuilder("/multi-inventarios/listar?" + String.join("&", parametros))
                .GET()
                .build();
        // The call blocks, with a 15 second connect timeout and a 30 second request timeout, and
        // I/O or interruption errors propagate through throws Exception.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response);
        // A JSON null body parses to null and is replaced by an empty list below, so itens is
        // never null.
        List<InventarioRelatorioObjeto> itens = objectMapper.readValue(response.body(),
                new TypeReference<List<InventarioRelatorioObjeto>>() {});
        // possuiProxima is true only when the page is exactly full; fewer items mark the last
        // page.
        return new PaginaInventario(itens == null ? List.of() : itens, pagina,
                itens != null && itens.size() == tamanhoPagina);
    }

    /**
     * The Authorization header is computed for each request, so a token changed in the context is
     * used from the next call on.
     */
    private HttpRequest.Builder requestBuilder(String caminho) {
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + caminho))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken());
    }

    /**
     * Only 401, 403 and 404 get specific messages; any other non-2xx status, including redirects
     * and server errors, gets the generic one, and the response body is not included.
     */
    private void validarStatus(HttpResponse<String> response) {
        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            return;
        }
        if (status == 401) {
            throw new IllegalStateException("Sessão expirada. Atualize o token e tente novamente.");
        }
        if (status == 403) {
            throw new IllegalStateException("Esta loja não possui permissão para consultar o inventário Welvivio.");
        }
        if (status == 404) {
            throw new IllegalStateException("O inventário solicitado não foi encontrado no Welvivio.");
        }
        throw new RuntimeException("Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.");
    }

    private String bearerToken() {
        // O token vem do contexto Welvivio; a classe nunca o grava em log.
        String token = WelvivioContext.getTokenApi();
        // Missing, blank and the "SEM TOKEN" placeholder all fail here, before any request is
        // built.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio não disponível.");
        }
        return "Bearer " + token;
    }

    /**
     * Values are trimmed, then form-encoded as UTF-8, so " café com leite " becomes
     * "caf%C3%A9+com+leite".
     */
    private void adicionar(List<String> parametros, String nome, Object valor) {
        if (valor == null || valor.toString().isBlank()) {
            return;
        }
        parametros.add(nome + "=" + URLEncoder.encode(valor.toString().trim(), StandardCharsets.UTF_8));
    }

    private String normalizarBaseUrl(String url) {
        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public record PaginaInventario(List<InventarioRelatorioObjeto> itens, int pagina, boolean possuiProxima) {}
}
