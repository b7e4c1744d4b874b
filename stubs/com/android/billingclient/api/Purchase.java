/*
 * Stand-in for the Play Billing library: a purchase. Play makes one after a payment; no payment
 * service is here, so the BillingClient stand-in never does, and only a test builds one.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String originalJson;

    Purchase(String originalJson) {
        this.originalJson = originalJson;
    }

    /**
     * JSON with productId and purchaseToken.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
