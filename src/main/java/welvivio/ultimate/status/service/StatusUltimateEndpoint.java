/*
 * Wraps a remote multi-store backend over HTTP. It reads a store group with its permissions, sends
 * a full set of permission flags for one store, and rebuilds a product catalog for a group's main
 * store from an event list. Every request goes through the shared HttpClient and carries a bearer
 * token read from WelvivioContext at call time. Each response is checked by validarStatus before
 * its JSON body is parsed with the shared ObjectMapper. Reading the group also stores the caller's
 * identity in MultiLojaIdentidadeCache.
 */
package welvivio.ultimate.status.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import welvivio.WelvivioContext;
import welvivio.identidade.MultiLojaIdentidade;
import welvivio.identidade.MultiLojaIdentidadeCache;
import welvivio.ultimate.status.model.MultiLojaGrupoObjeto;
import welvivio.ultimate.status.model.MultiLojaPermissoesObjeto;
import welvivio.ultimate.status.model.ProdutoCatalogo;

public class StatusUltimateEndpoint {

    /**
     * Used when no system property overrides it, and whenever the given base URL is null or blank.
     */
    private static final String DEFAULT_BASE_URL =
            "https://app.erp.example/backend-erp-welvivio";

    /**
     * One mapper is reused both to write the PUT body and to parse every response.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The 15-second connect timeout covers all requests; each request adds its own overall timeout
     * of 30 or 60 seconds.
     */
    private final HttpClient httpClient;
    private final String baseUrl;

    public StatusUltimateEndpoint() {
        this(System.getProperty("norvotor.outbox.url", DEFAULT_BASE_URL));
    }

