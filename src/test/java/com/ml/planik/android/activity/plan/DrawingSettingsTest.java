package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ml.planik.android.TestApp.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.TestPlans;
import com.ml.planik.android.AndroidPreferences;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.label.TextTemplate;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.symbol.SymbolCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Drawing and export settings changed on the Settings screen while the editor is open: back in the
 * editor, its plan and its exports follow them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h1000dp")
public class DrawingSettingsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<PlanMieszkaniaActivity> editor;
	private DrawView drawView;
	private Room room;

	/** A plan of one square room, opened in the editor. */
	@Before
	public void openEditor() {
		TestApp.prepareEditor();
		AndroidPreferences prefs = new AndroidPreferences(RuntimeEnvironment.getApplication());
		Model plan = new Model(prefs);
		TestPlans.addSquare(plan.getCurrentLevel(), 0, 0, 20);
		PlanDatabase store = PlanDatabase.getInstance(RuntimeEnvironment.getApplication());
		long id = store.open().addPlan(plan);
		store.endSession();
		editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class, new Intent().putExtra("projectId", id)).setup();
		drawView = (DrawView) editor.get().findViewById(R.id.plan_view);
		room = level().rooms.get(0);
		idle();
	}

	/**
	 * The settings are static, the next test starts from their defaults; the editor is closed, so that it no
	 * longer takes meter readings.
	 */
	@After
	public void closeEditor() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		PlanMieszkaniaActivity.applyDrawPreferences(drawView, PreferenceManager.getDefaultSharedPreferences(editor.get()));
		editor.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Level level() {
		return drawView.getCanvas().model.getCurrentLevel();
	}

	/** Opens Settings, as the editor's toolbar does, and clicks the preference with the given key. */
	private AlertDialog clickInSettings(String key) {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		Preference preference = settings.findPreference(key);
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == preference) {
				screen.onItemClick(settings.getListView(), null, i, 0);
			}
		}
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Leaves Settings: the editor comes back to the front. */
	private void backToEditor() {
		idle();
		editor.pause().resume();
		idle();
	}

	private float[] screen(double x, double y) {
		return TestApp.screen(drawView, x, y);
	}

	/** The SVG that the share dialog writes of the plan as the editor shows it. */
	private String exportSvg() throws Exception {
		return export(ExportHelper.ExportFormat.SVG);
	}

	/** The file that the share dialog writes, of a copy of the plan as it does, in the format. */
	private String export(ExportHelper.ExportFormat format) throws Exception {
		FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(editor.get()));
		features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
		File file = folder.newFile();
		assertTrue(ExportHelper.exportToFile(new Model(drawView.getCanvas().model, new IdGenerator()), drawView.getCanvas(), editor.get(),
				format, features, file).success);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Drags the first symbol of the category (a room of the structures) out of the palette onto the plan point. */
	private void dragFromPalette(SymbolCategory category, double x, double y) {
		TestApp.showCategory(editor.get(), category);
		TestApp.dragFromPalette(editor.get(), 0, x, y);
	}

	private void tapPlan(double x, double y) {
		float[] s = screen(x, y);
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(drawView, MotionEvent.ACTION_UP, s[0], s[1]);
	}

	private String labelOfTheNewRoom() {
		Room added = level().rooms.get(level().rooms.size() - 1);
		return added.getLabels().get(0).getText(Model.Unit.CM, level());
	}

	@Test
	public void newRoomsAreLabelledWithTheRoomLabelTemplate() {
		dragFromPalette(SymbolCategory.STRUCTURE, 1000, 0);
		assertEquals("16 m\u00b2", labelOfTheNewRoom());

		AlertDialog template = clickInSettings("roomName");
		((TextView) template.findViewById(R.id.text)).setText("Room " + TextTemplate.Tag.AREA.pattern);
		template.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		backToEditor();
		dragFromPalette(SymbolCategory.STRUCTURE, 1000, 1000);
		assertEquals("Room 16 m\u00b2", labelOfTheNewRoom());
	}

	@Test
	public void aLargerLabelSizeDrawsLargerRoomLabels() throws Exception {
		dragFromPalette(SymbolCategory.STRUCTURE, 1000, 0);
		assertTrue(exportSvg().contains("font-size=\"20\" text-anchor=\"middle\" fill=\"#000000\" fill-opacity=\"0.5\">16 m"));
		clickInSettings("labelfontsize").getListView().performItemClick(null, 3, 0);
		backToEditor();
		// extra large: twice the size
		assertTrue(exportSvg().contains("font-size=\"40\" text-anchor=\"middle\" fill=\"#000000\" fill-opacity=\"0.5\">16 m"));
	}

	@Test
	public void anExtraLargeTextSizeExportsTextAtTwiceTheSize() throws Exception {
		dragFromPalette(SymbolCategory.STRUCTURE, 1000, 0);
		clickInSettings("fontsize").getListView().performItemClick(null, 3, 0);
		backToEditor();
		assertTrue(exportSvg().contains("font-size=\"40\" text-anchor=\"middle\" fill=\"#000000\" fill-opacity=\"0.5\">16 m"));
	}

	@Test
	public void theGridIsExportedOnlyWhenAsked() throws Exception {
		assertFalse(exportSvg().contains(">Grid: "));
		clickInSettings("gridExport");
		backToEditor();
		assertTrue(exportSvg().contains(">Grid: "));
	}

	/** Taps the door and counts the points of the dimension that its selection gets along the wall. */
	private int dimensionPointsOfTappedDoor(Door door) {
		tapPlan(200, 200);
		BoundingBox bounds = door.getGeometry(drawView.getCanvas().model, level()).bounds;
		tapPlan(bounds.getCenterX(), bounds.getMinY() + 1);
		assertEquals(door, drawView.getCanvas().getSelectedTool());
		Dimension dimension = drawView.getCanvas().model.getFurnitureItems()[0];
		dimension.reset();
		return dimension.points.size();
	}

	@Test
	public void doorDimensionsRunBetweenAllDoorsWhenAsked() {
		dragFromPalette(SymbolCategory.DOORS, 100, 0);
		dragFromPalette(SymbolCategory.DOORS, 300, 0);
		Door door = room.edges.get(0).getItemIndex().items().get(0);
		// the wall's corners and the door's ends
		int fromCorners = dimensionPointsOfTappedDoor(door);
		clickInSettings("doorDimAll");
		backToEditor();
		// and the other door's ends
		assertEquals(fromCorners + 2, dimensionPointsOfTappedDoor(door));
	}

	@Test
	public void aPdfIsDrawnAtTheBestOfTheChosenScales() throws Exception {
		clickInSettings("pageScaling").getListView().performItemClick(null, 2, 0);
		backToEditor();
		// the 4 m room fits the A4 page at 1:50, the largest of the default 1:50, 1:100 and 1:200
		assertTrue(export(ExportHelper.ExportFormat.PDF).contains("(Scale 1:50)"));
	}
}
