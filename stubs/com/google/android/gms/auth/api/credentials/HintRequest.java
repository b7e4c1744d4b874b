/*
 * Stand-in for the Google Play services auth library: which kinds of hint are wanted.
 */
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {

    private HintRequest() {
    }

    public static final class Builder {

        /**
         * Accepted; no hint is offered.
         */
        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            return this;
        }

        /**
         * Accepted; no hint is offered.
         */
        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            return this;
        }

        public HintRequest build() {
            return new HintRequest();
        }
    }
}
