/*
 * Fetches the reload version from the CRM route and maps it to VersaoObjeto, returning null when
 * the status is not 200, the request fails or the JSON does not parse. Unlike VersaoEndpoint it
 * parses with a default mapper, so an unknown property in the reply fails parsing and also yields
 * null.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.atualizacaoAgendada.objetos.VersaoObjeto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;

public class VersaoReloadEndpoint {

    private final String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/versao/reload";

    public VersaoObjeto getVersao(String token) {
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Bearer " + token);
            HttpResponse response = httpClient.execute(httpGet);
            // The status is checked before reading, so a non-200 body is discarded and the
            // message-less exception logs as "null".
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception();
            }
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            String responseString = responseHandler.handleResponse(response);

            return jsonToVersaoObj(responseString);

        } catch (Exception e) {
            System.out.println("Erro get versão reload " + e.getMessage());
            return null;
        }
    }

    private VersaoObjeto jsonToVersaoObj(String json) {
        try {
            // A new mapper per call with default settings, which reject properties that
            // VersaoObjeto does not declare.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(json, VersaoObjeto.class);
        } catch (JsonProcessingException e) {
            System.out.println("Erro ao transformar json -> versao reload " + e.getMessage());
            return null;
        }
    }

}
