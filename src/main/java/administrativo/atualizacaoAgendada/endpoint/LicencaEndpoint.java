/*
 * Queries, adds and removes the license of a system id on the CRM with three POST calls that
 * follow one pattern. The raw id is the request body, the token goes in a Bearer header, the full
 * reply is read before the status is checked, and any status other than 200 throws with a cleaned
 * excerpt of the reply. Each call builds its own client and rereads the norvotor.crm.url property,
 * so a change to it applies on the next call. The helpers only shape log text, showing the id and
 * license only by their last four characters.
 */
package administrativo.atualizacaoAgendada.endpoint;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class LicencaEndpoint {

    public String getLicenca(String token, String idSistema) throws Exception {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String url = System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/licenca";
        HttpPost post = new HttpPost(url);
        System.out.println("[LicencaCRM] Consultando licenca. url=" + url
                + ", idSistema=" + mascarar(idSistema)
                + ", tokenPreenchido=" + tokenPreenchido(token));

        // The id is sent as plain text, not wrapped in JSON.
        StringEntity body = new StringEntity(idSistema);
        post.setEntity(body);

        post.setHeader("Authorization", "Bearer " + token);
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();
        // The reply is read before the status check so the error message below can include it.
        String resposta = lerResposta(response);

        // Only the length and last four characters of the license are logged.
        System.out.println("[LicencaCRM] Resposta consulta licenca. status=" + statusCode
                + ", reason=" + reason
                + ", tamanhoResposta=" + tamanho(resposta)
                + ", licencaFinal=" + ultimosDigitos(resposta, 4));

        if (statusCode != 200) {
            throw new Exception("HTTP " + statusCode + " " + reason
                    + " body=" + resumo(resposta));
        }

        return resposta;
    }

    public boolean addLicenca(String token, String idSistema) throws Exception {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String url = System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/licenca/add";
        HttpPost post = new HttpPost(url);
        System.out.println("[LicencaCRM] Solicitando add licenca. url=" + url
                + ", idSistema=" + mascarar(idSistema)
                + ", tokenPreenchido=" + tokenPreenchido(token));
        post.setHeader("Authorization", "Bearer " + token);
        StringEntity body = new StringEntity(idSistema);
        post.setEntity(body);
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();
        String resposta = lerResposta(response);

        System.out.println("[LicencaCRM] Resposta add licenca. status=" + statusCode
                + ", reason=" + reason
                + ", body=" + resumo(resposta));

        if (statusCode != 200) {
            throw new Exception("HTTP " + statusCode + " " + reason
                    + " body=" + resumo(resposta));
        }

        // Never returns false: a non-200 reply throws, so true only means the call succeeded.
        return true;
    }

    public void removerLicenca(String token, String idSistema) throws Exception {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String url = System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/licenca/remove";
        HttpPost post = new HttpPost(url);
        System.out.println("[LicencaCRM] Removendo licenca pendente no CRM. url=" + url
                + ", idSistema=" + mascarar(idSistema)
                + ", tokenPreenchido=" + tokenPreenchido(token));

        post.setHeader("Authorization", "Bearer " + token);
        StringEntity body = new StringEntity(idSistema);
        post.setEntity(body);
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();
        String resposta = lerResposta(response);

        System.out.println("[LicencaCRM] Resposta remover licenca. status=" + statusCode
                + ", reason=" + reason
                + ", body=" + resumo(resposta));

        if (statusCode != 200) {
            throw new Exception("HTTP " + statusCode + " " + reason
                    + " body=" + resumo(resposta));
        }
    }

    /**
     * A missing response or entity reads as an empty string; otherwise the body is decoded as
     * UTF-8.
     */
    private String lerResposta(HttpResponse response) throws Exception {
        if (response == null || response.getEntity() == null) {
            return "";
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    private boolean tokenPreenchido(String token) {
        // Only says whether a token is present for the logs, with "SEM TOKEN" counting as absent;
        // the token itself is never printed.
        return token != null && !token.isBlank() && !"SEM TOKEN".equals(token);
    }

    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        return "****" + valor.substring(valor.length() - 4);
    }

    private int tamanho(String valor) {
        return valor == null ? 0 : valor.length();
    }

    private String ultimosDigitos(String valor, int quantidade) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        int inicio = Math.max(0, valor.length() - quantidade);
        // Unlike mascarar, short values are shown in full after the stars: abcdefgh gives ****efgh
        // and abc gives ****abc.
        return "****" + valor.substring(inicio);
    }

    private String resumo(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        // Line breaks become spaces so the excerpt stays on one log line; a 500-character reply is
        // cut to 200 characters plus "...".
        String limpo = valor.replace('\n', ' ').replace('\r', ' ').trim();
        if (limpo.length() <= 200) {
            return limpo;
        }
        return limpo.substring(0, 200) + "...";
    }
}
