/*
 * Exercises the plan list screen through its views and menus. Each test starts from an emptied
 * database with the EULA accepted, so the list opens with one default plan. count idles the main
 * looper first so that posted updates have reached the adapter. contextItem finds a plan's row by
 * id and long-presses it to reach the context menu. The checks read the started intent's
 * projectId, the adapter's row count, or the record stored in PlanDatabase.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.baas.tg302.R;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private ListActivity activity;
    private ListView plans;

    @Before
    public void startList() throws Exception {
        TestApp.forgetDatabase();
        TestApp.acceptEula();
        activity = Robolectric.setupActivity(ListActivity.class);
        plans = (ListView) activity.findViewById(R.id.list_plans);
    }

    private int count() {
        ShadowLooper.idleMainLooper();
        return plans.getAdapter().getCount();
    }

    /** A long press on the plan's row, then the item from the menu that shows. */
    private void contextItem(int itemId, long planId) {
        // Rows are found by id rather than by position, since duplication and deletion move them.
        // The id must be in the list, because the loop has no bound.
        int position = 0;
        while (plans.getAdapter().getItemId(position) != planId) {
            position++;
        }
        TestApp.touchRow(plans, position, true);
        TestApp.pickFromMenu(itemId);
    }

    @Test
    public void aNewPlanIsListedAndOpensInTheEditor() {
        // A fresh database gives exactly one row, the default plan.
        assertEquals("the default plan", 1, count());
        long defaultPlan = plans.getAdapter().getItemId(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.list_menu_new));
        assertEquals(2, count());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlanMieszkaniaActivity.class.getName(), editor.getComponent().getClassName());
        long opened = editor.getLongExtra("projectId", -1);
        // The editor gets the id of the newly added plan, which is positive and differs from the
        // default plan's id.
        assertTrue(opened > 0 && opened != defaultPlan);
    }

    @Test
    public void aTapOnARowOpensItsPlanAndItsMenuButtonOffersTheRest() {
        // Duplicating first gives two rows, so the plain tap on row 1 and the menu button on row 0
        // can be told apart by the ids they open.
        contextItem(R.id.list_context_duplicate, plans.getAdapter().getItemId(0));
        TestApp.touchRow(plans, 1, false);
        assertEquals(plans.getAdapter().getItemId(1), shadowOf(activity).getNextStartedActivity().getLongExtra("projectId", -1));
        plans.getChildAt(0).findViewById(R.id.list_button_menu).performClick();
        TestApp.pickFromMenu(R.id.list_context_open);
        assertEquals(plans.getAdapter().getItemId(0), shadowOf(activity).getNextStartedActivity().getLongExtra("projectId", -1));
    }

    @Test
    public void renameDuplicateAndDeleteThroughTheContextMenu() {
        long id = plans.getAdapter().getItemId(0);
        contextItem(R.id.list_context_rename, id);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Cellar");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the rename reach the database before the title is read back.
        ShadowLooper.idleMainLooper();
        assertEquals("Cellar", PlanDatabase.getInstance(activity).open().getPlanRecord(id).title);

        contextItem(R.id.list_context_duplicate, id);
        assertEquals(2, count());

        // Delete asks for confirmation, and the row goes only after the positive button, leaving
        // the duplicate, whose id differs.
        contextItem(R.id.list_context_delete, id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, count());
        assertTrue(plans.getAdapter().getItemId(0) != id);
    }

    @Test
    public void searchShowsOnlyMatchingTitles() {
        contextItem(R.id.list_context_duplicate, plans.getAdapter().getItemId(0));
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.list_menu_search).getActionView();
        // A query no title contains empties the list, and clearing it brings both rows back;
        // passing true submits the query at once.
        search.setQuery("no plan has this title", true);
        assertEquals(0, count());
        search.setQuery("", true);
        assertEquals(2, count());
    }

    @Test
    public void pickProjectReturnsTheChosenId() {
        // Started with ACTION_PICK_PROJECT, a tap returns the row's id under the id extra and
        // finishes instead of opening the editor.
        ListActivity picker = Robolectric.buildActivity(ListActivity.class, new Intent(ListActivity.ACTION_PICK_PROJECT)).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_plans);
        ShadowLooper.idleMainLooper();
        long id = list.getAdapter().getItemId(0);
        TestApp.touchRow(list, 0, false);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(id, shadowOf(picker).getResultIntent().getLongExtra("id", -1));
        assertTrue(picker.isFinishing());
    }
}
