/*
 * Holds the reply of the user-code request. userCode and authorizationCodeVerifier are later sent
 * to the token endpoint, and verificationUrlComplete is opened in the browser. expiresIn is kept
 * as text.
 */
package ifood;

public class Autenticacao {

    /**
     * Gson fills these private fields by their names, so renaming one stops that value from being
     * decoded.
     */
    private String userCode, authorizationCodeVerifier, verificationUrl, verificationUrlComplete, expiresIn;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getAuthorizationCodeVerifier() {
        return authorizationCodeVerifier;
    }

    public void setAuthorizationCodeVerifier(String authorizationCodeVerifier) {
        this.authorizationCodeVerifier = authorizationCodeVerifier;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public void setVerificationUrl(String verificationUrl) {
        this.verificationUrl = verificationUrl;
    }

    public String getVerificationUrlComplete() {
        return verificationUrlComplete;
    }

    public void setVerificationUrlComplete(String verificationUrlComplete) {
        this.verificationUrlComplete = verificationUrlComplete;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

}
