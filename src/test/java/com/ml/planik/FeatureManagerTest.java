/*
 * Checks under Robolectric how FeatureManager grants features from purchases kept in the app's
 * shared preferences. load builds a new manager from the store on each call, so a later load sees
 * what an earlier instance applied or removed. The first test expects a store with no purchases:
 * ads on, no access, feature mask 0.
 */
package com.ml.planik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ml.planik.android.SharedPreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeatureManagerTest {

    private static FeatureManager load() {
        return FeatureManager.fromStore(SharedPreferencesStore.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void nothingIsGrantedWithoutAPurchase() {
        FeatureManager fm = load();
        assertTrue(fm.showsAds());
        assertFalse(fm.hasAnyAccess());
        assertFalse(fm.hasBasicAccess() || fm.hasFullAccess() || fm.hasPolygon() || fm.hasRtk() || fm.hasScreenshot());
        assertEquals(0, fm.getFeatureMask());
    }

    @Test
    public void appliedPurchaseGrantsFullAccessUntilRemoved() {
        // applyPurchases returns the granted features as a list, here FULL alone.
        assertEquals(Collections.singletonList(FeatureManager.Feature.FULL),
                load().applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false));

        // a new instance reads the stored purchase
        FeatureManager fm = load();
        assertTrue(fm.hasFullAccess());
        assertFalse(fm.showsAds());
        assertFalse(fm.hasBasicAccess());

        // Removal is by the feature's key; the two loads below read the store afresh and find the
        // purchase gone.
        fm.removePurchases(FeatureManager.Feature.FULL.key);
        assertFalse(load().hasFullAccess());
        assertTrue(load().showsAds());
    }

    @Test
    public void shopRefreshDropsUnlistedPurchasesButKeepsPartnerGrants() {
        FeatureManager fm = load();
        fm.applyPurchases(FeatureManager.Feature.BASIC.key, "token", false, false);
        // This grant passes "-" as token and true where the BASIC purchase passed false; the test
        // expects it to outlive the shop refresh below.
        fm.applyPurchases(FeatureManager.Feature.POLYGON.key, "-", true, false);

        // An empty map stands for a shop that lists no purchases.
        fm.updatePurchases(Collections.<String, String>emptyMap(), null);

        assertFalse(fm.hasBasicAccess());
        assertTrue(fm.hasPolygon());
    }
}
