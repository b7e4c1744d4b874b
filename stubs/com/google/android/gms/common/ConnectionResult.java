/*
 * Stand-in for the Google Play services library: why a GoogleApiClient could not connect. Here it
 * is always that Play services are not on this device, so it carries nothing more.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public ConnectionResult() {
    }
}
