/*
 * Stand-in for the Google Play services library: why a GoogleApiClient could not connect.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    /**
     * Google Play services are not on this device.
     */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
