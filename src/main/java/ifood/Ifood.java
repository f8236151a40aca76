/*
 * Holds session state for the API calls: fixed client credentials, the store id found by the
 * status call, a status flag loaded from the database, and the two authentication objects. Both
 * authentication objects start non-null, so token fields can be set before any request. ApiIfood
 * replaces them whole with the decoded replies.
 */
package ifood;

public class Ifood {

    private final String clientId = "YOUR_CLIENT_ID";
    private final String clientSecret = "YOUR_CLIENT_SECRET";
    private String codigoCliente;
    /**
     * Loaded from the saved versao column; a value of 1 makes FuncaoIfood fetch the store status
     * at startup.
     */
    private int status;
    private String idLoja;

    private Autenticacao autenticacao = new Autenticacao();
    private AuthorizationCode authorizationCode = new AuthorizationCode();

    public String getIdLoja() {
        return idLoja;
    }

    public void setIdLoja(String idLoja) {
        this.idLoja = idLoja;
    }

    public String getCodigoCliente() {
        return codigoCliente;
    }

    public void setCodigoCliente(String codigoCliente) {
        this.codigoCliente = codigoCliente;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public AuthorizationCode getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(AuthorizationCode authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public Autenticacao getAutenticacao() {
        return autenticacao;
    }

    public void setAutenticacao(Autenticacao autenticacao) {
        this.autenticacao = autenticacao;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

}
