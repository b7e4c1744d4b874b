/*
 * Stand-in for the Google Play services auth library: the hint picker. It offers no hint.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class CredentialsApi {

    /**
     * A PendingIntent that startIntentSenderForResult takes without error; it reaches no picker,
     * so no result with a Credential ever comes back.
     */
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        Intent intent = new Intent("com.google.android.gms.auth.api.credentials.NO_HINT")
                .setPackage(client.getContext().getPackageName());
        return PendingIntent.getBroadcast(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
