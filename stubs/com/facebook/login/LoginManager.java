/*
 * Stand-in for the Facebook Login SDK: there is no Facebook service here. A log-in succeeds at
 * once, with every permission asked for granted and an AccessToken made on the spot. Its token
 * string is kept in the app's "facebook_login_stand_in" preferences, so one installation always
 * logs in with the same token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final String PREFERENCES = "facebook_login_stand_in";
    private static final String KEY_TOKEN = "token";
    private static LoginManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback registered last gets the outcome of each log-in.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Logs in on the main thread after this call returns, so a callback registered right after
     * this call still gets the result.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final String token = installationToken(activity);
        handler.post(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = new AccessToken(token);
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /**
     * Clears the current AccessToken.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String installationToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = "fb-" + UUID.randomUUID();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
