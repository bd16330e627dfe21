/*
 * Activates one purchase off the main thread, then applies it to FeatureManager and reports
 * through BillingCallback. The task must be run through start, because start sets the context that
 * doInBackground passes to ApiRequest.purchase.
 */
package com.ml.planik.android.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.activity.list.ApiRequest;

import java.util.List;

public class PurchaseActivationTask extends AsyncTask<Void, Void, Integer> {
    private final BillingManager.BillingCallback callback;
    private final FeatureManager store;
    private final String sku;
    private final String purchaseData;
    private final boolean alreadyOwned;
    private Context context;

    PurchaseActivationTask(String sku, String purchaseData,
                           FeatureManager store, BillingManager.BillingCallback callback) {
        this.sku = sku;
        this.purchaseData = purchaseData;
        this.store = store;
        this.callback = callback;
        // Checked once, at construction; if the feature is already owned, the network call is
        // skipped and status 1 is reported.
        this.alreadyOwned = store.hasFeature(FeatureManager.Feature.fromKey(sku));
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return alreadyOwned ? 1 : ApiRequest.purchase(sku, purchaseData, context);
    }

    public void start(Context context) {
        this.context = context;
        if (!alreadyOwned) {
            Toast.makeText(context, R.string.purchase_activation, Toast.LENGTH_LONG).show();
        }
        execute();
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Status 0 means activation failed; 1 is treated as already owned, and any other nonzero
        // value as a new activation.
        if (status == 0) {
            callback.onPurchaseFailed(sku, purchaseData);
        } else {
            //noinspection UnnecessaryBoxing,ConstantConditions
            boolean isAlreadyOwned = status == 1;
            List<FeatureManager.Feature> purchased = store.applyPurchases(sku, purchaseData,
                    false, isAlreadyOwned);

            // onPurchased is called only when exactly one feature was applied.
            if (purchased.size() == 1) {
                callback.onPurchased(purchased.get(0));
            }
        }
    }
}
