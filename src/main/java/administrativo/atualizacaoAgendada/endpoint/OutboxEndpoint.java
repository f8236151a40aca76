/*
 * Sends sync data from this installation to a remote HTTP backend and reads outbox entries and
 * multi-store settings back from it. Each method that makes a request builds one java.net.http
 * request, adds a bearer header read from the static token on AdministrativoContext, sends it
 * blocking on a single reused HttpClient, and passes the response to validarStatus before any body
 * is parsed. The criar* methods first turn an OutboxObjeto's dadosEvento JSON into a flat, ordered
 * map through the payload* builders and the texto/inteiro/decimal readers. Because of that, bad
 * event data throws before any request is sent. The base URL is fixed at construction, and query
 * strings are built with UTF-8 URL encoding.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.objetos.MultiLojaObjeto;
import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the Welvivio backend outbox and sync routes. Every call is synchronous, sends the
 * bearer token from AdministrativoContext, and throws on any non-2xx reply. The one exception is
 * the 404 handled in buscarMultiLoja.
 */
public class OutboxEndpoint {

    /**
     * Used when the system property read by the no-argument constructor is absent, and also when
     * normalizarBaseUrl gets a null or blank value.
     */
    private static final String DEFAULT_BASE_URL = "https://app.erp-lojas.example/backend-erp-welvivio";

    /**
     * A single Gson instance serves both directions: it serializes the payload maps and parses
     * every response body.
     */
    private final Gson gson = new Gson();
    /**
     * Connection setup times out after 15 seconds, set here once. Each request also gets its own
     * 30-second timeout for the whole exchange.
     */
    private final HttpClient httpClient;
    private final String baseUrl;

    /**
     * The base URL can be overridden with a JVM system property at startup. It is read once here,
     * so changing the property later does not affect an existing instance.
     */
    public OutboxEndpoint() {
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    /**
     * Package-private so callers in the same package can point the client at another server. The
     * URL is normalized before any request path is appended to it.
     */
    OutboxEndpoint(String baseUrl) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    /**
     * Same as listarServidor(null, null): the request has no query string and asks for the full
     * list.
     */
    public List<OutboxObjeto> listarServidor() throws Exception {
        return listarServidor(null);
    }

    /**
     * A null or blank destino adds no filter. idGrupo is passed as null, so only destino can
     * narrow the list.
     */
    public List<OutboxObjeto> listarServidor(String destino) throws Exception {
        return listarServidor(destino, null);
    }

    /**
     * Returns whatever list the server sends back. A body consisting of the JSON literal null
     * gives null rather than an empty list, so callers should check for both.
     */
    public List<OutboxObjeto> listarServidor(String destino, Integer idGrupo) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(urlLista(destino, idGrupo)))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        // Blocks the calling thread until the reply arrives or the 30-second timeout expires. The
        // call can throw IOException or InterruptedException, which propagate through the throws
        // clause.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "listar outbox");

