/*
 * Fetches the system version from the backend route with a bearer token and maps the JSON reply to
 * VersaoObjeto, returning null on any failure. The mapper is built once per instance and ignores
 * unknown properties, so extra fields in the reply do not break parsing.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.atualizacaoAgendada.objetos.VersaoObjeto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;

public class VersaoEndpoint {

    /**
     * Uses a different system property than the CRM endpoints, so the backend base can be moved on
     * its own.
     */
    private final String url = System.getProperty("norvotor.backend.url", "https://app.crm-exemplo.example/backend-erp") + "/versao-sistema";
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public VersaoObjeto getVersao(String token) {
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Bearer " + token);
            HttpResponse response = httpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            // handleResponse throws for status 300 or above before the log line, so those errors
            // reach the catch with no body logged; the check below then catches only other non-200
            // codes under 300.
            String responseString = new BasicResponseHandler().handleResponse(response);
            System.out.println("[VersaoEndpoint] GET " + url + " HTTP " + status + " body=" + responseString);
            if (status != 200) {
                throw new Exception("HTTP " + status);
            }
            return jsonToVersaoObj(responseString);
        } catch (Exception e) {
            System.out.println("Erro get versao sistema " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on malformed JSON, the same result getVersao gives for HTTP failures.
     */
    private VersaoObjeto jsonToVersaoObj(String json) {
        try {
            return mapper.readValue(json, VersaoObjeto.class);
        } catch (JsonProcessingException e) {
            System.out.println("Erro ao transformar json -> versao sistema " + e.getMessage());
            return null;
        }
    }

}
