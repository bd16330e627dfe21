package com.ml.planik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.ml.planik.FeatureManager;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.model.Position;
import com.ml.planik.android.billing.BillingManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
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

    /** One touch event on the view, as the screen gives it; then the main looper runs. */
    public static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where a plan point shows on the plan view. */
    public static float[] screen(DrawView view, double x, double y) {
        Position p = view.getCanvas().getProjection().toScreenScratch(x, y);
        return new float[] {(float) p.x, (float) p.y};
    }

    /** A finger on the list's row at the position, as the list gets it from the screen: a tap, or held for a long press. */
    public static void touchRow(ListView list, int position, boolean longPress) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress
                ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 1 : 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 1));
    }

    /** Taps the item of the menu shown last, a popup at the finger or a dialog. */
    public static void pickFromMenu(int itemId) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = listIn(windows.get(windows.size() - 1));
        int position = 0;
        while (((MenuItem) menu.getAdapter().getItem(position)).getItemId() != itemId) {
            position++;
        }
        touchRow(menu, position, false);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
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
