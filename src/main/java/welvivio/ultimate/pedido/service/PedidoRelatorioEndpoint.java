/*
 * Fetches order report data from a remote JSON API over HTTP. listar walks the paged listing
 * endpoint until a page is short or adds no new order, and buscarDetalhes reads one order by id.
 * Both build requests through requestBuilder, which joins paths to the normalized base URL and
 * attaches a bearer token read from the shared context on every call, so a missing token fails
 * before any network traffic. Each response passes through validarStatus before Jackson maps the
 * body, so a non-2xx reply becomes an exception with a user-facing message and is never parsed.
 */
package welvivio.ultimate.pedido.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welvivio.WelvivioContext;
import welvivio.ultimate.pedido.model.PedidoRelatorioObjeto;

public class PedidoRelatorioEndpoint {

    private static final String DEFAULT_BASE_URL = "https://erp.example/backend";
    /**
     * Default page size. It is sent as the limit parameter and compared with each batch's size to
     * detect the last page.
     */
    private static final int TAMANHO_PAGINA = 2000;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient httpClient;
    /**
     * Held without a trailing slash, so paths that start with a slash join without a doubled
     * separator.
     */
    private final String baseUrl;
    private final int tamanhoPagina;

    public PedidoRelatorioEndpoint() {
        // Reads the base URL from a system property and uses the default when it is unset;
        // normalizarBaseUrl also replaces a blank value with the default.
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    PedidoRelatorioEndpoint(String baseUrl){
        this(baseUrl, TAMANHO_PAGINA);
    }

    PedidoRelatorioEndpoint(String baseUrl, int tamanhoPagina) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        // listar treats a batch smaller than this size as the last page, so the size must be
        // positive; a bad value is rejected before the client is built.
        if (tamanhoPagina <= 0)
            throw new IllegalArgumentException("O tamanho da pagina deve ser maior que zero.");

        this.tamanhoPagina = tamanhoPagina;
        // This is only the connect timeout; requestBuilder gives each request its own 30-second
        // total timeout.
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    /**
     * The same filters go to every page request; only the page number changes between calls.
     */
    public List<PedidoRelatorioObjeto> listar(String idSistema, LocalDate dataInicial, LocalDate dataFinal, String idSistemaLoja, Integer numeroPedido, String cliente, String vendedor, Integer status) throws Exception {

        // Keyed by order id, so an order repeated across pages is kept once, as its first copy,
        // and the insertion order keeps the server's order.
        Map<Long, PedidoRelatorioObjeto> pedidos = new LinkedHashMap<>();

        int pagina = 0;
        while (true) {
            List<PedidoRelatorioObjeto> lote = listarPagina(idSistema, dataInicial, dataFinal, idSistemaLoja, numeroPedido, cliente, vendedor, status, pagina);
            int quantidadeAnterior = pedidos.size();

            for (PedidoRelatorioObjeto pedido : lote) {
                // Orders with no id are dropped because they cannot be deduplicated.
                if (pedido != null && pedido.getIdMultiPedido() != null) {
                    pedidos.putIfAbsent(pedido.getIdMultiPedido(), pedido);
                }
            }

            // Para na ultima pagina ou quando a pagina nao trouxe nenhum pedido novo
            if (lote.size() < tamanhoPagina || pedidos.size() == quantidadeAnterior) {
                // Example with page size 2000: a batch of 1500 ends the loop at once. A full batch
                // of 2000 whose ids were all seen before also ends it, so a server that ignores
                // pagina cannot keep the loop running.
                return new ArrayList<>(pedidos.values());
            }

            // Reached only when the batch was full and added at least one new order.
            pagina++;
        }
    }

    private List<PedidoRelatorioObjeto> listarPagina(String idSistema, LocalDate dataInicial, LocalDate dataFinal, String idSistemaLoja, Integer numeroPedido, String cliente, String vendedor, Integer status, int pagina) throws Exception {
        List<String> parametros = new ArrayList<>();
        // Null or blank filters are left out of the query entirely rather than sent as empty
        // values.
        adicionar(parametros, "idSistema", idSistema);
        // LocalDate is sent through toString, which gives the ISO year-month-day form.
        adicionar(parametros, "dataInicial", dataInicial);
        adicionar(parametros, "dataFinal", dataFinal);
        adicionar(parametros, "idSistemaLoja", idSistemaLoja);
        adicionar(parametros, "numeroPedido", numeroPedido);
        adicionar(parametros, "cliente", cliente);
        adicionar(parametros, "vendedor", vendedor);
        adicionar(parametros, "status", status);
        // Pages start at 0, and zero is still sent because adicionar skips only null or blank
        // values.
        adicionar(parametros, "pagina", pagina);
        adicionar(parametros, "limite", tamanhoPagina);

        // adicionar has already URL-encoded each parameter, so joining them with & gives a valid
        // query string.
        HttpRequest request = requestBuilder("/multi-pedidos/listar?" + String.join("&", parametros))
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "consultar o relat\u00f3rio de pedidos Welvivio");

        // The body must be a JSON array. The anonymous TypeReference keeps the element type, so
        // Jackson builds PedidoRelatorioObjeto instances instead of maps.
        return objectMapper.readValue(
                response.body(),
                new TypeReference<List<PedidoRelatorioObjeto>>() {
                });
    }