        // The anonymous TypeToken subclass keeps the generic type List<OutboxObjeto> at runtime.
        // Without it, Gson would only see a raw List and would produce maps instead of
        // OutboxObjeto instances.
        Type tipoLista = new TypeToken<List<OutboxObjeto>>() {}.getType();
        return gson.fromJson(response.body(), tipoLista);
    }

    /**
     * Fetches the entries for one system that come after a given outbox id, with ultimoIdOutbox
     * acting as a cursor. For example, idSistema A1 and cursor 42 request
     * /outbox/pendentes?idSistema=A1&ultimoIdOutbox=42. idSistema is passed directly to
     * URLEncoder, so it must be non-null.
     */
    public List<OutboxObjeto> listarPendentes(String idSistema, long ultimoIdOutbox) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(urlPendentes(idSistema, ultimoIdOutbox)))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "listar outbox pendente");

        Type tipoLista = new TypeToken<List<OutboxObjeto>>() {}.getType();
        return gson.fromJson(response.body(), tipoLista);
    }

    /**
     * Returns null when the server answers 404. The caller must treat null as "no multi-store
     * setup" and skip synchronization instead of failing.
     */
    public MultiLojaObjeto buscarMultiLoja(String idSistema) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(urlMultiLoja(idSistema)))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // The 404 check has to come before validarStatus, which would otherwise turn this expected
        // case into a RuntimeException. The log line shows the id only in masked form through
        // mascarar.
        if (response.statusCode() == 404) {
            System.out.println("[Outbox] Multi-loja nao encontrada no servidor para idSistema="
                    + mascarar(idSistema) + ". Sincronizacao sera ignorada.");
            return null;
        }
        validarStatus(response, "buscar multi-loja " + idSistema);

        return gson.fromJson(response.body(), MultiLojaObjeto.class);
    }

    /**
     * Registers a generic outbox event and returns the record the server stores, parsed from the
     * reply. The payload is not validated here, so null fields are passed on as they are.
     */
    public OutboxObjeto criarServidor(OutboxObjeto outbox) throws Exception {
        // The body is serialized before the request is built. This order also means a missing
        // token is detected only after serialization succeeds.
        String json = gson.toJson(payloadCriacao(outbox));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/outbox/criar"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "criar outbox " + outbox.getEntidadeUuid());

        return gson.fromJson(response.body(), OutboxObjeto.class);
    }

    /**
     * The payload builder runs first and throws IllegalArgumentException if dadosEvento is not a
     * JSON object or idSistemaOrigem is blank. In either case nothing is sent and the token is not
     * checked. The reply body is ignored; only its status matters.
     */
    public void criarTransferenciaPedido(OutboxObjeto outbox) throws Exception {
        String json = gson.toJson(payloadTransferenciaPedido(outbox));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-transferencia-pedidos/criar"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "criar transferencia de pedido " + outbox.getEntidadeUuid());
    }

    /**
     * Sends a cash-closing record flattened from nested resumo, demonstrativo, informado and
     * quebra objects. Like the other void senders, it only signals failure through exceptions.
     */
    public void criarFechamentoCaixa(OutboxObjeto outbox) throws Exception {
        String json = gson.toJson(payloadFechamentoCaixa(outbox));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-fechamento-caixa/criar"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "criar fechamento de caixa " + outbox.getEntidadeUuid());
    }

    /**
     * Sends an order, with formasPagamento normalized to a list and itens passed through as
     * generic maps.
     */
    public void criarPedido(OutboxObjeto outbox) throws Exception {
        String json = gson.toJson(payloadPedido(outbox));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-pedidos/criar"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "criar pedido " + outbox.getEntidadeUuid());
    }

    /**
     * Posts to the stock-entry route. The payload carries note header fields and the item list,
     * but not the raw dadosEvento.
     */
    public void criarObdeVia(OutboxObjeto outbox) throws Exception {
        String json = gson.toJson(payloadObdeVia(outbox));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-entrada-estoque/criar"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "criar entrada de estoque " + outbox.getEntidadeUuid());
    }

    /**
     * The comparison with the literal is written with "NOVO" first, so a null tipoEvento does not
     * throw; it counts as not new. Only NOVO, in any letter case, creates with POST. Every other
     * event type, null included, updates with PUT on the atualizar route.
     */
    public void criarCliente(OutboxObjeto outbox) throws Exception {
        String json = gson.toJson(payloadCliente(outbox));
        boolean novo = "NOVO".equalsIgnoreCase(outbox.getTipoEvento());
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + (novo ? "/multi-clientes/criar" : "/multi-clientes/atualizar")))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8");

        // The HTTP verb has to match the route chosen above: POST goes with criar and PUT with
        // atualizar.
        HttpRequest request = novo
                ? builder.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build()
                : builder.PUT(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "sincronizar cliente " + outbox.getEntidadeUuid());
    }

    /**
     * Same create-or-update split as criarCliente, applied to suppliers: tipoEvento NOVO, ignoring
     * case, sends POST to criar, and anything else sends PUT to atualizar.
     */
    public void criarFornecedor(OutboxObjeto outbox) throws Exception {
        String json = gson.toJson(payloadFornecedor(outbox));
        boolean novo = "NOVO".equalsIgnoreCase(outbox.getTipoEvento());
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + (novo ? "/multi-fornecedores/criar" : "/multi-fornecedores/atualizar")))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .header("Content-Type", "application/json; charset=UTF-8");

        HttpRequest request = novo
                ? builder.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build()
                : builder.PUT(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        validarStatus(response, "sincronizar fornecedor " + outbox.getEntidadeUuid());
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in the order
     * written here. idSistemaOrigem is sent twice, under its own key and as idSistema.
     */
    private Map<String, Object> payloadCriacao(OutboxObjeto outbox) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("entidadeUuid", outbox.getEntidadeUuid());
        payload.put("tipoEvento", outbox.getTipoEvento());
        payload.put("tipoEntidade", outbox.getTipoEntidade());
        payload.put("dadosEvento", outbox.getDadosEvento());
        payload.put("destinoModo", outbox.getDestinoModo());
        payload.put("destinos", outbox.getDestinos());
        payload.put("idGrupo", outbox.getIdGrupo());
        payload.put("idSistemaOrigem", outbox.getIdSistemaOrigem());
        payload.put("idSistema", outbox.getIdSistemaOrigem());
        return payload;
    }

    /**
     * dadosEventoObjeto runs before the idSistema check, so an event that is missing both reports
     * the invalid dadosEvento first. Numeric fields may arrive as JSON strings: a numeroPedido of
     * "12" becomes the Integer 12.
     */
    private Map<String, Object> payloadTransferenciaPedido(OutboxObjeto outbox) {
        JsonObject dados = dadosEventoObjeto(outbox);
        String idSistema = outbox.getIdSistemaOrigem();
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistemaOrigem e obrigatorio para transferencia de pedido");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        payload.put("numeroPedido", inteiro(dados, "numeroPedido"));
        payload.put("emissao", texto(dados, "emissao"));
        payload.put("status", inteiro(dados, "status"));
        payload.put("valorliq", decimal(dados, "valorliq"));
        payload.put("xml", texto(dados, "xml"));
        return payload;
    }

    /**
     * Missing resumo, demonstrativo, informado or quebra objects become empty objects through
     * objeto. Their fields are then sent as null instead of throwing.
     */
    private Map<String, Object> payloadFechamentoCaixa(OutboxObjeto outbox) {
        JsonObject dados = dadosEventoObjeto(outbox);
        JsonObject resumo = objeto(dados, "resumo");
        JsonObject demonstrativo = objeto(dados, "demonstrativo");
        JsonObject informado = objeto(dados, "informado");
        JsonObject quebra = objeto(dados, "quebra");

        // The idSistema check comes after the sub-objects are extracted, but it still runs before
        // any field is read. So a blank origin stops the send before a malformed number could fail
        // a conversion.
        String idSistema = outbox.getIdSistemaOrigem();
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistemaOrigem e obrigatorio para fechamento de caixa");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        payload.put("idFechamentoLocal", inteiro(dados, "idFechamentoLocal"));
        payload.put("idOperador", inteiro(dados, "idOperador"));
        payload.put("nomeOperador", texto(dados, "nomeOperador"));
        payload.put("idResponsavel", inteiro(dados, "idResponsavel"));
        payload.put("nomeResponsavel", texto(dados, "nomeResponsavel"));
        payload.put("abertura", texto(dados, "abertura"));
        payload.put("fechamento", texto(dados, "fechamento"));
        payload.put("faturamento", decimal(resumo, "faturamento"));
        payload.put("crediario", decimal(resumo, "crediario"));
        payload.put("faturamentoLiquido", decimal(resumo, "faturamentoLiquido"));
        payload.put("trocoNoCaixa", decimal(resumo, "trocoNoCaixa"));
        payload.put("recPospago", decimal(resumo, "recPospago"));
        payload.put("sangria", decimal(resumo, "sangria"));
        payload.put("totalEmCaixa", decimal(resumo, "totalEmCaixa"));
        // The three breakdown objects share the key names banco, vr, credito, debito and dinheiro.
        // They are told apart here by the prefixes d (demonstrativo), f (informado) and q
        // (quebra).
        payload.put("dBanco", decimal(demonstrativo, "banco"));
        payload.put("dVr", decimal(demonstrativo, "vr"));
        payload.put("dCredito", decimal(demonstrativo, "credito"));
        payload.put("dDebito", decimal(demonstrativo, "debito"));
        payload.put("dDinheiro", decimal(demonstrativo, "dinheiro"));
        payload.put("fBanco", decimal(informado, "banco"));
        payload.put("fVr", decimal(informado, "vr"));
        payload.put("fCredito", decimal(informado, "credito"));
        payload.put("fDebito", decimal(informado, "debito"));
        payload.put("fDinheiro", decimal(informado, "dinheiro"));
        payload.put("qBanco", decimal(quebra, "banco"));
        payload.put("qVr", decimal(quebra, "vr"));
        payload.put("qCredito", decimal(quebra, "credito"));
        payload.put("qDebito", decimal(quebra, "debito"));
        payload.put("qDinheiro", decimal(quebra, "dinheiro"));
        payload.put("ocorrencia", texto(dados, "ocorrencia"));
        // The whole original event tree is forwarded along with the flattened fields, so the
        // server receives both forms.
        payload.put("dadosEvento", outbox.getDadosEvento());
        return payload;
    }

    private Map<String, Object> payloadPedido(OutboxObjeto outbox) {
        JsonObject dados = dadosEventoObjeto(outbox);

        String idSistema = outbox.getIdSistemaOrigem();
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistemaOrigem e obrigatorio para pedido");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        payload.put("idPedidoLocal", inteiro(dados, "idPedidoLocal"));
        payload.put("numeroPedido", inteiro(dados, "numeroPedido"));
        payload.put("status", inteiro(dados, "status"));
        payload.put("emissao", texto(dados, "emissao"));
        payload.put("valorBruto", decimal(dados, "valorBruto"));
        payload.put("acrescimo", decimal(dados, "acrescimo"));
        payload.put("desconto", decimal(dados, "desconto"));
        payload.put("valorliq", decimal(dados, "valorliq"));
        payload.put("idCliente", inteiro(dados, "idCliente"));
        payload.put("nomeCliente", texto(dados, "nomeCliente"));
        payload.put("cpfCnpjCliente", texto(dados, "cpfCnpjCliente"));
        payload.put("idOperador", inteiro(dados, "idOperador"));
        payload.put("nomeOperador", texto(dados, "nomeOperador"));
        payload.put("idVendedor", inteiro(dados, "idVendedor"));
        payload.put("nomeVendedor", texto(dados, "nomeVendedor"));
        // Payment data may arrive as an array or as an object keyed by payment type.
        // formasPagamentoPedido turns both shapes into a single list form.
        payload.put("formasPagamento", formasPagamentoPedido(dados));
        // Items are converted to generic maps, so Gson turns their numeric values into Double. A
        // quantity of 3 is sent back as 3.0.
        payload.put("itens", listaMapas(dados, "itens"));
        payload.put("xml", texto(dados, "xml"));
        payload.put("dadosEvento", outbox.getDadosEvento());
        return payload;
    }

    private Map<String, Object> payloadObdeVia(OutboxObjeto outbox) {
        JsonObject dados = dadosEventoObjeto(outbox);

        String idSistema = outbox.getIdSistemaOrigem();
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistemaOrigem e obrigatorio para entrada de estoque");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        // numeroNf, serie and chnfe are read as text. A numeric numeroNf such as 123 therefore
        // becomes the string "123" and does not fail.
        payload.put("idNotafiscalLocal", inteiro(dados, "idNotafiscalLocal"));
        payload.put("numeroNf", texto(dados, "numeroNf"));
        payload.put("idFornecedor", inteiro(dados, "idFornecedor"));
        payload.put("fornecedor", texto(dados, "fornecedor"));
        payload.put("dataEmissao", texto(dados, "dataEmissao"));
        payload.put("valorNota", decimal(dados, "valorNota"));
        payload.put("serie", texto(dados, "serie"));
        payload.put("chnfe", texto(dados, "chnfe"));
        payload.put("xml", texto(dados, "xml"));
        payload.put("itens", listaMapas(dados, "itens"));
        return payload;
    }

    /**
     * Maps client registration fields one to one. The document, address and phone values stay as
     * text, while the flags atacado, consumidorFinal and contribuinte are converted to integers.
     */
    private Map<String, Object> payloadCliente(OutboxObjeto outbox) {
        JsonObject dados = dadosEventoObjeto(outbox);

        String idSistema = outbox.getIdSistemaOrigem();
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistemaOrigem e obrigatorio para cliente");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        payload.put("idClienteOrigem", inteiro(dados, "idClienteOrigem"));
        payload.put("tipoPessoa", texto(dados, "tipoPessoa"));
        payload.put("documento", texto(dados, "documento"));
        payload.put("nome", texto(dados, "nome"));
        payload.put("fantasia", texto(dados, "fantasia"));
        payload.put("nascimento", texto(dados, "nascimento"));
        payload.put("ie", texto(dados, "ie"));
        payload.put("im", texto(dados, "im"));
        payload.put("cep", texto(dados, "cep"));
        payload.put("logradouro", texto(dados, "logradouro"));
        payload.put("numero", texto(dados, "numero"));
        payload.put("complemento", texto(dados, "complemento"));
        payload.put("bairro", texto(dados, "bairro"));
        payload.put("cidade", texto(dados, "cidade"));
        payload.put("uf", texto(dados, "uf"));
        payload.put("telefone1", texto(dados, "telefone1"));
        payload.put("telefone2", texto(dados, "telefone2"));
        payload.put("email", texto(dados, "email"));
        payload.put("observacao", texto(dados, "observacao"));
        payload.put("limiteCredito", decimal(dados, "limiteCredito"));
        payload.put("atacado", inteiro(dados, "atacado"));
        payload.put("consumidorFinal", inteiro(dados, "consumidorFinal"));
        payload.put("contribuinte", inteiro(dados, "contribuinte"));
        payload.put("status", inteiro(dados, "status"));
        return payload;
    }

    /**
     * Mirrors payloadCliente but without tipoPessoa, nascimento, limiteCredito or the integer
     * flags.
     */
    private Map<String, Object> payloadFornecedor(OutboxObjeto outbox) {
        JsonObject dados = dadosEventoObjeto(outbox);

        String idSistema = outbox.getIdSistemaOrigem();
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistemaOrigem e obrigatorio para fornecedor");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("idSistema", idSistema);
        payload.put("idFornecedorOrigem", inteiro(dados, "idFornecedorOrigem"));
        payload.put("documento", texto(dados, "documento"));
        payload.put("nome", texto(dados, "nome"));
        payload.put("fantasia", texto(dados, "fantasia"));
        payload.put("ie", texto(dados, "ie"));
        payload.put("im", texto(dados, "im"));
        payload.put("cep", texto(dados, "cep"));
        payload.put("logradouro", texto(dados, "logradouro"));
        payload.put("numero", texto(dados, "numero"));
        payload.put("complemento", texto(dados, "complemento"));
        payload.put("bairro", texto(dados, "bairro"));
        payload.put("cidade", texto(dados, "cidade"));
        payload.put("uf", texto(dados, "uf"));
        payload.put("telefone1", texto(dados, "telefone1"));
        payload.put("telefone2", texto(dados, "telefone2"));
        payload.put("email", texto(dados, "email"));
        payload.put("observacao", texto(dados, "observacao"));
        payload.put("status", inteiro(dados, "status"));
        return payload;
    }

    /**
     * Returns an empty list when the field is absent, JSON null or a primitive, so the payload
     * always holds a list.
     */
    private List<Map<String, Object>> formasPagamentoPedido(JsonObject dados) {
        JsonElement formas = dados.get("formasPagamento");
        if (formas == null || formas.isJsonNull()) {
            return List.of();
        }
        if (formas.isJsonArray()) {
            return listaMapas(formas.getAsJsonArray());
        }
        if (!formas.isJsonObject()) {
            return List.of();
        }

        // Objeto { tipo: valor | [parcelas] } vira uma lista de itens com "tipo"
        JsonObject objeto = formas.getAsJsonObject();
        // Example: {"dinheiro": 50.00, "credito": [ ... ]} becomes [{tipo: dinheiro, valor:
        // 50.00}, {tipo: credito, parcelas: [ ... ]}], with one entry per key in the object's
        // order.
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : objeto.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tipo", entry.getKey());
            // An array value is kept as installment data under parcelas, and its numbers become
            // Double after the Gson conversion.
            if (entry.getValue() != null && entry.getValue().isJsonArray()) {
                item.put("parcelas", gson.fromJson(entry.getValue(), Object.class));
            } else if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                item.put("valor", null);
            } else {
                // A scalar value becomes a BigDecimal, so a string such as "50.00" is also
                // accepted. A nested object here makes the conversion throw.
                item.put("valor", entry.getValue().getAsBigDecimal());
            }
            lista.add(item);
        }
        return lista;
    }

    /**
     * Any value that is not an array, including an object or a string, quietly becomes an empty
     * list. The server then receives [] rather than an error.
     */
    private List<Map<String, Object>> listaMapas(JsonObject dados, String campo) {
        JsonElement valor = dados.get(campo);
        if (valor == null || valor.isJsonNull() || !valor.isJsonArray()) {
            return List.of();
        }
        return listaMapas(valor.getAsJsonArray());
    }

    /**
     * Each array element has to be a JSON object for the conversion to Map to succeed. Values
     * inside the maps use Gson's default Object mapping, so numbers come out as Double.
     */
    private List<Map<String, Object>> listaMapas(JsonArray array) {
        Type tipoLista = new TypeToken<List<Map<String, Object>>>() {}.getType();
        return gson.fromJson(array, tipoLista);
    }

    /**
     * Every typed payload builder starts here. An event whose data is missing or is not a JSON
     * object is rejected before any field is read.
     */
    private JsonObject dadosEventoObjeto(OutboxObjeto outbox) {
        JsonElement dados = outbox.getDadosEvento();
        if (dados == null || !dados.isJsonObject()) {
            throw new IllegalArgumentException("dadosEvento invalido para outbox");
        }
        return dados.getAsJsonObject();
    }

    /**
     * Returning an empty object instead of null lets the callers read fields from it without null
     * checks; each lookup then yields null.
     */
    private JsonObject objeto(JsonObject dados, String campo) {
        JsonElement valor = dados.get(campo);
        if (valor == null || valor.isJsonNull() || !valor.isJsonObject()) {
            return new JsonObject();
        }
        return valor.getAsJsonObject();
    }

    /**
     * A number is returned as its text, so 123 gives "123". An object or array value throws.
     */
    private String texto(JsonObject dados, String campo) {
        JsonElement valor = dados.get(campo);
        return valor == null || valor.isJsonNull() ? null : valor.getAsString();
    }

    /**
     * A numeric string is parsed, so "7" gives 7. Text that is not a number throws, which stops
     * the whole send.
     */
    private Integer inteiro(JsonObject dados, String campo) {
        JsonElement valor = dados.get(campo);
        return valor == null || valor.isJsonNull() ? null : valor.getAsInt();
    }

    /**
     * The value's scale is kept, so "10.50" stays 10.50 and is not rounded.
     */
    private BigDecimal decimal(JsonObject dados, String campo) {
        JsonElement valor = dados.get(campo);
        return valor == null || valor.isJsonNull() ? null : valor.getAsBigDecimal();
    }

    /**
     * Only statuses 200 through 299 pass. Anything else becomes a RuntimeException that holds the
     * action label and up to 300 characters of the response body.
     */
    private void validarStatus(HttpResponse<String> response, String acao) {
        int statusCode = response.statusCode();
        if (statusCode < 200 || statusCode >= 300) {
            throw new RuntimeException("Erro ao " + acao + ". HTTP " + statusCode
                    + " Body: " + recorte(response.body(), 300));
        }
    }

    /**
     * The static token is read on every call, so a token replaced elsewhere takes effect on the
     * next request. The marker value SEM TOKEN is treated the same as an absent token.
     */
    private String bearerToken() {
        String token = AdministrativoContext.token;
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio nao disponivel.");
        }
        return "Bearer " + token;
    }

    private String normalizarBaseUrl(String url) {
        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Parameters are added in a fixed order, destino first and then idGrupo. Example: destino
     * "loja 2" with idGrupo 7 gives /outbox/lista?destino=loja+2&idGrupo=7, because URLEncoder
     * turns a space into a plus sign.
     */
    private String urlLista(String destino, Integer idGrupo) {
        Map<String, String> parametros = new LinkedHashMap<>();
        if (destino != null && !destino.isBlank()) {
            parametros.put("destino", destino);
        }
        if (idGrupo != null) {
            parametros.put("idGrupo", String.valueOf(idGrupo));
        }

        // Without filters the bare path is returned, so no dangling "?" is left on the URL.
        if (parametros.isEmpty()) {
            return baseUrl + "/outbox/lista";
        }

        StringBuilder url = new StringBuilder(baseUrl).append("/outbox/lista?");
        boolean primeiro = true;
        for (Map.Entry<String, String> parametro : parametros.entrySet()) {
            // An ampersand goes before every parameter except the first.
            if (!primeiro) {
                url.append('&');
            }

            url.append(URLEncoder.encode(parametro.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(parametro.getValue(), StandardCharsets.UTF_8));
            primeiro = false;
        }
        return url.toString();
    }

    /**
     * The id is URL-encoded so that characters such as spaces or "&" cannot break the query
     * string.
     */
    private String urlMultiLoja(String idSistema) {
        return baseUrl + "/multi-lojas/buscar?idSistema="
                + URLEncoder.encode(idSistema, StandardCharsets.UTF_8);
    }

    /**
     * The cursor goes through the same encoder as the id, although a long value only contains
     * digits and an optional minus sign.
     */
    private String urlPendentes(String idSistema, long ultimoIdOutbox) {
        return baseUrl + "/outbox/pendentes?idSistema="
                + URLEncoder.encode(idSistema, StandardCharsets.UTF_8)
                + "&ultimoIdOutbox="
                + URLEncoder.encode(String.valueOf(ultimoIdOutbox), StandardCharsets.UTF_8);
    }

    /**
     * Shortens text for error messages: a 500-character body becomes its first 300 characters
     * followed by "...". A null body stays null.
     */
    private static String recorte(String texto, int max) {
        if (texto == null) {
            return null;
        }
        return texto.length() <= max ? texto : texto.substring(0, max) + "...";
    }

    /**
     * Keeps only the last four characters: "ABCDEFGH" becomes "****EFGH". Values of four
     * characters or fewer are fully hidden as "****", and null or blank values print as "vazio".
     */
    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        return "****" + valor.substring(valor.length() - 4);
    }
}
