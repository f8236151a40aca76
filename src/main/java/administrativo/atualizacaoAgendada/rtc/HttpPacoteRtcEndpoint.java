/*
 * Fetches the RTC package for one system id with an HTTP GET and turns the response into a
 * Consulta. consultar checks its arguments and builds the URL from a base that was validated at
 * construction. It sends the bearer token and, when one is known, the previous ETag as
 * If-None-Match. It maps 200, 204 and 304 to NOVO_PACOTE, DESATIVADO and SEM_ALTERACAO and throws
 * on every other status. The public constructor reads the base URL from configuration, while the
 * package-private one takes the client, mapper and base from the caller. The request log records
 * whether a token was present, not the token itself.
 */
package administrativo.atualizacaoAgendada.rtc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.regex.Pattern;

public final class HttpPacoteRtcEndpoint implements PacoteRtcEndpoint {

    public static final String URL_PADRAO =
            "https://app.sistema-erp.example/backend-erp";

    /**
     * Allowed system ids are 1 to 80 letters, digits, dots, underscores or hyphens. The id is
     * pasted into the URL path unescaped, so this pattern also keeps slashes, '?' and spaces out
     * of the path.
     */
    private static final Pattern ID_SISTEMA = Pattern.compile("[A-Za-z0-9._-]{1,80}");
    /**
     * Upper limit for a 200 body, 10,485,760 bytes, checked only after the whole body has been
     * read into memory.
     */
    private static final int TAMANHO_MAXIMO = 10 * 1024 * 1024;

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI baseUri;

