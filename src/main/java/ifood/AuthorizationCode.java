/*
 * Carries the two token strings of a token response. Nothing checks that they are present, so a
 * response lacking either key leaves that field null.
 */
package ifood;

/**
 * Gson fills this from the token response by field name, so names must match the JSON keys.
 */
public class AuthorizationCode {

    private String accessToken, refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
