/*
 * STAND-IN (not part of the program): a small local replacement for the maker's outside HTTP
 * servers that the program calls at start and in its scheduled tasks, so a run or test never
 * leaves this machine. It is not the real service and keeps everything in memory.
 *
 *   java stubs/ServidorExterno.java 8089
 *
 * Point the program at it with the settings (JVM system properties) named in the README:
 *   -Dnorvotor.crm.url=http://127.0.0.1:8089/crm-v1
 *   -Dnorvotor.backend.url=http://127.0.0.1:8089/backend-erp
 *   -Dnorvotor.plano.url=http://127.0.0.1:8089/crm-v1/plano/assinar
 *   -Dnorvotor.download.url=http://127.0.0.1:8089/app/
 *   -Dnorvotor.outbox.url=http://127.0.0.1:8089/backend-erp-welvivio
 *
 * What it does:
 * - sign-in (crm-v1/auth/login, backend-erp/auth/login): always refuses (401), issues no token;
 * - licence (crm-v1/licenca, /add, /remove) and plan (crm-v1/plano/assinar): always refuse (403);
 * - crm-v1/formulario (first-install form): POST stores the form, GET lists what was stored;
 * - crm-v1/feedback: POST stores the feedback, GET lists it (bearer token required);
 * - crm-v1/backup: url-assinada hands out an upload address on this server, PUT /armazenamento/NAME
 *   stores the file, list/ID lists the stored names of that id, download/NAME returns the file;
 * - crm-v1/sql/*, crm-v1/sqlpublico (commands for the machine): nothing is ever pending;
 * - backend-erp/versao-sistema: GET returns the version description stored with PUT, else 404;
 * - backend-erp/versao-gratuita/ID: GET returns the free-version configuration stored with PUT for
 *   that id, else 404; PUT takes only a free configuration ("gratis": true) and no trial status
 *   (statusSistema 2), so it never grants a paid plan or a trial;
 * - app/...: PUT stores a file (update packages, ad images), GET returns it;
 * - backend-erp-welvivio/... (multi-store API, bearer token required): POST or PUT to
 *   COLECAO/criar|atualizar|sincronizar stores the record (outbox records get idOutbox and
 *   criadoEm); GET outbox/pendentes?idSistema=X&ultimoIdOutbox=N returns the outbox records after N
 *   from the other stores of X's group that name X among their destinos (or name none);
 *   GET multi-lojas/buscar?idSistema=X returns that store (404 if none);
 *   any other GET COLECAO/... returns the records of COLECAO whose fields match the query.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorExterno {

    private final Map<String, List<String>> colecoes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> arquivos = new ConcurrentHashMap<>();
    private final Map<String, String> versoesGratuitas = new ConcurrentHashMap<>();
    private volatile String versaoSistema;
    private final AtomicLong sequenciaOutbox = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        ServidorExterno estado = new ServidorExterno();
        servidor.createContext("/", troca -> {
            try {
                estado.atender(troca);
            } catch (Exception e) {
                e.printStackTrace();
                troca.sendResponseHeaders(500, -1);
            } finally {
                troca.close();
            }
        });
        servidor.start();
        System.out.println("ServidorExterno (stand-in) em http://127.0.0.1:" + porta + "/");
    }

    void atender(HttpExchange troca) throws IOException {
        String metodo = troca.getRequestMethod();
        String caminho = troca.getRequestURI().getPath();
        Map<String, String> consulta = consulta(troca.getRequestURI().getRawQuery());
        byte[] corpo = troca.getRequestBody().readAllBytes();
        String texto = new String(corpo, StandardCharsets.UTF_8);
        System.out.println(LocalDateTime.now() + " " + metodo + " " + troca.getRequestURI());

        if (caminho.endsWith("/auth/login")) {
            responder(troca, 401, "{\"erro\":\"credenciais recusadas\"}");
        } else if (caminho.startsWith("/crm-v1/licenca") || caminho.startsWith("/crm-v1/plano/")) {
            responder(troca, 403, "{\"erro\":\"sem licenca nem plano para esta instalacao\"}");
        } else if (caminho.equals("/crm-v1/formulario")) {
            colecaoOuGravar(troca, metodo, "formulario", texto);
        } else if (caminho.startsWith("/crm-v1/") || caminho.startsWith("/backend-erp-welvivio/")
                || caminho.equals("/backend-erp/versao-sistema") && metodo.equals("GET")) {
            if (!autenticado(troca)) {
                responder(troca, 401, "{\"erro\":\"token ausente ou invalido\"}");
            } else if (caminho.startsWith("/crm-v1/")) {
                crm(troca, metodo, caminho.substring("/crm-v1/".length()), texto);
            } else if (caminho.startsWith("/backend-erp-welvivio/")) {
                multiloja(troca, metodo, caminho.substring("/backend-erp-welvivio/".length()), consulta, texto);
            } else {
                responder(troca, versaoSistema == null ? 404 : 200, versaoSistema == null ? "" : versaoSistema);
            }
        } else if (caminho.equals("/backend-erp/versao-sistema") && metodo.equals("PUT")) {
            versaoSistema = texto;
            responder(troca, 200, texto);
        } else if (caminho.startsWith("/backend-erp/versao-gratuita/")) {
            versaoGratuita(troca, metodo, caminho.substring("/backend-erp/versao-gratuita/".length()), texto);
        } else if (caminho.startsWith("/app/") || caminho.startsWith("/armazenamento/")) {
            arquivo(troca, metodo, caminho, corpo);
        } else {
            responder(troca, 404, "");
        }
    }

    private void crm(HttpExchange troca, String metodo, String recurso, String texto) throws IOException {
        if (recurso.equals("feedback")) {
            colecaoOuGravar(troca, metodo, "feedback", texto);
        } else if (recurso.equals("backup/url-assinada")) {
            String nome = campo(texto, "nomeArquivo");
            if (nome == null || nome.isBlank() || nome.contains("/")) {
                responder(troca, 400, "{\"erro\":\"nomeArquivo invalido\"}");
                return;
            }
            String host = troca.getRequestHeaders().getFirst("Host");
            responder(troca, 200, "{\"uploadUrl\":\"http://" + host + "/armazenamento/" + nome + "\"}");
        } else if (recurso.startsWith("backup/list/")) {
            String id = recurso.substring("backup/list/".length());
            List<String> nomes = new ArrayList<>();
            arquivos.keySet().stream().filter(k -> k.startsWith("/armazenamento/" + id)).sorted()
                    .forEach(k -> nomes.add("\"" + k.substring("/armazenamento/".length()) + "\""));
            responder(troca, 200, "[" + String.join(",", nomes) + "]");
        } else if (recurso.startsWith("backup/download/")) {
            byte[] dados = arquivos.get("/armazenamento/" + recurso.substring("backup/download/".length()));
            responder(troca, dados == null ? 404 : 200, dados == null ? new byte[0] : dados);
        } else if (recurso.equals("sql/size")) {
            responder(troca, 200, "0");
        } else if (recurso.startsWith("sql/") || recurso.equals("sqlpublico")) {
            responder(troca, 200, "");
        } else {
            responder(troca, 404, "");
        }
    }

    private void versaoGratuita(HttpExchange troca, String metodo, String id, String texto) throws IOException {
        id = URLDecoder.decode(id, StandardCharsets.UTF_8);
        if (metodo.equals("PUT")) {
            if (!texto.matches("(?s).*\"gratis\"\\s*:\\s*true.*")
                    || texto.matches("(?s).*\"statusSistema\"\\s*:\\s*2\\b.*")) {
                responder(troca, 403, "{\"erro\":\"somente configuracao gratuita, sem periodo de teste\"}");
                return;
            }
            versoesGratuitas.put(id, texto);
            responder(troca, 200, texto);
        } else {
            String config = versoesGratuitas.get(id);
            responder(troca, config == null ? 404 : 200, config == null ? "" : config);
        }
    }

    private void arquivo(HttpExchange troca, String metodo, String caminho, byte[] corpo) throws IOException {
        if (metodo.equals("PUT")) {
            arquivos.put(caminho, corpo);
            responder(troca, 200, "");
        } else {
            byte[] dados = arquivos.get(caminho);
            String tipo = java.net.URLConnection.guessContentTypeFromName(caminho);
            troca.getResponseHeaders().set("Content-Type", tipo == null ? "application/octet-stream" : tipo);
            responder(troca, dados == null ? 404 : 200, dados == null ? new byte[0] : dados);
        }
    }

    private void multiloja(HttpExchange troca, String metodo, String recurso, Map<String, String> consulta,
            String texto) throws IOException {
        int barra = recurso.indexOf('/');
        String colecao = barra < 0 ? recurso : recurso.substring(0, barra);
        String operacao = barra < 0 ? "" : recurso.substring(barra + 1);
        if (!metodo.equals("GET")) {
            String registro = texto.trim();
            if (colecao.equals("outbox") && registro.startsWith("{")) {
                registro = "{\"idOutbox\":" + sequenciaOutbox.incrementAndGet() + ",\"criadoEm\":\""
                        + LocalDateTime.now() + "\"" + (registro.equals("{}") ? "}" : "," + registro.substring(1));
            }
            if (operacao.equals("atualizar")) {
                String uuid = campo(registro, "entidadeUuid");
                if (uuid != null) {
                    lista(colecao).removeIf(r -> uuid.equals(campo(r, "entidadeUuid")));
                }
            }
            lista(colecao).add(registro);
            responder(troca, 200, registro);
            return;
        }
        List<String> achados = new ArrayList<>();
        if (colecao.equals("outbox") && operacao.equals("pendentes")) {
            long ultimo = Long.parseLong(consulta.getOrDefault("ultimoIdOutbox", "0"));
            String origem = consulta.getOrDefault("idSistema", "");
            String grupo = lista("multi-lojas").stream().filter(l -> origem.equals(campo(l, "idSistema")))
                    .map(l -> campo(l, "idGrupo")).findFirst().orElse(null);
            for (String r : lista(colecao)) {
                String id = campo(r, "idOutbox");
                Matcher destinos = Pattern.compile("\"destinos\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(r);
                boolean destino = !destinos.find() || destinos.group(1).isBlank()
                        || destinos.group(1).contains("\"" + origem + "\"");
                boolean mesmoGrupo = grupo == null || campo(r, "idGrupo") == null || grupo.equals(campo(r, "idGrupo"));
                if (id != null && Long.parseLong(id) > ultimo && !origem.equals(campo(r, "idSistemaOrigem"))
                        && destino && mesmoGrupo) {
                    achados.add(r);
                }
            }
        } else {
            for (String r : lista(colecao)) {
                if (consulta.entrySet().stream().allMatch(e -> e.getValue().equals(campo(r, e.getKey())))) {
                    achados.add(r);
                }
            }
            if (operacao.equals("buscar")) {
                responder(troca, achados.isEmpty() ? 404 : 200, achados.isEmpty() ? "" : achados.get(0));
                return;
            }
        }
        responder(troca, 200, "[" + String.join(",", achados) + "]");
    }

    private void colecaoOuGravar(HttpExchange troca, String metodo, String colecao, String texto) throws IOException {
        if (metodo.equals("GET")) {
            responder(troca, 200, "[" + String.join(",", lista(colecao)) + "]");
        } else if (texto.isBlank()) {
            responder(troca, 400, "{\"erro\":\"corpo vazio\"}");
        } else {
            lista(colecao).add(texto.trim());
            responder(troca, 200, texto.trim());
        }
    }

    private List<String> lista(String colecao) {
        return colecoes.computeIfAbsent(colecao, c -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    /** A token is any bearer value but the program's own "SEM TOKEN"; this server issues none. */
    private static boolean autenticado(HttpExchange troca) {
        String valor = troca.getRequestHeaders().getFirst("Authorization");
        return valor != null && valor.startsWith("Bearer ") && !valor.substring(7).isBlank()
                && !valor.substring(7).trim().equals("SEM TOKEN") && !valor.substring(7).trim().equals("null");
    }

    /** Value of a top-level string, number or boolean field of a JSON text, without quotes. */
    static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nome) + "\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\]\\s]+)")
                .matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Map<String, String> consulta(String bruta) {
        Map<String, String> valores = new LinkedHashMap<>();
        if (bruta != null) {
            for (String par : bruta.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    valores.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return valores;
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        responder(troca, status, corpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) {
            troca.getResponseBody().write(corpo);
        }
    }
}
