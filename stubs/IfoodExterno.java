/*
 * STAND-IN (not part of the program): the iFood merchant API, in memory, under /ifood (setting
 * ifood.api.url). It answers what the program sends and keeps what it was sent:
 * - authentication/v1.0/oauth/userCode: a user code and verifier; the approval page
 *   /ifood/autorizar?userCode=X (the verificationUrlComplete) shows the 9-character authorization
 *   code; oauth/token trades that code and its verifier (or a refresh token) for an access token;
 * - merchant/v1.0/merchants (GET with a token; POST adds a merchant, for a try), .../{id}/status
 *   (connected while its events are polled, open within its hours);
 * - catalog/v1.0/merchants/{id}/catalogs: the catalog made with each merchant;
 * - order/v1.0/orders (POST adds an order, for a try or test; it raises a PLACED event),
 *   orders/{id} (details), orders/{id}/confirm|startPreparation|readyToPickup|dispatch|
 *   requestCancellation|acceptCancellation|denyCancellation|cancellationReasons, and for a try
 *   orders/{id}/conclude (the platform's CONCLUDED);
 * - order/v1.0/events:polling returns the events not yet acknowledged; events/acknowledgment
 *   acknowledges them.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class IfoodExterno {

    private static final SecureRandom ALEATORIO = new SecureRandom();
    /** Order action -> event code and full code. */
    private static final Map<String, String[]> ACOES = Map.of(
            "confirm", new String[]{"CFM", "CONFIRMED"},
            "startPreparation", new String[]{"PRS", "PREPARATION_STARTED"},
            "readyToPickup", new String[]{"RTP", "READY_TO_PICKUP"},
            "dispatch", new String[]{"DSP", "DISPATCHED"},
            "requestCancellation", new String[]{"CAN", "CANCELLED"},
            "acceptCancellation", new String[]{"CAN", "CANCELLED"},
            "denyCancellation", new String[]{"CARD", "CONSUMER_CANCELLATION_DENIED"},
            "conclude", new String[]{"CON", "CONCLUDED"});
    private static final List<Map<String, Object>> MOTIVOS_CANCELAMENTO = List.of(
            JsonExterno.mapa("cancelCodeId", "501", "description", "PROBLEMAS DE SISTEMA"),
            JsonExterno.mapa("cancelCodeId", "503", "description", "ITEM INDISPONIVEL"),
            JsonExterno.mapa("cancelCodeId", "506", "description", "ESTABELECIMENTO FECHADO"));

    /** userCode -> {verifier, authorizationCode, aprovado}. */
    private final Map<String, Map<String, Object>> codigos = new ConcurrentHashMap<>();
    private final Set<String> acessos = ConcurrentHashMap.newKeySet();
    private final Set<String> renovacoes = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> lojas = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> pedidos = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> eventos = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Set<String> reconhecidos = ConcurrentHashMap.newKeySet();
    /** Merchant id -> time its events were last polled. */
    private final Map<String, Long> ultimaConsulta = new ConcurrentHashMap<>();
    private long ultimoInstante;

    void atender(HttpExchange troca, String metodo, String caminho, Map<String, String> consulta, String texto)
            throws IOException {
        if (caminho.equals("/authentication/v1.0/oauth/userCode")) {
            String userCode = codigo(4) + "-" + codigo(4);
            String verificador = UUID.randomUUID().toString().replace("-", "") + codigo(12);
            codigos.put(userCode, new ConcurrentHashMap<>(JsonExterno.mapa("verificador", verificador,
                    "codigo", codigo(9), "aprovado", false)));
            String url = "http://" + troca.getRequestHeaders().getFirst("Host") + "/ifood/autorizar";
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("userCode", userCode,
                    "authorizationCodeVerifier", verificador, "verificationUrl", url,
                    "verificationUrlComplete", url + "?userCode=" + userCode, "expiresIn", 600)));
        } else if (caminho.equals("/autorizar")) {
            Map<String, Object> pedido = codigos.get(consulta.getOrDefault("userCode", ""));
            if (pedido == null) {
                ServidorExterno.responder(troca, 404, "{\"erro\":\"codigo de usuario desconhecido\"}");
                return;
            }
            pedido.put("aprovado", true);
            troca.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ServidorExterno.responder(troca, 200, ("<html><body><p>Acesso aprovado. Codigo de autorizacao: <b>"
                    + pedido.get("codigo") + "</b></p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (caminho.equals("/authentication/v1.0/oauth/token")) {
            token(troca, formulario(texto));
        } else if (metodo.equals("POST") && caminho.equals("/merchant/v1.0/merchants")) {
            Map<String, Object> loja = JsonExterno.objeto(texto);
            loja.putIfAbsent("id", UUID.randomUUID().toString());
            loja.put("catalogo", UUID.randomUUID().toString());
            lojas.add(loja);
            ServidorExterno.responder(troca, 201, JsonExterno.escrever(semCatalogo(loja)));
        } else if (metodo.equals("POST") && caminho.equals("/order/v1.0/orders")) {
            novoPedido(troca, texto);
        } else if (!acessos.contains(ServidorExterno.bearer(troca))) {
            ServidorExterno.responder(troca, 401, "{\"message\":\"token invalido\"}");
        } else if (caminho.equals("/merchant/v1.0/merchants")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(lojas.stream().map(this::semCatalogo).toList()));
        } else if (caminho.startsWith("/merchant/v1.0/merchants/")) {
            String[] partes = caminho.substring("/merchant/v1.0/merchants/".length()).split("/");
            Map<String, Object> loja = loja(partes[0]);
            if (loja == null || partes.length < 2 || !partes[1].equals("status")
                    || partes.length > 2 && !partes[2].equals("DELIVERY")) {
                ServidorExterno.responder(troca, 404, "{\"message\":\"nao encontrado\"}");
                return;
            }
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(List.of(status(loja))));
        } else if (caminho.startsWith("/catalog/v1.0/merchants/") && caminho.endsWith("/catalogs")) {
            Map<String, Object> loja = loja(caminho.split("/")[4]);
            ServidorExterno.responder(troca, loja == null ? 404 : 200, loja == null ? "[]" : JsonExterno.escrever(List.of(
                    JsonExterno.mapa("catalogId", loja.get("catalogo"), "context", List.of("DEFAULT"),
                            "status", "AVAILABLE"))));
        } else if (caminho.equals("/order/v1.0/events:polling")) {
            List<String> minhas = consultaMultipla(troca.getRequestURI().getRawQuery());
            minhas.forEach(id -> ultimaConsulta.put(id, System.currentTimeMillis()));
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(eventos.stream()
                    .filter(e -> !reconhecidos.contains(e.get("id")))
                    .filter(e -> minhas.isEmpty() || minhas.contains(e.get("merchantId"))).toList()));
        } else if (caminho.equals("/order/v1.0/events/acknowledgment")) {
            for (Object item : (List<?>) JsonExterno.ler(texto)) {
                reconhecidos.add((String) ((Map<?, ?>) item).get("id"));
            }
            ServidorExterno.responder(troca, 202, "");
        } else if (caminho.startsWith("/order/v1.0/orders/")) {
            pedido(troca, metodo, caminho.substring("/order/v1.0/orders/".length()).split("/"));
        } else {
            ServidorExterno.responder(troca, 404, "");
        }
    }

    private void token(HttpExchange troca, Map<String, String> form) throws IOException {
        String codigo = form.getOrDefault("authorizationCode", "");
        // An authorization code is traded once, with the verifier of its user code.
        boolean valido = "refresh_token".equals(form.get("grantType"))
                ? renovacoes.remove(form.getOrDefault("refreshToken", ""))
                : codigos.values().removeIf(c -> Boolean.TRUE.equals(c.get("aprovado")) && c.get("codigo").equals(codigo)
                        && c.get("verificador").equals(form.get("authorizationCodeVerifier")));
        if (!valido) {
            ServidorExterno.responder(troca, 401, "{\"message\":\"codigo de autorizacao ou refresh token invalido\"}");
            return;
        }
        String acesso = UUID.randomUUID() + "." + codigo(20);
        String renovacao = UUID.randomUUID().toString();
        acessos.add(acesso);
        renovacoes.add(renovacao);
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("accessToken", acesso,
                "refreshToken", renovacao, "type", "bearer", "expiresIn", 21600)));
    }

    private void novoPedido(HttpExchange troca, String texto) throws IOException {
        Map<String, Object> pedido = JsonExterno.objeto(texto);
        Object lojaPedido = pedido.get("merchant");
        Map<String, Object> loja = lojaPedido instanceof Map<?, ?> m ? loja((String) m.get("id"))
                : lojas.isEmpty() ? null : lojas.get(0);
        if (loja == null) {
            ServidorExterno.responder(troca, 400, "{\"message\":\"pedido sem loja cadastrada\"}");
            return;
        }
        pedido.putIfAbsent("id", UUID.randomUUID().toString());
        pedido.putIfAbsent("displayId", String.valueOf(1000 + ALEATORIO.nextInt(9000)));
        pedido.putIfAbsent("createdAt", Instant.now().toString());
        pedido.putIfAbsent("preparationStartDateTime", LocalDateTime.now().withNano(0).toString());
        pedido.putIfAbsent("salesChannel", "IFOOD");
        pedido.put("merchant", JsonExterno.mapa("id", loja.get("id"), "name", loja.get("name")));
        pedidos.put((String) pedido.get("id"), pedido);
        evento(pedido, "PLC", "PLACED");
        ServidorExterno.responder(troca, 201, JsonExterno.escrever(pedido));
    }

    private void pedido(HttpExchange troca, String metodo, String[] partes) throws IOException {
        Map<String, Object> pedido = pedidos.get(partes[0]);
        if (pedido == null) {
            ServidorExterno.responder(troca, 404, "{\"message\":\"pedido nao encontrado\"}");
        } else if (partes.length == 1) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(pedido));
        } else if (partes[1].equals("cancellationReasons")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(MOTIVOS_CANCELAMENTO));
        } else if (metodo.equals("POST") && ACOES.containsKey(partes[1])) {
            String[] codigo = ACOES.get(partes[1]);
            if ("CANCELLED".equals(pedido.get("situacao")) || "CONCLUDED".equals(pedido.get("situacao"))) {
                ServidorExterno.responder(troca, 409, "{\"message\":\"pedido ja encerrado\"}");
                return;
            }
            pedido.put("situacao", codigo[1]);
            evento(pedido, codigo[0], codigo[1]);
            ServidorExterno.responder(troca, 202, "");
        } else {
            ServidorExterno.responder(troca, 404, "");
        }
    }

    private synchronized void evento(Map<String, Object> pedido, String codigo, String completo) {
        // Each event of an order is later than the one before, so "newest" is never a tie.
        ultimoInstante = Math.max(System.currentTimeMillis(), ultimoInstante + 1);
        eventos.add(JsonExterno.mapa("id", UUID.randomUUID().toString(), "code", codigo, "fullCode", completo,
                "orderId", pedido.get("id"), "merchantId", ((Map<?, ?>) pedido.get("merchant")).get("id"),
                "createdAt", Instant.ofEpochMilli(ultimoInstante).toString()));
    }

    /**
     * Status of the delivery operation: connected while the merchant's events were polled in the
     * last minute, open within its hours (abertura/fechamento, default 08:00-22:00) unless closed.
     */
    private Map<String, Object> status(Map<String, Object> loja) {
        Long consulta = ultimaConsulta.get(loja.get("id"));
        boolean conectada = consulta != null && System.currentTimeMillis() - consulta < 60_000;
        LocalTime abertura = LocalTime.parse((String) loja.getOrDefault("abertura", "08:00"));
        LocalTime fechamento = LocalTime.parse((String) loja.getOrDefault("fechamento", "22:00"));
        LocalTime agora = LocalTime.now(ZoneId.of("America/Sao_Paulo"));
        boolean noHorario = !agora.isBefore(abertura) && agora.isBefore(fechamento);
        boolean aberta = conectada && noHorario && !Boolean.FALSE.equals(loja.get("aberta"));
        String horario = "Horario de funcionamento: " + abertura + " as " + fechamento;
        return JsonExterno.mapa("operation", "DELIVERY", "salesChannel", "IFOOD", "available", aberta,
                "state", aberta ? "OK" : "CLOSED",
                "message", JsonExterno.mapa("title", aberta ? "Loja aberta" : "Loja fechada", "subtitle", horario),
                "validations", List.of(
                        JsonExterno.mapa("id", "is-connected", "state", conectada ? "OK" : "CLOSED", "message",
                                JsonExterno.mapa("title", conectada ? "Conectada" : "Sem conexao com o sistema",
                                        "subtitle", "")),
                        JsonExterno.mapa("id", "opening-hours", "state", noHorario ? "OK" : "CLOSED", "message",
                                JsonExterno.mapa("title", noHorario ? "Dentro do horario" : "Fora do horario",
                                        "subtitle", horario))));
    }

    private Map<String, Object> loja(String id) {
        return lojas.stream().filter(l -> l.get("id").equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> semCatalogo(Map<String, Object> loja) {
        Map<String, Object> copia = new java.util.LinkedHashMap<>(loja);
        copia.remove("catalogo");
        return copia;
    }

    private static Map<String, String> formulario(String texto) {
        return ServidorExterno.consulta(texto);
    }

    /** Values of the repeated x-polling-merchants query parameter. */
    private static List<String> consultaMultipla(String bruta) {
        List<String> valores = new ArrayList<>();
        for (String par : bruta == null ? new String[0] : bruta.split("&")) {
            if (par.startsWith("x-polling-merchants=")) {
                valores.add(URLDecoder.decode(par.substring(par.indexOf('=') + 1), StandardCharsets.UTF_8));
            }
        }
        return valores;
    }

    private static String codigo(int tamanho) {
        String letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tamanho; i++) {
            s.append(letras.charAt(ALEATORIO.nextInt(letras.length())));
        }
        return s.toString();
    }
}
