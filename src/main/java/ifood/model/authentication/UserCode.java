/*
 * Holds the result of a user-code request: the code shown to the user, the authorization code
 * verifier, two verification URLs and an expiry time. All fields are plain mutable values with no
 * checks, and any of them may be null until set.
 */
package ifood.model.authentication;

import java.time.LocalDateTime;

public class UserCode {

    private String userCode;
    private String authorizationCodeVerifier;
    private String verificationUrl;
    private String verificationUrlComplete;
    /**
     * A LocalDateTime without zone, so a check for whether the code has lapsed must compare it
     * with a local time from the same clock.
     */
    private LocalDateTime expiresIn;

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

    public LocalDateTime getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(LocalDateTime expiresIn) {
        this.expiresIn = expiresIn;
    }
}
