package ifood.service.catalog;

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

/**
 * Holds no state between calls. Each method builds its own HTTP client and, where needed, its own
 * ObjectMapper. Success is reported on standard output, and any unexpected status becomes a plain
 * Exception with the response text.
 */
public class ProductService {

    /**
     * The base ends with "merchants/", so every endpoint appends the merchant id, or another
     * relative path, directly after it.
     */
    private static String url =IfoodLegacyContext.URL_API + "/catalog/v1.0/merchants/";

    /** Método para buscar os produtos de um merchant específico.
     *
     * <p>Variável json não poderá ser null, mas pode ser uma string vazia para best pratices. </p>
     *
     * <p>optional / limit (opcional): limite.</p>
     *
     * <p>optional / page (opcional): página</p>
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param limit Limite de solicitação para a consulta, deve ser number maior que 0. (pode ser null).
     * @param page Página de resultado a ser retornada, deve ser number. (pode ser null).
     *
     * @return Produtos do merchant.
     * @throws Exception Dispara a exceção se a requisição falhar (200).
     */

    public ProductList listarProdutosDeUmMerchant
    (String accessToken, String merchantId, Number limit, Number page) throws Exception {

        // limit and page are concatenated as-is, so 10 and 1 give "...products?limit=10&page=1". A
        // null Number leaves its parameter out of the query.
        String endpoint = url+merchantId+"/products?"+(limit!=null?"limit="+limit:"")+(limit!=null&&page!=null?"&":"")+(page!=null?"page="+page:"");

        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(endpoint);

        //Informando os headers do request
        httpGet.setHeader("Accept","application/json");
        httpGet.setHeader("Authorization","Bearer "+accessToken);

        //Obtendo a resposta da requisição HTTP
        HttpResponse apiResponse = httpClient.execute(httpGet);

        //Obtendo o conteúdo da resposta em json
        HttpEntity entity = apiResponse.getEntity();
        int httpStatusCode = apiResponse.getStatusLine().getStatusCode();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity);

