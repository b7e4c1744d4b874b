/*
 * Stand-in for the Facebook Login SDK: the token of a log-in, made on the spot by LoginManager.
 * The token string is the same on every log-in from one installation, so the same device comes
 * back to the same account. Plain fields, so Gson can store it.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * The token of the current log-in, or null when logged out.
     */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Replaces the current token and tells every AccessTokenTracker when it changed.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        if (old != accessToken) {
            AccessTokenTracker.notifyTrackers(old, accessToken);
        }
    }
}
