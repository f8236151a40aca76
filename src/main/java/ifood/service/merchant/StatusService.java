/*
 * Reads a merchant's status from the merchant API with an HTTP GET that carries the bearer token,
 * then maps the JSON body to a MerchantStatus with Jackson. Every failure, from the network to
 * parsing, is printed and returned as null.
 */
package ifood.service.merchant;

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

public class StatusService {

    public MerchantStatus statusMerchantPorId(String accessToken, String merchantId) {
        String url = IfoodLegacyContext.URL_API + "/merchant/v1.0";
        try {
            String endpoint = url + "/merchants/" + merchantId + "/status";
            // A new default client is created on each call.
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
            // Drops the first and last character of the body before parsing. A body shorter than
            // two characters throws here and ends in the catch, which returns null.
            String responseBodyAdapted = responseBody.substring(1, responseBody.length() - 1);
            return jsonParaMerchantStatus(responseBodyAdapted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the same request as statusMerchantPorId with operation added as one more path segment.
     * The operation text goes into the URL unchanged, directly after /status/.
     */
    public MerchantStatus statusMerchantPorIdEOperation(String accessToken, String merchantId, String operation) {
        String url = IfoodLegacyContext.URL_API + "/merchant/v1.0";
        try {
            String endpoint = url + "/merchants/" + merchantId + "/status/" + operation;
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
            String responseBodyAdapted = responseBody.substring(1, responseBody.length() - 1);
            return jsonParaMerchantStatus(responseBodyAdapted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new ObjectMapper on each call. Syntax errors or fields that MerchantStatus lacks
     * raise IOException, and the method then returns null.
     */
    public static MerchantStatus jsonParaMerchantStatus(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, MerchantStatus.class);
        } catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }
}
