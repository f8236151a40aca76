/*
 * Wraps the merchant catalog endpoints under IfoodLegacyContext.URL_API. These list catalogs,
 * changelogs, and sellable and unsellable items, and patch item or option status. Each call builds
 * its URL by concatenation, sends the access token as a Bearer header and reads the whole response
 * body as text. On status 200, GET results are parsed with Jackson, printed to standard output and
 * returned, while PATCH calls print a success line. Any other status raises an Exception whose
 * message is the body with commas turned into line breaks. The only state shared between calls is
 * the base URL.
 */
package ifood.service.catalog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ifood.IfoodLegacyContext;
import ifood.model.catalog.catalog.Catalog;
import ifood.model.catalog.catalog.CatalogChangelog;
import ifood.model.catalog.catalog.CategoriesUnsellableItem;
import ifood.model.catalog.catalog.SellableItem;

import java.lang.reflect.Type;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CatalogService {

    /**
     * Base path that every method extends with merchantId. For merchant "m1", listarCatalogo
     * requests URL_API + "/catalog/v1.0/merchants/m1/catalogs". The status methods append
     * "/catalog/item/..." in the singular instead.
     */
    private static String url = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";

    public List<Catalog> listarCatalogo(String accessToken, String merchantId) throws Exception {
        String endpoint = url + merchantId + "/catalogs";

        // This client is closed when the block ends.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(endpoint);

            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + accessToken);

            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();

            // The body is read before the status is checked so that an error response can go into
            // the exception message.
            String responseBody = EntityUtils.toString(entity);

            if (statusCode == 200 && entity != null) {
                List<Catalog> catalogs = jsonParaCatalogList(responseBody);
                catalogs.forEach(System.out::println);
                return catalogs;
            } else {
                // Every comma becomes a newline, including commas inside values. For example,
                // {"a":1,"b":2} turns into two lines, {"a":1 and "b":2}.
                throw new Exception("ERRO class CatalogService / listarCatalogo: " + responseBody.replaceAll(",", "\n"));
            }
        }
    }

    /**
     * startDate and endDate are appended to the query string exactly as given, with no URL
     * encoding, so they must already be in a form the API accepts.
     */
    public List<CatalogChangelog> listarAlteracoesFeitasEmCatalogo(String accessToken, String merchantId, String catalogId, String startDate, String endDate) throws Exception {
        String endpoint = url + merchantId +"/catalogs/"+ catalogId + "/changelog?startDate=" + startDate + "&endDate=" + endDate;

        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(endpoint);

        httpGet.setHeader("Authorization", "Bearer " + accessToken);
        httpGet.setHeader("Accept", "application/json");

        HttpResponse response = httpClient.execute(httpGet);

        HttpEntity entity = response.getEntity();

        int statusCode = response.getStatusLine().getStatusCode();

        String responseBody = EntityUtils.toString(entity);

        if (statusCode == 200 && entity != null) {
            List<CatalogChangelog> catalogChangelogs = jsonParaCatalogChangelogList(responseBody);
            catalogChangelogs.forEach(System.out::println);
            return catalogChangelogs;
        } else {
            throw new Exception("ERRO class CatalogService / listarAlteracoesFeitasEmCatalogo: " + responseBody.replaceAll(",", "\n"));
        }
    }

    /**
     * The response is parsed as a single object rather than a list.
     */
    public CategoriesUnsellableItem listarItensNaoDisponiveisParaVenda(String accessToken, String merchantId, String catalogId) throws Exception {
        String endpoint = url + merchantId + "/catalogs/" + catalogId + "/unsellableItems";

        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(endpoint);

        httpGet.setHeader("Authorization", "Bearer " + accessToken);
        httpGet.setHeader("Accept", "application/json");

        HttpResponse response = httpClient.execute(httpGet);

        HttpEntity entity = response.getEntity();

        int statusCode = response.getStatusLine().getStatusCode();

        String responseBody = EntityUtils.toString(entity);

        if (statusCode == 200 && entity != null) {
            CategoriesUnsellableItem categoriesUnsellableItem = jsonParaCategoriesUnsellableItem(responseBody);
            System.out.println(categoriesUnsellableItem);
            return categoriesUnsellableItem;
        } else {
            throw new Exception("ERRO class CatalogService / listarItensNaoDisponiveisParaVenda: " + responseBody.replaceAll(",", "\n"));
        }
    }

    public List<SellableItem> listarItensDisponiveisParaVenda(String accessToken, String merchantId, String groupId) throws Exception {
        // groupId fills the catalog id position of the path.
        String endpoint = url + merchantId + "/catalogs/" + groupId + "/sellableItems";

        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(endpoint);

        httpGet.setHeader("Authorization", "Bearer " + accessToken);
        httpGet.setHeader("Accept", "application/json");

        HttpResponse response = httpClient.execute(httpGet);

        HttpEntity entity = response.getEntity();

        int statusCode = response.getStatusLine().getStatusCode();

        String responseBody = EntityUtils.toString(entity);

        if (statusCode == 200 && entity != null) {
            List<SellableItem> sellableItems = jsonParaSellableItemList(responseBody);
            sellableItems.forEach(System.out::println);
            return sellableItems;
        } else {
            throw new Exception("ERRO class CatalogService / listarItensDisponiveisParaVenda: " + responseBody.replaceAll(",", "\n"));
        }
    }

    /**
     * Sends PATCH with the JSON body {"status": itemStatus}. Only 200 counts as success; any other
     * status, including other 2xx codes, throws with the response body.
     */
    public void atualizarItemStatusPorId(String accessToken, String merchantId, String itemId, String itemStatus) throws Exception {
        String endpoint =  url + merchantId + "/catalog/item/" + itemId + "/status";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch httpPatch = new HttpPatch(endpoint);

        httpPatch.setHeader("Content-Type", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", itemStatus);

        StringEntity requestEntity = new StringEntity(jsonObject.toString());
        httpPatch.setEntity(requestEntity);

        HttpResponse response = httpClient.execute(httpPatch);

        HttpEntity entity = response.getEntity();

        String responseBody = EntityUtils.toString(entity);

        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 200) {
            System.out.println("Atualização realizada com sucesso");
        } else {
            throw new Exception("ERRO class CatalogService / atualizarItemStatusPorId: " + responseBody.replaceAll(",", "\n"));
        }
    }

    /**
     * Same flow as atualizarItemStatusPorId, with the option id added to the path and
     * optionItemStatus as the body's status value.
     */
    public void atualizarOptionItemStatusPorId(String accessToken, String merchantId, String itemId, String optionItemId, String optionItemStatus) throws Exception {
        String endpoint = url + merchantId + "/catalog/item/" + itemId + "/option/" + optionItemId + "/status";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch httpPatch = new HttpPatch(endpoint);

        httpPatch.setHeader("Content-Type", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", optionItemStatus);

        StringEntity requestEntity = new StringEntity(jsonObject.toString());
        httpPatch.setEntity(requestEntity);

        HttpResponse response = httpClient.execute(httpPatch);

        HttpEntity entity = response.getEntity();

        String responseBody = EntityUtils.toString(entity);

        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 200) {
            System.out.println("Atualização realizada com sucesso");
        } else {
            throw new Exception("ERRO class CatalogService / atualizarOptionItemStatusPorId: " + responseBody.replaceAll(",", "\n"));
        }
    }
    //utils
    private static List<Catalog> jsonParaCatalogList(String json) throws Exception {

        // A new mapper is built on each call. JavaTimeModule lets java.time fields in Catalog
        // deserialize, and GMT-3 is set as the mapper's default time zone.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));

        try {
            // The anonymous TypeReference subclass carries the full List<Catalog> type so Jackson
            // builds Catalog elements. The getType override just returns the inherited value.
            return objectMapper.readValue(json, new TypeReference<List<Catalog>>() {
                @Override
                public Type getType() {
                    return super.getType();
                }
            });
        } catch (Exception e) {
            // Only the parser's message is kept; the original exception is not attached as the
            // cause.
            throw new Exception("ERRO class CatalogService / jsonParaCatalogList: " + e.getMessage());
        }
    }

    private static List<CatalogChangelog> jsonParaCatalogChangelogList(String json) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));

        try {
            return objectMapper.readValue(json, new TypeReference<List<CatalogChangelog>>() {
                @Override
                public Type getType() {
                    return super.getType();
                }
            });
        } catch (Exception e) {
            throw new Exception("ERRO class CatalogService / jsonParaCatalogChangelogList: " + e.getMessage());
        }
    }

    private static CategoriesUnsellableItem jsonParaCategoriesUnsellableItem(String json) throws Exception {

        // This mapper registers no JavaTimeModule and sets no time zone, unlike the list parsers.
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            return objectMapper.readValue(json, CategoriesUnsellableItem.class);
        } catch (Exception e) {
            throw new Exception("ERRO class CatalogService / jsonParaCategoriesUnsellableItem: " + e.getMessage());
        }
    }

    private static List<SellableItem> jsonParaSellableItemList(String json) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));

        try {
            return objectMapper.readValue(json, new TypeReference<List<SellableItem>>() {
            });
        } catch (Exception e) {
            throw new Exception("ERRO class CatalogService / jsonParaSellableItemList: " + e.getMessage());
        }
    }
}
