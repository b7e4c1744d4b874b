package com.android.billingclient.api;

import java.util.Collections;

/**
 * Test support: hands a paid purchase to the app's PurchasesUpdatedListener, as Play does after a
 * payment. The BillingClient stand-in never does.
 */
public final class PlayPayment {

    private PlayPayment() {
    }

    public static void pay(PurchasesUpdatedListener listener, String productId, String purchaseToken) {
        listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(
                new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + purchaseToken + "\"}")));
    }
}
