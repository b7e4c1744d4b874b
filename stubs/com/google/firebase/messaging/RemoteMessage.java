/*
 * Stand-in for the Firebase Messaging library: a push message, its data as key/value pairs. Made
 * with the public constructor to hand a push to a FirebaseMessagingService the way FCM would.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
