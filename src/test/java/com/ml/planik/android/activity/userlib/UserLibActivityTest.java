/*
 * Drives the user library screen through export, delete, import, rename, reorder and the
 * free-version import limit. Setup stores two entries, "Sofa" and "Bed", straight into the
 * database before the activity starts. AsyncTasks run inline, and each read of the list first
 * idles the main looper so that reloads have reached the adapter. Context-menu actions are chosen
 * by numeric item id on the row found for a database id. Titles are read back from the database,
 * so the tests check stored data rather than row text.
 */
package com.ml.planik.android.activity.userlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.FilePickerActivity;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.plan.ToolbarCategoryController;
import com.ml.planik.model.Model;
import com.ml.planik.platform.impl.FilePlanStore;
import com.ml.planik.view.IconCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.DeflaterOutputStream;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class UserLibActivityTest {
    private UserLibActivity activity;
    /**
     * Each query reopens this handle and ends its session again, so the database is not left open
     * while the activity uses it.
     */
    private PlanDatabase library;

    @Before
    public void startWithTwoSymbols() throws Exception {
        TestApp.forgetSharedFiles();
        TestApp.forgetDatabase();
        // Runs AsyncTask work on the calling thread, so library loads and imports have finished by
        // the time the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // stored as the editor's "add to library" stores a selection
        StringWriter xml = new StringWriter();
        // The stored symbol is an empty model written as plan XML, and it is reused for both
        // entries.
        FilePlanStore.writePlan(new Model(), new BufferedWriter(xml));
        // the library is opened from the editor, whose DrawView has set the symbol size
        IconCache.setScale(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.symbollist_width));
        // The thumbnail is rendered after the scale is set on the line before, so it is drawn at
        // the symbol-list size.
        String thumbnail = ToolbarCategoryController.renderThumbnail(new Model(), RuntimeEnvironment.getApplication());
        library = PlanDatabase.getInstance(RuntimeEnvironment.getApplication()).open();
        library.addLibraryItem(xml.toString(), "Sofa", thumbnail);
        library.addLibraryItem(xml.toString(), "Bed", thumbnail);
        // Ends this session before the activity starts and opens the library itself.
        library.endSession();
        activity = Robolectric.setupActivity(UserLibActivity.class);
    }

    private ListAdapter entries() {
        // Idling first lets any queued reload reach the adapter before it is read.
        ShadowLooper.idleMainLooper();
        return ((ListView) activity.findViewById(R.id.userlib_list)).getAdapter();
    }

    private String title(int position) {
        // Looks up the entry's title by the row's id, then ends the session that the lookup
        // opened.
        String title = library.open().getLibraryTitle(entries().getItemId(position));
        library.endSession();
        return title;
    }

    /** A long press on the entry's row, then the item from the menu that shows. */
    private void contextItem(int itemId, long entryId) {
        int position = 0;
        // Walks the rows until one has the wanted id. There is no bound on the loop, so the id
        // must be in the list.
        while (entries().getItemId(position) != entryId) {
            position++;
        }
        TestApp.touchRow((ListView) activity.findViewById(R.id.userlib_list), position, true);
        TestApp.pickFromMenu(itemId);
    }

    @Test
    public void theLibraryIsExportedAndADeletedEntryImportedBack() {
        // Row 0 holds "Bed", the entry that was added second.
        assertEquals(2, entries().getCount());
        // Export writes "userlibrary.fpl" among the app's files and then offers it through a share
        // chooser.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.userlib_menu_export));
        ShadowLooper.idleMainLooper();
        File fpl = new File(activity.getFilesDir(), "userlibrary.fpl");
        assertTrue(fpl.length() > 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Item 1, confirmed with the dialog's positive button, deletes the entry.
        contextItem(1, entries().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, entries().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.userlib_menu_import));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's result carries the exported file's path in the "file" extra.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file", fpl.getPath()));
        // the entry still there is not doubled
        assertEquals(2, entries().getCount());
        // Leaving the screen must set RESULT_OK for the screen that opened it.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anEntryTwiceInTheImportedFileIsStoredOnce() throws Exception {
        StringWriter symbol = new StringWriter();
        FilePlanStore.writePlan(new Model(), new BufferedWriter(symbol));
        File fpl = new File(activity.getCacheDir(), "twice.fpl");
        // Writes the import format: a deflate-compressed "userlibrary" root element whose "entry"
        // elements each hold a title attribute and the plan XML in CDATA.
        try (Writer out = new OutputStreamWriter(new DeflaterOutputStream(new FileOutputStream(fpl)))) {
            out.write("<userlibrary version=\"122\">");
            for (int i = 0; i < 2; i++) {
                out.write("<entry title=\"Desk\"><![CDATA[" + symbol + "]]></entry>");
            }
            out.write("</userlibrary>");
        }
        // one entry deleted, so the free version's slots take both copies
        contextItem(1, entries().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, entries().getCount());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.userlib_menu_import));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("file", fpl.getPath()));
        // One remaining entry plus a single "Desk" gives 2, so the second identical copy was not
        // stored.
        assertEquals(2, entries().getCount());
    }

    @Test
    public void anEntryIsRenamedAndMovedDown() {
        assertEquals("Bed", title(0));
        // Item 2 opens a rename dialog whose view is the text field.
        contextItem(2, entries().getItemId(0));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Bunk bed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Bunk bed", title(0));

        // Item 4 moves the first entry down one row, so "Sofa" moves up to row 0.
        contextItem(4, entries().getItemId(0));
        assertEquals("Sofa", title(0));
        assertEquals("Bunk bed", title(1));
    }

    @Test
    public void withoutFullAccessAnImportFillsOnlyTheThreeSlotsAndOffersTheShop() throws Exception {
        StringWriter symbol = new StringWriter();
        FilePlanStore.writePlan(new Model(), new BufferedWriter(symbol));
        File fpl = new File(activity.getCacheDir(), "three.fpl");
        try (Writer out = new OutputStreamWriter(new DeflaterOutputStream(new FileOutputStream(fpl)))) {
            out.write("<userlibrary version=\"122\">");
            for (String title : new String[]{"Desk", "Chair", "Lamp"}) {
                out.write("<entry title=\"" + title + "\"><![CDATA[" + symbol + "]]></entry>");
            }
            out.write("</userlibrary>");
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.userlib_menu_import));
        // This test did not go through the picker's component check, so it answers the next
        // started activity directly.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("file", fpl.getPath()));
        // With two entries already stored, a total of 3 means only one of the three imported
        // entries was stored, and row 0 is "Desk".
        assertEquals(3, entries().getCount());
        assertEquals("Desk", title(0));
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.fullversion_title), shadowOf(buy).getTitle().toString());
        // Accepting the offer starts the shop with the full version's SKU in the "sku" extra.
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FeatureManager.Feature.FULL.key, shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
    }
}
