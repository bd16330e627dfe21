/*
 * Drives the list screen's navigation drawer and checks what its items do: sort plans, open
 * settings, help or the shop, share background images, or ask for a sync login. Items are
 * addressed by the ordinal of ListMenuAdapter.MenuItem2. choose opens the drawer through the home
 * button, clicks the item, closes the drawer, and returns the first started intent that names a
 * component or is a chooser. Each test begins with an emptied database, the EULA accepted and a
 * newly set up ListActivity.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.BitmapUtils;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.ShopActivity;
import com.ml.planik.android.TestApp;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListMenuAdapterTest {
    private ListActivity activity;
    private ListView drawer;

    @Before
    public void startList() throws Exception {
        TestApp.forgetDatabase();
        TestApp.acceptEula();
        activity = Robolectric.setupActivity(ListActivity.class);
        drawer = (ListView) activity.findViewById(R.id.list_drawer);
    }

    private Intent choose(ListMenuAdapter.MenuItem2 item) {
        // the slides end as their animations would, which Robolectric doesn't run
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.list_drawer_layout);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        layout.openDrawer(drawer, false);
        // Position and id are both the enum ordinal, so MenuItem2's order must match the drawer's
        // rows.
        drawer.performItemClick(null, item.ordinal(), item.ordinal());
        layout.closeDrawer(drawer, false);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Intents with neither a component nor the chooser action are skipped, so other implicit
        // launches don't hide the one under test; null comes back when nothing matches.
        while (started != null && started.getComponent() == null && !Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void plansAreSortedByTitleInTheChosenDirection() {
        PlanDatabase store = PlanDatabase.getInstance(activity).open();
        // The two extra plans get titles that, by the checks below, sort first and last against
        // the default plan's title.
        store.updatePlanTitle(store.addPlan(ListActivity.buildDefaultProject(activity)), "Attic");
        store.updatePlanTitle(store.addPlan(ListActivity.buildDefaultProject(activity)), "Workshop");
        store.endSession();
        // Sort key and direction are separate drawer clicks, and the key is chosen first.
        choose(ListMenuAdapter.MenuItem2.TITLE);
        choose(ListMenuAdapter.MenuItem2.ASC);
        ListAdapter plans = ((ListView) activity.findViewById(R.id.list_plans)).getAdapter();
        ShadowLooper.idleMainLooper();
        assertEquals("Attic", title(plans.getItemId(0)));
        assertEquals("Workshop", title(plans.getItemId(plans.getCount() - 1)));
        // Switching to descending reverses the order without picking the key again.
        choose(ListMenuAdapter.MenuItem2.DESC);
        ShadowLooper.idleMainLooper();
        assertEquals("Workshop", title(plans.getItemId(0)));
    }

    private String title(long id) {
        return PlanDatabase.getInstance(activity).open().getPlanRecord(id).title;
    }

    @Test
    public void settingsHelpAndShopOpenFromTheDrawer() {
        assertEquals(SettingsActivity.class.getName(), choose(ListMenuAdapter.MenuItem2.SETTINGS).getComponent().getClassName());
        Intent help = choose(ListMenuAdapter.MenuItem2.HELP);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Help opens on the list section of the quickstart page, and the shop is asked for the
        // BASIC feature's sku.
        assertEquals("quickstart.html#list", help.getStringExtra("page"));
        Intent shop = choose(ListMenuAdapter.MenuItem2.BUY);
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(FeatureManager.Feature.BASIC.key, shop.getStringExtra("sku"));
    }

    @Test
    public void shareBackgroundsSendsTheBackgroundImageOfAPlan() throws Exception {
        TestApp.forgetSharedFiles();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The image is written where BitmapUtils keeps images. Its bytes are plain text, so they
        // can be found in the shared file.
        try (FileOutputStream out = new FileOutputStream(BitmapUtils.getImagePath("wall.png"))) {
            out.write("pixels".getBytes());
        }
        Model plan = ListActivity.buildDefaultProject(activity);
        Level level = plan.getCurrentLevel();
        // where BackgroundImageCommand puts the image imported in the editor
        level.items.background = (ImageSymbol) Shape.FurnitureType.TEXTURE_RECT.placeAt(level.furniture, "wall.png", 0, 0);
        PlanDatabase.getInstance(activity).open().addPlan(plan);
        assertEquals(Intent.ACTION_CHOOSER, choose(ListMenuAdapter.MenuItem2.EXPORT_BACKGROUNDS).getAction());
        // The shared data.fpc holds the image bytes followed by a JSON index naming the images,
        // which must come last.
        String sent = new String(Files.readAllBytes(new File(activity.getFilesDir(), "data.fpc").toPath()));
        assertTrue(sent.contains("pixels") && sent.endsWith("{\"images\":[\"wall.png\"]}"));
    }

    @Test
    public void synchronizeWithAClearedAccountAsksForItAndABlankLoginSyncsNothing() {
        // Settings keep a cleared address as ""
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("syncEmail", "")
                .putString("syncPass", "secret").commit();
        choose(ListMenuAdapter.MenuItem2.CLOUD);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.list_login), shadowOf(login).getTitle().toString());
        // Services started during setup are cleared, so only a sync started by the login click
        // could show up.
        shadowOf(activity).clearStartedServices();
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A blank login submits nothing, so no service is started.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
