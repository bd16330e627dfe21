package com.ml.planik.android;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.ml.planik.FeatureManager;
import com.ml.planik.android.billing.BillingManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** What the Robolectric tests of the app's screens reset or set before they start it. */
public final class TestApp {
    private TestApp() {
    }

    /** The database keeps the first context it is given; each test has a new application. */
    public static void forgetDatabase() {
        ReflectionHelpers.setStaticField(PlanDatabase.class, "instance", null);
    }

    /** FileProvider keeps the files folder of the first test that shared a file. */
    public static void forgetSharedFiles() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The EULA was accepted at an earlier start, so the plan list opens at once. */
    public static void acceptEula() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("eulaAccepted", true).commit();
    }

    /** A screen that starts the store's billing and keeps what it answers. */
    public static class ShopScreen extends Activity implements BillingManager.BillingCallback {
        public int skuDetailsLoaded, purchasesLoaded;
        public FeatureManager.Feature purchased;
        public String failed;

        @Override
        public void onSkuDetailsLoaded() {
            skuDetailsLoaded++;
        }

        @Override
        public void onPurchasesLoaded() {
            purchasesLoaded++;
        }

        @Override
        public void onPurchased(FeatureManager.Feature feature) {
            purchased = feature;
        }

        @Override
        public void onPurchaseFailed(String sku, String purchaseData) {
            failed = sku;
        }
    }
}
