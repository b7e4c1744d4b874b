/*
 * Stand-in for the Google Play services auth library: the entry points of the credential hint
 * picker, which offers no hint here.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;

public final class Auth {
    /**
     * The name of the credentials API, as GoogleApiClient.Builder.addApi takes it.
     */
    public static final String CREDENTIALS_API = "Auth.CREDENTIALS_API";

    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}
