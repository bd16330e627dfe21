/*
 * Connects an activity to Google Play Billing, loads prices and owned purchases into
 * FeatureManager, and starts purchases. The activity must implement BillingCallback, since results
 * are reported by casting it. The constructor connects at once and asks for both SKU details and
 * purchases. Later calls to purchase and refresh use the open connection when setupDone is set, or
 * else reconnect and do the work in the setup callback. Completed purchases are handed one by one
 * to PurchaseActivationTask, which reports back through the same callback.
 */
package com.ml.planik.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * onPurchaseFailed receives the SKU and purchase token, the same pair that
     * showPurchaseFailedDialog takes.
     */
    public interface BillingCallback {
        void onSkuDetailsLoaded();

        void onPurchasesLoaded();

        void onPurchased(FeatureManager.Feature feature);

        void onPurchaseFailed(String sku, String purchaseData);
    }

    private final Activity activity;
    private final FeatureManager store;
    private final BillingClient billingClient;
    /**
     * SKU details from the last successful query, keyed by SKU; purchase reads the details from
     * here to start the billing flow.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final boolean showErrors;
    /**
     * True from startConnection until setup finishes or the service disconnects; refresh and
     * purchase check it so they do not start a second connection.
     */
    private boolean queryInProgress = false;
    /**
     * Set only after setup returns 0, and cleared on disconnect; while it is true, queries go
     * straight to billingClient.
     */
    private boolean setupDone = false;

    public BillingManager(Activity activity, FeatureManager featureManager, boolean showErrors) {
        this.activity = activity;
        this.store = featureManager;
        this.showErrors = showErrors;

        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        connectAndQuery(true, true, null, showErrors);
    }

    /**
     * Maps a billing response code to a toast. Code 3 gets the not-available message, the listed
     * codes get the try-later message, and any other code, including 0, shows nothing. Toasts
     * appear only when showErrors is false.
     */
    private void showErrorToast(int replyCode) {
        if (replyCode == 3) {
            if (!showErrors) {
                Toast.makeText(activity, R.string.error_iap_not_available,
                        Toast.LENGTH_LONG).show();
            }
        } else if (replyCode == 2 || replyCode == 6 || replyCode == 5 || replyCode == -2 || replyCode == 4) {
            if (!showErrors) {
                Toast.makeText(activity, R.string.error_iap_later, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Records the failure in the default preferences under the key sku plus purchaseData. It then
     * offers to email support a receipt made by encoding the SKU and token with
     * Platform.byteCodec.
     */
    public static void showPurchaseFailedDialog(final Context context,
                                                final String sku, final String purchaseData) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(sku + purchaseData, true);
        editor.apply();
        new AlertDialog.Builder(context)
                .setTitle(R.string.purchase_failed_title)
                .setMessage(R.string.purchase_failed_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.purchase_failed_contact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final String receipt = Platform.byteCodec.encode(("g:" + sku + purchaseData).getBytes());
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL
                                , new String[]{"support@vendor.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My purchase was not activated");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Receipt: " + receipt);
                        context.startActivity(Intent.createChooser(emailIntent,
                                context.getResources().getString(R.string.purchase_failed_mailer)));
                    }
                })
                .show();
    }

    /**
     * A non-null sku is bought as soon as setup succeeds. The showErrors parameter shadows the
     * field, and passing true suppresses the setup toast.
     */
    private void connectAndQuery(final boolean querySkus, final boolean queryPurchases, final String sku, final boolean showErrors) {
        queryInProgress = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                queryInProgress = false;
                setupDone = false;
            }

            @Override
            public void onBillingSetupFinished(int resultCode) {
                queryInProgress = false;
                // Setup code 3 ends the attempt with at most a toast; any result other than 0 or 3
                // leaves setupDone false with no message.
                if (resultCode == 3) {
                    // Billing API version is not supported for the type requested
                    if (!showErrors) {
                        Toast.makeText(activity, R.string.error_iap_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == 0) {
                    setupDone = true;
                    if (querySkus) {

                        // Only features with a positive price are queried, so free features never
                        // get SKU details.
                        List<String> skuList = new ArrayList<>();
                        for (FeatureManager.Feature f : FeatureManager.Feature.values()) {
                            if (f.price > 0) {
                                skuList.add(f.key);
                            }
                        }

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType("inapp");

                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int resultCode, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (resultCode == 0 && skuDetailsList != null) {
                                    List<FeatureManager.PriceInfo> priceList = new ArrayList<>();
                                    // The map is cleared only after a successful response, so a
                                    // failed query keeps the previous details.
                                    skuDetails.clear();
                                    for (SkuDetails sd : skuDetailsList) {
                                        priceList.add(new FeatureManager.PriceInfo(sd.getSku(), sd.getPrice(), sd.getPriceAmountMicros()));
                                        skuDetails.put(sd.getSku(), sd);
                                    }
                                    store.storePrices(priceList);
                                    ((BillingCallback) activity).onSkuDetailsLoaded();
                                }
                            }
                        });
                    }
                    if (queryPurchases) {
                        queryPurchases();
                    }
                    // setupDone is already true here, so purchase goes straight to the billing
                    // flow, using whatever details the map holds from an earlier query.
                    if (sku != null) {
                        purchase(sku);
                    }
                }
            }
        });
    }

    /**
     * Reads owned in-app purchases synchronously, without a callback. It maps each SKU to its
     * purchase token and hands the map to FeatureManager; if a SKU appears twice, the later token
     * wins.
     */
    private void queryPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        if (purchasesResult.getResponseCode() == 0) {
            Map<String, String> purchaseMap = new HashMap<>();

            for (Purchase p : purchasesResult.getPurchasesList()) {
                purchaseMap.put(p.getSku(), p.getPurchaseToken());
            }
            store.updatePurchases(purchaseMap, null);
            ((BillingCallback) activity).onPurchasesLoaded();
        } else {
            showErrorToast(purchasesResult.getResponseCode());
        }
    }


    /**
     * Reconnects for purchases only when setup is missing and no connection attempt is running.
     * Passing true for showErrors keeps a setup failure quiet.
     */
    public void refresh() {
        if (setupDone) {
            queryPurchases();
        } else {
            if (!queryInProgress) {
                connectAndQuery(false, true, null, true);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Each purchase gets its own activation task, started with the activity as its context.
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                new PurchaseActivationTask(purchase.getSku(), purchase.getPurchaseToken(), store,
                        (BillingCallback) activity).start(activity);
            }
        } else if (responseCode == 7) {
            // Item already owned: reload the purchases.
            refresh();
        } else {
            // Handle any other error codes.
            showErrorToast(responseCode);
        }
    }

    /**
     * When not connected, a connection attempt already running gets a try-later toast and the
     * purchase is dropped. Otherwise a new connection is made and the SKU is bought in its setup
     * callback.
     */
    public void purchase(String purchaseFeature) {
        // purchaseFeature is the product ID (SKU).

        if (setupDone) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails.get(purchaseFeature))
                    .build();
            // launchBillingFlow returns at once and its code goes through showErrorToast; the
            // outcome of the purchase itself arrives later in onPurchasesUpdated.
            int responseCode = billingClient.launchBillingFlow(activity, flowParams);
            showErrorToast(responseCode);
        } else {
            if (queryInProgress) {
                Toast.makeText(activity, R.string.error_iap_later,
                        Toast.LENGTH_SHORT).show();
            } else {
                connectAndQuery(false, false, purchaseFeature, false);
            }
        }
    }

    /**
     * Closes the connection; setupDone is not reset here.
     */
    public void endConnection() {
        billingClient.endConnection();
    }
}
