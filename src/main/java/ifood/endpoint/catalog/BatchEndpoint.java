/*
 * Fetches the outcome of one catalog batch operation with a bearer-token GET and prints it to
 * standard output instead of returning it. The body of a 200 response is mapped to BatchResult,
 * and its per-resource Result entries are printed only when the batch status is COMPLETED. Any
 * other status code prints the raw body. Parsing and I/O errors are printed, not thrown.
 */
package ifood.endpoint.catalog;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.model.catalog.catalog.BatchResult;
import ifood.model.catalog.catalog.Result;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class BatchEndpoint {

    /**
     * Built once when the class loads; the trailing slash lets merchantId be appended directly.
     */
    private static String url = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";


	public void listarResultadosOperacaoLote(String accessToken, String merchantId, String batchId) {
        // For example, merchantId m1 and batchId b1 give url followed by m1/batch/b1.
        String endpoint = url + merchantId + "/batch/" + batchId;

        // try-with-resources closes the client after the call, whether it succeeds or throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(endpoint);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + accessToken);

            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                String responseBody = EntityUtils.toString(response.getEntity());
                // Parse the response and extract the necessary data
                ObjectMapper objectMapper = new ObjectMapper();
                BatchResult batchResultDto = objectMapper.readValue(responseBody, BatchResult.class);
                String batchStatus = batchResultDto.getBatchStatus();
                List<Result> results = batchResultDto.getResults();


                // A batchStatus other than COMPLETED skips the results and prints a single notice
                // instead.
                if (batchStatus.equals("COMPLETED")) {
                    // Iterate over the results and print each item
                    for (Result result : results) {
                        String resourceId = result.getResourceId();
                        String operationResult = result.getResult();
                        String failureReason = result.getFailureReason();

                        System.out.println("Resource ID: " + resourceId);
                        System.out.println("Operation Result: " + operationResult);
                        // failureReason is printed only when present, so an entry without one
                        // shows two lines followed by a blank line.
                        if (failureReason != null) {
                            System.out.println("Failure Reason: " + failureReason);
                        }
                        System.out.println();
                    }
                } else {
                    System.out.println("Batch operation not completed.");
                }
            } else {
                // Error occurred
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("Error retrieving batch operation results. Response: " + responseBody);
            }

        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
   
}
