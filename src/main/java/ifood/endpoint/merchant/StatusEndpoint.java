/*
 * Fetches a merchant's status over HTTP and turns the reply into a MerchantStatus. Both lookup
 * methods send a GET with the access token as a Bearer header. They read the body as text, drop
 * its first and last characters and pass the rest to jsonParaMerchantStatus. Every failure path
 * returns null rather than throwing, so callers must test the result.
 */
package ifood.endpoint.merchant;

import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.model.order.merchant.MerchantStatus;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class StatusEndpoint {

	/**
	 * Requests /merchants/{id}/status. The HTTP status code is not examined, so any body that
	 * comes back goes through the same stripping and parsing, and a parse failure becomes null.
	 */
	public MerchantStatus statusMerchantPorId(String accessToken, String idDoMerchant) {
        String url = IfoodLegacyContext.URL_API + "/merchant/v1.0";

        try {
            String endpoint = url + "/merchants/" + idDoMerchant + "/status";

            HttpClient httpClient = HttpClients.createDefault();
            HttpGet httpGet = new HttpGet(endpoint);
            httpGet.setHeader("Authorization", "Bearer " + accessToken);
            httpGet.setHeader("Accept", "application/json");

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            if (entity == null) {
                return null;
            }

            String responseBody = EntityUtils.toString(entity);

            // Remove o primeiro e o último caractere (colchetes do array JSON)
            String responseBodyAdapted = responseBody.substring(1, responseBody.length() - 1);

            return jsonParaMerchantStatus(responseBodyAdapted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Same flow as statusMerchantPorId, with OperationType appended as a final path segment:
	 * /merchants/{id}/status/{OperationType}.
	 */
	public MerchantStatus statusMerchantPorIdEOperation(String accessToken, String idDoMerchant, String OperationType) {
        String url = IfoodLegacyContext.URL_API + "/merchant/v1.0";

        try {
            String endpoint = url + "/merchants/" + idDoMerchant + "/status/" + OperationType;

            HttpClient httpClient = HttpClients.createDefault();
            HttpGet httpGet = new HttpGet(endpoint);
            httpGet.setHeader("Authorization", "Bearer " + accessToken);
            httpGet.setHeader("Accept", "application/json");

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            if (entity == null) {
                return null;
            }

            String responseBody = EntityUtils.toString(entity);

            // Remove o primeiro e o último caractere (colchetes do array JSON)
            String responseBodyAdapted = responseBody.substring(1, responseBody.length() - 1);

            return jsonParaMerchantStatus(responseBodyAdapted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects a single JSON object; any IOException from Jackson is printed and mapped to null.
     */
    public static MerchantStatus jsonParaMerchantStatus(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, MerchantStatus.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
