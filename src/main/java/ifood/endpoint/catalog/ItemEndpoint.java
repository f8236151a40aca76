package ifood.endpoint.catalog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ifood.IfoodLegacyContext;
import ifood.model.catalog.catalog.Item;
import ifood.model.catalog.catalog.ItemDtoSend;
import ifood.model.catalog.catalog.Status;

import java.time.ZoneId;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ItemEndpoint {

    /**
     * Base URL for the catalog API. Every method appends IDs to it as they are, with no encoding,
     * so an ID with spaces or other characters not valid in a URI makes the request constructor
     * throw IllegalArgumentException.
     */
    private static String endpoint = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";

    //Criar item
    public void criarItem(String accessToken, String merchantId, String categoryId, String productId, ItemDtoSend itemDtoSend) throws Exception {

        //Criando endpoint
        String endpointCriar = endpoint + merchantId + "/categories/" + categoryId + "/products/" + productId;

        //Criando HTTP client
        HttpClient httpClient = HttpClients.createDefault();

        //Criando HttpPost e atribuindo o nosso endpoint
        HttpPost requisicao = new HttpPost(endpointCriar);

        //Adicionando headers
        requisicao.setHeader("Content-Type", "application/json");
        // A null token is concatenated as the text "Bearer null", not rejected.
        requisicao.setHeader("Authorization", "Bearer " + accessToken);

        //Criando um objeto do tipo ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();
        //Convertendo o nosso objeto Java para JSON
        String json = objectMapper.writeValueAsString(itemDtoSend);

        //Criando a entidade para a requisição
        StringEntity entidade = new StringEntity(json, ContentType.APPLICATION_JSON);

        //Adicionando a entidade na requisicao
        requisicao.setEntity(entidade);

        //Efetuando requisição
        HttpResponse resposta = httpClient.execute(requisicao);
        // The entity is read here because the error branch needs it, and it may be null when the
        // server sends no body.
        HttpEntity entity = resposta.getEntity();
        int statusCode = resposta.getStatusLine().getStatusCode();

        //Verificando qual foi o status retornado
        if (statusCode == 200 && entidade != null) {
            System.out.println("Item criado com sucesso!");

            // Reading the body consumes the response stream, so it can be read only once.
            String responseBody = EntityUtils.toString(entity);
            System.out.println(responseBody);
        } else {
            // Stays empty when the response has no entity. Any status other than 200, including
            // other 2xx codes, ends in the exception below.
            String erro = "";
            if (entity != null) {
                erro = EntityUtils.toString(entity);
            }
            throw new Exception("ERRO class ItemEndpoint / criarItem: " + erro);
        }
    }

    //editar item
    public void editarItem(String accessToken, String merchantId, String categoryId, String productId, String catalogId, ItemDtoSend itemDtoSend) throws Exception {

        //Criando endpoint
        String endpointEditarItem = endpoint + merchantId + "/categories/" + categoryId + "/products/" + productId;

        //Criando HTTP client
        HttpClient httpClient = HttpClients.createDefault();

        //Criando HttpPatch e atribuindo o nosso endpoint
        HttpPatch requisicao = new HttpPatch(endpointEditarItem);

        //Adicionando headers
        requisicao.setHeader("Content-Type", "application/json");
        requisicao.setHeader("Authorization", "Bearer " + accessToken);

        //Adicionando parâmetro na requisição
        URIBuilder uriBuilder = new URIBuilder(requisicao.getURI())
                .addParameter("catalogId", catalogId);
        // URIBuilder encodes catalogId as a query parameter, so the path keeps the same shape as
        // in criarItem.
        requisicao.setURI(uriBuilder.build());

        //Criando um objeto do tipo ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();
        //Convertendo o nosso objeto Java para JSON
        String json = objectMapper.writeValueAsString(itemDtoSend);

        //Criando a entidade para a requisição
        StringEntity entidade = new StringEntity(json, ContentType.APPLICATION_JSON);

        //Adicionando a entidade na requisicao
        requisicao.setEntity(entidade);

        //Efetuando requisição
        HttpResponse resposta = httpClient.execute(requisicao);
        int statusCode = resposta.getStatusLine().getStatusCode();

        //Verificando qual foi o status retornado
        if (statusCode == 200) {
            System.out.println("Item editado com sucesso.");
        } else {
            // If the response has no entity, EntityUtils.toString throws IllegalArgumentException
            // before this exception is built.
            String responseBody = EntityUtils.toString(resposta.getEntity());
            throw new Exception("ERRO class ItemEndpoint / editarItem: " + responseBody);
        }
    }

    //Excluir item
    public void excluirItem(String accessToken, String merchantId, String categoryId, String productId, String catalogContext) throws Exception {

        //Criando endpoint
        String endpointExcluirItem = endpoint + merchantId + "/categories/" + categoryId + "/products/" + productId;

        //Criando HTTP client
        HttpClient httpClient = HttpClients.createDefault();

        //Criando HttpDelete e atribuindo o nosso endpoint
        HttpDelete requisicao = new HttpDelete(endpointExcluirItem);

        //Adicionando headers
        requisicao.setHeader("Content-Type", "application/json");
        requisicao.setHeader("Authorization", "Bearer " + accessToken);

        //Adicionando parâmetro na requisição
        URIBuilder uriBuilder = new URIBuilder(requisicao.getURI());
        // catalogContext is optional. When it is null, the parameter is left out of the query
        // entirely.
        if (catalogContext != null) {
            uriBuilder.addParameter("catalogContext", catalogContext);
        }
        // build() can throw URISyntaxException, which reaches the caller through the throws
        // clause.
        requisicao.setURI(uriBuilder.build());

        //Efetuando requisição
        HttpResponse resposta = httpClient.execute(requisicao);
        int statusCode = resposta.getStatusLine().getStatusCode();

        //Verificando qual foi o status retornado
        if (statusCode == 200) {
            System.out.println("Item excluído com sucesso.");
        } else {
            String responseBody = EntityUtils.toString(resposta.getEntity());
            throw new Exception("ERRO class ItemEndpoint / excluirItem: " + responseBody);
        }
    }

    //Editar status do item
    public void editarStatusItem(String accessToken, String merchantId, String itemId, Status status) throws Exception {

        //Criando endpoint
        String endpointEditarStatus = endpoint + merchantId + "/items/" + itemId + "/status";

        //Criando HTTP client
        HttpClient httpClient = HttpClients.createDefault();

        //Criando HttpPatch e atribuindo o nosso endpoint
        HttpPatch requisicao = new HttpPatch(endpointEditarStatus);

        //Adicionando headers
        requisicao.setHeader("Content-Type", "application/json");
        // The explicit Content-Type header above is kept over the text/plain type that
        // StringEntity(String) carries, because HttpClient adds the entity's type only when the
        // header is absent.
        requisicao.setHeader("Authorization", "Bearer " + accessToken);

        //Construindo o corpo da requisição
        JSONObject json = new JSONObject();
        // org.json writes an enum as its constant name, giving {"status":"NAME"}. A null status
        // removes the key, and the body becomes {}.
        json.put("status", status);

        //Criando a entidade para a requisição
        StringEntity requestEntity = new StringEntity(json.toString());

        //Adicionando a entidade na requisicao
        requisicao.setEntity(requestEntity);

        //Efetuando requisição
        HttpResponse resposta = httpClient.execute(requisicao);
        HttpEntity entity = resposta.getEntity();
        int statusCode = resposta.getStatusLine().getStatusCode();

        //Verificando qual foi o status retornado
        if (statusCode == 200) {
            System.out.println("Status do item editado com sucesso.");
        } else {
            String responseBody = EntityUtils.toString(entity);
            throw new Exception("ERRO class ItemEndpoint / editarStatusItem: " + responseBody);
        }
    }

    //Buscar item por ID
    public Item buscarItemPorId(String accessToken, String merchantId, String itemId, String catalogId, String catalogContext) throws Exception {
        return null;
    }

    //JsonParaItem
    private Item jsonParaItem(String json) throws Exception {

        //Criando ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();

        // JavaTimeModule is needed so Jackson can read java.time fields. Without it, readValue
        // fails on those types.
        objectMapper.registerModule(new JavaTimeModule());
        // "GMT-3" resolves to a fixed offset of -03:00 with no daylight saving. It applies to
        // dates parsed without an explicit zone.
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3"))); // Define o fuso horário desejado

        try {
            return objectMapper.readValue(json, Item.class);
        } catch (Exception e) {
            // Only the message of the parsing error is kept. The original exception is not chained
            // as the cause.
            throw new Exception("ERRO class ItemEndpoint / jsonParaItem: " + e.getMessage());
        }
    }

}
