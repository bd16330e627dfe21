/*
 * Two app installs, each with its own database file, share one in-process server and one
 * preferences store. A test makes an install current with use(), starts a sync from the shown plan
 * list, then runs the Synchronize intent service itself on the intent the list started. A change
 * made on one install reaches the other only after a sync of each, in that order. The assertions
 * then read each install's database directly.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.collision.CollisionResolverActivity;

import example.service.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Cloud sync of two installs (each with its own database, both with their default plan) through the server
 * stand-in, started from the plan list as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private AppServer server;
    private Application app;
    private ActivityController<ListActivity> shown;
    private ListActivity list;
    private PlanDatabase first;
    private PlanDatabase second;

    @Before
    public void twoInstalls() throws Exception {
        // Started before the installs and the list exist, and stopped after each test by
        // stopServer.
        server = AppServer.start();
        app = RuntimeEnvironment.getApplication();
        // Background tasks run on the calling thread, so the sync's results are in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        first = install("first");
        second = install("second");
        // The first install is made current before the list is built, so the list starts on the
        // first install's database.
        use(first);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both flags are committed before the activity is built, so they are already stored when
        // it starts.
        prefs.edit().putBoolean("eulaAccepted", true).putBoolean("collision_dialog_hidden", true).commit();
        shown = Robolectric.buildActivity(ListActivity.class).setup();
        list = shown.get();
        // the shown list binds the sync service; nothing answers here until a test hands a service over
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The database keeps the context it is made with: each install keeps its file under its own name. */
    private PlanDatabase install(final String name) throws Exception {
        // Cleared before getInstance, so the call builds a database from the wrapper below instead
        // of returning the previous install.
        TestApp.forgetDatabase();
        return PlanDatabase.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDatabasePath(String database) {
                // Prefixing the name, for example "first-" with the database name, gives each
                // install its own file in the same folder.
                return super.getDatabasePath(name + "-" + database);
            }
        }).open();
    }

    private void use(PlanDatabase install) throws Exception {
        // Replaces the static field by reflection. Code that reads that field sees this install
        // until the next use call.
        ReflectionHelpers.setStaticField(PlanDatabase.class, "instance", install);
    }

    private void login() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncEmail", "ann@example.org")
                .putString("syncPass", "secret").commit();
    }

    /** The user syncs all plans of the install from the plan list; the service runs what it is given. */
    private void sync(PlanDatabase install) throws Exception {
        use(install);
        // The list only starts the service. runStartedService then performs the sync on this
        // thread.
        list.startSync(-1);
        runStartedService();
    }

    private void runStartedService() {
        // If the list started no service, started is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Synchronize.class.getName(), started.getComponent().getClassName());
        // The service is created with the started intent and onHandleIntent is called directly, so
        // the whole sync ends before this returns.
        Robolectric.buildIntentService(Synchronize.class, started).create().get().onHandleIntent(started);
    }

    /** The local id of the plan that the install holds under the given remote id. */
    private long localId(PlanDatabase install, long remoteId) {
        // This is a linear scan where the first record with a matching remote id wins. With no
        // match it fails with an AssertionError.
        for (PlanDatabase.PlanRecord record : install.listPlanRecords(-1)) {
            if (record.remoteId == remoteId) {
                return record.id;
            }
        }
        throw new AssertionError("no plan " + remoteId);
    }

    @Test
    public void aPlanGoesToTheOtherInstallAndBack() throws Exception {
        login();
        sync(first);
        // Local plan 1 is the install's default plan. Its first upload gives it a positive remote
        // id.
        long remote = first.getPlanRecord(1).remoteId;
        assertTrue(remote > 0);
        sync(second);
        // The second install keeps its own default plan and gains the first install's plan, so two
        // plans are active.
        assertEquals("its own default plan and the first's", 2, second.countActivePlans());
        long there = localId(second, remote);
        assertEquals(first.getPlanRecord(1).model, second.getPlanRecord(there).model);

        second.updatePlanTitle(there, "Cellar");
        sync(second);
        // The second install uploads the new title first, then the first install downloads it.
        sync(first);
        assertEquals("Cellar", first.getPlanRecord(1).title);
        assertEquals(2, first.countActivePlans());

        // Deleting on one install marks the record on the other as deleted, so it no longer counts
        // as active.
        first.deletePlan(1);
        sync(first);
        sync(second);
        assertEquals(1, second.countActivePlans());
        assertTrue(second.getPlanRecord(there).deleted);
    }

    @Test
    public void aConflictIsResolvedAndTheChosenVersionWinsOnBoth() throws Exception {
        login();
        // The first sync uploads the first plan. The second downloads it and uploads its own. The
        // third brings the second's plan to the first install.
        sync(first);
        sync(second);
        sync(first);
        long remote = first.getPlanRecord(1).remoteId;
        long there = localId(second, remote);
        first.updatePlanTitle(1, "Attic");
        sync(first);
        second.updatePlanTitle(there, "Cellar");
        // The first install's edit reaches the server before this sync. The second install's own
        // pending edit of the same plan then collides with it.
        sync(second);

        // The conflict is looked up under notification id 2. Its content intent must open the
        // resolver.
        Notification conflict = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertNotNull(conflict);
        Intent resolve = shadowOf(conflict.contentIntent).getSavedIntent();
        assertEquals(CollisionResolverActivity.class.getName(), resolve.getComponent().getClassName());
        CollisionResolverActivity resolver = Robolectric.buildActivity(CollisionResolverActivity.class, resolve)
                .setup().get();
        // The main looper is idled so the pager lays out its pages before they are found by tag.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) resolver.findViewById(R.id.collision_pager);
        // Page 0 shows the version made on this install, "Cellar". Page 1 shows the one already on
        // the server, "Attic".
        assertEquals("Cellar", ((TextView) pager.findViewWithTag(0).findViewById(R.id.collision_item_head)).getText()
                .toString());
        assertEquals("Attic", ((TextView) pager.findViewWithTag(1).findViewById(R.id.collision_item_head)).getText()
                .toString());
        // the user looks at the other version, then keeps the one made here
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        resolver.findViewById(R.id.collision_next).performClick();
        assertTrue(resolver.isFinishing());
        // Choosing a version starts the sync service again. Running it sends the kept version to
        // the server.
        runStartedService();

        // The first install then pulls the chosen title.
        sync(first);
        assertEquals("Cellar", second.getPlanRecord(there).title);
        assertEquals("Cellar", first.getPlanRecord(1).title);
    }

    @Test
    public void withTheListShownAConflictOpensTheResolverAtOnce() throws Exception {
        login();
        sync(first);
        sync(second);
        sync(first);
        long there = localId(second, first.getPlanRecord(1).remoteId);
        first.updatePlanTitle(1, "Attic");
        sync(first);
        second.updatePlanTitle(there, "Cellar");

        use(second);
        Synchronize service = Robolectric.buildIntentService(Synchronize.class).create().get();
        // Binding to Synchronize now returns this service's binder, so the list talks to the same
        // instance that runs the sync.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Synchronize.class),
                service.onBind(null));
        // Pausing and resuming lets the list bind again and receive that binder.
        shown.pause().resume();
        ShadowLooper.idleMainLooper();
        // Earlier services and activities are cleared, so the lookups below see only what this
        // sync starts.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        list.startSync(-1);
        service.onHandleIntent(shadowOf(app).getNextStartedService());

        Intent resolve = shadowOf(app).getNextStartedActivity();
        assertEquals(CollisionResolverActivity.class.getName(), resolve.getComponent().getClassName());
        // With the list bound, the resolver is started directly and no conflict notification is
        // posted.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    /** On the login the sync asks for, the user taps "forgot" for the given address. */
    private String forgotPassword(String email) {
        list.startSync(-1);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(login).getView()).getChildAt(0)).setText(email);
        // The neutral button is the "forgot" action.
        login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The main looper is idled so the result toast is posted before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aWrongPasswordIsRefusedAndAForgottenOneResetForAKnownAccountOnly() throws Exception {
        login();
        sync(first);
        // Only the password changes, so the server knows the account but refuses the login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncPass", "guess").commit();
        sync(second);
        ShadowLooper.idleMainLooper();
        assertEquals("Wrong password for ann@example.org", ShadowToast.getTextOfLatestToast());
        // A remote id of 0 shows nothing was uploaded.
        assertEquals(0, second.getPlanRecord(1).remoteId);
        assertEquals(1, second.countActivePlans());

        // With no stored credentials, startSync shows the login dialog instead of syncing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("syncEmail").remove("syncPass").commit();
        assertEquals(list.getString(R.string.sync_error_auth_newpass_error, "nobody@example.org"),
                forgotPassword("nobody@example.org"));
        assertEquals(list.getString(R.string.sync_error_auth_newpass_done, "ann@example.org"),
                forgotPassword("ann@example.org"));
        // The server records a reset only for the known address, and only once.
        assertEquals("[ann@example.org]", server.resets.toString());
    }
}
