/*
 * Drives PropertiesActivity the way the editor launches it. The launch Intent holds a list of
 * PropertyParcel under PROPERTIES_EXTRA, plus the extras from putLaunchExtras: the project source,
 * item type, id, title and list kind. Tests click preferences on the screen, edit values through
 * the dialogs that open, idle the main looper so posted work runs, and press back; the result
 * intent then carries the edited parcels, and matchArgs ties it to the launching project. For the
 * MEASUREMENT_POINT list kind, the activity shows a table of measurements kept as JSON in the
 * "data" property, and the options menu is used to add, save and delete rows.
 */
package com.ml.planik.android.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ViewGroup;

import com.baas.tg302.R;
import com.ml.planik.android.SelectAllTextPreference;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.c.measure.ItemVisitor;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueCodec.DoubleRangeCodec;
import com.ml.planik.c.measure.ValueCodec.NullCodec;
import com.ml.planik.c.measure.ValueType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PropertiesActivityTest {
    @Test
    public void aRoomsEditedPropertiesAreReturnedToThePlan() {
        // the room's properties as PropertiesCommand.forRoom lists them and the editor's store() sends them
        ArrayList<PropertyParcel> parcels = new ArrayList<>();
        // The BOOL starts true; the click on position 0 below flips it, so false comes back.
        parcels.add(new PropertyParcel(new Property(ValueType.BOOL, "useArea", true, R.string.props_room_useArea, new NullCodec())));
        // The length is never touched, so it must return unchanged as 20.0.
        parcels.add(new PropertyParcel(new Property(ValueType.LENGTH, "loweredCeiling", 20.0, R.string.props_room_ceiling_lowered, new DoubleRangeCodec(0, 245))));
        parcels.add(new PropertyParcel(new Property(ValueType.TEXT, "note", "", R.string.props_note, new NullCodec())));
        // matchArgs is later checked against this same ProjectSource.
        ProjectSource plan = new ProjectSource.IdProject(7, null);
        Intent intent = new Intent().putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, parcels);
        PropertiesActivity.putLaunchExtras(intent, plan, "room", 12, R.string.props_room, ItemVisitor.ListKind.GENERIC.code);
        PropertiesActivity activity = Robolectric.buildActivity(PropertiesActivity.class, intent).setup().get();

        PreferenceScreen screen = activity.getPreferenceScreen();
        // One preference is shown for each parcel, in the order the parcels were given.
        assertEquals(3, screen.getPreferenceCount());
        screen.onItemClick(activity.getListView(), null, 0, 0);
        // Position 2 opens the text dialog for "note"; the text is set in the dialog's EditText
        // and confirmed with the positive button.
        screen.onItemClick(activity.getListView(), null, 2, 0);
        ((SelectAllTextPreference) screen.getPreference(2)).getEditText().setText("Parquet");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog posted to the main thread before back is pressed, so the new value
        // is stored in time.
        ShadowLooper.idleMainLooper();
        // Pressing back is what finishes the activity with its result.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result must match the launching project for args to be returned; the type and id
        // sent at launch come back in them.
        PropertiesActivity.PropertiesArgs args = PropertiesActivity.matchArgs(result, plan);
        assertNotNull(args);
        assertEquals("room", args.type);
        assertEquals(12, args.id);
        ArrayList<PropertyParcel> edited = result.getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
        assertEquals(false, edited.get(0).value);
        assertEquals(20.0, (Double) edited.get(1).value, 1e-9);
        assertEquals("Parquet", edited.get(2).value);
    }

    @Test
    public void aColorPickedAndThenCancelledIsNotReturned() {
        ArrayList<PropertyParcel> parcels = new ArrayList<>();
        // The starting colour, which must survive being picked and then cancelled.
        parcels.add(new PropertyParcel(new Property(ValueType.COLOR, "color", 0x123456, R.string.door_color, new NullCodec())));
        Intent intent = new Intent().putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, parcels);
        PropertiesActivity.putLaunchExtras(intent, new ProjectSource.IdProject(7, null), "door", 3, R.string.props_door, ItemVisitor.ListKind.GENERIC.code);
        PropertiesActivity activity = Robolectric.buildActivity(PropertiesActivity.class, intent).setup().get();

        activity.getPreferenceScreen().onItemClick(activity.getListView(), null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the first swatch of the picker, then Cancel
        ((ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();

        ArrayList<PropertyParcel> returned = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
        // Cancel discards the picked swatch, so the original colour comes back.
        assertEquals(0x123456, returned.get(0).value);
    }

    /** Opens a measurement point's properties as PropertiesCommand.forFurniture sends a NumberMarker's. */
    private static PropertiesActivity openMeasurementPoint(String data) {
        ArrayList<PropertyParcel> parcels = new ArrayList<>();
        parcels.add(new PropertyParcel(new Property(ValueType.TEXT, "n", "3", 0, new NullCodec())));
        parcels.add(new PropertyParcel(new Property(ValueType.TEXT, "data", data, 0, new NullCodec())));
        Intent intent = new Intent().putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, parcels);
        PropertiesActivity.putLaunchExtras(intent, new ProjectSource.IdProject(7, null), "furniture", 5,
                R.string.props_symbol, ItemVisitor.ListKind.MEASUREMENT_POINT.code);
        return Robolectric.buildActivity(PropertiesActivity.class, intent).setup().get();
    }

    @Test
    public void aMeasurementPointGetsAMeasurementAddedToItsTable() throws Exception {
        // a new measurement point
        PropertiesActivity activity = openMeasurementPoint("");

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // With no measurement open, menu item 0 adds one and opens its form.
        activity.onOptionsItemSelected(menu.getItem(0)); // add
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Position 3 of the form is the sign field.
        screen.onItemClick(activity.getListView(), null, 3, 0); // sign
        ((SelectAllTextPreference) activity.findPreference("sign")).getEditText().setText("AB");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The menu is rebuilt because item 0 now means save while the form is open.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0)); // save
        // After saving, the screen shows the table again as its last preference.
        assertTrue(activity.getPreferenceScreen().getPreference(activity.getPreferenceScreen().getPreferenceCount() - 1) instanceof TablePreference);
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        ArrayList<PropertyParcel> returned = result.getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
        // The first returned parcel is "data", not "n".
        assertEquals("data", returned.get(0).name);
        JSONObject data = new JSONObject((String) returned.get(0).value);
        assertEquals("rhtemp", data.getString("method"));
        JSONObject measurement = data.getJSONArray("m").getJSONObject(0);
        assertEquals("AB", measurement.getString("sign"));
        // Only the sign was typed, so rh 20.0 and the dewTemp key come from the form's own values
        // for the rhtemp method.
        assertEquals(20.0, measurement.getDouble("rh"), 1e-9);
        assertTrue(measurement.has("dewTemp"));
    }

    @Test
    public void aMeasurementChosenInTheTableIsDeletedAfterConfirmation() throws Exception {
        // One stored measurement with the keys that the saved form writes.
        JSONObject measurement = new JSONObject().put("date", 1700000000000L).put("sign", "AB")
                .put("rh", 40.0).put("temp", 21.0).put("ah", 7.3).put("dewTemp", 6.9).put("note", "");
        String data = new JSONObject().put("material", "concrete").put("method", "rhtemp")
                .put("m", new JSONArray().put(measurement)).toString();
        PropertiesActivity activity = openMeasurementPoint(data);

        PreferenceScreen screen = activity.getPreferenceScreen();
        TablePreference table = (TablePreference) screen.getPreference(screen.getPreferenceCount() - 1);
        // getView is called without a convertView; its first child holds the table's rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) table.getView(null, activity.getListView())).getChildAt(0);
        // Child 1 of the rows is the stored measurement, as the sign check that follows confirms
        // by opening it in the form.
        rows.getChildAt(1).performClick();
        assertEquals("AB", ((SelectAllTextPreference) activity.findPreference("sign")).getText());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // With a measurement open, menu item 0 is delete, which asks for confirmation first.
        activity.onOptionsItemSelected(menu.getItem(0)); // delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();

        ArrayList<PropertyParcel> returned = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
        // After the confirmed delete, the "m" array comes back empty.
        assertEquals(0, new JSONObject((String) returned.get(0).value).getJSONArray("m").length());
    }
}
