/*
 * Stand-in for the Play Billing library: told the outcome of a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /**
     * purchases is null unless the response code is OK.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
