/*
 * Posts a FeedbackObjeto serialised by Gson to the CRM feedback path, using a bearer token
 * supplied by the caller. The base URL comes from the norvotor.crm.url system property when the
 * object is built. Each call builds its own HTTP client and always reads the reply body, so a
 * failure message can carry the status, reason and body.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.atualizacaoAgendada.objetos.FeedbackObjeto;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Envia o feedback operacional (versão, validades, backup, log de acesso) ao CRM com o token.
 */
public class FeedbackEndpoint {

    /**
     * The property is read once per instance, so a change after construction needs a new
     * FeedbackEndpoint.
     */
    private final String url = System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/feedback";

    /**
     * Lança exceção quando o CRM não responde 200.
     */
    public void enviarFeedback(FeedbackObjeto feedback, String token) throws Exception {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(new Gson().toJson(feedback), StandardCharsets.UTF_8));
        post.setHeader("Content-type", "application/json");
        post.setHeader("Authorization", "Bearer " + token);
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        // The body is read before the status check so that it is available for the exception text.
        String resposta = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        System.out.println("[FeedbackCRM] Resposta feedback. status=" + statusCode);
        // Only exactly 200 is accepted; any other code, including other 2xx codes, throws.
        if (statusCode != 200) {
            throw new Exception("HTTP " + statusCode + " " + response.getStatusLine().getReasonPhrase() + " body=" + resposta);
        }
    }
}
