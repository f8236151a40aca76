/*
 * Fetches the free-version configuration for the current idSistema from the backend and downloads
 * advertisement files over HTTP. buscarConfiguracao first sends a public GET to the
 * versao-gratuita path. If that reply marks both gratis and cadastroCrm as true,
 * buscarCadastroProtegido logs in with the system's own credentials from AdministrativoContext and
 * fetches the protected /cadastro resource with the returned bearer token. Both paths end in
 * jsonToConfiguracao, which turns a bare false body into a non-free config. One HttpClient and
 * ObjectMapper serve every call, and any status other than 200 becomes an IllegalStateException.
 */
package administrativo.versaogratuita.endpoint;

import administrativo.AdministrativoContext;
import administrativo.versaogratuita.model.ArquivoPropagandaDownload;
import administrativo.versaogratuita.model.VersaoGratuitaConfig;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.diagnostico.DiagnosticoInicializacao;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class VersaoGratuitaEndpoint {
    /**
     * Both URLs take their base from the same system property when the class loads, so changing
     * the property later has no effect on these constants.
     */
    private static final String URL_VERSAO_GRATUITA =
            System.getProperty("norvotor.backend.url", "https://app.sistema-erp.example/backend-erp") + "/versao-gratuita";
    private static final String URL_AUTH_ERP =
            System.getProperty("norvotor.backend.url", "https://app.sistema-erp.example/backend-erp") + "/auth/login";

    private final HttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Uses a 10-second connect timeout and follows redirects, so advertisement downloads are read
     * from the final redirected location.
     */
    public VersaoGratuitaEndpoint() {
        this(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build());
    }

    /**
     * Package-private so tests can inject an HttpClient; unknown JSON fields are ignored so extra
     * backend fields do not break mapping.
     */
    VersaoGratuitaEndpoint(HttpClient httpClient) {
        this.httpClient = httpClient;
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Throws from urlVersaoGratuita before any request when idSistema is blank; the HTTP call is
     * passed through DiagnosticoInicializacao.medirSeAtivo under a startup key.
     */
    public VersaoGratuitaConfig buscarConfiguracao() throws Exception {
        String url = urlVersaoGratuita();
        System.out.println("[VersaoGratuita] Buscando configuracao: " + url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();

        HttpResponse<String> response = DiagnosticoInicializacao.medirSeAtivo(
                "startup.versao_gratuita.http_configuracao",
                () -> httpClient.send(request, HttpResponse.BodyHandlers.ofString()));
        System.out.println("[VersaoGratuita] Resposta configuracao HTTP " + response.statusCode());

        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode()
                    + " ao buscar versao gratuita.");
        }

        // A missing or non-boolean flag counts as false, so a body of just false parses to a
        // boolean node whose paths are missing and falls through to jsonToConfiguracao.
        JsonNode publica = mapper.readTree(response.body());
        if (publica != null
                && publica.path("gratis").asBoolean(false)
                && publica.path("cadastroCrm").asBoolean(false)) {
            return buscarCadastroProtegido(url);
        }
        return jsonToConfiguracao(response.body());
    }

    /**
     * Runs three steps in order: check that a password exists, authenticate, then GET
     * urlConfiguracao plus /cadastro; each step throws on failure.
     */
    private VersaoGratuitaConfig buscarCadastroProtegido(String urlConfiguracao) throws Exception {
        if (vazio(AdministrativoContext.password)) {
            throw new IllegalStateException("Credencial do sistema ausente para receber o cadastro Free do CRM.");
        }

        // Jackson builds the login body, so quotes or other special characters in idSistema or
        // password are escaped in the JSON.
        String body = mapper.writeValueAsString(mapper.createObjectNode()
                .put("username", AdministrativoContext.idSistema)
                .put("password", AdministrativoContext.password));
        HttpRequest login = HttpRequest.newBuilder()
                .uri(URI.create(URL_AUTH_ERP))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> autenticacao = httpClient.send(login, HttpResponse.BodyHandlers.ofString());
        if (autenticacao.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + autenticacao.statusCode()
                    + " ao autenticar o proprio sistema para receber o cadastro Free.");
        }

        JsonNode respostaAuth = mapper.readTree(autenticacao.body());
        // Prefers the jwt field and falls back to token, else an empty string; for example
        // {"token":"abc"} yields abc, and {} fails the check below.
        String token = respostaAuth.path("jwt").asText(respostaAuth.path("token").asText(""));
        if (vazio(token)) {
            throw new IllegalStateException("Autenticacao do sistema nao retornou token.");
        }

        HttpRequest cadastro = HttpRequest.newBuilder()
                .uri(URI.create(urlConfiguracao + "/cadastro"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        HttpResponse<String> resposta = httpClient.send(cadastro, HttpResponse.BodyHandlers.ofString());
        if (resposta.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + resposta.statusCode()
                    + " ao receber cadastro Free do proprio sistema.");
        }

        VersaoGratuitaConfig config = jsonToConfiguracao(resposta.body());
        // A free config must carry dadosEmpresa, but a non-free one may come back without it.
        if (config.isGratis() && config.getDadosEmpresa() == null) {
            throw new IllegalStateException("Cadastro Free do CRM incompleto na resposta.");
        }
        System.out.println("[VersaoGratuita] Cadastro CRM recebido para o proprio sistema.");
        return config;
    }

    /**
     * The URL is used exactly as given, with a longer 40-second timeout, and the body is read as
     * raw bytes; the log shows the final URI after redirects.
     */
    public ArquivoPropagandaDownload baixarArquivoPropaganda(String url) throws Exception {
        System.out.println("[VersaoGratuita] Baixando propaganda: " + url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(40))
                .header("Accept", "*/*")
                .GET()
                .build();

        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        // Guards the log line against a null body; zero is reported in that case.
        int tamanho = response.body() != null ? response.body().length : 0;
        System.out.println("[VersaoGratuita] Resposta propaganda HTTP " + response.statusCode()
                + " uriFinal=" + response.uri()
                + " contentType=" + contentType
                + " bytes=" + tamanho);

        if (response.statusCode() != 200) {
            // The message adds the Location header, or an empty string when the header is absent.
            String location = response.headers().firstValue("Location").orElse("");
            throw new IllegalStateException("HTTP " + response.statusCode()
                    + " ao baixar propaganda. location=" + location);
        }
        return new ArquivoPropagandaDownload(response.body(), contentType);
    }

    /**
     * Trims the body and treats null as empty; the word false in any case, such as FALSE, gives a
     * config with gratis false and every other field left at its default.
     */
    VersaoGratuitaConfig jsonToConfiguracao(String body) throws Exception {
        String json = body == null ? "" : body.trim();
        if ("false".equalsIgnoreCase(json)) {
            VersaoGratuitaConfig config = new VersaoGratuitaConfig();
            config.setGratis(false);
            System.out.println("[VersaoGratuita] Endpoint retornou false; sistema sera aberto como versao normal.");
            return config;
        }
        return mapper.readValue(json, VersaoGratuitaConfig.class);
    }

    private boolean vazio(String valor) {
        return valor == null || valor.isBlank();
    }

    /**
     * The id is form-encoded before it is added to the path, so a space or slash cannot break the
     * URL; for example "a b" becomes "a+b".
     */
    private String urlVersaoGratuita() {
        String idSistema = AdministrativoContext.idSistema;
        if (vazio(idSistema)) {
            throw new IllegalStateException("idSistema nao encontrado para buscar versao gratuita.");
        }
        return URL_VERSAO_GRATUITA + "/"
                + URLEncoder.encode(idSistema, StandardCharsets.UTF_8);
    }
}
