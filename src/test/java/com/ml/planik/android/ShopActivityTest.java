/*
 * Follows the disable-ads path from the EULA screen into the shop and back. The EULA's button
 * should start the shop for a result, with the basic feature's key as "sku". The shop shows the
 * store price on its left button. After the purchase click and finish, the result is cancelled and
 * ads stay on. Returning that cancelled result to the EULA must leave its button visible.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    @Test
    public void theEulasDisableAdsOpensTheShopWhosePurchaseEndsUnpaid() throws Exception {
        // Resets the database singleton so it uses this test's application.
        TestApp.forgetDatabase();
        EulaActivity eula = Robolectric.setupActivity(EulaActivity.class);
        eula.findViewById(R.id.disable_ads_button).performClick();
        Intent request = shadowOf(eula).getNextStartedActivityForResult().intent;
        assertEquals(FeatureManager.Feature.BASIC.key, request.getStringExtra("sku"));

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, request).setup().get();
        // Lets the store's product details load, so the price is on the button.
        ShadowLooper.idleMainLooper();
        TextView basic = (TextView) shop.findViewById(R.id.shop_button_left);
        // the store's price for the basic licence
        assertEquals("$2.99", basic.getText().toString());
        basic.performClick();
        ShadowLooper.idleMainLooper();
        // Finishing with no result set gives RESULT_CANCELED.
        shop.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
        // Read back from the stored feature state: after the purchase click, no paid licence is
        // recorded and ads are still shown.
        assertTrue(FeatureManager.fromStore(SharedPreferencesStore.getInstance(shop)).showsAds());

        // Hands the cancelled result to the EULA as its onActivityResult would receive it.
        shadowOf(eula).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, eula.findViewById(R.id.disable_ads_button).getVisibility());
    }
}
