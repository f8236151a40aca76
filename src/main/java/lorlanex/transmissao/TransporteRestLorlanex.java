/*
 * Sends a zipped package or queries an earlier send over HTTP, using a token from
 * AutenticadorRestLorlanex, which shares this HttpClient and configuration. Each request is built
 * against the configured base URI and run through executar, which turns transport exceptions into
 * FalhaTecnicaLorlanex. validarStatus then turns any status other than 200 into a failure, and
 * only after that does the body reach a parser. An envio flag passes through both helpers, so only
 * a send can be flagged as possibly received, never a query. Construction fails when REST is
 * disabled in the configuration.
 */
package lorlanex.transmissao;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * REST transport: it gets a bearer token on every call, then sends or queries over HTTP. Every
 * failure becomes FalhaTecnicaLorlanex, flagged as possibly received when a send may have reached the
 * server.
 */
public final class TransporteRestLorlanex implements TransporteLorlanex {

    private final ConfiguracaoTransmissaoLorlanex configuracao;
    private final HttpClient httpClient;
    private final AutenticadorRestLorlanex autenticador;

    public TransporteRestLorlanex(
            ConfiguracaoTransmissaoLorlanex configuracao,
            HttpClient httpClient
    ) {
        this.configuracao = Objects.requireNonNull(configuracao, "configuracao");
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        // The check comes after the null checks and before the authenticator is built, so a
        // disabled configuration never creates an authenticator.
        if (!configuracao.restHabilitado()) {
            throw new IllegalStateException("O transporte REST do LORLANEX não está habilitado.");
        }
        this.autenticador = new AutenticadorRestLorlanex(httpClient, configuracao);
    }

    @Override
    public TipoTransporteLorlanex tipo() {
        return TipoTransporteLorlanex.REST;
    }

    @Override
    public ResultadoTransmissao enviar(
            PacoteLorlanex pacote,
            CredenciaisLorlanex credenciais
    ) throws FalhaTecnicaLorlanex {
        Objects.requireNonNull(pacote, "pacote");
        Objects.requireNonNull(credenciais, "credenciais");

        // Any failure while obtaining the token leaves this method before the upload request is
        // even built, so the send endpoint was not contacted.
        String token = autenticador.obterToken(credenciais);
        // The zip goes as Base64 text, passed through JsonLorlanex.codificarString as the whole
        // request body.
        String arquivoBase64 = Base64.getEncoder().encodeToString(pacote.conteudoZip());

        HttpRequest requisicao = HttpRequest.newBuilder(endpoint("/v1/FileXml/EnviarArquivoXmlSNGPC"))
                .timeout(configuracao.timeoutEnvio())
                .header("Accept", "application/json, text/plain")
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(
                        JsonLorlanex.codificarString(arquivoBase64),
                        StandardCharsets.UTF_8
                ))
                .build();

