package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library: told when a BillingClient has connected.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
