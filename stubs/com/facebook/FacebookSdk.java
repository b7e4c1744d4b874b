/*
 * Stand-in for the Facebook Login SDK: there is no Facebook service here, so there is nothing to
 * set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Accepted; the stand-in needs no set-up.
     */
    public static void sdkInitialize(Context context) {
    }
}
