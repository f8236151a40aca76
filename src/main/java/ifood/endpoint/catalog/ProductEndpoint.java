package ifood.endpoint.catalog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ifood.IfoodLegacyContext;
import ifood.model.catalog.category.Weight;
import ifood.model.catalog.product.Product;
import ifood.model.catalog.product.ProductList;
import ifood.model.catalog.product.ProductPrecoUpdate;
import ifood.model.catalog.product.ProductStatusUpdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductEndpoint { 
    
    /**
     * Ends with a slash because every method appends the merchantId or a relative path straight
     * after it with no separator.
     */
    private static String url = IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";

    /**
     * Fetches one page of the merchant's products and parses it into a ProductList. Any status
     * other than 200 throws with the response body.
     */
    public ProductList listarProdutosDeUmMerchant(String accessToken, String merchantId, Number limit, Number page) throws Exception {
        // limit and page go into the query through their toString with no URL encoding. For
        // example, limit 50 and page 2 give "<merchantId>/products?limit=50&page=2".
        String typeEndpoint = merchantId + "/products?limit=" + limit + "&page=" + page;
        String enderecoAPI = url + typeEndpoint;

        // Cria uma instancia para o cliente HTTP
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            // Cria uma solicitacao GET para o endpoint da API
            HttpGet httpGet = new HttpGet(enderecoAPI);

            // Adiciona o cabecalho Bearer ao token de acesso
            httpGet.setHeader("Accept", "application/json");
            // Every call sends the access token as a Bearer header. The token is used exactly as
            // passed in.
            httpGet.setHeader("Authorization", "Bearer " + accessToken);

            // Executa a solicitacao
            HttpResponse response = httpClient.execute(httpGet); 

            // Le a resposta da solicitacao
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked so that the error message can include it.
            // The entity can be consumed only once, so this string is the only copy.
            String jsonResponse = EntityUtils.toString(entity);

            // A 200 response without an entity does not go on to parsing.
            if (statusCode == 200 && entity != null) {
                return jsonParaProductList(jsonResponse);
            } else {
                // Commas become line breaks so each JSON field of the error body shows on its own
                // line, e.g. {"code":"A","message":"B"} prints as two lines.
                throw new Exception("ERRO class ProductEndpoint / listarProdutosDeUmMerchant: " + jsonResponse.replaceAll(",", "\n"));
            }
        }
    }

    /**
     * image is a local file path that is read and embedded as a data URI. multipleImages and
     * dietaryRestrictions are sent as the lists passed in.
     */
    public void criarProduto(String accessToken, String merchantId ,UUID id, String name, String description, String additionalInformation, String externalCode, String image, String serving, List<String> dietaryRestrictions, String ean, Weight weight, List<String> multipleImages) throws Exception {

        String typeEndpoint = merchantId + "/products";
        String enderecoAPI = url + typeEndpoint;

        // Cria uma instancia para o cliente HTTP
        HttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Authorization", "Bearer " + accessToken);

        // Convertendo a imagem para uma string Base64
        Path path = Paths.get(image);

        // The whole file is read into memory before any request goes out, so a missing or
        // unreadable path throws IOException with nothing sent. Base64 adds about a third to the
        // size, so a 300 KB file becomes a 400 KB string.
        byte[] imageBytes = Files.readAllBytes(path);
        String imageBase64 = Base64.getEncoder().encodeToString(imageBytes);

        // Cria um objeto JSON contendo os detalhes do produto
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("id", id);
        jsonBody.put("name", name);
        jsonBody.put("description", description);
        jsonBody.put("additionalInformation", additionalInformation);
        jsonBody.put("externalCode", externalCode);
        // The data URI prefix is always image/jpg here, whatever the file's extension.
        jsonBody.put("image", "data:image/jpg;base64,"+ imageBase64);
        jsonBody.put("serving", serving);
        jsonBody.put("dietaryRestrictions", new JSONArray(dietaryRestrictions));
        jsonBody.put("ean", ean);
        // The weight object is built from the public getters of Weight, so its JSON field names
        // follow those getter names.
        jsonBody.put("weight", new JSONObject(weight));
        jsonBody.put("multipleImages", new JSONArray(multipleImages));

        // Converte o JSON em uma string e define como corpo da solicitacao
        StringEntity entity = new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);
        // Only the Content-Type header changes here. The body bytes were already encoded as UTF-8
        // by the StringEntity constructor.
        entity.setContentType("application/json");
        httpPost.setEntity(entity);

        // Executa a solicitacao
        HttpResponse httpResponse = httpClient.execute(httpPost);
         //Verifica o status da resposta para o endpoint criarProduto
         HttpEntity httpEntity = httpResponse.getEntity();

         String jsonResponse = EntityUtils.toString(httpEntity, "UTF-8");
         
         int statusCode = httpResponse.getStatusLine().getStatusCode();
         // Only 201 counts as success. Any other status, including other 2xx codes, throws with
         // the response body.
         if (statusCode == 201) {
            System.out.println("Produto criado com sucesso.");
        } else {
            throw new Exception("ERRO class ProductEndpoint / criarProduto: " +  jsonResponse.replaceAll(",", "\n"));
        }
    }

    /**
     * Sends a PUT to the product's own path. The product id goes only in the URL and is not
     * repeated in the body.
     */
    public void editarProdutoPorId(String accessToken, String merchantId, String productId, String name, String description, String additionalInformation, String externalCode, String image, String serving, List<String> dietaryRestrictions, String ean, Weight weight, List<String> multipleImages) throws Exception {
        String typeEndpoint = merchantId + "/products/" + productId;
        String enderecoAPI = url + typeEndpoint;

        // Cria uma instancia para o cliente HTTP
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPut httpPut = new HttpPut(enderecoAPI);
        
        // Adiciona o cabecalho Bearer ao token de acesso
        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Authorization", "Bearer " + accessToken);

        // Convertendo a imagem para uma string Base64
        Path path = Paths.get(image);

        byte[] imageBytes = Files.readAllBytes(path);
        String imageBase64 = Base64.getEncoder().encodeToString(imageBytes);

        // Cria um objeto JSON contendo os detalhes do produto
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("name", name);
        jsonBody.put("description", description);
        jsonBody.put("additionalInformation", additionalInformation);
        jsonBody.put("externalCode", externalCode);
        // The data URI subtype comes from the file extension, so "menu/Burger.PNG" is sent as
        // "data:image/png;base64,...".
        jsonBody.put("image", "data:image/" + selecionarFormatoImagem(image).toString() + ";base64,"+ imageBase64);
        jsonBody.put("serving", serving);
        jsonBody.put("dietaryRestrictions", new JSONArray(dietaryRestrictions));
        jsonBody.put("ean", ean);
        jsonBody.put("weight", new JSONObject(weight));
        jsonBody.put("multipleImages", new JSONArray(multipleImages));


        // Converte o JSON em uma string e define como corpo da solicitacao
        StringEntity entity = new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);

        httpPut.setEntity(entity);

        // Executa a solicitacao
        CloseableHttpResponse httpResponse  = httpClient.execute(httpPut);
        // Verifica o status da resposta para o endpoint editarProdutoPorId
        HttpEntity httpEntity = httpResponse.getEntity();
        // The response is decoded as UTF-8 explicitly instead of relying on the charset the server
        // declares.
        String jsonResponse = EntityUtils.toString(httpEntity, StandardCharsets.UTF_8);
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // Only 200 counts as success for the update. Any other status throws with the response
        // body.
        if (statusCode == 200) {
            System.out.println("Produto atualizado com sucesso.");
        } else {
            throw new Exception("ERRO class ProductEndpoint / editarProdutoPorId: " + jsonResponse.replaceAll(",", "\n"));
        }
    }

    public void deletarProdutoPorId(String accessToken, String merchantId, String productId) throws Exception {
        String typeEndpoint = merchantId + "/products/" + productId;
        String enderecoAPI = url + typeEndpoint;

        // Cria um HttpClient
        HttpClient httpClient = HttpClients.createDefault();

        // Cria uma solicitacao DELETE para o enderecoAPI
        HttpDelete httpDelete = new HttpDelete(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpDelete.setHeader("Accept", "application/json");
        httpDelete.setHeader("Authorization", "Bearer " + accessToken);

        // Executa a solicitacao e recebe a resposta
        HttpResponse httpResponse = httpClient.execute(httpDelete);
        // The body is never read here, so the exception carries only the status code.
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        if (statusCode == 200) {
            System.out.println("Produto excluido com sucesso.");
        } else {
            throw new Exception("ERRO class ProductEndpoint / deletarProdutoPorId: " + statusCode);
        }
    
    }

    /**
     * Changes the status of a single product through PATCH on its status path. Success is 200.
     */
    public void atualizarStatusDeUmProduto(String accessToken, String merchantId, String productId, Enum status) throws Exception {
        String typeEndpoint = merchantId + "/products/" + productId + "/status";
        String enderecoAPI = url + typeEndpoint;

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch httpPatch = new HttpPatch(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpPatch.setHeader("Accept", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);

        JSONObject jsonBody = new JSONObject();
        // org.json writes an enum as its name in quotes, so the API receives the constant name
        // exactly as declared.
        jsonBody.put("status", status);

        // Converte o JSON em uma string e define como corpo da solicitacao
        StringEntity entity = new StringEntity(jsonBody.toString());
        entity.setContentType("application/json");
        httpPatch.setEntity(entity);

        // Executa a solicitacao
        HttpResponse httpResponse = httpClient.execute(httpPatch);

        // Verifica o status da resposta para o endpoint atualizarStatusDeUmProduto
        HttpEntity httpEntity = httpResponse.getEntity();
        String jsonResponse = EntityUtils.toString(httpEntity);
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        if (statusCode == 200) {
            System.out.println("Status do produto com ID " + productId + " editado com sucesso." );
        } else {
            throw new Exception("ERRO class ProductEndpoint / atualizarStatusDeUmProduto: " + jsonResponse.replaceAll(",", "\n"));

        }

    }

    /**
     * Updates status for many products in one PATCH. Success is 202.
     */
    public void atualizarStatusDeProdutosItemsEOpcoesAssociados(String accessToken, String merchantId, List<ProductStatusUpdate> productsToUpdateStatus) throws Exception {
        String typeEndpoint = merchantId + "/products/status";
        String enderecoAPI = url + typeEndpoint;

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch httpPatch = new HttpPatch(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpPatch.setHeader("Accept", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);

        // One JSON object is built per update, in list order. An empty list sends "[]".
        JSONArray jsonArray = new JSONArray();
        for (ProductStatusUpdate product : productsToUpdateStatus) {
            JSONObject productObject = new JSONObject();
            productObject.put("productId", product.getProductId());
            productObject.put("externalCode", product.getExternalCode());
            productObject.put("status", product.getStatus());
            productObject.put("resources", product.getResources());
            jsonArray.put(productObject);
        }

        // Converte o JSON em uma string e define como corpo da solicitacao
        StringEntity entity = new StringEntity(jsonArray.toString(), ContentType.APPLICATION_JSON);
        httpPatch.setEntity(entity);

        // Executa a solicitacao
        HttpResponse httpResponse  = httpClient.execute(httpPatch);

        // Verifica o status da resposta para o endpoint atualizarStatusDeProdutosItemsEOpcoesAssociados
        HttpEntity httpEntity = httpResponse.getEntity();
        String jsonResponse = EntityUtils.toString(httpEntity, "UTF-8");
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // Bulk updates answer 202. The body is printed because it is the only place the per-item
        // outcome is shown.
        if (statusCode == 202) {
            System.out.println("Status dos produtos atualizados com sucesso.\n" + jsonResponse );
        } else {
            throw new Exception("ERRO class ProductEndpoint / atualizarStatusDeProdutosItemsEOpcoesAssociados: " + jsonResponse.replaceAll(",", "\n"));
        }
    }

    /**
     * Sends the price updates as a JSON array in one PATCH. Success is 202.
     */
    public void atualizarPrecoDeProdutosItemsEOpcoesAssociados(String accessToken, String merchantId, List<ProductPrecoUpdate> productsToUpdatePreco) throws Exception {
        String typeEndpoint = merchantId + "/products/price";
        String enderecoAPI = url + typeEndpoint;

        // Criando o cliente HTTP
        HttpClient httpClient = HttpClients.createDefault();

        // Criando a requisicao PATCH
        HttpPatch httpPatch = new HttpPatch(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpPatch.setHeader("Accept", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);

        // Criando o objeto ObjectMapper para converter a lista de objetos em JSON
        ObjectMapper objectMapper = new ObjectMapper();

        // Convertendo a lista de produtos para JSON
        String jsonBody = objectMapper.writeValueAsString(productsToUpdatePreco);

        // Convertendo o corpo da requisicao para HttpEntity
        StringEntity entity = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);

        // Setando o corpo da requisicao
        httpPatch.setEntity(entity);

        // Executa a solicitacao
        HttpResponse httpResponse = httpClient.execute(httpPatch);

        // Verifica o status da resposta para o endpoint atualizarPrecoDeProdutosItemsEOpcoesAssociados
        HttpEntity httpEntity = httpResponse.getEntity();
        String jsonResponse = EntityUtils.toString(httpEntity, "UTF-8");

        int statusCode = httpResponse.getStatusLine().getStatusCode();

        if (statusCode == 202) {
            System.out.println("Pre\u00e7o dos produtos atualizados com sucesso.\n" + jsonResponse );

        } else {
            throw new Exception("ERRO class ProductEndpoint / atualizarPrecoDeProdutosItemsEOpcoesAssociados: " + jsonResponse.replaceAll(",", "\n"));

        }
    }

    /**
     * externalCode is placed in the path without encoding, so a "/" inside it would add an extra
     * path segment.
     */
    public void atualizarStatusOpcoesItensTamanhosPizza(String accessToken, String merchantId, String externalCode, Enum status) throws Exception {
        String typeEndpoint = merchantId + "/products/externalCode/" + externalCode + "/status";
        String enderecoAPI = url + typeEndpoint;

        // Criando o cliente HTTP
        HttpClient httpClient = HttpClients.createDefault();

        // Criando a requisicao PATCH
        HttpPatch httpPatch = new HttpPatch(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpPatch.setHeader("Accept", "application/json");
        httpPatch.setHeader("Authorization", "Bearer " + accessToken);

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("status", status);

        // Convertendo o corpo da requisicao para HttpEntity
        StringEntity entity = new StringEntity((jsonBody.toString()), ContentType.APPLICATION_JSON);

        // Setando o corpo da requisicao
        httpPatch.setEntity(entity);

        // Executa a solicitacao
        HttpResponse httpResponse = httpClient.execute(httpPatch);
        // The response body is read only on failure. On success it is left unread.
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        if (statusCode == 202) {
            System.out.println("Status de op\u00e7\u00f5es, itens e tamanhos atualizado com sucesso." );

        } else {
            // Le o corpo da resposta de erro
            HttpEntity httpEntity = httpResponse.getEntity();
            String jsonResponse = EntityUtils.toString(httpEntity, "UTF-8");
            throw new Exception("ERRO class ProductEndpoint / atualizarStatusOpcoesItensTamanhosPizza: " + jsonResponse.replaceAll(",", "\n"));

        }
    }

    /**
     * An external code can match several products, so the result is a list that is also printed
     * item by item.
     */
    public List<Product> buscarProdutosPorCodigoExterno(String accessToken, String merchantId, String externalCode) throws Exception {
        String typeEndpoint = merchantId + "/products/externalCode/" + externalCode;
        String enderecoAPI = url + typeEndpoint;

        // Cria uma instancia para o cliente HTTP
        HttpClient httpClient = HttpClients.createDefault();

        // Cria uma solicitacao GET para o endpoint da API
        HttpGet httpGet = new HttpGet(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Authorization", "Bearer " + accessToken);

        // Executa a solicitacao
        HttpResponse response = httpClient.execute(httpGet);

        // Le a resposta da solicitacao
        HttpEntity entity = response.getEntity();
        int statusCode = response.getStatusLine().getStatusCode();
        String jsonResponse = EntityUtils.toString(entity);

        if (statusCode == 200 && entity != null) {
            List<Product> product = jsonParaListaComProduct(jsonResponse);
            product.forEach(System.out::println);
            return product;
        } else {
            throw new Exception("ERRO class ProductEndpoint / buscarProdutosPorCodigoExterno: " + jsonResponse.replaceAll(",", "\n"));
        }
    
    }

    /**
     * Returns a single product parsed from the body and prints it.
     */
    public Product buscarProdutosPorId(String accessToken, String merchantId, String productId) throws Exception {
        String typeEndpoint = merchantId + "/products/" + productId;
        String enderecoAPI = url + typeEndpoint;

        // Cria uma instancia para o cliente HTTP
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            // Cria uma solicitacao GET para o endpoint da API
            HttpGet httpGet = new HttpGet(enderecoAPI);

            // Adiciona o cabecalho Bearer ao token de acesso
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Authorization", "Bearer " + accessToken);

            // Executa a solicitacao
            HttpResponse response = httpClient.execute(httpGet);

            // Le a resposta da solicitacao
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            String jsonResponse = EntityUtils.toString(entity);

            if (statusCode == 200 && entity != null) {
                Product product= jsonParaProduct(jsonResponse);
                System.out.println(product);
                return product;
            } else {
                throw new Exception("ERRO class ProductEndpoint / buscarProdutosPorId: " + jsonResponse.replaceAll(",", "\n"));
            }
        }
    }

    private ProductList jsonParaProductList(String jsonResponse) throws Exception {
        
        //Converter Dados JSON em Objetos Java
        ObjectMapper objectMapper = new ObjectMapper();

        // Registra o modulo usado para DATA E HORA
        objectMapper.registerModule(new JavaTimeModule());
        // This is a fixed UTC-3 offset with no daylight-saving rules. Date values that follow the
        // mapper's time zone are read and written at that offset, so 15:00 UTC becomes 12:00.
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));

        try {
            return objectMapper.readValue(jsonResponse, ProductList.class);
        } catch (Exception e) {
            // Any parse failure surfaces as a plain Exception that carries only the Jackson
            // message.
            throw new Exception("ERRO class ProductEndpoint / jsonParaProductList: " + e.getMessage());
        }
    }

    private List<Product> jsonParaListaComProduct(String jsonResponse) throws Exception {
        //Converter Dados JSON em Objetos Java
        ObjectMapper objectMapper = new ObjectMapper();

        // Registra o modulo usado para DATA E HORA
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));

        try {
            // TypeReference keeps the generic element type, so each element becomes a Product
            // instead of a generic map.
            return objectMapper.readValue(jsonResponse, new TypeReference<List<Product>>(){});
        } catch (Exception e) {
            throw new Exception("ERRO class ProductEndpoint / jsonParaListaComProduct: " + e.getMessage());
        }

    }

    private Product jsonParaProduct(String jsonResponse) throws Exception{

        //Converter Dados JSON em Objetos Java
        ObjectMapper objectMapper = new ObjectMapper();

        // Registra o modulo usado para DATA E HORA
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));

        try {
            return objectMapper.readValue(jsonResponse, Product.class);
        } catch (Exception e) {
            throw new Exception("ERRO class ProductEndpoint / jsonParaProduct: " + e.getMessage());
        }
    }

    private String encodeImageToBase64(String imageFilePath) throws Exception {

        String imageBase64 = null;

        try {
            byte[] imageBytes = Files.readAllBytes(Paths.get(imageFilePath));
            imageBase64 = Base64.getEncoder().encodeToString(imageBytes);
            System.out.println(imageBase64);
            return imageBase64;
        } catch (IOException e) {
            throw new Exception("ERRO class ProductEndpoint / encodeImageToBase64: " + e.getMessage());
        }

    }

    /**
     * Returns the lower-cased text after the last dot of the file name. "/img/Pizza.JPG" gives
     * "jpg", "a.tar.gz" gives "gz", and ".png" gives "png". "foto" and "foto." have no extension
     * and give null.
     */
    public static String selecionarFormatoImagem(String caminhoImagem) {
        // Obter o nome do arquivo da imagem a partir do caminho fornecido
        Path caminho = Paths.get(caminhoImagem);
        String nomeArquivo = caminho.getFileName().toString();

        // Encontrar a posicao do ultimo ponto no nome do arquivo
        int indicePonto = nomeArquivo.lastIndexOf('.');

        // Verificar se o ponto foi encontrado e extrair a extensao do arquivo
        if (indicePonto != -1 && indicePonto < nomeArquivo.length() - 1) {
            // Extrair a extensao do arquivo a partir do ponto encontrado
            return nomeArquivo.substring(indicePonto + 1).toLowerCase();
        } else {
            // Se o ponto nao for encontrado ou nao houver extensao, retornar nulo
            return null;
        }
    }

    /**
     * urlRetorno is appended to the merchants base URL, so it must be a path relative to that
     * base. A full URL passed here would end up after the base instead of replacing it.
     */
    public void retornarAtualizacaoStatusEmLoco( String accessToken, String urlRetorno) throws Exception {
        String enderecoAPI = url + urlRetorno;

        // Cria uma instancia para o cliente HTTP
        HttpClient httpClient = HttpClients.createDefault();

        // Cria uma solicitacao GET para o endpoint da API
        HttpGet httpGet = new HttpGet(enderecoAPI);

        // Adiciona o cabecalho Bearer ao token de acesso
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Authorization", "Bearer " + accessToken);

        // Executa a solicitacao
        HttpResponse response = httpClient.execute(httpGet);

        // Le a resposta da solicitacao
        HttpEntity entity = response.getEntity();
        int statusCode = response.getStatusLine().getStatusCode();
        String jsonResponse = EntityUtils.toString(entity);

        if (statusCode == 200 && entity != null) {
            System.out.println(jsonResponse);

        } else {
            throw new Exception("ERRO class ProductEndpoint / buscarProdutosPorId: " + jsonResponse.replaceAll(",", "\n"));
        }
    }

}
