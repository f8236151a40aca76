/*
 * Calls CRM routes that fetch, add, remove and count SQL entries for a client, plus one that
 * fetches public SQL by version number. Each method builds its own client, reads the base URL from
 * a system property on that call, sends the token as a bearer Authorization header and treats only
 * status 200 as success. Failure handling differs per method. getSQLById returns "", removerSQL
 * and sizeSQL only log, and addSQLById and getSQLPublico throw to the caller.
 */
package administrativo.atualizacaoAgendada.endpoint;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class SQLEndpoint {

    /**
     * Returns the body on 200 and "" on any failure, so an empty reply and an error look the same
     * to the caller.
     */
    public String getSQLById(String token, String idSistema) {
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/sql/get";
            HttpPost post = new HttpPost(url);
            post.setHeader("Authorization", "Bearer " + token);
            // The identifier is sent as the raw body; StringEntity(String) defaults to text/plain
            // in ISO-8859-1, and a null idSistema makes it throw into the catch.
            StringEntity body = new StringEntity(idSistema);
            post.setEntity(body);
            // Logs the identifier masked and only whether a usable token is present.
            System.out.println("[SQLCRM] Consultando SQL por cliente. url=" + url
                    + ", idSistema=" + mascarar(idSistema)
                    + ", tokenPreenchido=" + tokenPreenchido(token));
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            // Read before the status check so the body shows up in both the log and the error
            // message.
            String resposta = lerResposta(response);
            System.out.println("[SQLCRM] Resposta SQL por cliente. status=" + statusCode
                    + ", reason=" + reason
                    + ", tamanhoResposta=" + tamanho(resposta)
                    + ", body=" + resposta);
            if (statusCode != 200) {
                throw new Exception("HTTP " + statusCode + " " + reason + " body=" + resposta);
            }
            return resposta;
        } catch (Exception e) {
            System.out.println("Erro getSQLById > " + e.getMessage());
        }

        return "";
    }

    /**
     * Propagates transport errors and throws a message-less Exception on any non-200 status; the
     * status is printed only on success and the body is never read.
     */
    public void addSQLById(String token, String idSistema) throws Exception {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/sql/add";
        HttpPost post = new HttpPost(url);
        post.setHeader("Authorization", "Bearer " + token);
        StringEntity body = new StringEntity(idSistema);
        post.setEntity(body);
        HttpResponse response = httpClient.execute(post);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception();
        }
        System.out.println("addSQLById StatusCode > " + response.getStatusLine().getStatusCode());
    }

    /**
     * Failures are only logged, so the caller gets no signal that removal did not happen.
     */
    public void removerSQL(String token, String idSistema) {
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/sql/remove";
            HttpPost post = new HttpPost(url);
            post.setHeader("Authorization", "Bearer " + token);
            StringEntity body = new StringEntity(idSistema);
            post.setEntity(body);
            System.out.println("[SQLCRM] Removendo SQL por cliente. url=" + url
                    + ", idSistema=" + mascarar(idSistema)
                    + ", tokenPreenchido=" + tokenPreenchido(token));
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            String resposta = lerResposta(response);
            System.out.println("[SQLCRM] Resposta remover SQL por cliente. status=" + statusCode
                    + ", reason=" + reason
                    + ", body=" + resposta);
            if (statusCode != 200) {
                throw new Exception("HTTP " + statusCode + " " + reason + " body=" + resposta);
            }
            System.out.println("removerSQL StatusCode " + statusCode);
        } catch (Exception e) {
            System.out.println("Erro removerSQL " + e.getMessage());
        }
    }

    /**
     * Prints the raw body on 200 and returns nothing; failures are only logged.
     */
    public void sizeSQL(String token) {
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/sql/size";
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Bearer " + token);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception();
            }
            // handleResponse would throw for status 300 or above, but the check above already
            // allows only 200 to reach it.
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            String responseString = responseHandler.handleResponse(response);

            System.out.println(responseString);
        } catch (Exception e) {
            System.out.println("Erro get versão reload " + e.getMessage());
        }
    }

    /**
     * Sends the version as body text, e.g. 7 becomes "7", under a JSON content type; transport
     * errors and non-200 statuses propagate so the caller decides how to recover.
     */
    public String getSQLPublico(String token, final int versaoSQL) throws Exception {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/sqlpublico";
        HttpPost post = new HttpPost(url);
        post.setHeader("Authorization", "Bearer " + token);
        post.setHeader("Content-type", "application/json");

        StringEntity body = new StringEntity(String.valueOf(versaoSQL));
        post.setEntity(body);
        System.out.println("[SQLCRM] Consultando SQL publico. url=" + url
                + ", versaoSQL=" + versaoSQL
                + ", tokenPreenchido=" + tokenPreenchido(token));
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();
        String resposta = lerResposta(response);
        System.out.println("[SQLCRM] Resposta SQL publico. status=" + statusCode
                + ", reason=" + reason
                + ", versaoSQL=" + versaoSQL
                + ", tamanhoResposta=" + tamanho(resposta)
                + ", body=" + resposta);
        if (statusCode != 200) {
            throw new Exception("HTTP " + statusCode + " " + reason + " body=" + resposta);
        }
        return resposta;
    }

    /**
     * A missing entity gives ""; without a declared charset EntityUtils falls back to ISO-8859-1,
     * unlike LoginEndpoint, which passes UTF-8.
     */
    private String lerResposta(HttpResponse response) throws Exception {
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    }

    private int tamanho(String valor) {
        return valor == null ? 0 : valor.length();
    }

    /**
     * The literal "SEM TOKEN" counts as no token, like null or blank.
     */
    private boolean tokenPreenchido(String token) {
        return token != null && !token.isBlank() && !"SEM TOKEN".equals(token);
    }

    /**
     * "abcd1234" becomes "****1234"; four or fewer characters give "****".
     */
    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        return "****" + valor.substring(valor.length() - 4);
    }

}
