/*
 * Stand-in for the Facebook Login SDK: a successful log-in and its token. The stand-in grants every
 * permission asked for, so none is ever refused.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return Collections.emptySet();
    }
}
