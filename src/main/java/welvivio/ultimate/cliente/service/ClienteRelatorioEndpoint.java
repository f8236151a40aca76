/*
 * Fetches client and supplier lists and a store's permission flags from a REST backend and decodes
 * the JSON with Jackson. Each request is built by requestBuilder from the normalized base URL plus
 * a path with a URL-encoded idSistema. It is sent synchronously and checked by validarStatus
 * before its body is parsed. listarPessoas sits above listar and listarFornecedores: it reads the
 * permissions first and then decides which lists to fetch.
 */
package welvivio.ultimate.cliente.service;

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
import java.util.ArrayList;
import java.util.List;

import welvivio.WelvivioContext;
import welvivio.ultimate.cliente.model.ClienteRelatorioObjeto;

/**
 * Reads Welvivio clients and suppliers over HTTP. Every request carries the bearer token from
 * WelvivioContext, and any non-2xx status becomes an exception with a message for the user.
 */
public class ClienteRelatorioEndpoint {

    private static final String DEFAULT_BASE_URL = "https://app.sistema-erp.example/backend-erp-welvivio";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient httpClient;
    private final String baseUrl;

    public ClienteRelatorioEndpoint() {
        // The base URL comes from the system property norvotor.outbox.url. A missing or blank value
        // falls back to the default.
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    /**
     * Package-private so a base URL can be passed in directly. The HttpClient stops trying to
     * connect after 15 seconds, while each request sets its own 30-second timeout.
     */
    ClienteRelatorioEndpoint(String baseUrl) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    public List<ClienteRelatorioObjeto> listar(String idSistema, String tipoPessoa) throws Exception {
        StringBuilder caminho = new StringBuilder("/multi-clientes/listar?idSistema=")
                .append(codificar(idSistema));

        // tipoPessoa is sent only when it has text, so listar("42", " ") requests
        // /multi-clientes/listar?idSistema=42 with no type filter.
        if (tipoPessoa != null && !tipoPessoa.isBlank()) {
            caminho.append("&tipoPessoa=").append(codificar(tipoPessoa));
        }

        HttpRequest request = requestBuilder(caminho.toString())
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "consultar os clientes Welvivio", "clienteGet");

        // The body must be a JSON array; the TypeReference keeps ClienteRelatorioObjeto as the
        // element type, which a plain List.class would not.
        return objectMapper.readValue(response.body(), new TypeReference<List<ClienteRelatorioObjeto>>() {});
    }

    /**
     * Costs one permission request plus one or two list requests. filtroTipo "FORNECEDOR" (exact
     * case) fetches only suppliers, and null fetches whatever the flags allow. Any other value is
     * passed to listar as the tipoPessoa filter once clienteGet is checked.
     */
    public List<ClienteRelatorioObjeto> listarPessoas(String idSistema, String filtroTipo) throws Exception {
        Permissoes permissao = buscarPermissoes(idSistema);
        List<ClienteRelatorioObjeto> pessoas = new ArrayList<>();

        if ("FORNECEDOR".equals(filtroTipo)) {
            validarPermissao(permissao.fornecedorGet, "fornecedorGet");
            pessoas.addAll(listarFornecedores(idSistema));
            return pessoas;
        }

        // Sem filtro: junta tudo o que a loja tiver permissão para consultar
        if (filtroTipo == null) {
            if (Boolean.TRUE.equals(permissao.clienteGet)) {
                pessoas.addAll(listar(idSistema, null));
            }

            if (Boolean.TRUE.equals(permissao.fornecedorGet)) {
                pessoas.addAll(listarFornecedores(idSistema));
            }

            // The error is raised only when neither flag is TRUE; a store allowed to read both
            // lists that has no records gets an empty list back.
            if (pessoas.isEmpty()
                    && !Boolean.TRUE.equals(permissao.clienteGet)
                    && !Boolean.TRUE.equals(permissao.fornecedorGet)) {
                throw new IllegalStateException("A loja não possui permissão para consultar clientes ou fornecedores.");
            }

            return pessoas;
        }

        validarPermissao(permissao.clienteGet, "clienteGet");
        pessoas.addAll(listar(idSistema, filtroTipo));
        return pessoas;
    }

