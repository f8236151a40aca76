/*
 * STAND-IN (not part of the program): a small local replacement for the outside HTTP servers that
 * the program calls, so a run or test never leaves this machine. It is not the real service and
 * keeps everything in memory; the small data files beside it (stubs/*.tsv) feed the look-ups.
 *
 *   java stubs/ServidorExterno.java 8089            (HTTP only)
 *   java -Dexterno.keystore=/tmp/externo-tls.p12 -Dexterno.keystore.senha=SENHA \
 *        stubs/ServidorExterno.java 8089 8443        (also HTTPS on 8443, for the bank API)
 *
 * The settings (JVM system properties) that point the program here are in the README.
 *
 * What it does:
 * - sign-in (any path ending in /auth/login, e.g. crm-v1/auth/login, backend-erp/auth/login):
 *   issues a signed token (JWT form, "token" and "jwt") for the installation id sent as username
 *   with a non-blank password; the token names only that id and carries no licence, plan or module;
 * - licence (crm-v1/licenca, /add, /remove) and plan (crm-v1/plano/assinar): always refuse (403);
 * - module answers of the servers (bank APIs, AI service) answer "not released" unless a try's own
 *   call POST /substituto/modulos/ID/MODULO (boletos, conciliacao, ia) released it; the program never
 *   calls that route;
 * - crm-v1/formulario (first-install form): POST stores the form, GET lists what was stored;
 * - crm-v1/feedback: POST stores the feedback, GET lists it (token required);
 * - crm-v1/backup: url-assinada hands out an upload address on this server, PUT /armazenamento/NAME
 *   stores the file, list/ID lists the stored names of that id, download/NAME returns the file;
 * - crm-v1/sql/*, crm-v1/sqlpublico (commands for the machine): nothing is ever pending;
 * - backend-erp/versao-sistema: GET returns the version description stored with PUT, else 404;
 * - backend-erp/versao-gratuita/ID: GET returns the free-version configuration stored with PUT for
 *   that id, else 404; PUT takes only a free configuration ("gratis": true) and no trial status
 *   (statusSistema 2), so it never grants a paid plan or a trial;
 * - backend-erp/rtc/pacote/ID: the tax-reform rule package built from stubs/rtc-regras.tsv
 *   (ConsultasExternas);
 * - backend-erp/ia/v1/...: the AI service without a model (IaExterna);
 * - app/...: PUT stores a file (update packages, ad images), GET returns it;
 * - backend-erp-welvivio/...: the multi-store API, token required (MultilojaExterno); a try's own
 *   call POST /substituto/multi-lojas/ID?grupo=NOME&nome=LOJA registers a store in a group;
 * - viacep/, brasilapi/cnpj/v1/, ibpt/api/v1/produtos: look-ups from stubs/*.tsv (ConsultasExternas);
 * - ifood/...: the iFood merchant API in memory (IfoodExterno);
 * - servicos-erp/boletos/v1 and servicos-erp/bancos/v1: the bank APIs in memory (BancosExterno);
 * - lorlanex/...: the health agency's controlled-medicine service, SOAP and REST (LorlanexExterno).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorExterno {

    private final Map<String, List<String>> colecoes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> arquivos = new ConcurrentHashMap<>();
    private final Map<String, String> versoesGratuitas = new ConcurrentHashMap<>();
    private volatile String versaoSistema;
    private final IfoodExterno ifood = new IfoodExterno();
    private final BancosExterno bancos = new BancosExterno();
    private final LorlanexExterno lorlanex = new LorlanexExterno();
    private final IaExterna ia = new IaExterna();
    private final MultilojaExterno multiloja = new MultilojaExterno();
    private static final byte[] CHAVE_TOKEN = new byte[32];

    static {
        new SecureRandom().nextBytes(CHAVE_TOKEN);
    }
    private static final java.util.Set<String> MODULOS_LIBERADOS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ServidorExterno estado = new ServidorExterno();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        iniciar(servidor, estado);
        System.out.println("ServidorExterno (stand-in) em http://127.0.0.1:" + porta + "/");
        if (args.length > 1) {
            // HTTPS with the key made by the README's keytool step; the key is never in the repo.
            char[] senha = System.getProperty("externo.keystore.senha", "").toCharArray();
            KeyStore chaves = KeyStore.getInstance("PKCS12");
            try (InputStream entrada = Files.newInputStream(Path.of(System.getProperty("externo.keystore")))) {
                chaves.load(entrada, senha);
            }
            KeyManagerFactory gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            gerente.init(chaves, senha);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(gerente.getKeyManagers(), null, null);
            HttpsServer seguro = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
            seguro.setHttpsConfigurator(new HttpsConfigurator(tls));
            iniciar(seguro, estado);
            System.out.println("ServidorExterno (stand-in) em https://localhost:" + args[1] + "/");
        }
    }

    private static void iniciar(HttpServer servidor, ServidorExterno estado) {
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
        servidor.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        servidor.start();
    }

    void atender(HttpExchange troca) throws IOException {
        String metodo = troca.getRequestMethod();
        String caminho = troca.getRequestURI().getPath();
        Map<String, String> consulta = consulta(troca.getRequestURI().getRawQuery());
        byte[] corpo = troca.getRequestBody().readAllBytes();
        String texto = new String(corpo, StandardCharsets.UTF_8);
        System.out.println(LocalDateTime.now() + " " + metodo + " " + troca.getRequestURI());

        if (caminho.endsWith("/auth/login")) {
            entrar(troca, texto);
        } else if (caminho.startsWith("/substituto/multi-lojas/")) {
            multiloja.registrar(troca, caminho.substring("/substituto/multi-lojas/".length()), consulta);
        } else if (caminho.startsWith("/substituto/modulos/")) {
            // Only a try's or test's own call releases a module here; the program never does.
            String modulo = caminho.substring("/substituto/modulos/".length());
            if (metodo.equals("DELETE")) {
                MODULOS_LIBERADOS.remove(modulo);
            } else {
                MODULOS_LIBERADOS.add(modulo);
            }
            responder(troca, 200, "");
        } else if (caminho.startsWith("/ifood/")) {
            ifood.atender(troca, metodo, caminho.substring("/ifood".length()), consulta, texto);
        } else if (caminho.startsWith("/viacep/") || caminho.startsWith("/brasilapi/") || caminho.startsWith("/ibpt/")
                || caminho.startsWith("/backend-erp/rtc/pacote/")) {
            ConsultasExternas.atender(troca, caminho, consulta);
        } else if (caminho.startsWith("/backend-erp/ia/v1/")) {
            ia.atender(troca, metodo, caminho.substring("/backend-erp/ia/v1/".length()), texto);
        } else if (caminho.startsWith("/servicos-erp/")) {
            bancos.atender(troca, metodo, caminho.substring("/servicos-erp/".length()), consulta, corpo);
        } else if (caminho.startsWith("/lorlanex/")) {
            lorlanex.atender(troca, metodo, caminho.substring("/lorlanex".length()), texto);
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
                multiloja.atender(troca, metodo, caminho.substring("/backend-erp-welvivio/".length()), consulta, texto);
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

    /** Sign-in: a token for the installation id (username) sent with a non-blank password. */
    private static void entrar(HttpExchange troca, String texto) throws IOException {
        Map<String, Object> login;
        try {
            login = JsonExterno.objeto(texto);
        } catch (RuntimeException e) {
            responder(troca, 400, "{\"erro\":\"corpo invalido\"}");
            return;
        }
        String id = login.get("username") instanceof String u ? u.trim() : "";
        String senha = login.get("password") instanceof String p ? p : "";
        if (id.isEmpty() || senha.isBlank()) {
            responder(troca, 401, "{\"erro\":\"credenciais recusadas\"}");
            return;
        }
        String token = emitirToken(id);
        responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("token", token, "jwt", token)));
    }

    /** header.payload.signature (HMAC-SHA256 with a key made at start); the payload names the id only. */
    static String emitirToken(String idSistema) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long agora = System.currentTimeMillis() / 1000;
        String corpo = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(JsonExterno.escrever(JsonExterno.mapa("sub", idSistema, "iat", agora,
                        "exp", agora + 4 * 3600)).getBytes(StandardCharsets.UTF_8));
        return corpo + "." + b64.encodeToString(assinar(corpo));
    }

    /** The bearer value of the Authorization header, or "" without one. */
    static String bearer(HttpExchange troca) {
        String valor = troca.getRequestHeaders().getFirst("Authorization");
        return valor != null && valor.startsWith("Bearer ") ? valor.substring(7).trim() : "";
    }

    /** The installation id of a valid bearer token issued here, else null. */
    static String idDoToken(HttpExchange troca) {
        String[] partes = bearer(troca).split("\\.");
        try {
            if (partes.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(partes[2]),
                    assinar(partes[0] + "." + partes[1]))) {
                return null;
            }
            Map<String, Object> dados = JsonExterno.objeto(new String(Base64.getUrlDecoder().decode(partes[1]),
                    StandardCharsets.UTF_8));
            return ((java.math.BigDecimal) dados.get("exp")).longValue() > System.currentTimeMillis() / 1000
                    ? (String) dados.get("sub") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] assinar(String texto) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CHAVE_TOKEN, "HmacSHA256"));
            return mac.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean autenticado(HttpExchange troca) {
        return idDoToken(troca) != null;
    }

    /** Whether a try released the module (boletos, conciliacao, ia) for this installation id. */
    static boolean moduloLiberado(String idSistema, String modulo) {
        return MODULOS_LIBERADOS.contains(idSistema + "/" + modulo);
    }

    /** Value of a top-level string, number or boolean field of a JSON text, without quotes. */
    static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nome) + "\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\]\\s]+)")
                .matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    static Map<String, String> consulta(String bruta) {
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

    static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        responder(troca, status, corpo.getBytes(StandardCharsets.UTF_8));
    }

    static void responder(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) {
            troca.getResponseBody().write(corpo);
        }
    }
}