    StatusUltimateEndpoint(String baseUrl) {
        this.baseUrl = normalizarBaseUrl(baseUrl);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    public MultiLojaGrupoObjeto buscarGrupoELojas(String idSistema) throws Exception {

        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("ID do sistema não informado.");
        }

        // Trimming before encoding makes " abc " and "abc" query the same group, and encoding
        // keeps characters such as '&' or spaces from breaking the query string.
        String caminho = "/multi-lojas/grupo?idSistema="
                + URLEncoder.encode(idSistema.trim(), StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + caminho))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );

        // Any non-2xx status throws here, so only successful bodies reach the parser.
        validarStatus(response, "consultar as permissões das lojas");

        MultiLojaGrupoObjeto grupo = objectMapper.readValue(
                response.body(),
                MultiLojaGrupoObjeto.class
        );

        // The cache is written only after a successful parse, and it is left untouched when the
        // group has no usuario.
        salvarIdentidadeAtual(grupo, idSistema.trim());
        return grupo;
    }

    /**
     * Sends the permissions of one target store as a single PUT and returns the store as the
     * server echoes it back; both the requesting id and the target store id must be non-blank.
     */
    public MultiLojaPermissoesObjeto atualizarPermissoes(
            String idSistemaSolicitante,
            MultiLojaPermissoesObjeto loja
    ) throws Exception {

        if (idSistemaSolicitante == null || idSistemaSolicitante.isBlank()) {
            throw new IllegalArgumentException("ID do sistema solicitante não informado.");
        }

        if (loja == null || loja.getIdSistema() == null || loja.getIdSistema().isBlank()) {
            throw new IllegalArgumentException("Loja que será alterada não informada.");
        }

        // Insertion order is kept, so the JSON fields go out in the order written below.
        Map<String, Object> dados = new LinkedHashMap<>();

        // Each flag below goes through permitido, so a null getter value is sent as false and
        // every key is present in the body.
        dados.put("idSistema", idSistemaSolicitante.trim());
        dados.put("idSistemaLoja", loja.getIdSistema().trim());

        // Produtos
        dados.put("produtoGet", permitido(loja.getProdutoGet()));
        dados.put("produtoPost", permitido(loja.getProdutoPost()));
        dados.put("produtoPut", permitido(loja.getProdutoPut()));

        // Pedidos e transferências
        dados.put("pedidoGet", permitido(loja.getPedidoGet()));
        dados.put("pedidoPost", permitido(loja.getPedidoPost()));
        dados.put("transfPedidoGet", permitido(loja.getTransfPedidoGet()));
        dados.put("transfPedidoPost", permitido(loja.getTransfPedidoPost()));

        // Fechamento de caixa
        dados.put("fechamentoCaixaGet", permitido(loja.getFechamentoCaixaGet()));
        dados.put("fechamentoCaixaPost", permitido(loja.getFechamentoCaixaPost()));

        // Entrada de estoque
        dados.put("obdeViaGet", permitido(loja.getObdeViaGet()));
        dados.put("obdeViaPost", permitido(loja.getObdeViaPost()));

        // Inventário
        dados.put("inventarioGet", permitido(loja.getInventarioGet()));
        dados.put("inventarioPost", permitido(loja.getInventarioPost()));

        // Clientes
        dados.put("clienteGet", permitido(loja.getClienteGet()));
        dados.put("clientePost", permitido(loja.getClientePost()));
        dados.put("clientePut", permitido(loja.getClientePut()));

        // Fornecedores
        dados.put("fornecedorGet", permitido(loja.getFornecedorGet()));
        dados.put("fornecedorPost", permitido(loja.getFornecedorPost()));
        dados.put("fornecedorPut", permitido(loja.getFornecedorPut()));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/multi-lojas/permissoes"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", bearerToken())
                .PUT(HttpRequest.BodyPublishers.ofString(
                        objectMapper.writeValueAsString(dados),
                        StandardCharsets.UTF_8
                ))
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );

        validarStatus(response, "atualizar as permissões da loja");

        return objectMapper.readValue(
                response.body(),
                MultiLojaPermissoesObjeto.class
        );
    }

    public java.util.List<ProdutoCatalogo> listarProdutosDaLojaPrincipal(
            Integer idGrupo,
            String idSistemaPrincipal
    ) throws Exception {

        if (idGrupo == null || idGrupo <= 0) {
            throw new IllegalArgumentException("Grupo Welvivio não informado.");
        }

        if (idSistemaPrincipal == null || idSistemaPrincipal.isBlank()) {
            throw new IllegalArgumentException("Loja principal do grupo não encontrada.");
        }

        String caminho = "/outbox/lista?idGrupo="
                + URLEncoder.encode(String.valueOf(idGrupo), StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + caminho))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json")
                .header("Authorization", bearerToken())
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );

        validarStatus(response, "consultar o catálogo de produtos da loja principal");

        JsonNode resposta = objectMapper.readTree(response.body());
        // ultimoEvento records the highest id seen per barcode, deletes included, separately from
        // the product kept, so an older event read later cannot bring back a deleted product.
        Map<String, ProdutoCatalogo> maisRecentes = new LinkedHashMap<>();
        Map<String, Long> ultimoEvento = new LinkedHashMap<>();

        // A body that parses but is not an array yields an immutable empty list; malformed JSON
        // has already thrown in readTree.
        if (!resposta.isArray()) {
            return java.util.List.of();
        }

        for (JsonNode evento : resposta) {
            // A missing tipoEntidade gives null, which never matches, so the event is skipped.
            if (!"tbl_produto".equalsIgnoreCase(texto(evento, "tipoEntidade"))) {
                continue;
            }

            String origem = texto(evento, "idSistemaOrigem");
            // The comparison is exact after trimming both sides; an event with no origin never
            // matches, because the trimmed main id is non-blank.
            if (!idSistemaPrincipal.trim().equals(origem == null ? null : origem.trim())) {
                continue;
            }

            JsonNode dados = evento.path("dadosEvento");
            // If dadosEvento is absent, path() gives a missing node, primeiroTexto returns null
            // and the event is skipped.
            String codigoBarra = primeiroTexto(dados, "codigoBarra", "codigobarra");

            if (codigoBarra == null || codigoBarra.isBlank()) {
                continue;
            }

            long idEvento = evento.path("idOutbox").asLong(0L);
            String codigoNormalizado = codigoBarra.trim();
            Long ultimo = ultimoEvento.get(codigoNormalizado);

            // Events may arrive in any order, so an older event never overwrites a newer one, kept
            // or deleted, for the same barcode. On equal ids the later array element wins, and
            // events with no id count as 0.
            if (ultimo != null && ultimo > idEvento) {
                continue;
            }
            // The id is recorded before the event type is checked, so a delete also raises the
            // bar: for barcode "789", id 7 EXCLUIDO followed by id 4 product leaves "789" out,
            // because 7 > 4 skips the second event.
            ultimoEvento.put(codigoNormalizado, idEvento);

            String tipoEvento = texto(evento, "tipoEvento");
            // A delete or remove event drops the barcode from the result. A non-delete event with
            // an equal or higher id for the same barcode adds it back.
            if ("EXCLUIDO".equalsIgnoreCase(tipoEvento)
                    || "REMOVIDO".equalsIgnoreCase(tipoEvento)) {
                // Removing a barcode that was never added does nothing.
                maisRecentes.remove(codigoNormalizado);
                continue;
            }

            maisRecentes.put(
                    codigoNormalizado,
                    produtoCatalogo(dados, idEvento, codigoNormalizado, origem)
            );
        }

        // Sorting ignores case, so "abc" comes before "ABD"; List.sort is stable, so codes
        // differing only in case keep their map order.
        java.util.List<ProdutoCatalogo> produtos = new java.util.ArrayList<>(maisRecentes.values());
        produtos.sort(Comparator.comparing(
                ProdutoCatalogo::codigoBarra,
                String.CASE_INSENSITIVE_ORDER
        ));
        return produtos;
    }

    /**
     * Each text field tries its listed keys in order and becomes null when none of them holds
     * non-blank text; preco goes through decimal, so bad numbers become null instead of failing
     * the whole list.
     */
    private ProdutoCatalogo produtoCatalogo(
            JsonNode dados,
            long idEvento,
            String codigoBarra,
            String origem) {

        return new ProdutoCatalogo(
                null,
                idEvento,
                codigoBarra,
                primeiroTexto(dados, "grupoProduto", "grupoproduto"),
                primeiroTexto(dados, "caracteristicaProduto", "caracteristicaproduto"),
                primeiroTexto(dados, "descricao"),
                primeiroTexto(dados, "ncm"),
                primeiroTexto(dados, "ucom", "unidadeComercial"),
                primeiroTexto(dados, "codigoFabricante", "codigofabricante"),
                primeiroTexto(dados, "fabricante"),
                decimal(dados, "preco"),
                origem
        );
    }

    /**
     * Returns the untrimmed text of the first listed field that is present, not JSON null and not
     * blank; for {"codigoBarra":" ","codigobarra":"789"} it returns "789". Object or array values
     * give empty text from asText and are therefore skipped.
     */
    private String primeiroTexto(JsonNode objeto, String... campos) {
        if (objeto == null || objeto.isMissingNode() || objeto.isNull()) {
            return null;
        }

        for (String campo : campos) {
            JsonNode valor = objeto.get(campo);
            if (valor != null && !valor.isNull()) {
                String texto = valor.asText();
                if (!texto.isBlank()) {
                    return texto;
                }
            }
        }

        return null;
    }

    private String texto(JsonNode objeto, String campo) {
        return primeiroTexto(objeto, campo);
    }

    /**
     * Accepts JSON numbers or numeric strings; "12.50" gives 12.50, while "12,50" or other
     * unparsable text gives null instead of throwing.
     */
    private BigDecimal decimal(JsonNode objeto, String campo) {
        JsonNode valor = objeto == null ? null : objeto.get(campo);
        if (valor == null || valor.isNull() || valor.asText().isBlank()) {
            return null;
        }

        try {
            return new BigDecimal(valor.asText());
        } catch (NumberFormatException ignorado) {
            return null;
        }
    }

    /**
     * The token is read on every call, so a token updated in the context is used by the next
     * request; the literal "SEM TOKEN" is treated as absent, like null or blank.
     */
    private String bearerToken() {
        String token = WelvivioContext.getTokenApi();

        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token da API Welvivio não disponível.");
        }

        return "Bearer " + token;
    }

    /**
     * 401, 403 and 404 each map to a fixed IllegalStateException message. Any other non-2xx
     * status, including a 3xx, since the client is built without a redirect policy, throws
     * RuntimeException with the operation phrase, the code and at most 300 characters of the body.
     */
    private void validarStatus(HttpResponse<String> response, String operacao) {

        int status = response.statusCode();

        if (status >= 200 && status < 300) {
            return;
        }

        if (status == 401) {
            throw new IllegalStateException(
                    "Sessão expirada. Atualize o token e tente novamente."
            );
        }

        if (status == 403) {
            throw new IllegalStateException(
                    "Esta loja não possui permissão para executar esta ação."
            );
        }

        if (status == 404) {
            throw new IllegalStateException(
                    "As informações solicitadas não foram encontradas no Welvivio."
            );
        }

        throw new RuntimeException(
                "Não foi possível " + operacao + ". HTTP " + status
                        + " Resposta: " + recorte(response.body(), 300)
        );
    }

    /**
     * Both null and FALSE yield false.
     */
    private boolean permitido(Boolean valor) {
        return Boolean.TRUE.equals(valor);
    }

    /**
     * Uses the trimmed id the caller queried with, together with the group id and the usuario's
     * name and serial.
     */
    private void salvarIdentidadeAtual(
            MultiLojaGrupoObjeto grupo,
            String idSistema
    ) {

        if (grupo == null || grupo.getUsuario() == null) {
            return;
        }

        MultiLojaPermissoesObjeto usuario = grupo.getUsuario();

        MultiLojaIdentidadeCache.salvar(new MultiLojaIdentidade(
                idSistema,
                grupo.getIdGrupo(),
                usuario.getNome(),
                usuario.getSerialLoja()
        ));
    }

    private String normalizarBaseUrl(String url) {

        if (url == null || url.isBlank()) {
            return DEFAULT_BASE_URL;
        }

        return url.endsWith("/")
                ? url.substring(0, url.length() - 1)
                : url;
    }

    /**
     * A 500-character body becomes its first 300 characters plus "...", 303 in total; a null body
     * becomes an empty string.
     */
    private String recorte(String texto, int maximo) {

        if (texto == null) {
            return "";
        }

        return texto.length() <= maximo
                ? texto
                : texto.substring(0, maximo) + "...";
    }
}
