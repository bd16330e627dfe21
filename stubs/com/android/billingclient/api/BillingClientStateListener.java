package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's connection listener (see {@link BillingClient}).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
