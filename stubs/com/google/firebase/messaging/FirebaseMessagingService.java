/*
 * Stand-in for the Firebase Messaging library: the base of the app's push handler. There is no
 * FCM here, so nothing calls onMessageReceived or onNewToken by itself; a run or a test hands a
 * push over by calling onMessageReceived(new RemoteMessage(data)) on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * A push arrived.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * The push token changed.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