        // Only 200 counts as success. Any other code, including other 2xx codes, throws with the
        // response body.
        if(httpStatusCode==200&&entity!=null) {
            ProductList responseFormated = jsonParaProductList(jsonString);
            System.out.println(responseFormated);
            return responseFormated;
        } else {
            // Commas become newlines so each field of the error body prints on its own line. For
            // example, {"code":"A","message":"B"} becomes {"code":"A"\n"message":"B"}.
            throw new Exception("ERRO class ProductService / listarProdutosDeUmMerchant: "+jsonString.replaceAll(",","\n"));
        }
    }


    /** Método de criar um produto.
     *
     * <p>Variável json não poderá ser null, mas pode ser uma string vazia para best pratices. </p>
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param id (uuid) Produto identificador. (não pode ser null).
     * @param name (String) Nome do item/produto.
     * @param description (String) Length maximo 500.
     * @param additionalInformation (String) Pode ser vazio ou string. Length maximo 80.
     * @param externalCode (String) Codigo externo do produto. Length maximo 50.
     * @param image (String) Caminho do arquivo da imagem.
     * @param serving (SINGLE or MULTIPLE).
     * @param dietaryRestrictions Lista de restrições alimentares. Recomendado enviar uma dentre VEGAN, VEGETARIAN, NON_HALAL, WITHOUT_GLUTEN, KETO.
     * @param ean (String) Código de barras.
     * @param weight Peso do produto.
     * @param multipleImages (String) recebe um array com as imagens do produto.
     *
     * @throws Exception Dispara a exceção se a criação não retornar o status 201.
     */

    public void criarProduto(String accessToken,
                             String merchantId,
                             UUID id,
                             String name,
                             String description,
                             String additionalInformation,
                             String externalCode,
                             String image,
                             String serving,
                             List<String> dietaryRestrictions,
                             String ean,
                             Weight weight,
                             List<String> multipleImages ) throws Exception {


        String endpoint = url+merchantId+"/products";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(endpoint);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Authorization", "Bearer " + accessToken);

        // The whole image is read into memory before any request is built. A missing or unreadable
        // path throws IOException and nothing is sent. Base64 adds about a third, so a 300 KB file
        // becomes a 400 KB string inside the JSON.
        Path path = Paths.get(image);
        byte[] imageBytes = Files.readAllBytes(path);
        String encodedBase64Image = Base64.getEncoder().encodeToString(imageBytes);

        JSONObject json = new JSONObject();
        // A UUID is not a JSON type, so org.json writes it through toString() as a quoted string.
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("additionalInformation", additionalInformation);
        json.put("externalCode", externalCode);
        // The prefix is fixed to image/jpg here, whatever the file's extension.
        json.put("image", "data:image/jpg;base64,"+encodedBase64Image);
        json.put("serving", serving);
        json.put("dietaryRestrictions", new JSONArray(dietaryRestrictions));
        json.put("ean", ean);
        // new JSONObject(bean) builds the object from Weight's public getters. Only properties
        // exposed that way reach the request.
        json.put("weight", new JSONObject(weight));
        json.put("multipleImages", new JSONArray(multipleImages));

        StringEntity requestBody = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
        httpPost.setEntity(requestBody);

        //Obtendo a resposta da requisição HTTP
        HttpResponse response = httpClient.execute(httpPost);

        //Obtendo o conteúdo da resposta em json
        HttpEntity responseEntity = response.getEntity();

        //Formatação da resposta
        String responseBody = EntityUtils.toString(responseEntity, "UTF-8");
        int httpStatusCode = response.getStatusLine().getStatusCode();

        // Creation succeeds only on 201. A 200 from this endpoint would still throw.
        if (httpStatusCode == 201) {
            System.out.println("Produto criado com sucesso.");
        } else {
            throw new Exception("ERRO class ProductService / criarProduto: " + responseBody.replaceAll(",","\n"));
        }
    }

    /** Método de editar um produto pelo id.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param productId Identificador do produto em uuid. (não pode ser null).
     * @param name (String) Nome do item/produto.
     * @param description (String) Length maximo 500.
     * @param additionalInformation (String) Pode ser vazio ou string. Length maximo 80.
     * @param externalCode (String) Codigo externo do produto. Length maximo 50.
     * @param image (String) Caminho do arquivo da imagem.
     * @param serving (SINGLE or MULTIPLE).
     * @param dietaryRestrictions Lista de restrições alimentares. Recomendado enviar uma dentre VEGAN, VEGETARIAN, NON_HALAL, WITHOUT_GLUTEN, KETO.
     * @param ean (String) Código de barras.
     * @param weight Peso do produto.
     * @param multipleImages (String) recebe um array com as imagens do produto.
     * @throws Exception Dispara a exceção se a requisição não retornar o status 200.
     */

    public void editarProdutoPorId(String accessToken,
                                        String merchantId,
                                        String productId,
                                        String name,
                                        String description,
                                        String additionalInformation,
                                        String externalCode,
                                        String image,
                                        String serving,
                                        List<String> dietaryRestrictions,
                                        String ean,
                                        Weight weight,
                                        List<String> multipleImages
    ) throws Exception {

        // productId is placed in the path unencoded, like merchantId.
        String endpoint = url+merchantId+"/products/"+productId;

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPut httpPut = new HttpPut(endpoint);

        //Informando os headers do request
        httpPut.setHeader("Accept","application/json");
        httpPut.setHeader("Authorization","Bearer "+accessToken);

        Path path = Paths.get(image);
        byte[] imageBytes = Files.readAllBytes(path);
        String encodedBase64Image = Base64.getEncoder().encodeToString(imageBytes);

        // Unlike creation, the body carries no id. The product is identified only by productId in
        // the path.
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        json.put("additionalInformation", additionalInformation);
        json.put("externalCode", externalCode);

        // The data URI subtype is the file extension in lower case. For example, "menu/Photo.PNG"
        // is sent as "data:image/png;base64,...". The image path must therefore end in an
        // extension.
        json.put("image", "data:image/"+ selecionarFormatoImagem(image).toString() + ";base64," + encodedBase64Image);
        json.put("serving", serving);
        json.put("dietaryRestrictions", new JSONArray(dietaryRestrictions));
        json.put("ean", ean);
        json.put("weight", new JSONObject(weight));
        json.put("multipleImages", new JSONArray(multipleImages));

        // ContentType.APPLICATION_JSON sets both the Content-Type header and UTF-8 as the charset
        // used to encode the body.
        StringEntity requestBody = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
        httpPut.setEntity(requestBody);

        CloseableHttpResponse response = httpClient.execute(httpPut);


        //Obtendo o conteúdo da resposta em json
        HttpEntity entity = response.getEntity();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        int httpStatusCode = response.getStatusLine().getStatusCode();

        // Update succeeds only on 200.
        if(httpStatusCode==200) {
            System.out.println("Produto atualizado com sucesso.");
        } else {
            throw new Exception("ERRO class ProductService / editarProdutoPorId: "+jsonString.replaceAll(",","\n"));
        }
    }

    /** Método de deletar um item.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param productId Identificador do produto em uuid. (não pode ser null).
     * @throws Exception Dispara a exceção se a requisição não retornar o status 200.
     */

    public void deletarProdutoPorId(String accessToken,
                                 String merchantId,
                                 String productId
    ) throws Exception {

        String endpoint = url+merchantId+"/products/"+productId;

        HttpClient httpClient = HttpClients.createDefault();
        HttpDelete httpDelete = new HttpDelete(endpoint);

        //Informando os headers do request
        httpDelete.setHeader("Accept","application/json");
        httpDelete.setHeader("Authorization","Bearer "+accessToken);

        //Obtendo a resposta da requisição HTTP
        HttpResponse apiResponse = httpClient.execute(httpDelete);

        //Obtendo o status da resposta
        int httpStatusCode = apiResponse.getStatusLine().getStatusCode();

        // No body is read here, so on failure the exception carries only the status code.
        if(httpStatusCode==200) {
            System.out.println("Produto excluido com sucesso.");
        } else {
            throw new Exception("ERRO class ProductService / deletarProdutoPorId: "+httpStatusCode);
        }
    }

    /** Método de atualizar o status de um produto.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param productId Identificador do produto em uuid. (não pode ser null).
     * @param status Status pode ser somente AVAILABLE ou UNAVAILABLE. (não pode ser null).
     * @throws Exception Dispara a exceção se a requisição não retornar o status 200.
     */

    public void atualizarStatusDeUmProduto(String accessToken,
                                           String merchantId,
                                           String productId,
                                           Enum status
    ) throws Exception {

        String endpoint = url+merchantId+"/products/"+productId+"/status";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch patchRequest = new HttpPatch(endpoint);

        //Informando os headers do request
        patchRequest.setHeader("Accept","application/json");
        patchRequest.setHeader("Authorization","Bearer "+accessToken);

        JSONObject jsonBody = new JSONObject();
        // org.json writes an Enum as its name(), so AVAILABLE goes out as {"status":"AVAILABLE"}.
        // Any enum type is accepted here, so the caller must pass one whose names match the
        // accepted status values.
        jsonBody.put("status", status);

        // Configura o corpo da requisição
        StringEntity requestBody = new StringEntity(jsonBody.toString());
        requestBody.setContentType("application/json");
        patchRequest.setEntity(requestBody);

        //Obtendo a resposta da requisição HTTP
        HttpResponse apiResponse = httpClient.execute(patchRequest);

        //Obtendo o conteúdo da atualização dos status em json
        HttpEntity entity = apiResponse.getEntity();
        int httpStatusCode = apiResponse.getStatusLine().getStatusCode();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity);

        if(httpStatusCode==200) {
            System.out.println("Status do produto com ID "+productId+" editado com sucesso.");
        } else {
            throw new Exception("ERRO class ProductService / atualizarStatusDeUmProduto: "+jsonString.replaceAll(",","\n"));
        }
    }

    /** Método de atualizar o status de produtos, itens e opções associados.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param productsToUpdateStatus Deverá enviar uma lista de produtos para mudar os seus status.
     * @throws Exception Dispara a exceção se a requisição não retornar o status 202.
     */

    public void atualizarStatusDeProdutosItemsEOpcoesAssociados(String accessToken,
                                                                String merchantId,
                                                                List<ProductStatusUpdate> productsToUpdateStatus
    ) throws Exception {

        String endpoint = url + merchantId + "/products/status";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch patchRequest = new HttpPatch(endpoint);

        // Informando os headers do request
        patchRequest.setHeader("Accept", "application/json");
        patchRequest.setHeader("Authorization", "Bearer " + accessToken);

        // Cria o corpo da requisição JSON com a lista de atualizações
        JSONArray jsonBody = new JSONArray();
        // Each update becomes one object of a top-level JSON array, and an empty list sends "[]".
        // org.json drops a key whose value is null, so a null getter omits that field instead of
        // sending null.
        for (ProductStatusUpdate productStatusUpdate : productsToUpdateStatus) {
            JSONObject entity = new JSONObject();
            entity.put("productId", productStatusUpdate.getProductId());
            entity.put("externalCode", productStatusUpdate.getExternalCode());
            entity.put("status", productStatusUpdate.getStatus());
            entity.put("resources", productStatusUpdate.getResources());
            jsonBody.put(entity);
        }

        // Configura o corpo da requisição
        StringEntity requestBody = new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);
        patchRequest.setEntity(requestBody);

        // Obtendo a resposta da requisição HTTP
        HttpResponse response = httpClient.execute(patchRequest);

        //Obtendo o conteúdo da atualização dos status em json
        HttpEntity entity = response.getEntity();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity,"UTF-8");
        int httpStatusCode = response.getStatusLine().getStatusCode();

        // The batch endpoint answers 202 Accepted. Only that code counts as success, and the body
        // is printed as returned.
        if(httpStatusCode==202) {
            System.out.println("Status dos produtos atualizados com sucesso.\n"+jsonString);
        } else {
            throw new Exception("ERRO class ProductService / atualizarStatusDeProdutosItemsEOpcoesAssociados: "+jsonString.replaceAll(",","\n"));
        }
    }

    /** Método de atualizar o preço de produtos, itens e opções associados.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param productsToUpdatePreco Deverá enviar uma lista de produtos para mudar os seus preços.
     * @throws Exception Dispara a exceção se a requisição não retornar o status 202.
     */

    public void atualizarPrecoDeProdutosItemsEOpcoesAssociados(String accessToken,
                                                               String merchantId,
                                                               List<ProductPrecoUpdate> productsToUpdatePreco
    ) throws Exception {
        String endpoint = url + merchantId + "/products/price";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch patchRequest = new HttpPatch(endpoint);

        // Informando os headers do request
        patchRequest.setHeader("Accept", "application/json");
        patchRequest.setHeader("Authorization", "Bearer " + accessToken);

        // Converte a lista de objetos productsToUpdatePreco em json
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson serialises the list as-is, so field names come from ProductPrecoUpdate's getters
        // and annotations. This mapper has no JavaTimeModule, so the payload must hold no
        // java.time values.
        String json = objectMapper.writeValueAsString(productsToUpdatePreco);

        // Cria o corpo da requisição com o jSon
        StringEntity requestBody = new StringEntity(json, ContentType.APPLICATION_JSON);
        patchRequest.setEntity(requestBody);

        // Obtendo a resposta da requisição HTTP
        HttpResponse response = httpClient.execute(patchRequest);

        //Obtendo o conteúdo da resposta em json
        HttpEntity entity = response.getEntity();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity,"UTF-8");
        int httpStatusCode = response.getStatusLine().getStatusCode();

        // As with the status batch, only 202 is treated as success.
        if(httpStatusCode==202) {
            System.out.println("Preço dos produtos atualizados com sucesso.\n"+jsonString);
        } else {
            throw new Exception("ERRO class ProductService / atualizarPrecoDeProdutosItemsEOpcoesAssociados: "+jsonString.replaceAll(",","\n"));
        }

    }

    /** Método de atualizar o status de opções, itens e tamanhos de uma pizza.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param externalCode Código externo da pizza.
     * @param status Status pode ser somente AVAILABLE ou UNAVAILABLE. (não pode ser null).
     * @throws Exception Dispara a exceção se a requisição não retornar o status 202.
     */

    public void atualizarStatusOpcoesItensTamanhosPizza(String accessToken,
                                                        String merchantId,
                                                        String externalCode,
                                                        Enum status
    ) throws Exception {
        // externalCode goes into the path unencoded. It must contain only characters valid in a
        // URL path segment.
        String endpoint = url + merchantId + "/products/externalCode/" + externalCode + "/status";

        HttpClient httpClient = HttpClients.createDefault();
        HttpPatch patchRequest = new HttpPatch(endpoint);

        // Informando os headers do request
        patchRequest.setHeader("Accept", "application/json");
        patchRequest.setHeader("Authorization", "Bearer " + accessToken);

        // Cria o corpo da requisição
        JSONObject jsonBody = new JSONObject();
            jsonBody.put("status", status);

        // Configura o corpo da requisição
        StringEntity requestBody = new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);
        patchRequest.setEntity(requestBody);

        // Obtendo a resposta da requisição HTTP
        HttpResponse response = httpClient.execute(patchRequest);

        int httpStatusCode = response.getStatusLine().getStatusCode();

        // The response body is read only when the status is not 202. A successful call leaves it
        // unread.
        if(httpStatusCode==202) {
            System.out.println("Status de opções, itens e tamanhos atualizado com sucesso.");
        } else {
            //Formatação da resposta
            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
            throw new Exception("ERRO class ProductService / atualizarStatusOpcoesItensTamanhosPizza: "+responseBody.replaceAll(",","\n"));
        }


    }

    /** Método para buscar os produtos através do código externo.
     *
     * <p>Variável json não poderá ser null, mas pode ser uma string vazia para best pratices. </p>
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param externalCode Código externo.
     *
     * @return Retorna um ou mais produtos da pesquisa.
     * @throws Exception Dispara a exceção se a requisição não retornar o status 200.
     */

    public List<Product> buscarProdutosPorCodigoExterno(
            String accessToken,
            String merchantId,
            String externalCode
    ) throws Exception {

        String endpoint = url+merchantId+"/products/externalCode/"+externalCode;

        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(endpoint);

        //Informando os headers do request
        httpGet.setHeader("Accept","application/json");
        httpGet.setHeader("Authorization","Bearer "+accessToken);

        //Obtendo a resposta da requisição HTTP
        HttpResponse apiResponse = httpClient.execute(httpGet);

        //Obtendo o conteúdo da resposta em json
        HttpEntity entity = apiResponse.getEntity();
        int httpStatusCode = apiResponse.getStatusLine().getStatusCode();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity);

        // Success needs both a 200 status and a response entity. Everything else throws with the
        // body.
        if(httpStatusCode==200&&entity!=null) {
            List<Product> listaProdutos = jsonParaListaComProduct(jsonString);
            listaProdutos.forEach(s -> System.out.println(s));
            return listaProdutos;
        } else {
            throw new Exception("ERRO class ProductService / buscarProdutosPorCodigoExterno: "+jsonString.replaceAll(",","\n"));
        }
    }

    /** Método para buscar um produto através do id.
     *
     * <p>Variável json não poderá ser null, mas pode ser uma string vazia para best pratices. </p>
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param merchantId ID do merchant. (não pode ser null).
     * @param productId ID do produto.
     *
     * @return Retorna o produto da pesquisa.
     * @throws Exception Dispara a exceção se a requisição não retornar o status 200.
     */

    public Product buscarProdutosPorId(
            String accessToken,
            String merchantId,
            String productId
    ) throws Exception {

        String endpoint = url+merchantId+"/products/"+productId;

        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(endpoint);

        //Informando os headers do request
        httpGet.setHeader("Accept","application/json");
        httpGet.setHeader("Authorization","Bearer "+accessToken);

        //Obtendo a resposta da requisição HTTP
        HttpResponse apiResponse = httpClient.execute(httpGet);

        //Obtendo o conteúdo da resposta em json
        HttpEntity entity = apiResponse.getEntity();
        int httpStatusCode = apiResponse.getStatusLine().getStatusCode();

        //Formatação da resposta
        String jsonString = EntityUtils.toString(entity);

        if(httpStatusCode==200&&entity!=null) {
            Product product = jsonParaProduct(jsonString);
            System.out.println(product);
            return product;
        } else {
            throw new Exception("ERRO class ProductService / buscarProdutosPorId: "+jsonString.replaceAll(",","\n"));
        }
    }


    /** Método para converter json em ProductList.
     *
     *
     * @param json (string do jSon que deseja converter).
     * @throws Exception Dispara a exceção se não conseguir fazer a conversão.
     */

    private ProductList jsonParaProductList
    (String json) throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        // JavaTimeModule must be registered before readValue. Without it, Jackson cannot build
        // java.time fields of the model and the parse fails.
        objectMapper.registerModule(new JavaTimeModule());
        // GMT-3 is a fixed offset with no daylight saving rules. The mapper uses it for date
        // values it reads or adjusts with its context zone. Changing it in one parser and not the
        // others makes the three parsers disagree on the same timestamp.
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));
        try {
                return objectMapper.readValue(json, ProductList.class);
        } catch (Exception erro) {
            // Only the message of the Jackson error is kept. Its type and stack trace are not
            // attached to the new Exception.
            throw new Exception("ERRO class ProductService / jsonParaProductList: "+erro.getMessage());
        }
    }

    /** Método para converter json para array de Product.
     *
     *
     * @param json (string do jSon que deseja converter).
     * @throws Exception Dispara a exceção se não conseguir fazer a conversão.
     */

    private List<Product> jsonParaListaComProduct
    (String json) throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));
        try {
            // TypeReference keeps the element type that erasure would drop. Reading with
            // List.class would give a list of LinkedHashMap, not Product.
            return objectMapper.readValue(json, new TypeReference<List<Product>>() {});
        } catch (Exception erro) {
            // Same wrapping as the other parsers. A body that is a single object, not an array,
            // fails here.
            throw new Exception("ERRO class ProductService / jsonParaListaComProduct: "+erro.getMessage());
        }
    }

    /** Método para converter json para Product via jSon.
     *
     *
     * @param json (string do jSon que deseja converter).
     * @throws Exception Dispara a exceção se não conseguir fazer a conversão.
     */

    private Product jsonParaProduct
    (String json) throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT-3")));
        try {
            // A body holding an array, not one object, fails this parse.
            return objectMapper.readValue(json, Product.class);
        } catch (Exception erro) {
            throw new Exception("ERRO class ProductService / jsonParaProduct: "+erro.getMessage());
        }
    }

    /** Método para codificar imagem para base64.
     *
     *
     * @param imageFilePath (string path arquivo da imagem).
     * @throws Exception Dispara a exceção se não conseguir fazer a conversão.
     */
                private String encodeImageToBase64(String imageFilePath) throws Exception {
                    try {
                        byte[] imageBytes = Files.readAllBytes(Paths.get(imageFilePath));
                        String base64Image = Base64.getEncoder().encodeToString(imageBytes);
                        // The whole Base64 string goes to standard output, which for a large image
                        // is a very long line.
                        System.out.println(base64Image);
                        return base64Image;
                    } catch (IOException erro) {
                        // Only IOException is wrapped. Other runtime errors from the path or the
                        // encoder propagate unchanged.
                        throw new Exception("ERRO class ProductService / encodeImageToBase64: "+erro.getMessage());
                    }
                }

    /** Método para converter caminho arquivo image em string do formato da imagem.
     *
     *
     * @param imagePath (string do caminho da imagem).
     */
                public static String selecionarFormatoImagem(String imagePath) {
                    Path path = Paths.get(imagePath);
                    String fileName = path.getFileName().toString();
                    int lastIndex = fileName.lastIndexOf('.');
                    // The second condition rejects a trailing dot. "photo." and "photo" both give
                    // null, "archive.tar.gz" gives "gz", and ".png" gives "png" because index 0
                    // still has characters after it.
                    if (lastIndex != -1 && lastIndex < fileName.length() - 1) {
                        return fileName.substring(lastIndex + 1).toLowerCase();
                    }
                    return null;
                }

    /** Método para retornar a última atualização de status via pooling em loco.
     *
     *
     * @param accessToken É a chave de acesso do merchant. (não pode ser null).
     * @param urlRetorno Caminho de retorno concatenado à url base. (não pode ser null).
     * @throws Exception Dispara a exceção se não conseguir fazer a requisição.
     */
                        public void retornarAtualizacaoStatusEmLoco (
                            String accessToken,
                            String urlRetorno
                        ) throws Exception {

                            // urlRetorno is appended straight after the ".../merchants/" base. It
                            // must be relative to that base and must not start with "/", or the
                            // URL gets a double slash.
                            String endpoint = url+urlRetorno;

                            HttpClient httpClient = HttpClients.createDefault();
                            HttpGet httpGet = new HttpGet(endpoint);

                            //Informando os headers do request
                            httpGet.setHeader("Accept","application/json");
                            httpGet.setHeader("Authorization","Bearer "+accessToken);

                            //Obtendo a resposta da requisição HTTP
                            HttpResponse apiResponse = httpClient.execute(httpGet);

                            //Obtendo o conteúdo da atualização dos status em json
                            HttpEntity entity = apiResponse.getEntity();
                            int httpStatusCode = apiResponse.getStatusLine().getStatusCode();

                            //Formatação da resposta
                            String jsonString = EntityUtils.toString(entity);

                            // The body is only printed and not parsed. A non-200 status throws
                            // with its commas turned into newlines.
                            if(httpStatusCode==200&&entity!=null) {
                                System.out.println(jsonString);
                            } else {
                                throw new Exception("ERRO class ProductService / retornarAtualizacaoStatusEmLoco: "+jsonString.replaceAll(",","\n"));
                            }
                        }
}
