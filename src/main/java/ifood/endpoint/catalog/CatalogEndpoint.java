/*
 * Wraps the catalog endpoints for one merchant: four GETs read catalogs, changelogs, unsellable
 * items and sellable items, and two PATCHes set the status of an item or of an item option. Each
 * call sends the access token as a Bearer header and reads the body before checking the status.
 * Any status other than 200 throws an Exception whose message holds the body with commas turned
 * into line breaks. Successful GET bodies go through private Jackson parsers, which rethrow
 * mapping errors as an Exception naming the parser, and several methods also print their result to
 * standard output.
 */
package ifood.endpoint.catalog;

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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CatalogEndpoint {

	/**
	 * Shared base path ending in a slash, so each method appends merchantId and its own suffix.
	 */
	private static String url = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";




    /**
     * Método que retorna a lista de catálogos disponíveis
     * @param accessToken
     * @param merchantId
     * @return
     * @throws Exception
     */
    public List<Catalog> listarCatalogos(String accessToken, String merchantId) throws Exception {
        String endpoint = url + merchantId + "/catalogs";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(endpoint);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + accessToken);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status test so that the error message below can include
            // it.
            String responseBody = EntityUtils.toString(entity);

            if (!(statusCode == 200 && entity != null)) {
                // replaceAll puts each comma-separated part of the body on its own line, e.g.
                // {"a":1,"b":2} becomes {"a":1 and "b":2} on two lines.
                throw new Exception("ERRO class CatalogEndpoint / listarCatalogos: " + responseBody.replaceAll(",", "\n"));
            }

            return jsonParaCatalogList(responseBody);
        }
    }
    
    
    public List<CatalogChangelog> listarAlteracoesFeitasEmCatalogo(String accessToken, 
    		String merchantId, String catalogId, String startDate, String endDate) throws Exception {  
    	// startDate and endDate are concatenated into the query string without encoding, so they
    	// must already be valid there, with no spaces or ampersands.
    	String endpoint = url + merchantId + "/catalogs/" + catalogId + "/changelog?startDate=" + startDate + "&endDate=" + endDate;  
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
        	// Each changelog entry is printed before the list is returned.
        	catalogChangelogs.forEach(System.out::println);
        	
            return catalogChangelogs;
        	
        } else {  
            throw new Exception("ERRO class CatalogEndpoint / listarAlteracoesFeitasEmCatalogo: " + responseBody.replaceAll(",", "\n"));
        }  
    }
    
    
    public CategoriesUnsellableItem listarItensNaoDisponiveisParaVenda(String accessToken, String merchantId,
    		String catalogId) throws Exception {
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
        	// Unlike the list endpoints, this body is mapped to a single CategoriesUnsellableItem
        	// object.
        	CategoriesUnsellableItem categoriesUnsellableItem = jsonParaCategoriesUnsellableItem(responseBody);
        	System.out.println(categoriesUnsellableItem);
            
            return categoriesUnsellableItem;
            
        } else {
            throw new Exception("ERRO class CatalogEndpoint / listarItensNaoDisponiveisParaVenda: " + responseBody.replaceAll(",", "\n"));
        }
    }
    
    
    public List<SellableItem> listarItensDisponiveisParaVenda(String accessToken, String merchantId, String groupId) throws Exception {
        // groupId fills the catalog segment of the path, e.g. merchantId m1 and groupId g1 give
        // url followed by m1/catalogs/g1/sellableItems.
        String endpoint = url + merchantId + "/catalogs/" + groupId + "/sellableItems";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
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
                throw new Exception("ERRO class CatalogEndpoint / listarItensDisponiveisParaVenda: " + responseBody.replaceAll(",", "\n"));
            }
        }
    }

    /**
     * Modifica o status de um item a partir do seu id.
     * @param accessToken
     * @param merchantId
     * @param itemId
     * @param itemStatus
     * @throws Exception
     */
    public void atualizarItemStatusPorId(String accessToken, String merchantId, String itemId, String itemStatus) throws Exception {
        // The path uses catalog in the singular, unlike the catalogs paths of the GET methods.
        String endpoint = url + merchantId + "/catalog/item/" + itemId + "/status";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPatch httpPatch = new HttpPatch(endpoint);
            httpPatch.setHeader("Content-Type", "application/json");
            httpPatch.setHeader("Authorization", "Bearer " + accessToken);

            // The request body is a one-field JSON object, e.g. an itemStatus of X is sent as
            // {"status":"X"}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", itemStatus);
            StringEntity requestEntity = new StringEntity(jsonObject.toString());
            httpPatch.setEntity(requestEntity);

            HttpResponse response = httpClient.execute(httpPatch);
            HttpEntity entity = response.getEntity();
            String responseBody = EntityUtils.toString(entity);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success; any other code, including other 2xx codes, throws with
            // the body.
            if (statusCode == 200) {
                System.out.println("Atualização realizada com sucesso");
            } else {
                throw new Exception("ERRO class CatalogEndpoint / atualizarItemStatusPorId: " + responseBody.replaceAll(",", "\n"));
            }
        }
    }

    
    public void atualizarOptionItemStatusPorId(String accessToken, String merchantId, String itemId, String optionItemId, String optionItemStatus) throws Exception {
        // Same request as atualizarItemStatusPorId, with the option id added as one more path
        // level below the item.
        String endpoint = url + merchantId + "/catalog/item/" + itemId + "/option/" + optionItemId + "/status";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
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
                throw new Exception("ERRO class CatalogEndpoint / atualizarOptionItemStatusPorId: " + responseBody.replaceAll(",", "\n"));
            }
        }
    }

    /**
     * Reads a JSON array into a list of Catalog; JavaTimeModule lets the mapper handle java.time
     * types, and the mapper's default time zone is set to GMT-3 instead of Jackson's UTC default.
     */
    private static List<Catalog> jsonParaCatalogList(String json) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));
        try {
            return objectMapper.readValue(json, new TypeReference<List<Catalog>>() {
                // The override only returns the superclass result, so the anonymous class acts as
                // a plain TypeReference capturing List<Catalog>.
                @Override
                public Type getType() {
                    return super.getType();
                }
            });
        } catch (Exception e) {
        	// Only the message of the original error is kept; its type and stack trace are
        	// dropped.
        	throw new Exception("ERRO class CatalogEndpoint / jsonParaCatalogList: " +  e.getMessage()); 
        }
    }
    
    /**
     * Same mapper setup as jsonParaCatalogList, for a JSON array of CatalogChangelog entries.
     */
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
    	}catch (Exception e) {
        	throw new Exception("ERRO class CatalogEndpoint / jsonParaCatalogChangelogList: " +  e.getMessage()); 
		}  
    }
    
    
    /**
     * Uses a plain mapper, without the time module or the GMT-3 zone that the list parsers
     * register.
     */
    private static CategoriesUnsellableItem jsonParaCategoriesUnsellableItem(String json) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
			return objectMapper.readValue(json, CategoriesUnsellableItem.class);
		} catch (Exception e) {
			throw new Exception("ERRO class CatalogEndpoint / jsonParaCategoriesUnsellableItem: " +  e.getMessage());
		}
    }
    
    
    private static List<SellableItem> jsonParaSellableItemList(String json) throws Exception {
    	ObjectMapper objectMapper = new ObjectMapper();  
    	objectMapper.registerModule(new JavaTimeModule());  
    	objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3"))); 
    	
    	try {
    		// The empty anonymous TypeReference captures List<SellableItem> as the target type.
    		return objectMapper.readValue(json, new TypeReference<List<SellableItem>>() {});
		} catch (Exception e) {
			throw new Exception("ERRO class CatalogEndpoint / jsonParaSellableItemList: " +  e.getMessage());
		}
    }
    
}
