/*
 * Checks a billing refresh against a store that reports prices but no purchases. The ShopScreen
 * counts the billing callbacks it receives, and a FeatureManager backed by the app's shared
 * preferences records the results. The purchase granted beforehand must be withdrawn by the
 * refresh, and a later purchase attempt must grant nothing.
 */
package com.ml.planik.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ml.planik.FeatureManager;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.TestApp.ShopScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingManagerTest {

    @Test
    public void storeReportsPricesButNoPurchases() {
        ShopScreen activity = Robolectric.buildActivity(ShopScreen.class).setup().get();
        FeatureManager fm = FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity));
        // a purchase the store no longer reports is taken away by the refresh
        fm.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);

        BillingManager billing = new BillingManager(activity, fm, true);
        // Idling the main looper delivers the connection, price and purchase callbacks queued by
        // the constructor.
        shadowOf(Looper.getMainLooper()).idle();

        // The refresh loads prices once and purchases once.
        assertEquals(1, activity.skuDetailsLoaded);
        assertEquals(1, activity.purchasesLoaded);
        assertFalse(fm.getPrice(FeatureManager.Feature.BASIC).isEmpty());
        // With no purchase reported, the earlier FULL grant is gone and ads return.
        assertFalse(fm.hasFullAccess());
        assertTrue(fm.showsAds());

        billing.purchase(FeatureManager.Feature.FULL.key);
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase attempt reports nothing bought, and no access of any kind is granted.
        assertNull(activity.purchased);
        assertFalse(fm.hasAnyAccess());
        billing.endConnection();
    }
}
