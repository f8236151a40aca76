package ifood.endpoint.catalog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ifood.IfoodLegacyContext;
import ifood.model.catalog.catalog.MultiSetupItem;

import java.time.ZoneId;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class MultiSetupEndpoint {

    /**
     * Base URL shared by the multisetup calls. IDs are appended unencoded.
     */
    private static String url = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";

    //Criar ou atualizar itens e suas entidades vinculadas
    public void criarOuAtualizarItensESuasEntidadesVinculadas(String accessToken, String merchantId, MultiSetupItem multiSetupItem) throws Exception {

        //Criando endpoint
        String endpoint = url + merchantId + "/multisetup/items";

        //Criando HTTP client
        HttpClient httpClient = HttpClients.createDefault();

        //Criando HttpPut e atribuindo o nosso endpoint
        HttpPut requisicao = new HttpPut(endpoint);

        //Adicionando headers
        requisicao.setHeader("Accept", "application/json");
        // No Content-Type header is set by hand. It comes from the entity created with
        // ContentType.APPLICATION_JSON, which sends UTF-8 JSON.
        requisicao.setHeader("Authorization", "Bearer " + accessToken);

        //Criando um objeto do tipo ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();
        //Convertendo o nosso objeto Java para JSON
        String json = objectMapper.writeValueAsString(multiSetupItem);

        //Criando a entidade para a requisição
        StringEntity entidade = new StringEntity(json, ContentType.APPLICATION_JSON);

        //Adicionando a entidade na requisicao
        requisicao.setEntity(entidade);

        //Efetuando requisição
        HttpResponse resposta = httpClient.execute(requisicao);
        // Kept for both branches: it is printed on success and becomes the error text on failure.
        HttpEntity entity = resposta.getEntity();
        int statusCode = resposta.getStatusLine().getStatusCode();

        //Verificando qual foi o status retornado
        if (statusCode == 200 && entidade != null) {
            System.out.println("O item e suas entidades vinculadas foram criados/atualizados com sucesso!\n");

            String responseBody = EntityUtils.toString(entity);
            System.out.println(responseBody);
        } else {
            String erro = "";
            if (entity != null) {
                erro = EntityUtils.toString(entity);
            }

            // Any status other than 200 throws. An empty message means the server sent no body.
            throw new Exception("ERRO class MultiSetupEndpoint / criarOuAtualizarItensESuasEntidadesVinculadas: " + erro);
        }
    }

    //Listar MultiSetups de uma categoria
    public MultiSetupItem listarMultiSetupsDeUmaCategoria(String accessToken, String merchantId, String categoryId) throws Exception {
        MultiSetupItem multiSetupItem = null;

        //Criando endpoint
        String endpoint = url + merchantId + "/multisetup/categories/" + categoryId + "/items";

        //Criando HTTP client
        HttpClient httpClient = HttpClients.createDefault();

        //Criando HttpGet e atribuindo o nosso endpoint
        HttpGet requisicao = new HttpGet(endpoint);

        //Adicionando headers
        requisicao.setHeader("Accept", "application/json");
        requisicao.setHeader("Authorization", "Bearer " + accessToken);

        //Efetuando requisição
        HttpResponse resposta = httpClient.execute(requisicao);
        HttpEntity entity = resposta.getEntity();
        int statusCode = resposta.getStatusLine().getStatusCode();
        // The body is read once, before the status check, so the same text serves as the parse
        // input on success and as the error message on failure. A response without an entity makes
        // this call throw IllegalArgumentException.
        String erro = EntityUtils.toString(entity);

        //Verificando qual foi o status retornado
        if (statusCode == 200 & entity != null) {
            // Parses the body read above. The stream is already consumed and cannot be read again.
            multiSetupItem = jsonParaMultiSetupItem(erro);
            System.out.println(multiSetupItem);
        } else {
            // Commas become line breaks for readability. For example, {"a":1,"b":2} turns into
            // {"a":1 and "b":2} on separate lines.
            throw new Exception("ERRO class MultiSetupEndpoint / listarMultiSetupsDeUmaCategoria: " + erro.replaceAll(",", "\n"));
        }

        // Reached only after a 200 response. Every other status throws instead.
        return multiSetupItem;
    }

    //jsonParaMultiSetupItem
    public MultiSetupItem jsonParaMultiSetupItem(String json) throws Exception {

        //Criando ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3"))); // Define o fuso horário desejado

        try {
            return objectMapper.readValue(json, MultiSetupItem.class);
        } catch (Exception e) {
            throw new Exception("ERRO class MultiSetupEndpoint / jsonParaMultiSetupItem: " + e.getMessage());
        }
    }

}
