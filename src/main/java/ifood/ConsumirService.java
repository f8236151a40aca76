/*
 * Sends requests with the JDK HttpClient and returns each response body as UTF-8 text. Both post
 * methods build the same url-encoded form request, and the get method adds a bearer token. All
 * three pass through enviar, where the status check lives. One client object serves every call
 * made on an instance.
 */
package ifood;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls used by ApiIfood: form posts to the authentication API and authenticated GETs.
 * Each returns the response body; a status outside 2xx throws with the body as the message.
 */
public class ConsumirService {

    /**
     * Created once and reused for every request of this instance, so connections can be kept
     * between calls.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Posts form data that needs no client secret, such as the user-code request.
     */
    public String ConsumirServicePost(String url, String formulario) throws Exception {
        // The form string is sent as is, so the caller must already have URL-encoded each name and
        // value.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formulario, StandardCharsets.UTF_8))
                .build();
        return enviar(request);
    }

    /**
     * Posts form data to the token endpoint.
     */
    public String ConsumirServicePostToken(String url, String formulario) throws Exception {
        // Delegates unchanged, so token posts carry exactly the same headers and body handling as
        // any other form post.
        return ConsumirServicePost(url, formulario);
    }

    public String ConsumirServiceGet(String url, String accessToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .GET()
                .build();
        return enviar(request);
    }

    private String enviar(HttpRequest request) throws Exception {
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Only 2xx passes. For example, 204 returns its empty body, while 302 or 401 throws,
        // because the default JDK client does not follow redirects.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new Exception("HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