    public PedidoRelatorioObjeto buscarDetalhes(String idSistema, Long idMultiPedido) throws Exception {

        // Checked before any request, so the path never contains the text null.
        if (idMultiPedido == null)
            throw new IllegalArgumentException("Pedido n\u00e3o identificado para consultar os detalhes.");

        // A null idSistema is encoded as an empty value, which gives idSistema= in the query.
        String caminho = "/multi-pedidos/" + idMultiPedido + "?idSistema=" + codificar(idSistema);

        HttpRequest request = requestBuilder(caminho)
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "consultar os detalhes do pedido Welvivio");

        return objectMapper.readValue(
                response.body(),
                PedidoRelatorioObjeto.class);
    }

    private HttpRequest.Builder requestBuilder(String caminho) {

        // The token is read on every call, so the next request picks up a token refreshed in the
        // context without rebuilding this endpoint.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + caminho))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken());
    }

    private void adicionar(List<String> parametros, String nome, Object valor) {

        // The check uses toString, so any object whose text is blank counts as absent. A kept
        // value is trimmed before encoding, e.g. " Ana Maria " is sent as Ana+Maria.
        if (valor == null || valor.toString().isBlank())
            return;

        parametros.add(nome + "=" + codificar(valor.toString().trim()));
    }

    private String codificar(String valor) {

        // Form encoding with UTF-8: spaces become + and non-ASCII letters become percent-escaped
        // bytes.
        return URLEncoder.encode(valor == null ? "" : valor, StandardCharsets.UTF_8);
    }

    private String bearerToken() {

        String token = WelvivioContext.getTokenApi();

        // The literal SEM TOKEN is treated the same as a missing token.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token))
            throw new IllegalStateException("Token da API Welvivio n\u00e3o dispon\u00edvel.");

        return "Bearer " + token;
    }

    private void validarStatus(HttpResponse<String> response, String acao) {

        int status = response.statusCode();

        // Any 2xx passes. The body of a failed response is never read.
        if (status >= 200 && status < 300)
            return;

        if (status == 401)
            throw new IllegalStateException("Sess\u00e3o expirada. Atualize o token e tente novamente.");

        if (status == 403)
            throw new IllegalStateException("Esta loja n\u00e3o possui permiss\u00e3o para consultar pedidos Welvivio.");

        if (status == 404)
            throw new IllegalStateException("Os pedidos solicitados n\u00e3o foram encontrados no Welvivio.");

        // Every other status, including 3xx and 5xx, ends in the same generic message.
        throw new RuntimeException("Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.");
    }

    private String normalizarBaseUrl(String url) {

        if (url == null || url.isBlank())
            return DEFAULT_BASE_URL;

        // Only one trailing slash is removed: a value ending in /api/ becomes /api, but one ending
        // in // keeps a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