        // Passing true marks this as a send: timeouts, I/O errors, interruptions and status 408,
        // 409, 429 or 5xx then carry envioPossivelmenteRecebido = true.
        HttpResponse<String> resposta = executar(requisicao, true);
        validarStatus(resposta.statusCode(), true);
        return ResultadoTransmissaoParser.interpretar(resposta.body());
    }

    @Override
    public ResultadoTransmissao consultar(
            ConsultaLorlanex consulta,
            CredenciaisLorlanex credenciais
    ) throws FalhaTecnicaLorlanex {
        Objects.requireNonNull(consulta, "consulta");
        Objects.requireNonNull(credenciais, "credenciais");

        String token = autenticador.obterToken(credenciais);
        String caminho = "/v1/FileXml/ConsultaDadosArquivoXml/"
                + codificarSegmento(credenciais.email())
                + "/" + codificarSegmento(consulta.cnpj())
                + "/" + codificarSegmento(consulta.hash());

        HttpRequest requisicao = HttpRequest.newBuilder(endpoint(caminho))
                .timeout(configuracao.timeoutConsulta())
                .header("Accept", "application/json, text/plain")
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        // Passing false means no query failure is ever flagged as possibly received.
        HttpResponse<String> resposta = executar(requisicao, false);
        validarStatus(resposta.statusCode(), false);
        // The queried hash goes to the parser along with the body.
        return ResultadoConsultaLorlanexParser.interpretarRest(resposta.body(), consulta.hash());
    }

    private HttpResponse<String> executar(
            HttpRequest requisicao,
            boolean envio
    ) throws FalhaTecnicaLorlanex {
        try {
            return httpClient.send(requisicao, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpConnectTimeoutException | ConnectException ex) {
            // HttpConnectTimeoutException is a subclass of HttpTimeoutException and
            // ConnectException is an IOException, so this catch must come first. The connection
            // was never made, so the flag is false even for a send.
            throw new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.TIMEOUT,
                    "Não foi possível conectar à API do LORLANEX.",
                    false,
                    ex
            );
        } catch (HttpTimeoutException ex) {
            // A timeout here happened after the connection was made, so during a send the server
            // may already hold the package.
            throw new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.TIMEOUT,
                    envio
                            ? "O envio ao LORLANEX excedeu o tempo limite; confirme o hash antes de reenviar."
                            : "A consulta ao LORLANEX excedeu o tempo limite.",
                    envio,
                    ex
            );
        } catch (IOException ex) {
            // This generic I/O catch comes after the more specific ones, so it only gets what they
            // did not match.
            throw new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.COMUNICACAO,
                    envio
                            ? "A comunicação falhou durante o envio; confirme o hash antes de reenviar."
                            : "Falha de comunicação durante a consulta ao LORLANEX.",
                    envio,
                    ex
            );
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets callers further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.COMUNICACAO,
                    envio
                            ? "O envio foi interrompido; confirme o hash antes de reenviar."
                            : "A consulta ao LORLANEX foi interrompida.",
                    envio,
                    ex
            );
        }
    }

    private static void validarStatus(int status, boolean envio) throws FalhaTecnicaLorlanex {
        // Only exactly 200 is accepted. A 201 or 204 falls through to RESPOSTA_INVALIDA with the
        // flag false.
        if (status == 200) {
            return;
        }
        // Authorization and format rejections are never flagged as possibly received, even for a
        // send.
        if (status == 401 || status == 403) {
            throw new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.AUTENTICACAO,
                    "A autorização para acessar o LORLANEX foi recusada.",
                    false
            );
        }
        if (status == 400 || status == 404 || status == 422) {
            throw new FalhaTecnicaLorlanex(
                    CategoriaFalhaLorlanex.REQUISICAO_INVALIDA,
                    "A API do LORLANEX recusou o formato da requisição (HTTP " + status + ").",
                    false
            );
        }

        // Em um envio, estes status não garantem que o pacote deixou de ser recebido.
        boolean ambiguo = envio && (status == 408 || status == 409 || status == 429 || status >= 500);
        // 408, 429 and every status of 500 or above map to INDISPONIBILIDADE, and all other
        // remaining statuses (for example 302 or 409) map to RESPOSTA_INVALIDA. Example: a send
        // answered 503 gives INDISPONIBILIDADE with ambiguo true, while a query answered 503 gives
        // the same category with false.
        CategoriaFalhaLorlanex categoria = status == 408 || status == 429 || status >= 500
                ? CategoriaFalhaLorlanex.INDISPONIBILIDADE
                : CategoriaFalhaLorlanex.RESPOSTA_INVALIDA;
        throw new FalhaTecnicaLorlanex(
                categoria,
                "A API do LORLANEX respondeu com HTTP " + status + ".",
                ambiguo
        );
    }

    private URI endpoint(String caminho) {
        // Trailing slashes are stripped so joining with a path that starts with '/' never yields
        // "//". For example, a base ending in "/api//" becomes "/api".
        String base = configuracao.restBaseUri().toString().replaceAll("/+$", "");
        return URI.create(base + caminho);
    }

    // Codifica um segmento de caminho em UTF-8, mantendo apenas os caracteres não reservados.
    static String codificarSegmento(String valor) {
        // The string is encoded as UTF-8 bytes, so each non-ASCII character becomes one %XX per
        // byte: "ç" is C3 A7 and becomes "%C3%A7", and a space becomes "%20". A null value throws
        // NullPointerException here.
        byte[] bytes = valor.getBytes(StandardCharsets.UTF_8);
        // The capacity covers the worst case, where every byte expands to three characters.
        StringBuilder codificado = new StringBuilder(bytes.length * 3);
        for (byte item : bytes) {
            // toUnsignedInt maps the byte into 0–255, so bytes from 0x80 up are compared and split
            // into hex digits as positive values.
            int caractere = Byte.toUnsignedInt(item);
            if ((caractere >= 'a' && caractere <= 'z')
                    || (caractere >= 'A' && caractere <= 'Z')
                    || (caractere >= '0' && caractere <= '9')
                    || caractere == '-'
                    || caractere == '.'
                    || caractere == '_'
                    || caractere == '~') {
                codificado.append((char) caractere);
            } else {
                codificado.append('%');
                // Character.forDigit yields lowercase letters for 10–15, and uppercasing gives
                // "%C3" rather than "%c3".
                codificado.append(Character.toUpperCase(Character.forDigit((caractere >>> 4) & 0xF, 16)));
                codificado.append(Character.toUpperCase(Character.forDigit(caractere & 0xF, 16)));
            }
        }
        return codificado.toString();
    }
}
