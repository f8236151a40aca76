/*
 * Logs an operator in by POSTing the username and password as JSON to the login endpoint and
 * returns the JWT from the reply, keeping the last user and token in memory for reuse. Because
 * obter is synchronized, one thread at a time reads or replaces that user and token pair. Every
 * error path, including HTTP errors, parse errors and interruption, ends in the same generic
 * Falha.
 */
package financeiro.conciliacao.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Arrays;

/**
 * Autenticação de usuário de operação à API bancária. Credenciais são manipuláveis
 * apenas em memória, transportadas por HTTPS e nunca persistidas em arquivos,
 * logs, auditoria, erro ou configuração do produto.
 */
public final class AutenticacaoApiBancaria {
    /** Login do servidor do ERP; a propriedade erp.login.endereco aponta outro servidor. */
    private static final URI LOGIN = URI.create(System.getProperty("erp.login.endereco",
            "https://app.erp-conciliacao.example/backend-erp/auth/login"));
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ApiBancariaClient.Transporte transporte;
    private String usuarioDaSessao;
    private String tokenDaSessao;

    public AutenticacaoApiBancaria() { this(ApiBancariaClient.transportePadrao()); }
    /**
     * Package-private so that a Transporte other than the default can be supplied in place of the
     * real HTTP one.
     */
    AutenticacaoApiBancaria(ApiBancariaClient.Transporte transporte) { this.transporte = transporte; }

    /**
     * With renovar false, the same user and a stored token, no request is sent: two calls for
     * "ana" yield one login. Renovar true always forces a new login.
     */
    public synchronized String obter(String usuario, String senha, boolean renovar) throws ApiBancariaClient.Falha {
        if (usuario == null || usuario.isBlank() || senha == null || senha.isBlank()) throw falha();
        if (!renovar && usuario.equals(usuarioDaSessao) && tokenDaSessao != null) return tokenDaSessao;
        // Descarta o token anterior antes de qualquer nova tentativa.
        usuarioDaSessao = null;
        tokenDaSessao = null;
        byte[] corpo = null;
        byte[] resposta = null;
        try {
            ObjectNode login = JSON.createObjectNode().put("username", usuario).put("password", senha);
            corpo = JSON.writeValueAsBytes(login);
            HttpRequest pedido = HttpRequest.newBuilder(LOGIN)
                  .timeout(Duration.ofSeconds(30))
                  .header("Content-Type", "application/json")
                  .header("Accept", "application/json")
                  .header("Cache-Control", "no-store")
                  .POST(HttpRequest.BodyPublishers.ofByteArray(corpo))
                  .build();
            ApiBancariaClient.Resposta recebido = transporte.enviar(pedido);
            resposta = recebido.corpo();
            // A reply other than 200, or one longer than 16 * 1024 = 16384 bytes, is rejected
            // before any JSON parsing.
            if (recebido.status() != 200 || resposta.length > 16 * 1024) throw falha();
            JsonNode objeto = JSON.readTree(resposta);
            if (objeto == null || !objeto.path("jwt").isTextual()) throw falha();
            String token = objeto.path("jwt").asText();
            // The token must be at most 8192 characters and shaped as three base64url segments
            // joined by two dots, like "aaa.bbb.ccc".
            if (token.isBlank() || token.length() > 8192
                  || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw falha();
            usuarioDaSessao = usuario;
            tokenDaSessao = token;
            return token;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so callers can still see the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw falha();
        } catch (Exception e) {
            throw falha();
        } finally {
            // Zeroing runs on success and failure alike; the null checks cover failures before the
            // body was built or a reply arrived.
            if (corpo != null) Arrays.fill(corpo, (byte) 0);
            if (resposta != null) Arrays.fill(resposta, (byte) 0);
        }
    }

    private static ApiBancariaClient.Falha falha() {
        return new ApiBancariaClient.Falha(
              "Não foi possível autenticar esta instalação no servidor NOVAR. " +
              "Verifique a conexão e o cadastro da licença.", false);
    }
}
