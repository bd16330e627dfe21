package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's purchase listener (see {@link BillingClient}).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
