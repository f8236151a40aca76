/*
 * Gets a REST access token by POSTing the email and password as JSON to
 * /v1/Authentication/GetToken under the configured base URI, with the authentication timeout.
 * Connection exceptions and HTTP statuses are mapped to FalhaTecnicaLorlanex categories. A 200
 * body is then decoded as a JSON string, a leading "Bearer " is stripped, and the token is checked
 * for size and control characters before it is returned.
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

/**
 * Obtém o token de autenticação do serviço REST do LORLANEX.
 */
final class AutenticadorRestLorlanex {

    /**
     * The token is measured in chars after trimming and prefix removal; anything longer is
     * rejected as an invalid response.
     */
    private static final int TAMANHO_MAXIMO_TOKEN = 16_384;

    private final HttpClient httpClient;
    private final ConfiguracaoTransmissaoLorlanex configuracao;

    AutenticadorRestLorlanex(HttpClient httpClient, ConfiguracaoTransmissaoLorlanex configuracao) {
        this.httpClient = httpClient;
        this.configuracao = configuracao;
    }

    /**
     * Returns the token without any "Bearer " prefix. Every failure is reported as
     * FalhaTecnicaLorlanex.
     */
    String obterToken(CredenciaisLorlanex credenciais) throws FalhaTecnicaLorlanex {
        String senha = credenciais.senhaParaTransmissao();
        String corpo;
        try {
            // senhaParaTransmissao throws IllegalStateException if the credentials were already
            // closed, so this call must come before CredenciaisLorlanex.close.
            corpo = JsonLorlanex.objetoCredenciais(credenciais.email(), senha);
            senha = null;
        } finally {
            senha = null;
        }

        HttpRequest requisicao = HttpRequest.newBuilder(endpoint("/v1/Authentication/GetToken"))
                .timeout(configuracao.timeoutAutenticacao())
                .header("Accept", "application/json, text/plain")
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(corpo, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> resposta;
        try {
            resposta = httpClient.send(requisicao, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpConnectTimeoutException | ConnectException ex) {
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.TIMEOUT,
                    "Não foi possível conectar ao serviço de autenticação do LORLANEX.", false, ex);
        } catch (HttpTimeoutException ex) {
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.TIMEOUT,
                    "A autenticação no LORLANEX excedeu o tempo limite.", false, ex);
        } catch (IOException ex) {
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.COMUNICACAO,
                    "Falha de comunicação durante a autenticação no LORLANEX.", false, ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that InterruptedException cleared, so callers further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.COMUNICACAO,
                    "A autenticação no LORLANEX foi interrompida.", false, ex);
        }

        int status = resposta.statusCode();
        // Only 401 and 403 mean refused credentials; every other failure status is handled below.
        if (status == 401 || status == 403) {
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.AUTENTICACAO,
                    "As credenciais do responsável técnico foram recusadas pelo LORLANEX.", false);
        }
        if (status != 200) {
            // Any status other than 200 fails, including other 2xx codes. For example, 503 or 429
            // gives INDISPONIBILIDADE, while 404 or 204 gives RESPOSTA_INVALIDA.
            CategoriaFalhaLorlanex categoria = status >= 500 || status == 429
                    ? CategoriaFalhaLorlanex.INDISPONIBILIDADE
                    : CategoriaFalhaLorlanex.RESPOSTA_INVALIDA;
            throw new FalhaTecnicaLorlanex(categoria,
                    "O serviço de autenticação do LORLANEX respondeu com HTTP " + status + ".", false);
        }

        String token;
        try {
            // A body that JsonLorlanex.decodificarString rejects with IllegalArgumentException is
            // reported as an invalid token, with the parse error kept as the cause.
            token = JsonLorlanex.decodificarString(resposta.body()).trim();
        } catch (IllegalArgumentException ex) {
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.RESPOSTA_INVALIDA,
                    "O serviço de autenticação do LORLANEX retornou um token inválido.", false, ex);
        }
        // The prefix is matched ignoring case and removed once; for example, "bearer abc " becomes
        // "abc".
        if (token.regionMatches(true, 0, "Bearer ", 0, "Bearer ".length())) {
            token = token.substring("Bearer ".length()).trim();
        }
        // Uses the same message as a parse failure. An empty token, one longer than 16384 chars,
        // or one holding any ISO control character such as a line break is refused.
        if (token.isBlank() || token.length() > TAMANHO_MAXIMO_TOKEN || possuiControle(token)) {
            throw new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.RESPOSTA_INVALIDA,
                    "O serviço de autenticação do LORLANEX retornou um token inválido.", false);
        }
        return token;
    }

    private URI endpoint(String caminho) {
        String base = configuracao.restBaseUri().toString().replaceAll("/+$", "");
        return URI.create(base + caminho);
    }

    private static boolean possuiControle(String valor) {
        // Character.isISOControl matches U+0000 to U+001F and U+007F to U+009F.
        return valor.chars().anyMatch(Character::isISOControl);
    }
}