    public HttpPacoteRtcEndpoint() {
        // Redirects are not followed, so any 3xx other than 304 falls into the error branch of
        // consultar instead of reaching another host. The configured URL still has to pass
        // validarBase.
        this(HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(15))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build(),
                objectMapperPadrao(),
                URI.create(urlConfigurada()));
    }

    /**
     * Every argument is required, and the base must pass validarBase, so a bad configuration fails
     * here rather than on the first request.
     */
    HttpPacoteRtcEndpoint(HttpClient httpClient, ObjectMapper objectMapper, URI baseUri) {
        this.httpClient = Objects.requireNonNull(httpClient, "Cliente HTTP RTC nao informado.");
        this.objectMapper = Objects.requireNonNull(objectMapper, "ObjectMapper RTC nao informado.");
        this.baseUri = validarBase(baseUri);
    }

    @Override
    public Consulta consultar(
            String idSistema,
            String token,
            long versaoAtual,
            String etag
    ) throws Exception {
        if (idSistema == null || !ID_SISTEMA.matcher(idSistema).matches()) {
            throw new IllegalArgumentException("idSistema invalido para consultar o pacote RTC.");
        }
        // 'SEM TOKEN' is refused just like a blank token, so that placeholder is never sent as a
        // bearer credential.
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalArgumentException("Token nao informado para consultar o pacote RTC.");
        }
        if (versaoAtual < 0) {
            throw new IllegalArgumentException("Versao RTC local nao pode ser negativa.");
        }

        String raiz = baseUri.toString().replaceAll("/+$", "");
        URI uri = URI.create(raiz + "/rtc/pacote/" + idSistema + "?versaoAtual=" + versaoAtual);
        System.out.println("[RTC] http.request | url=" + uri
                + " idSistema=" + mascarar(idSistema)
                + " tokenPreenchido=" + (token != null && !token.isBlank() && !"SEM TOKEN".equals(token))
                + " versaoAtual=" + versaoAtual
                + " etag=" + valorLog(etag));

        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token)
                .GET();
        // The ETag is sent only when it is non-blank, so a first query, or one after the store's
        // desativar cleared the ETag, asks for the full package.
        if (etag != null && !etag.isBlank()) {
            request.header("If-None-Match", etag);
        }

        HttpResponse<byte[]> response = httpClient.send(
                request.build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // When the response has no ETag header, the ETag that was sent is kept, so a 304 without
        // the header still hands back the previous value for the next request.
        String etagResposta = response.headers().firstValue("ETag").orElse(etag);

        int tamanhoCorpo = response.body() == null ? 0 : response.body().length;
        System.out.println("[RTC] http.response | status=" + response.statusCode()
                + " etag=" + valorLog(etagResposta)
                + " bodyBytes=" + tamanhoCorpo
                + " preview=" + corpoResumido(response.body()));

        return switch (response.statusCode()) {
            // Empty and oversized bodies are rejected before parsing. With objectMapperPadrao, an
            // unknown JSON field also throws.
            case 200 -> {
                byte[] corpo = response.body();
                if (corpo == null || corpo.length == 0) {
                    throw new IllegalStateException("Servidor retornou pacote RTC vazio.");
                }
                if (corpo.length > TAMANHO_MAXIMO) {
                    throw new IllegalStateException("Pacote RTC excede o limite de 10 MB.");
                }
                yield new Consulta(
                        Status.NOVO_PACOTE,
                        objectMapper.readValue(corpo, PacoteRtcRemoto.class),
                        etagResposta);
            }
            case 204 -> {
                System.out.println("[RTC] http.interpretado | status=DESATIVADO motivo=http_204_sem_conteudo");
                // DESATIVADO always carries a null ETag, whatever header the server sent.
                yield new Consulta(Status.DESATIVADO, null, null);
            }
            case 304 -> {
                System.out.println("[RTC] http.interpretado | status=SEM_ALTERACAO motivo=http_304");
                yield new Consulta(Status.SEM_ALTERACAO, null, etagResposta);
            }
            // Any other status, such as 404, 500 or an unfollowed redirect, becomes an exception
            // whose message holds up to 300 characters of the body.
            default -> {
                System.out.println("[RTC] http.interpretado | status=ERRO motivo=http_" + response.statusCode());
                throw new IllegalStateException("Falha HTTP " + response.statusCode()
                        + " ao consultar RTC: " + corpoResumido(response.body()));
            }
        };
    }

    /**
     * Mapper for the package JSON. JavaTimeModule handles the java.time fields, and dates are
     * written as ISO text rather than numbers. Unknown properties make deserialization fail, so a
     * changed payload is noticed instead of silently dropped.
     */
    public static ObjectMapper objectMapperPadrao() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private static URI validarBase(URI uri) {
        Objects.requireNonNull(uri, "URL RTC nao informada.");
        String host = uri.getHost();
        boolean loopback = "localhost".equalsIgnoreCase(host)
                || "127.0.0.1".equals(host)
                || "::1".equals(host);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !("http".equalsIgnoreCase(uri.getScheme()) && loopback)) {
            throw new IllegalArgumentException(
                    "A URL RTC deve usar HTTPS; HTTP somente e permitido em localhost.");
        }
        return uri;
    }

    /**
     * Order of precedence: system property norvotor.rtc.url, then env NORVOTOR_RTC_URL, then
     * URL_PADRAO. A blank value counts as absent, and values are trimmed.
     */
    private static String urlConfigurada() {
        String propriedade = System.getProperty("norvotor.rtc.url");
        if (propriedade != null && !propriedade.isBlank()) {
            return propriedade.trim();
        }
        String ambiente = System.getenv("NORVOTOR_RTC_URL");
        return ambiente == null || ambiente.isBlank() ? URL_PADRAO : ambiente.trim();
    }

    /**
     * Builds the log and error preview: it decodes the body as UTF-8, collapses each run of
     * whitespace to one space, trims, and keeps the first 300 characters. A null or empty body
     * gives 'sem corpo'.
     */
    private static String corpoResumido(byte[] corpo) {
        if (corpo == null || corpo.length == 0) return "sem corpo";
        String texto = new String(corpo, StandardCharsets.UTF_8)
                .replaceAll("\\s+", " ")
                .trim();
        return texto.length() <= 300 ? texto : texto.substring(0, 300);
    }

    /**
     * Keeps only the last four characters after trimming, so 'LOJA-0042' becomes '****0042'. A
     * value of four characters or fewer appears whole, so 'ab' gives '****ab'.
     */
    private static String mascarar(String valor) {
        if (valor == null || valor.isBlank()) return "vazio";
        String limpo = valor.trim();
        int manter = Math.min(4, limpo.length());
        return "****" + limpo.substring(limpo.length() - manter);
    }

    /**
     * Blank and null values both log as 'null'.
     */
    private static String valorLog(String valor) {
        return valor == null || valor.isBlank() ? "null" : valor;
    }
}
