package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library: told the products found for a query.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