    public List<ClienteRelatorioObjeto> listarFornecedores(String idSistema) throws Exception {
        String caminho = "/multi-fornecedores/listar?idSistema=" + codificar(idSistema);

        HttpRequest request = requestBuilder(caminho)
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "consultar os fornecedores Welvivio", "fornecedorGet");

        return objectMapper.readValue(response.body(), new TypeReference<List<ClienteRelatorioObjeto>>() {});
    }

    private Permissoes buscarPermissoes(String idSistema) throws Exception {
        String caminho = "/multi-lojas/buscar?idSistema=" + codificar(idSistema);

        HttpRequest request = requestBuilder(caminho)
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // No permission name is passed, so a 403 here gives the generic store message rather than
        // the client or supplier one.
        validarStatus(response, "consultar as permissões da loja", null);

        // Flags absent from the JSON stay null and count as denied, because every check compares
        // against Boolean.TRUE.
        return objectMapper.readValue(response.body(), Permissoes.class);
    }

    private HttpRequest.Builder requestBuilder(String caminho) {
        // The token is read on every request, so a token refreshed in WelvivioContext is used at
        // once. A missing token throws before anything is sent.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + caminho))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken());
    }

    /**
     * Both null and FALSE fail; the message is chosen by the permission name.
     */
    private void validarPermissao(Boolean permitido, String permissao) {
        if (!Boolean.TRUE.equals(permitido)) {
            throw new IllegalStateException(mensagemPermissao(permissao));
        }
    }

    /**
     * Checks run in order: 2xx passes, 401 asks for a new token, 403 uses the permission name when
     * one is given, and 404 reports not found. Any other status, such as 500 or 302, ends in a
     * RuntimeException with a connection message.
     */
    private void validarStatus(HttpResponse<String> response, String acao, String permissao) {
        int status = response.statusCode();

        if (status >= 200 && status < 300) {
            return;
        }

        if (status == 401) {
            throw new IllegalStateException("Sessão expirada. Atualize o token e tente novamente.");
        }

        if (status == 403 && permissao != null) {
            throw new IllegalStateException(mensagemPermissao(permissao));
        }

        if (status == 403) {
            throw new IllegalStateException("Esta loja não possui permissão para consultar essas informações Welvivio.");
        }

        if (status == 404) {
            throw new IllegalStateException("As informações solicitadas não foram encontradas no Welvivio.");
        }

        throw new RuntimeException("Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.");
    }

    /**
     * Any name other than "fornecedorGet", including "clienteGet", gets the client message.
     */
    private String mensagemPermissao(String permissao) {
        if ("fornecedorGet".equals(permissao)) {
            return "Esta loja não possui permissão para consultar fornecedores Welvivio.";
        }

        return "Esta loja não possui permissão para consultar clientes Welvivio.";
    }

    private String bearerToken() {
        String token = WelvivioContext.getTokenApi();
        // "SEM TOKEN" is handled like a missing token, so it never reaches the Authorization
        // header.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio não disponível.");
        }

        return "Bearer " + token;
    }

    private String codificar(String valor) {
        // null becomes an empty parameter; URLEncoder uses form encoding, so a space becomes + and
        // & becomes %26.
        return URLEncoder.encode(valor == null ? "" : valor, StandardCharsets.UTF_8);
    }

    private String normalizarBaseUrl(String url) {
        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }

        // Only one trailing slash is removed, e.g. a base ending in "/api/" becomes "/api", so
        // appending a path that starts with / yields a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Holds the two flags read from /multi-lojas/buscar; any other fields in that response are
     * ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Permissoes {
        public Boolean clienteGet;
        public Boolean fornecedorGet;
    }
}
