/*
 * Stand-in for the AdMob library: a request for an ad, which the stand-in AdView never serves.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
