/*
 * Requests an auth token from the CRM login route by POSTing the login object as JSON, then parses
 * a 200 reply into a TokenObjeto. Every log line passes through masking helpers. Identifiers keep
 * only their last four characters and secrets shrink to a length. JSON bodies have sensitive keys
 * replaced recursively, and free text has key=value secrets and JWT-shaped strings swapped for
 * [PROTEGIDO]. getToken is the only public method; a network error, a non-200 status or bad JSON
 * is logged and becomes null instead of an exception.
 */
package administrativo.atualizacaoAgendada.endpoint;

import administrativo.atualizacaoAgendada.objetos.LoginObjeto;
import administrativo.atualizacaoAgendada.objetos.TokenObjeto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class LoginEndpoint {

    /**
     * Cap on characters of a sanitized body kept in logs; longer text is cut and gets "..."
     * appended by limitar.
     */
    private static final int LIMITE_LOG_RESPOSTA = 500;
    /**
     * Key names whose whole value is replaced in logged JSON; campoSensivel lower-cases with
     * Locale.ROOT before the lookup, so "Access_Token" also matches.
     */
    private static final Set<String> CAMPOS_SENSIVEIS = Set.of(
            "password",
            "senha",
            "jwt",
            "token",
            "accesstoken",
            "access_token",
            "refreshtoken",
            "refresh_token",
            "authorization",
            "secret"
    );
    // Reconhece JWTs (header.payload.assinatura) soltos no texto para ocultá-los no log
    private static final Pattern JWT_NO_LOG = Pattern.compile(
            "(?<![A-Za-z0-9_-])eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*(?![A-Za-z0-9_-])"
    );
    /**
     * Read once per instance from a system property, with a default base and the login route
     * appended; changing the property later does not affect an existing instance.
     */
    private final String url = System.getProperty("norvotor.crm.url", "https://app.crm-exemplo.example/crm-v1") + "/auth/login";
    /**
     * Shared by setToken for parsing and by payloadSeguro and respostaSegura for building and
     * redacting trees.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns the parsed token, or null when any step fails; a null login still sends the body
     * "null", which is how Gson serializes null.
     */
    public TokenObjeto getToken(LoginObjeto login) {
        try {
            // Logs a masked username and only whether a password is present.
            System.out.println("[TokenCRM] Solicitando token. url=" + url
                    + ", idSistema=" + mascarar(login != null ? login.getUsername() : null)
                    + ", senhaPreenchida=" + (login != null && login.getPassword() != null && !login.getPassword().isBlank()));
            Gson gson = new Gson();
            // A new client is built on every call, so no connection state carries over between
            // token requests.
            HttpClient httpClient = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(url);

            String jsonRequisicao = gson.toJson(login);
            // Lengths, surrounding whitespace and a password-equals-username flag let credential
            // typos be spotted without logging the values; the byte count uses UTF-8 to match the
            // entity sent below.
            System.out.println("[TokenCRM] Payload enviado. contentType=application/json; charset=UTF-8"
                    + ", tamanhoBytes=" + jsonRequisicao.getBytes(StandardCharsets.UTF_8).length
                    + ", jsonSeguro=" + payloadSeguro(login)
                    + ", usernameTamanho=" + tamanho(login != null ? login.getUsername() : null)
                    + ", usernameEspacosLaterais=" + possuiEspacosLaterais(login != null ? login.getUsername() : null)
                    + ", passwordTamanho=" + tamanho(login != null ? login.getPassword() : null)
                    + ", passwordEspacosLaterais=" + possuiEspacosLaterais(login != null ? login.getPassword() : null)
                    + ", passwordIgualUsername=" + credenciaisIguais(login));
            // Explicit UTF-8 keeps non-ASCII credentials encoded the same way the byte count above
            // was measured.
            StringEntity postingString = new StringEntity(jsonRequisicao, StandardCharsets.UTF_8);
            post.setEntity(postingString);
            post.setHeader("Content-type", "application/json");
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            // The body is read before the status check so it can appear, redacted, in both the log
            // and the error message.
            String jsonResposta = lerResposta(response);
            // A missing Content-Type header is logged as "nao-informado".
            String contentTypeResposta = response.getFirstHeader("Content-Type") != null ? response.getFirstHeader("Content-Type").getValue() : "nao-informado";
            System.out.println("[TokenCRM] Resposta CRM token. status=" + statusCode
                    + ", reason=" + protegerTexto(reason)
                    + ", contentType=" + contentTypeResposta
                    + ", tamanhoResposta=" + tamanho(jsonResposta)
                    + ", bodySeguro=" + respostaSegura(jsonResposta));
            // Only exactly 200 counts as success; 201 or 204 also go to the catch and yield null.
            if (statusCode != 200) {
                throw new Exception("HTTP " + statusCode + " " + reason + " body=" + respostaSegura(jsonResposta));
            }
            return setToken(jsonResposta);
        } catch (Exception e) {
            // The message goes through mensagem so secrets echoed in exception text are hidden.
            System.out.println("[TokenCRM] Erro getToken: " + mensagem(e));
        }

        return null;

    }

    /**
     * Maps the reply straight to TokenObjeto; with this mapper's default settings an unknown
     * property makes readValue fail, which returns null. The log reports only whether a non-blank
     * token arrived.
     */
    private TokenObjeto setToken(String json) {
        try {
            TokenObjeto tokenObj = mapper.readValue(json, TokenObjeto.class);
            System.out.println("[TokenCRM] JSON de token processado. tokenRecebido="
                    + (tokenObj != null && tokenObj.getToken() != null && !tokenObj.getToken().isBlank()));
            return tokenObj;
        } catch (JsonProcessingException ex) {
            System.out.println("[TokenCRM] Erro ao transformar json -> tokenObj: " + mensagem(ex));
        }
        return null;
    }

    /**
     * Builds log-only JSON that mirrors the request, e.g.
     * {"username":"****1234","password":"[PROTEGIDO tamanho=8]"}; a null login gives the text
     * "null".
     */
    String payloadSeguro(LoginObjeto login) {
        if (login == null) {
            return "null";
        }
        ObjectNode seguro = mapper.createObjectNode();
        seguro.put("username", mascarar(login.getUsername()));
        seguro.put("password", descricaoSegredo(login.getPassword()));
        return seguro.toString();
    }

    /**
     * Tries JSON first. A bare JSON string over 40 characters without whitespace logs only its
     * length; otherwise sensitive keys are blanked, JWTs masked, line breaks flattened and the
     * result capped at LIMITE_LOG_RESPOSTA. Text that is not JSON lands in the catch, which runs
     * the same opaque check and then regex masking.
     */
    String respostaSegura(String resposta) {
        if (resposta == null || resposta.isBlank()) {
            return "vazio";
        }
        try {
            JsonNode json = mapper.readTree(resposta);
            if (json != null && json.isTextual() && pareceConteudoOpaco(json.asText())) {
                return "[CONTEUDO_OPACO_PROTEGIDO tamanho=" + json.asText().length() + "]";
            }
            // Mutates only the parsed tree; the original response string stays unchanged for
            // setToken.
            ocultarCamposSensiveis(json);
            // ocultarJwt runs after serialization to catch tokens stored under keys missing from
            // CAMPOS_SENSIVEIS.
            return limitar(normalizar(ocultarJwt(mapper.writeValueAsString(json))), LIMITE_LOG_RESPOSTA);
        } catch (Exception ignored) {
            String normalizada = normalizar(resposta);
            if (pareceConteudoOpaco(normalizada)) {
                return "[CONTEUDO_OPACO_PROTEGIDO tamanho=" + normalizada.length() + "]";
            }
            return limitar(protegerTexto(normalizada), LIMITE_LOG_RESPOSTA);
        }
    }

    /**
     * Null or blank input is returned unchanged.
     */
    private String protegerTexto(String valor) {
        if (valor == null || valor.isBlank()) {
            return valor;
        }
        // Troca o valor de pares chave/valor sensíveis (ex.: password=..., "token": "...") por [PROTEGIDO]
        String protegido = valor.replaceAll(
                "(?i)([\"']?(?:password|senha|jwt|access[_-]?token|refresh[_-]?token|token|authorization|secret)[\"']?\\s*[:=]\\s*)"
                        + "(?:\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|(?:Bearer\\s+)?[^,;\\s}]+)",
                "$1[PROTEGIDO]"
        );
        // A second pass hides JWTs that do not follow a recognized key.
        return ocultarJwt(protegido);
    }

    /**
     * The lookarounds require a non-token character, or the text edge, on both sides, so a match
     * is never a slice of a longer token-like run.
     */
    private String ocultarJwt(String valor) {
        return JWT_NO_LOG.matcher(valor).replaceAll("[PROTEGIDO]");
    }

    /**
     * An absent entity yields "", which respostaSegura logs as "vazio"; UTF-8 is used only when
     * the response declares no charset.
     */
    private String lerResposta(HttpResponse response) throws Exception {
        if (response == null || response.getEntity() == null) {
            return "";
        }
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    /**
     * Recurses through objects and arrays; a sensitive key has its whole value replaced, even an
     * object or array, so its children are not visited.
     */
    private void ocultarCamposSensiveis(JsonNode node) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> campos = node.fields();
            while (campos.hasNext()) {
                Map.Entry<String, JsonNode> campo = campos.next();
                if (campoSensivel(campo.getKey())) {
                    ((ObjectNode) node).put(campo.getKey(), "[PROTEGIDO]");
                } else {
                    ocultarCamposSensiveis(campo.getValue());
                }
            }
            return;
        }
        if (node.isArray()) {
            node.forEach(this::ocultarCamposSensiveis);
        }
    }

    private boolean campoSensivel(String nome) {
        if (nome == null) {
            return false;
        }
        return CAMPOS_SENSIVEIS.contains(nome.toLowerCase(Locale.ROOT));
    }

    /**
     * Null and empty both give [VAZIO]; a password of only spaces still reports its length.
     */
    private String descricaoSegredo(String valor) {
        if (valor == null || valor.isEmpty()) {
            return "[VAZIO]";
        }
        return "[PROTEGIDO tamanho=" + valor.length() + "]";
    }

    /**
     * True only when both are non-null and equal; two nulls give false.
     */
    private boolean credenciaisIguais(LoginObjeto login) {
        return login != null && login.getUsername() != null && login.getUsername().equals(login.getPassword());
    }

    /**
     * True when trim changes the value, e.g. " abc" or "abc\t".
     */
    private boolean possuiEspacosLaterais(String valor) {
        return valor != null && !valor.equals(valor.trim());
    }

    private int tamanho(String valor) {
        return valor == null ? 0 : valor.length();
    }

    /**
     * Flattens line breaks so a body logs on one line; the argument must be non-null.
     */
    private String normalizar(String valor) {
        return valor.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Anything over 40 characters with no whitespace, such as a long encoded blob, is logged only
     * by length.
     */
    private boolean pareceConteudoOpaco(String valor) {
        return valor.length() > 40 && !valor.matches(".*\\s+.*");
    }

    /**
     * Output can be limite+3 characters: a 600-character body becomes 500 characters plus "...".
     */
    private String limitar(String valor, int limite) {
        if (valor.length() <= limite) {
            return valor;
        }
        return valor.substring(0, limite) + "...";
    }

    /**
     * "12345678" becomes "****5678"; four or fewer characters give "****", so short values show
     * nothing.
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

    /**
     * A null or blank message falls back to the class name, e.g. "NullPointerException sem
     * mensagem".
     */
    String mensagem(Exception e) {
        if (e == null) {
            return "erro desconhecido";
        }
        String mensagem = e.getMessage();
        if (mensagem != null && !mensagem.isBlank()) {
            return protegerTexto(mensagem);
        }
        return e.getClass().getSimpleName() + " sem mensagem";
    }

}
