/*
 * STAND-IN (not part of the program): the multi-store (Welvivio) API, in memory, under
 * /backend-erp-welvivio (setting norvotor.outbox.url). ServidorExterno checks the sign-in token
 * first; the store that acts is the one the token names, and an idSistema sent in the query or body
 * must be that store.
 * - The program has no call that registers a store: a try's own call does, as the maker's back
 *   office would: POST /substituto/multi-lojas/ID?grupo=NOME&nome=LOJA. The group is made with the
 *   first store, which is its principal; every permission of a new store is on.
 * - multi-lojas/buscar?idSistema=X: the store with its group (404 if not registered);
 *   multi-lojas/grupo?idSistema=X: {idGrupo, nomeGrupo, grupoAtivo, usuario, lojas[]};
 *   PUT multi-lojas/permissoes: the principal store sets the flags of a store of its group.
 * - outbox/criar keeps the event with idOutbox, criadoEm and the sender's group;
 *   outbox/pendentes?idSistema=X&ultimoIdOutbox=N: the events after N from the other stores of X's
 *   group, sent to all or naming X; outbox/lista?idGrupo=G[&destino=X]: the events of the group.
 * - multi-pedidos, multi-fechamento-caixa, multi-transferencia-pedidos, multi-entrada-estoque,
 *   multi-clientes, multi-fornecedores (criar, atualizar) and multi-inventarios/sincronizar keep
 *   one record per store and local id, with a central id and the store's and group's names;
 *   COLECAO/listar gives the group's records (transfers: those of the other stores) filtered by the
 *   query (dataInicial/dataFinal on the record's date, other fields by value) and paged (pagina,
 *   limite); COLECAO/{id} one record; PATCH multi-transferencia-pedidos/{id}/status?status=N.
 *   Sending needs the store's ...Post flag (...Put to update), reading or marking its ...Get flag,
 *   else 403.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the multi-store, outbox and per-store record endpoints from maps held in this object,
 * with each entry point synchronized on it. A store must first be added through registrar, because
 * atender answers 404 for any store it does not hold. Records and events then go through outbox or
 * registro, which share the sequencia counter for new ids.
 */
final class MultilojaExterno {

    private static final List<String> PERMISSOES = List.of("produtoGet", "produtoPost", "produtoPut",
            "pedidoGet", "pedidoPost", "transfPedidoGet", "transfPedidoPost", "fechamentoCaixaGet",
            "fechamentoCaixaPost", "obdeViaGet", "obdeViaPost", "inventarioGet", "inventarioPost", "clienteGet",
            "clientePost", "clientePut", "fornecedorGet", "fornecedorPost", "fornecedorPut");
    private static final String TRANSFERENCIAS = "multi-transferencia-pedidos";
    /** Collection -> {permission, central id, local id, date field}. */
    private static final Map<String, String[]> COLECOES = Map.of(
            "multi-pedidos", new String[]{"pedido", "idMultiPedido", "idPedidoLocal", "emissao"},
            "multi-fechamento-caixa", new String[]{"fechamentoCaixa", "idFechamentoCaixa", "idFechamentoLocal", "fechamento"},
            TRANSFERENCIAS, new String[]{"transfPedido", "idTransfPedido", null, "emissao"},
            "multi-entrada-estoque", new String[]{"obdeVia", "idEntradaEstoque", "idNotafiscalLocal", "dataEmissao"},
            "multi-clientes", new String[]{"cliente", "idMultiCliente", "idClienteOrigem", "criadoEm"},
            "multi-fornecedores", new String[]{"fornecedor", "idMultiFornecedor", "idFornecedorOrigem", "criadoEm"},
            "multi-inventarios", new String[]{"inventario", "idMultiInventario", "idProdutoLocal", "alteradoEm"});
    /** Query name -> record field, where they differ. */
    private static final Map<String, String> CAMPOS = Map.of("idSistemaLoja", "idSistema", "cliente", "nomeCliente",
            "vendedor", "nomeVendedor", "operador", "nomeOperador");

