/*
 * Holds the transport choice, the REST base URI, the SOAP endpoint, the REST flag and four
 * timeouts, validated by the compact constructor whenever an instance is built. padrao supplies
 * the defaults. de reads each setting from a Properties object and falls back to those defaults,
 * so an instance from either path has passed the same endpoint and timeout checks.
 * TransmissaoLorlanexFacade builds one from system properties for every call.
 */
package lorlanex.transmissao;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * Configuração não sensível da integração.
 */
public record ConfiguracaoTransmissaoLorlanex(
        TipoTransporteLorlanex transporte,
        URI restBaseUri,
        URI soapEndpoint,
        boolean restHabilitado,
        Duration timeoutConexao,
        Duration timeoutAutenticacao,
        Duration timeoutEnvio,
        Duration timeoutConsulta
) {

    /**
     * Property keys read by de. The four timeout keys take whole seconds.
     */
    public static final String PROP_TRANSPORTE = "lorlanex.transport";
    public static final String PROP_REST_BASE_URL = "lorlanex.rest.base-url";
    public static final String PROP_SOAP_ENDPOINT = "lorlanex.soap.endpoint";
    public static final String PROP_REST_HABILITADO = "lorlanex.rest.production-enabled";
    public static final String PROP_TIMEOUT_CONEXAO = "lorlanex.timeout.connect-seconds";
    public static final String PROP_TIMEOUT_AUTENTICACAO = "lorlanex.timeout.authentication-seconds";
    public static final String PROP_TIMEOUT_ENVIO = "lorlanex.timeout.upload-seconds";
    public static final String PROP_TIMEOUT_CONSULTA = "lorlanex.timeout.query-seconds";

    private static final URI REST_PADRAO = URI.create("https://lorlanex-api.anvisa.gov.br");
    private static final URI SOAP_PADRAO =
            URI.create("https://lorlanex.anvisa.gov.br/webservice/lorlanex.asmx");

    /**
     * Every component except restHabilitado is checked. A null value gives NullPointerException,
     * and a bad endpoint or timeout gives IllegalArgumentException.
     */
    public ConfiguracaoTransmissaoLorlanex {
        transporte = Objects.requireNonNull(transporte, "transporte");
        restBaseUri = validarEndpoint(restBaseUri, "REST");
        soapEndpoint = validarEndpoint(soapEndpoint, "SOAP");
        timeoutConexao = validarTimeout(timeoutConexao, "conexão");
        timeoutAutenticacao = validarTimeout(timeoutAutenticacao, "autenticação");
        timeoutEnvio = validarTimeout(timeoutEnvio, "envio");
        timeoutConsulta = validarTimeout(timeoutConsulta, "consulta");
    }

    /**
     * Defaults: SOAP transport, REST disabled, and timeouts of 10 s connect, 30 s authentication,
     * 120 s upload and 30 s query.
     */
    public static ConfiguracaoTransmissaoLorlanex padrao() {
        return new ConfiguracaoTransmissaoLorlanex(
                TipoTransporteLorlanex.SOAP,
                REST_PADRAO,
                SOAP_PADRAO,
                false,
                Duration.ofSeconds(10),
                Duration.ofSeconds(30),
                Duration.ofSeconds(120),
                Duration.ofSeconds(30));
    }

    /**
     * Missing keys fall back to padrao. The transport value is trimmed and upper-cased, so " soap
     * " gives SOAP, and an unknown name fails in valueOf with IllegalArgumentException.
     * Boolean.parseBoolean treats anything other than "true", ignoring case, as false.
     */
    public static ConfiguracaoTransmissaoLorlanex de(Properties properties) {
        Objects.requireNonNull(properties, "properties");
        ConfiguracaoTransmissaoLorlanex padrao = padrao();
        TipoTransporteLorlanex transporte = TipoTransporteLorlanex.valueOf(properties
                .getProperty(PROP_TRANSPORTE, padrao.transporte().name())
                .trim()
                .toUpperCase(Locale.ROOT));
        return new ConfiguracaoTransmissaoLorlanex(
                transporte,
                URI.create(properties.getProperty(PROP_REST_BASE_URL, padrao.restBaseUri().toString())
                        .trim()),
                URI.create(properties.getProperty(PROP_SOAP_ENDPOINT, padrao.soapEndpoint().toString())
                        .trim()),
                Boolean.parseBoolean(properties.getProperty(
                        PROP_REST_HABILITADO,
                        Boolean.toString(padrao.restHabilitado()))
                        .trim()),
                segundos(properties, PROP_TIMEOUT_CONEXAO, padrao.timeoutConexao()),
                segundos(properties, PROP_TIMEOUT_AUTENTICACAO, padrao.timeoutAutenticacao()),
                segundos(properties, PROP_TIMEOUT_ENVIO, padrao.timeoutEnvio()),
                segundos(properties, PROP_TIMEOUT_CONSULTA, padrao.timeoutConsulta()));
    }

    /**
     * A missing or blank value gives the default, and "45" gives 45 seconds. Text such as "abc"
     * gives IllegalArgumentException naming the key. "0" or "-5" parse here but are rejected later
     * by validarTimeout.
     */
    private static Duration segundos(Properties properties, String chave, Duration padrao) {
        String valor = properties.getProperty(chave);
        if (valor == null || valor.isBlank()) {
            return padrao;
        }
        try {
            return Duration.ofSeconds(Long.parseLong(valor.trim()));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Valor inválido para " + chave + ".", ex);
        }
    }

    private static Duration validarTimeout(Duration timeout, String nome) {
        Objects.requireNonNull(timeout, "timeout " + nome);
        // Zero and negative durations are both refused, so every stored timeout is at least one
        // nanosecond.
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("O timeout de " + nome + " deve ser maior que zero.");
        }
        return timeout;
    }

    private static URI validarEndpoint(URI uri, String nome) {
        Objects.requireNonNull(uri, "endpoint " + nome);
        if (!uri.isAbsolute() || uri.getHost() == null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Endpoint " + nome + " inválido.");
        }
        String esquema = Objects.requireNonNullElse(uri.getScheme(), "").toLowerCase(Locale.ROOT);
        if (!"https".equals(esquema) && !("http".equals(esquema) && ehLoopback(uri.getHost()))) {
            throw new IllegalArgumentException("O endpoint " + nome + " deve usar HTTPS.");
        }
        return uri;
    }

    private static boolean ehLoopback(String host) {
        String normalizado = host == null ? "" : host.toLowerCase(Locale.ROOT);
        return "localhost".equals(normalizado)
                || "127.0.0.1".equals(normalizado)
                || "::1".equals(normalizado)
                || "0:0:0:0:0:0:0:1".equals(normalizado);
    }
}
