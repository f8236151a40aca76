package ifood.endpoint.catalog;

import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.model.catalog.catalog.OptionSendDto;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class OptionEndpoint {

    /**
     * Base URL for option calls. merchantId, optionGroupId and productId are concatenated without
     * encoding.
     */
    private static String url = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";

    //Criar opção
    public void criarOpcao(String accessToken, String merchantId, String optionGroupId, String productId, OptionSendDto optionSendDto) {

        String endpointCriarOpcao = url + merchantId + "/optionGroups/" + optionGroupId + "/products/" + productId + "/option";

        // Every exception, from serialization, I/O or URI parsing, is caught, printed and rethrown here.
        // These methods throw on failure, so callers can tell success from failure.
        try {
            // Criando HTTP client
            HttpClient httpClient = HttpClients.createDefault();

            // Criando HttpPost e atribuindo o nosso endpoint
            HttpPost requisicao = new HttpPost(endpointCriarOpcao);

            // Adicionando headers
            requisicao.setHeader("Accept", "application/json");
            requisicao.setHeader("Authorization", "Bearer " + accessToken);

            //Criando um objeto do tipo ObjectMapper
            ObjectMapper objectMapper = new ObjectMapper();
            //Convertendo o nosso objeto Java para JSON
            String json = objectMapper.writeValueAsString(optionSendDto);

            // Criando a entidade para a requisição
            StringEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);

            // Adicionando a entidade na requisição
            requisicao.setEntity(entity);

            // Efetuando requisição
            HttpResponse resposta = httpClient.execute(requisicao);
            int statusCode = resposta.getStatusLine().getStatusCode();

            // Verificando o status da resposta
            if (statusCode == 201) {
                // Creation counts as successful only on 201. A 200 response goes to the error
                // branch.
                System.out.println("Opção criada com sucesso");
            } else {
                //Imprimindo a resposta de erro
                String responseBody = EntityUtils.toString(resposta.getEntity());
                // An error response is printed and then thrown.
                System.out.println("Erro ao criar opção. \nResposta: " + responseBody);
                throw new IllegalStateException("Erro ao criar opção. Status: " + statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Erro ao criar opção", e);
        }
    }

    //Atualizar opção
    public void atualizarOpcao(String accessToken, String merchantId, String optionGroupId, String productId, String catalogId, OptionSendDto optionSendDto) {

        // catalogId is concatenated into the query without encoding. A null value is sent as the
        // text "catalogId=null".
        String endpointAtualizarOpcao = url + merchantId + "/optionGroups/" + optionGroupId + "/products/" + productId + "/option" + "?catalogId=" + catalogId;

        try {

            // Criando HTTP client
            HttpClient httpClient = HttpClients.createDefault();

            // Criando HttpPatch e atribuindo o nosso endpoint
            HttpPatch requisicao = new HttpPatch(endpointAtualizarOpcao);

            // Adicionando headers
            requisicao.setHeader("Accept", "application/json");
            requisicao.setHeader("Authorization", "Bearer " + accessToken);

            //Criando um objeto do tipo ObjectMapper
            ObjectMapper objectMapper = new ObjectMapper();
            //Convertendo o nosso objeto Java para JSON
            String json = objectMapper.writeValueAsString(optionSendDto);

            // Criando a entidade para a requisição
            StringEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);

            // Adicionando a entidade na requisição
            requisicao.setEntity(entity);

            // Efetuando requisição
            HttpResponse resposta = httpClient.execute(requisicao);
            int statusCode = resposta.getStatusLine().getStatusCode();

            // Verificando o status da resposta
            if (statusCode == 200) {
                // Unlike creation, an update is considered successful on 200.
                System.out.println("Opção atualizada com sucesso");
            } else {
                //Imprimindo a resposta de erro
                String responseBody = EntityUtils.toString(resposta.getEntity());
                System.out.println("Erro ao atualizar opção. \nResposta: " + responseBody);
                throw new IllegalStateException("Erro ao atualizar opção. Status: " + statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Erro ao atualizar opção", e);
        }
    }

    //Excluir opção

    public void excluirOpcao(String accessToken, String merchantId, String optionGroupId, String productId) {

        // The delete path is the same as the create path, and no catalog parameter is sent.
        String endpointExcluirOpcao = url + merchantId + "/optionGroups/" + optionGroupId + "/products/" + productId + "/option";

        try {

            // Criando HTTP client
            HttpClient httpClient = HttpClients.createDefault();

            // Criando HttpDelete e atribuindo o nosso endpoint
            HttpDelete requisicao = new HttpDelete(endpointExcluirOpcao);

            // Adicionando headers
            requisicao.setHeader("Accept", "application/json");
            requisicao.setHeader("Authorization", "Bearer " + accessToken);

            // Efetuando requisição
            HttpResponse resposta = httpClient.execute(requisicao);
            int statusCode = resposta.getStatusLine().getStatusCode();

            // Verificando o status da resposta
            if (statusCode == 200) {
                // Success is recognised only on 200. Any other status prints the response body.
                System.out.println("Opção excluida com sucesso");
            } else {
                //Imprimindo a resposta de erro
                String responseBody = EntityUtils.toString(resposta.getEntity());
                System.out.println("Erro ao excluir opção. \nResposta: " + responseBody);
                throw new IllegalStateException("Erro ao excluir opção. Status: " + statusCode);
            }
        } catch (Exception e) {
            // Failures are printed and then rethrown, so the method returns normally only on
            // success.
            e.printStackTrace();
            throw new IllegalStateException("Erro ao excluir opção", e);
        }
    }

}
