package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Billing Library's client (no store on this machine). It connects at once,
 * lists the products of its own catalogue with prices, and answers unpaid: no purchase is ever
 * owned, and every purchase flow ends as cancelled by the user. Results arrive on the main looper,
 * as from the real service.
 */
public class BillingClient {
    /** The store console's catalogue: SKU to price in micros of US dollars. */
    private static final Map<String, Long> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("basic", 2_990_000L);
        CATALOGUE.put("full", 5_990_000L);
        CATALOGUE.put("fullupgrade", 3_490_000L);
    }

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int DEVELOPER_ERROR = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(OK);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code = connected ? OK : SERVICE_DISCONNECTED;
        final List<SkuDetails> details = new ArrayList<>();
        if (connected && "inapp".equals(params.getSkuType())) {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            for (String sku : params.getSkusList()) {
                Long micros = CATALOGUE.get(sku);
                if (micros != null) {
                    details.add(new SkuDetails(sku, format.format(micros / 1e6), micros));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(code, code == OK ? details : null);
            }
        });
    }

    /**
     * Nothing is ever owned here.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(connected ? OK : SERVICE_DISCONNECTED,
                connected ? Collections.<Purchase>emptyList() : null);
    }

    /**
     * The flow never completes a purchase: the listener hears that the user cancelled.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return SERVICE_DISCONNECTED;
        }
        if (params.getSkuDetails() == null) {
            return DEVELOPER_ERROR;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(USER_CANCELED, null);
            }
        });
        return OK;
    }
}
