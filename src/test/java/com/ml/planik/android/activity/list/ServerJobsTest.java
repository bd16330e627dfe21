/*
 * Runs the app's server jobs against an AppServer started before each test and stopped after it;
 * the assertions use the server's recorded lists and the replies set on it. The tests cover a
 * crash sent at the next application start, a problem report from the list menu, news that becomes
 * a notification, a help video link resolved by name, a purchase the server won't activate, and a
 * partner licence check that withdraws access. Each test starts with an emptied database and the
 * EULA accepted.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.TestApp.ShopScreen;
import com.ml.planik.android.activity.api.ApiActivity;
import com.ml.planik.android.billing.BillingManager;
import com.android.billingclient.api.Purchase;

import example.service.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The app's jobs that go to its server, run against the stand-in as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private AppServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        app = RuntimeEnvironment.getApplication();
        // background work of the app's tasks runs at once; their results arrive when the looper idles
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        TestApp.forgetDatabase();
        TestApp.acceptEula();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aCrashSavedAtOneStartIsSentAtTheNext() throws Exception {
        PlanikApplication planik = (PlanikApplication) app;
        // The default handler is saved and restored in finally, because onCreate installs a
        // process-wide handler that would otherwise outlive this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(null);
            planik.onCreate();
            // Calling the handler directly records the crash without ending the test thread.
            // Nothing is sent yet; the second onCreate and an idle deliver it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("main"),
                    new IllegalStateException("plan lost"));
            assertTrue(server.crashes.isEmpty());
            planik.onCreate();
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, server.crashes.size());
        assertTrue(server.crashes.get(0).getString("stacktrace").contains("plan lost"));
    }

    @Test
    public void aProblemReportReachesTheServer() throws Exception {
        // The stored sync address is expected at the start of the message, before a part starting
        // with V, with the user's text after a colon.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncEmail", "ann@example.org").commit();
        ListActivity list = Robolectric.setupActivity(ListActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.list_menu_report));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("The door snaps to the wrong wall");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(list.getString(R.string.list_report_ok), ShadowToast.getTextOfLatestToast());
        JSONObject report = server.reports.get(0);
        assertTrue(report.getString("message"), report.getString("message").startsWith("ann@example.org,V"));
        assertTrue(report.getString("message").endsWith(": The door snaps to the wrong wall"));
    }

    @Test
    public void aNewsMessageBecomesANotification() throws Exception {
        // The news reply carries an id, ticker, title, message and action. The notification shows
        // the title and message, and its content intent reopens the list with the action under
        // notificationAction.
        server.setNews(new JSONObject().put("id", 7).put("ticker", "New tools").put("title", "Stairs")
                .put("message", "Stairs can be drawn now").put("action", "https://example.org/stairs").toString());
        Robolectric.setupActivity(ListActivity.class);
        ShadowLooper.idleMainLooper();
        Notification news = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Stairs", news.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stairs can be drawn now", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.org/stairs", open.getStringExtra("notificationAction"));
    }

    @Test
    public void aVideoLinkInTheHelpOpensTheVideoTheServerNames() {
        // The help link names the video in brackets; the server maps that name to an id, which
        // becomes the data of a video intent once the lookup finishes on idle.
        server.setVideo("tutorial", "t8x2Qa");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("page", "quickstart.html")).setup().get();
        WebView page = (WebView) help.findViewById(R.id.help_view);
        // The WebViewClient is called directly with the link, as a tap on it would call it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/[tutorial]");
        ShadowLooper.idleMainLooper();
        assertEquals("vnd.youtube:t8x2Qa", shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPurchaseTheServerDoesNotActivateGivesNothing() throws Exception {
        ShopScreen shop = Robolectric.buildActivity(ShopScreen.class).setup().get();
        FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(app));
        // The billing manager shares the feature store read by the assertions, and endConnection
        // at the end releases it.
        BillingManager billing = new BillingManager(shop, features, true);
        ShadowLooper.idleMainLooper();
        // the store reports a purchase (set by this test only); the server has no payment for it
        billing.onPurchasesUpdated(0, Collections.singletonList(new Purchase(new JSONObject()
                .put("productId", FeatureManager.Feature.FULL.key).put("purchaseToken", "token").toString(), "")));
        ShadowLooper.idleMainLooper();
        // The shop screen records the sku under failed and leaves purchased null, and full access
        // stays off.
        assertEquals(FeatureManager.Feature.FULL.key, shop.failed);
        assertNull(shop.purchased);
        assertFalse(features.hasFullAccess());
        billing.endConnection();
    }

    private ApiActivity callApiFromPartner() {
        // The call carries a user id and is attributed to the package set on the shadow before
        // create. Only create runs, so the rest of the lifecycle is left to the test.
        Intent call = new Intent("net.floorplancreator.action.pick").putExtra("UserId", "inspector@example.org");
        ActivityController<ApiActivity> controller = Robolectric.buildActivity(ApiActivity.class, call);
        shadowOf(controller.get()).setCallingPackage("se.meps.damageinspection");
        return controller.create().get();
    }

    @Test
    public void thePartnerLicenceIsRefusedAndPolygonRevoked() {
        // Storage permission is granted so that the call gets as far as the licence check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(app));
        callApiFromPartner();
        // granted while the licence is asked for
        assertTrue(features.hasPolygon());
        // Idling delivers the server's refusal, which withdraws the access granted during the
        // request.
        ShadowLooper.idleMainLooper();
        assertFalse(features.hasPolygon());

        // A second call fails at once: the activity finishes during create with a Missing license
        // error, and the access stays off.
        ApiActivity again = callApiFromPartner();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getStringExtra("error").startsWith("Missing license"));
        ShadowLooper.idleMainLooper();
        assertFalse(features.hasPolygon());
    }
}
