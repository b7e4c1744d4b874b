/*
 * Stand-in for the Play Billing library: a purchase, made only when a test has set
 * BillingClient.setPaidForTests(true).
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