    private final Map<Integer, Map<String, Object>> grupos = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> lojas = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> registros = new LinkedHashMap<>();
    private long sequencia;

    /** A try's own call: the store ID joins (or makes) the group named in the query. */
    synchronized void registrar(HttpExchange troca, String idSistema, Map<String, String> consulta) throws IOException {
        if (!lojas.containsKey(idSistema)) {
            String nomeGrupo = consulta.getOrDefault("grupo", "Grupo");
            Map<String, Object> grupo = grupos.values().stream().filter(g -> nomeGrupo.equals(g.get("nomeGrupo")))
                    .findFirst().orElse(null);
            if (grupo == null) {
                grupo = JsonExterno.mapa("idGrupo", grupos.size() + 1, "nomeGrupo", nomeGrupo, "grupoAtivo", true);
                grupos.put(grupos.size() + 1, grupo);
            }
            Object idGrupo = grupo.get("idGrupo");
            int serial = (int) lojas.values().stream().filter(l -> idGrupo.equals(l.get("idGrupo"))).count() + 1;
            Map<String, Object> loja = JsonExterno.mapa("idLoja", lojas.size() + 1, "idGrupo", idGrupo,
                    "idSistema", idSistema, "nome", consulta.getOrDefault("nome", "Loja " + serial), "serialLoja", serial,
                    "principal", serial == 1, "podeCriar", true, "podeReceber", true, "podeAtualizar", true);
            PERMISSOES.forEach(p -> loja.put(p, true));
            lojas.put(idSistema, loja);
        }
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(buscar(lojas.get(idSistema))));
    }

    @SuppressWarnings("unchecked")
    synchronized void atender(HttpExchange troca, String metodo, String recurso, Map<String, String> consulta,
            String texto) throws IOException {
        String solicitante = ServidorExterno.idDoToken(troca);
        Object lido = texto.isBlank() ? Map.of() : JsonExterno.ler(texto);
        Map<String, Object> corpo = lido instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        String informado = consulta.containsKey("idSistema") ? consulta.get("idSistema") : (String) corpo.get("idSistema");
        if (informado != null && !informado.trim().equals(solicitante)) {
            ServidorExterno.responder(troca, 403, "{\"erro\":\"idSistema diferente do token\"}");
            return;
        }
        Map<String, Object> loja = lojas.get(solicitante);
        if (loja == null) {
            ServidorExterno.responder(troca, 404, "{\"erro\":\"loja nao cadastrada\"}");
            return;
        }
        Object idGrupo = loja.get("idGrupo");
        String[] partes = recurso.split("/");
        String colecao = partes[0];
        String operacao = partes.length > 1 ? partes[1] : "";
        if (recurso.equals("multi-lojas/buscar")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(buscar(loja)));
        } else if (recurso.equals("multi-lojas/grupo")) {
            Map<String, Object> grupo = new LinkedHashMap<>(grupos.get((Integer) idGrupo));
            grupo.put("usuario", permissoes(loja));
            grupo.put("lojas", lojas.values().stream().filter(l -> idGrupo.equals(l.get("idGrupo")))
                    .map(MultilojaExterno::permissoes).toList());
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(grupo));
        } else if (recurso.equals("multi-lojas/permissoes") && metodo.equals("PUT")) {
            Map<String, Object> alvo = lojas.get(String.valueOf(corpo.get("idSistemaLoja")));
            if (!Boolean.TRUE.equals(loja.get("principal"))) {
                ServidorExterno.responder(troca, 403, "{\"erro\":\"somente a loja principal altera permissoes\"}");
            } else if (alvo == null || !idGrupo.equals(alvo.get("idGrupo"))) {
                ServidorExterno.responder(troca, 404, "{\"erro\":\"loja nao encontrada no grupo\"}");
            } else {
                PERMISSOES.forEach(p -> alvo.put(p, Boolean.TRUE.equals(corpo.get(p))));
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(permissoes(alvo)));
            }
        } else if (colecao.equals("outbox")) {
            outbox(troca, metodo, operacao, consulta, corpo, loja);
        } else if (COLECOES.containsKey(colecao)) {
            registro(troca, metodo, colecao, operacao, partes, consulta, lido, loja);
        } else {
            ServidorExterno.responder(troca, 404, "");
        }
    }

    private void outbox(HttpExchange troca, String metodo, String operacao, Map<String, String> consulta,
            Map<String, Object> corpo, Map<String, Object> loja) throws IOException {
        String id = (String) loja.get("idSistema");
        Object idGrupo = loja.get("idGrupo");
        List<Map<String, Object>> eventos = lista("outbox");
        if (!metodo.equals("GET")) {
            Map<String, Object> evento = JsonExterno.mapa("idOutbox", ++sequencia, "criadoEm",
                    LocalDateTime.now().toString());
            evento.putAll(corpo);
            evento.put("idGrupo", idGrupo);
            evento.putIfAbsent("idSistemaOrigem", id);
            eventos.add(evento);
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(evento));
            return;
        }
        List<Map<String, Object>> achados = new ArrayList<>();
        if (operacao.equals("pendentes")) {
            long ultimo = Long.parseLong(consulta.getOrDefault("ultimoIdOutbox", "0"));
            for (Map<String, Object> e : eventos) {
                if (((Number) e.get("idOutbox")).longValue() > ultimo && idGrupo.equals(e.get("idGrupo"))
                        && !id.equals(e.get("idSistemaOrigem")) && destinado(e, id)) {
                    achados.add(e);
                }
            }
        } else if (!String.valueOf(idGrupo).equals(consulta.get("idGrupo"))) {
            ServidorExterno.responder(troca, 403, "{\"erro\":\"grupo de outra loja\"}");
            return;
        } else {
            String destino = consulta.get("destino");
            eventos.stream().filter(e -> idGrupo.equals(e.get("idGrupo")) && (destino == null || destinado(e, destino)))
                    .forEach(achados::add);
        }
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(achados));
    }

    private static boolean destinado(Map<String, Object> evento, String id) {
        return !(evento.get("destinos") instanceof List<?> destinos) || destinos.isEmpty() || destinos.contains(id);
    }

    @SuppressWarnings("unchecked")
    private void registro(HttpExchange troca, String metodo, String colecao, String operacao, String[] partes,
            Map<String, String> consulta, Object lido, Map<String, Object> loja) throws IOException {
        String[] definicao = COLECOES.get(colecao);
        String permissao = definicao[0] + (metodo.equals("GET") || metodo.equals("PATCH") ? "Get" : operacao.equals("atualizar") ? "Put" : "Post");
        if (!Boolean.TRUE.equals(loja.get(permissao))) {
            ServidorExterno.responder(troca, 403, "{\"erro\":\"loja sem a permissao " + permissao + "\"}");
            return;
        }
        String id = (String) loja.get("idSistema");
        Object idGrupo = loja.get("idGrupo");
        List<Map<String, Object>> colecaoRegistros = lista(colecao);
        if (!metodo.equals("GET") && !metodo.equals("PATCH")) {
            Map<String, Object> corpo = (Map<String, Object>) lido;
            List<Map<String, Object>> itens = corpo.get("itens") instanceof List<?> l && colecao.equals("multi-inventarios")
                    ? (List<Map<String, Object>>) l : List.of(corpo);
            Map<String, Object> grupo = grupos.get((Integer) idGrupo);
            Map<String, Object> gravado = null;
            for (Map<String, Object> item : itens) {
                gravado = new LinkedHashMap<>(item);
                gravado.putAll(JsonExterno.mapa("idSistema", id, "idGrupo", idGrupo, "nomeGrupo", grupo.get("nomeGrupo"),
                        "nomeLoja", loja.get("nome"), "serialLoja", loja.get("serialLoja")));
                if (!colecao.equals(TRANSFERENCIAS)) {
                    gravado.putIfAbsent("criadoEm", LocalDateTime.now().toString());
                }
                Object local = definicao[2] == null ? null : item.get(definicao[2]);
                Map<String, Object> anterior = colecaoRegistros.stream().filter(r -> local != null
                        && id.equals(r.get("idSistema")) && local.equals(r.get(definicao[2]))).findFirst().orElse(null);
                gravado.put(definicao[1], anterior == null ? ++sequencia : anterior.get(definicao[1]));
                colecaoRegistros.remove(anterior);
                if (!Boolean.TRUE.equals(item.get("excluido"))) {
                    colecaoRegistros.add(gravado);
                }
            }
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(gravado == null ? Map.of() : gravado));
            return;
        }
        List<Map<String, Object>> achados = new ArrayList<>();
        for (Map<String, Object> r : colecaoRegistros) {
            if (idGrupo.equals(r.get("idGrupo")) && (!operacao.equals("listar")
                    ? operacao.equals(String.valueOf(r.get(definicao[1])))
                    : atende(r, consulta, definicao[3]) && !(colecao.equals(TRANSFERENCIAS) && id.equals(r.get("idSistema"))))) {
                achados.add(r);
            }
        }
        if (!operacao.equals("listar")) {
            if (achados.isEmpty()) {
                ServidorExterno.responder(troca, 404, "{\"erro\":\"registro nao encontrado\"}");
                return;
            }
            if (metodo.equals("PATCH") && partes.length > 2 && partes[2].equals("status")) {
                achados.get(0).put("status", Integer.parseInt(consulta.getOrDefault("status", "")));
            }
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(achados.get(0)));
            return;
        }
        int limite = Integer.parseInt(consulta.getOrDefault("limite", String.valueOf(Math.max(achados.size(), 1))));
        int inicio = Math.min(achados.size(), Integer.parseInt(consulta.getOrDefault("pagina", "0")) * limite);
        ServidorExterno.responder(troca, 200,
                JsonExterno.escrever(achados.subList(inicio, Math.min(achados.size(), inicio + limite))));
    }

    /** Whether the record fits the listing's query: the date range on campoData, the other fields by value. */
    private static boolean atende(Map<String, Object> registro, Map<String, String> consulta, String campoData) {
        String data = registro.get(campoData) instanceof String d && d.length() >= 10 ? d.substring(0, 10) : null;
        for (Map.Entry<String, String> filtro : consulta.entrySet()) {
            String nome = filtro.getKey();
            String valor = filtro.getValue().trim();
            Object campo = registro.get(CAMPOS.getOrDefault(nome, nome));
            boolean cabe = switch (nome) {
                case "idSistema", "pagina", "limite" -> true;
                case "dataInicial" -> data != null && data.compareTo(valor) >= 0;
                case "dataFinal" -> data != null && data.compareTo(valor) <= 0;
                default -> campo instanceof BigDecimal n ? n.compareTo(new BigDecimal(valor)) == 0
                        : campo instanceof String s ? s.toLowerCase().contains(valor.toLowerCase())
                        : String.valueOf(campo).equalsIgnoreCase(valor);
            };
            if (!cabe) {
                return false;
            }
        }
        return true;
    }

    /** The store as multi-lojas/buscar answers it: its record with its group's name and state. */
    private Map<String, Object> buscar(Map<String, Object> loja) {
        Map<String, Object> grupo = grupos.get((Integer) loja.get("idGrupo"));
        Map<String, Object> resposta = new LinkedHashMap<>(loja);
        resposta.put("nomeGrupo", grupo.get("nomeGrupo"));
        resposta.put("grupoAtivo", grupo.get("grupoAtivo"));
        return resposta;
    }

    /** The store's name, serial, profile and flags, without its ids of store and group. */
    private static Map<String, Object> permissoes(Map<String, Object> loja) {
        Map<String, Object> resposta = new LinkedHashMap<>(loja);
        resposta.remove("idLoja");
        resposta.remove("idGrupo");
        return resposta;
    }

    private List<Map<String, Object>> lista(String colecao) {
        return registros.computeIfAbsent(colecao, c -> new ArrayList<>());
    }
}
