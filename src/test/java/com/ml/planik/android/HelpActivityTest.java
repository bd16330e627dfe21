/*
 * Tests the help viewer's WebView. One test opens a page with an anchor and follows the special
 * settings link. The other opens help from the shop's menu and checks that a finished pricing page
 * gets a script carrying the store prices. Robolectric's WebView shadow records the last URL
 * loaded, so page loads and injected javascript: URLs are both read from it.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baas.tg302.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void aHelpPageOpensAtItsAnchorAndItsSettingsLinkOpensTheSettings() {
        // as the plan list's drawer opens it
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("page", "quickstart.html#list")).setup().get();
        WebView view = (WebView) help.findViewById(R.id.help_view);
        // The "#list" part is split off: the asset is loaded without it and the anchor is kept on
        // the activity.
        assertEquals("file:///android_asset/help/quickstart.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("list", help.getAnchor());

        // The "[settings]" pseudo-link must be intercepted (returns true) and turn into a start of
        // SettingsActivity.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/help/[settings]"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShopsPricingHelpShowsTheStorePrices() {
        ShopActivity shop = Robolectric.setupActivity(ShopActivity.class);
        // Lets the store's price lookup finish before help is asked for.
        ShadowLooper.idleMainLooper();
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.shop_menu_help));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        WebView view = (WebView) help.findViewById(R.id.help_view);
        String page = shadowOf(view).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/pricing.html", page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // No page really loads here, so onPageFinished is called directly. The client is then
        // expected to load a javascript: URL that calls setPrices.
        client.onPageFinished(view, page);
        String script = shadowOf(view).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:setPrices(") && script.contains("$2.99"));
    }
}
