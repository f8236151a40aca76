/*
 * Immutable snapshot of the token row: status, token and last-update text. Null strings are
 * replaced by "" so callers can pass them directly to setText.
 */
package administrativo.pluginApi.token.model;

public class TokenIbptInfo {

    private final int status;
    private final String token;
    private final String ultimaAtualizacao;

    public TokenIbptInfo(int status, String token, String ultimaAtualizacao) {
        this.status = status;
        this.token = token != null ? token : "";
        this.ultimaAtualizacao = ultimaAtualizacao != null ? ultimaAtualizacao : "";
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getUltimaAtualizacao() {
        return ultimaAtualizacao;
    }
}
