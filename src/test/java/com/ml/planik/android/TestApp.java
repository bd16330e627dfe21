package com.ml.planik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Position;
import com.ml.planik.view.symbol.SymbolCategory;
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

    /**
     * What a start of the editor needs fresh: the database, the undo history kept for the plan last opened, the plan
     * written in the last second (read from memory), the first-start tips, the broadcast manager (which keeps the meter
     * receivers of editors earlier tests left open); and multitouch, without which the plan view builds zoom buttons
     * instead of pinch zoom.
     */
    public static void prepareEditor() {
        forgetDatabase();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlanController.class, "sharedPlanKey", null);
        ReflectionHelpers.setStaticField(ProjectSource.IdProject.class, "cachedData", null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("eulaAccepted", true).putBoolean("tipsShown", true)
                .putBoolean("toolbarScrollDemo", false).commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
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

    /** Shows the category in the editor's palette. */
    public static void showCategory(Activity editor, SymbolCategory category) {
        Spinner spinner = (Spinner) editor.findViewById(R.id.plan_symbol_category);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItemId(i) == category.id) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a row of the editor's palette to the left, out of the list, and drops it at the plan point. */
    public static void dragFromPalette(Activity editor, int row, double x, double y) {
        ListView symbols = (ListView) editor.findViewById(R.id.plan_symbol_list);
        DrawView plan = (DrawView) editor.findViewById(R.id.plan_view);
        View item = symbols.getChildAt(row - symbols.getFirstVisiblePosition());
        float rowY = item.getTop() + item.getHeight() / 2f;
        touch(symbols, MotionEvent.ACTION_DOWN, symbols.getWidth() / 2f, rowY);
        touch(symbols, MotionEvent.ACTION_MOVE, -1, rowY);
        int[] listAt = new int[2], planAt = new int[2];
        symbols.getLocationOnScreen(listAt);
        plan.getLocationOnScreen(planAt);
        float[] s = screen(plan, x, y);
        float tx = s[0] + planAt[0] - listAt[0], ty = s[1] + planAt[1] - listAt[1];
        touch(symbols, MotionEvent.ACTION_MOVE, tx, ty);
        touch(symbols, MotionEvent.ACTION_UP, tx, ty);
    }

    /** Clicks the editor's toolbar button with the given label, which must be enabled. */
    public static void clickToolbar(Activity editor, int label) {
        RecyclerView toolbar = (RecyclerView) editor.findViewById(R.id.plan_toolbar);
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        toolbar.layout(0, 0, 4000, toolbar.getMeasuredHeight());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View button = toolbar.getChildAt(i);
            TextView text = (TextView) button.findViewById(R.id.toolbar_button_label);
            if (text.getText().toString().equals(editor.getString(label))) {
                assertTrue("enabled: " + text.getText(), button.isEnabled());
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + editor.getString(label));
    }

    /** A finger on the list's row at the position, as the list gets it from the screen: a tap, or held for a long press. */
    public static void touchRow(ListView list, int position, boolean longPress) {
        // past the list's ad banner, added 1 s after the list starts: landing during a press, it shortens the list
        // and the press loses its long press (as one started 885-910 ms after the start does)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // a long press holds a frame past the tap and long press timeouts: a redraw asked for while the tap check runs
        // moves the clock a frame on, and the long press check, posted after it, that much later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress
                ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50 : 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 1));
    }

    /** Taps the item of the menu shown last, a popup at the finger or a dialog. */
    public static void pickFromMenu(int itemId) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = listIn(windows.get(windows.size() - 1));
        int position = menu.getHeaderViewsCount();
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
