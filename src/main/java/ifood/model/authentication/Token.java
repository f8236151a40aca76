/*
 * Holds an access token, a refresh token and expiresIn. expiresIn is a LocalDateTime, a point in
 * time without zone rather than a number of seconds, so an expiry check must compare it with a
 * local time on the same clock.
 */
package ifood.model.authentication;

import java.time.LocalDateTime;

public class Token {

    private String accessToken;
    private String refreshToken;
    private LocalDateTime expiresIn;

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

    public LocalDateTime getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(LocalDateTime expiresIn) {
        this.expiresIn = expiresIn;
    }
}
