/*
 * Reads cash-register closings from a remote JSON HTTP API, authenticated with the bearer token
 * held in WelvivioContext. listar requests the listing endpoint page by page and merges the pages
 * into one list without duplicates. buscarDetalhes fetches one closing by id. Both build requests
 * through requestBuilder, which sets the base URL, timeout and auth header, and check the response
 * with validarStatus before Jackson parses the body. Calls are synchronous and block the caller
 * until each response arrives.
 */
package welvivio.ultimate.fechamentocaixa.service;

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
import welvivio.ultimate.fechamentocaixa.model.FechamentoCaixaRelatorioObjeto;

public class FechamentoCaixaRelatorioEndpoint {

    private static final String DEFAULT_BASE_URL =
            "https://app.erp-lojas.example/backend-erp-welvivio";

    /**
     * Default page size, sent as "limite" and also used by listar to detect the last page.
     */
    private static final int TAMANHO_PAGINA = 2000;

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * One client is shared by every request; its 15-second connect timeout is separate from the
     * 30-second per-request timeout set in requestBuilder.
     */
    private final HttpClient httpClient;
    private final String baseUrl;
    private final int tamanhoPagina;

    public FechamentoCaixaRelatorioEndpoint() {
        // The base URL comes from the system property "norvotor.outbox.url", or the default when
        // that property is absent.
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    FechamentoCaixaRelatorioEndpoint(String baseUrl) {
        this(baseUrl, TAMANHO_PAGINA);
    }

    /**
     * The base URL is normalized before the page size is checked. A size of zero or less is
     * rejected because listar relies on comparing each page's size with it to stop.
     */
    FechamentoCaixaRelatorioEndpoint(String baseUrl, int tamanhoPagina) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        if (tamanhoPagina <= 0) {
            throw new IllegalArgumentException("O tamanho da pagina deve ser maior que zero.");
        }
        this.tamanhoPagina = tamanhoPagina;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    public List<FechamentoCaixaRelatorioObjeto> listar(
            String idSistema,
            LocalDate dataInicial,
            LocalDate dataFinal,
            String operador
    ) throws Exception {
        // Keyed by closing id. Insertion order keeps the server's order, and putIfAbsent keeps the
        // first copy when a record repeats across pages.
        Map<Long, FechamentoCaixaRelatorioObjeto> fechamentos = new LinkedHashMap<>();
        int pagina = 0;

        while (true) {
            List<FechamentoCaixaRelatorioObjeto> lote = listarPagina(
                    idSistema, dataInicial, dataFinal, operador, pagina
            );
            // Size before merging, so a page that adds nothing new also ends the loop; without
            // this, a server that ignores "pagina" and keeps returning a full page would loop
            // forever.
            int quantidadeAnterior = fechamentos.size();

            for (FechamentoCaixaRelatorioObjeto fechamento : lote) {
                // Null entries and records without an id are skipped silently.
                if (fechamento != null && fechamento.getIdFechamentoCaixa() != null) {
                    fechamentos.putIfAbsent(fechamento.getIdFechamentoCaixa(), fechamento);
                }
            }

            // Encerra quando a pagina veio incompleta ou nao trouxe nenhum fechamento novo
            if (lote.size() < tamanhoPagina || fechamentos.size() == quantidadeAnterior) {
                return new ArrayList<>(fechamentos.values());
            }
            pagina++;
        }
    }

    public FechamentoCaixaRelatorioObjeto buscarDetalhes(
            String idSistema,
            Long idFechamentoCaixa
    ) throws Exception {
        if (idFechamentoCaixa == null) {
            throw new IllegalArgumentException("Fechamento de caixa nao identificado.");
        }

        // The id is a Long and goes into the path as is. idSistema is encoded, and a null one is
        // sent as an empty value.
        String caminho = "/multi-fechamento-caixa/" + idFechamentoCaixa
                + "?idSistema=" + codificar(idSistema);

        HttpRequest request = requestBuilder(caminho)
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );
        // Runs before parsing, so an error body is never handed to Jackson.
        validarStatus(response, "consultar os detalhes do fechamento de caixa Welvivio");

        return objectMapper.readValue(
                response.body(),
                FechamentoCaixaRelatorioObjeto.class
        );
    }

    private List<FechamentoCaixaRelatorioObjeto> listarPagina(
            String idSistema,
            LocalDate dataInicial,
            LocalDate dataFinal,
            String operador,
            int pagina
    ) throws Exception {
        List<String> parametros = new ArrayList<>();
        // Null or blank values are left out of the query. Dates go as LocalDate.toString(), that
        // is yyyy-MM-dd. pagina 0 is still sent because "0" is not blank.
        adicionar(parametros, "idSistema", idSistema);
        adicionar(parametros, "dataInicial", dataInicial);
        adicionar(parametros, "dataFinal", dataFinal);
        adicionar(parametros, "operador", operador);
        adicionar(parametros, "pagina", pagina);
        adicionar(parametros, "limite", tamanhoPagina);

        HttpRequest request = requestBuilder(
                "/multi-fechamento-caixa/listar?" + String.join("&", parametros)
        )
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );
        validarStatus(response, "consultar o relatorio de fechamento de caixa Welvivio");

        return objectMapper.readValue(
                response.body(),
                new TypeReference<List<FechamentoCaixaRelatorioObjeto>>() {}
        );
    }

    /**
     * baseUrl never ends with "/" and every path starts with one, so the joined URI has a single
     * slash. The token is read here, so a missing token fails before any network call.
     */
    private HttpRequest.Builder requestBuilder(String caminho) {
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + caminho))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken());
    }

    /**
     * The value is trimmed before encoding, so " joao " is sent as "joao".
     */
    private void adicionar(List<String> parametros, String nome, Object valor) {
        if (valor == null || valor.toString().isBlank()) {
            return;
        }

        parametros.add(nome + "=" + codificar(valor.toString().trim()));
    }

    /**
     * URLEncoder uses form encoding, so a space becomes "+" and reserved characters are
     * percent-encoded in UTF-8.
     */
    private String codificar(String valor) {
        return URLEncoder.encode(valor == null ? "" : valor, StandardCharsets.UTF_8);
    }

    private String bearerToken() {
        String token = WelvivioContext.getTokenApi();

        // The literal "SEM TOKEN" is treated the same as no token.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio nao disponivel.");
        }

        return "Bearer " + token;
    }

    /**
     * Any 2xx passes. 401, 403 and 404 become IllegalStateException with specific messages, and
     * every other status becomes a generic RuntimeException. That includes 3xx, since the client
     * is built without a redirect policy and does not follow redirects.
     */
    private void validarStatus(HttpResponse<String> response, String acao) {
        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            return;
        }
        if (status == 401) {
            throw new IllegalStateException("Sessão expirada. Atualize o token e tente novamente.");
        }
        if (status == 403) {
            throw new IllegalStateException("Esta loja não possui permissão para consultar fechamentos de caixa Welvivio.");
        }
        if (status == 404) {
            throw new IllegalStateException("Os fechamentos solicitados não foram encontrados no Welvivio.");
        }
        throw new RuntimeException("Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.");
    }

    /**
     * Null or blank falls back to the default URL, and at most one trailing slash is removed, so
     * "x//" becomes "x/".
     */
    private String normalizarBaseUrl(String url) {
        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
