/*
 * Holds an access token, a refresh token and an absolute expiry time computed at construction;
 * fromJson builds one from a JSON response, and isExpired checks the expiry against the current
 * time.
 */
package elvotia.com.core.ws.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Token model
 */

public class Token {
    private String accessToken;
    private String refreshToken;
    private int expiresIn;
    private Date expiresAt;

    public Token(String accessToken, String refreshToken, int expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.expiresAt = new Date();
        // expiresIn is in seconds, and the long literal keeps the product from overflowing int;
        // 3600 gives an expiry 3600000 ms after now.
        this.expiresAt.setTime(System.currentTimeMillis() + expiresIn * 1000L);
    }

    public Token() {}

    // A token counts as expired 30 seconds before its actual expiry
    public boolean isExpired() {
        // Defaults to true, so a Token from the no-arg constructor, which has no expiry, always
        // counts as expired. With expiresIn 3600, it reports expired from about 3570 s on.
        boolean expired = true;
        if (expiresAt != null) {
            Date now30 = new Date();
            now30.setTime(System.currentTimeMillis() + 30000L);
            expired = now30.after(expiresAt);
        }
        return expired;
    }

    /**
     * Returns null when any of the three keys is missing or JSON null, or when the text or a value
     * does not parse. The expiry is measured from the moment of this call.
     */
    public static Token fromJson(String json) {
        try {
            JSONObject token = new JSONObject(json);
            if (token.isNull("access_token")
                || token.isNull("refresh_token")
                || token.isNull("expires_in")) {
                return null;
            } else {
                return new Token(
                    token.getString("access_token"),
                    token.getString("refresh_token"),
                    token.getInt("expires_in")
                );
            }
        } catch (JSONException e) {
            Timber.w("JSONException while Token fromJson", e);
            return null;
        }
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
