package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ml.planik.android.TestApp.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.TestPlans;
import com.ml.planik.android.ArrayListAdapter;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.ShopActivity;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.android.properties.PropertiesActivity;
import com.ml.planik.android.properties.PropertyParcel;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;
import com.ml.planik.android.activity.userlib.UserLibActivity;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallOpening;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.furniture.HeatmapLayer;
import com.ml.planik.furniture.HeatmapMarker;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.render.ObjExporter;
import com.ml.planik.view.render.ObjSceneExportTest;
import com.ml.planik.view.symbol.SymbolCategory;

import org.apache.commons.collections.primitives.ArrayDoubleList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The editor as a user reaches it: a plan opened from the plan list, driven by touches on the plan
 * and the palette, toolbar clicks and keypad keys; leaving it saves the plan in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h1000dp")
public class EditorTest {
	private ActivityController<PlanMieszkaniaActivity> editor;
	private PlanMieszkaniaActivity activity;
	private DrawView drawView;
	private SymbolListView symbols;
	private Intent opened;
	private ActivityController<ListActivity> list;
	private ListView plans;

	@Before
	public void openFromList() throws Exception {
		TestApp.prepareEditor();
		TestApp.forgetSharedFiles();
		// background work runs at once; its result still comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list = Robolectric.buildActivity(ListActivity.class).setup();
		plans = (ListView) list.get().findViewById(R.id.list_plans);
		idle();
		TestApp.touchRow(plans, 0, false);
		opened = shadowOf(list.get()).getNextStartedActivity();
		editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class, opened).setup();
		activity = editor.get();
		drawView = (DrawView) activity.findViewById(R.id.plan_view);
		symbols = (SymbolListView) activity.findViewById(R.id.plan_symbol_list);
		idle();
	}

	/** The editor's grid and door dimension settings are global: the drawing tests, which share the sandbox of those here that draw, draw no grid and the doors' own dimensions. */
	@After
	public void drawNoGrid() {
		ViewSettings.viewMode = 0;
		ViewSettings.showNames = false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Level level() {
		return drawView.getCanvas().model.getCurrentLevel();
	}

	/** The plan as it is stored in the database now. */
	private Model saved() {
		Model m = new Model();
		assertTrue(LevelLoader.readLevel(ProjectSource.fromIntent(opened, activity).openStream(), m, new IdGenerator()));
		return m;
	}

	private float[] screen(double x, double y) {
		return TestApp.screen(drawView, x, y);
	}

	private void tapPlan(double x, double y) {
		float[] s = screen(x, y);
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(drawView, MotionEvent.ACTION_UP, s[0], s[1]);
	}

	private void dragFromPalette(int row, double x, double y) {
		TestApp.dragFromPalette(activity, row, x, y);
	}

	private void showCategory(SymbolCategory category) {
		TestApp.showCategory(activity, category);
	}

	/** Rename label on the toolbar; the dialog's first tag button inserts its tag at the cursor, then OK. */
	private void renameWithFirstTagButton() {
		clickToolbar(R.string.command_renameLabel);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) dialog.findViewById(R.id.buttons)).getChildAt(0).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void clickToolbar(int label) {
		TestApp.clickToolbar(activity, label);
	}

	/** A small red picture, as a gallery or camera leaves it. */
	private File picture() throws java.io.IOException {
		File picture = new File(activity.getCacheDir(), "picture.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffff0000);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture;
	}

	/** Back clears the selection first, then leaves. */
	private void leave() {
		for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
			activity.onBackPressed();
			idle();
		}
		assertTrue(activity.isFinishing());
	}

	private int doorCount(Level level) {
		int n = 0;
		for (Room room : level.rooms) {
			for (Wall2 wall : room.edges) {
				n += wall.getItemIndex().items().size();
			}
		}
		return n;
	}

	/** A wall with no door or window, long enough for one. */
	private Wall2 freeWall() {
		for (Room room : level().rooms) {
			for (Wall2 wall : room.edges) {
				if (wall.getItemIndex().items().isEmpty() && wall.getLength() > 200) {
					return wall;
				}
			}
		}
		throw new AssertionError("no free wall");
	}

	/** The palette's first door dropped in the middle of a wall with none; it is left selected. */
	private Door doorAmidAFreeWall() {
		Wall2 wall = freeWall();
		showCategory(SymbolCategory.DOORS);
		dragFromPalette(0, (wall.start.posX + wall.end.posX) / 2, (wall.start.posY + wall.end.posY) / 2);
		return (Door) wall.getItemIndex().items().get(0);
	}

	@Test
	public void roomDrawnFromThePaletteIsSavedOnLeaving() {
		int rooms = level().getRoomCount();
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(0, 0, 0);
		assertEquals(rooms + 1, level().getRoomCount());
		leave();
		assertEquals(rooms + 1, saved().getCurrentLevel().getRoomCount());
	}

	@Test
	public void wallLengthTypedOnTheKeypad() {
		Wall2 tapped = level().rooms.get(0).edges.get(0);
		RecyclerView.Adapter<?> toolbar = ((RecyclerView) activity.findViewById(R.id.plan_toolbar)).getAdapter();
		int globalCommands = toolbar.getItemCount();
		tapPlan((tapped.start.posX + tapped.end.posX) / 2, (tapped.start.posY + tapped.end.posY) / 2);
		// the wall's own commands come first in the toolbar
		assertTrue(toolbar.getItemCount() > globalCommands);
		// rooms side by side share the wall's line; the tap selects one of them
		Wall2 wall = (Wall2) drawView.getCanvas().getSelectedTool();
		View dim = activity.findViewById(R.id.property_button_dim1);
		dim.performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard).getVisibility());
		for (int key : new int[] {R.id.keys_3, R.id.keys_5, R.id.keys_0, R.id.keys_ok}) {
			activity.findViewById(key).performClick();
			idle();
		}
		assertEquals(350, wall.getLength(), 0.01);
		leave();
		for (Room room : saved().getCurrentLevel().rooms) {
			for (Wall2 edge : room.edges) {
				if (edge.getId() == wall.getId()) {
					assertEquals(350, edge.getLength(), 0.01);
					return;
				}
			}
		}
		throw new AssertionError("wall not saved");
	}

	@Test
	public void doorAndSymbolPlacedFromThePalette() {
		Wall2 wall = freeWall();
		int doors = doorCount(level());
		showCategory(SymbolCategory.DOORS);
		dragFromPalette(0, (wall.start.posX + wall.end.posX) / 2, (wall.start.posY + wall.end.posY) / 2);
		assertEquals(1, wall.getItemIndex().items().size());
		assertEquals(doors + 1, doorCount(level()));
		Room room = level().rooms.get(0);
		int furniture = room.getFurniture().size();
		showCategory(SymbolCategory.KITCHEN);
		double cx = room.getBounds(drawView.getCanvas().model, level()).getCenterX();
		double cy = room.getBounds(drawView.getCanvas().model, level()).getCenterY();
		dragFromPalette(0, cx, cy);
		assertEquals(furniture + 1, room.getFurniture().size());
		leave();
		Level saved = saved().getCurrentLevel();
		assertEquals(doors + 1, doorCount(saved));
		assertEquals(furniture + 1, saved.rooms.get(0).getFurniture().size());
	}

	@Test
	public void chestOfDrawersAndLowerCabinetFromThePaletteStandOnTheFloorInThe3dModel() {
		Room room = level().rooms.get(0);
		double cx = room.getBounds(drawView.getCanvas().model, level()).getCenterX();
		double cy = room.getBounds(drawView.getCanvas().model, level()).getCenterY();
		showCategory(SymbolCategory.GENERAL);
		dragFromPalette(3, cx - 100, cy); // chest of drawers
		Shape chest = room.getFurniture().get(room.getFurniture().size() - 1);
		showCategory(SymbolCategory.KITCHEN);
		dragFromPalette(1, cx + 100, cy); // lower cabinet
		Shape cabinet = room.getFurniture().get(room.getFurniture().size() - 1);
		ObjExporter exporter = new ObjExporter("plan");
		ObjSceneExportTest.export(drawView.getCanvas().model, level(), exporter);
		Map<String, List<float[]>> groups = ObjSceneExportTest.verticesByGroup(exporter.getOutput());
		// the chest, 100 wide, from the floor to 110 cm; the lower cabinet from the floor to 85 cm
		float[][] box = ObjSceneExportTest.extent(groups.get(chest.getShapeName() + chest.getId()));
		assertArrayEquals(new float[] { 1, 0, 1.1f }, new float[] { box[1][0] - box[0][0], box[0][1], box[1][1] }, 1e-3f);
		box = ObjSceneExportTest.extent(groups.get(cabinet.definition + cabinet.getId()));
		assertArrayEquals(new float[] { 0, 0.85f }, new float[] { box[0][1], box[1][1] }, 1e-3f);
	}

	@Test
	public void levelAddedThenUndoneAndRedone() {
		activity.findViewById(R.id.levels_button).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.levels).getVisibility());
		clickToolbar(R.string.command_level_add);
		assertEquals(2, drawView.getCanvas().model.getLevels().size());
		clickToolbar(R.string.command_undo);
		assertEquals(1, drawView.getCanvas().model.getLevels().size());
		clickToolbar(R.string.command_redo);
		assertEquals(2, drawView.getCanvas().model.getLevels().size());
		// a tap on the other level in the levels list shows it
		ListView levels = (ListView) activity.findViewById(R.id.levels);
		int other = levels.getAdapter().getItemId(0) == level().getId() ? 1 : 0;
		long otherId = levels.getAdapter().getItemId(other);
		levels.performItemClick(levels.getAdapter().getView(other, null, levels), other, otherId);
		idle();
		assertEquals(otherId, level().getId());
		leave();
		assertEquals(2, saved().getLevels().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageChosenFromThePaletteBecomesTheBackground() throws Exception {
		importBackground();
		ImageSymbol background = level().items.background;
		assertNotNull(background);
		assertBackgroundDrawn(background);
		// a tap on the selected image leaves it on the level, behind the room under it
		tapPlan(background.getX(), background.getY());
		assertEquals(level().furniture, background.getPlan());
		leave();
		// reopened, the plan knows the image as its background again, and draws it
		assertEquals(background.getImageName(), saved().getCurrentLevel().items.background.getImageName());
		activity = Robolectric.buildActivity(PlanMieszkaniaActivity.class, opened).setup().get();
		drawView = (DrawView) activity.findViewById(R.id.plan_view);
		idle();
		assertBackgroundDrawn(level().items.background);
	}

	/** The red picture, faded to the background's 0.3, fills the 1000 x 750 background up to its corner, and no further. */
	private void assertBackgroundDrawn(ImageSymbol background) {
		Bitmap plan = painted();
		double right = background.getX() + 500, bottom = background.getY() + 375;
		assertEquals(0x4dff0000, pixelAt(plan, right - 20, bottom - 10));
		assertEquals(0, pixelAt(plan, right + 20, bottom - 10));
	}

	@Test
	public void pictureImportedOnACopiedLevelReplacesItsCopiedBackground() throws Exception {
		importBackground();
		activity.findViewById(R.id.levels_button).performClick();
		idle();
		clickToolbar(R.string.command_stuff_clone);
		// the palette's item again, once a second tap no longer makes a double tap
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		importBackground();
		int pictures = 0;
		for (Shape shape : level().furniture.items) {
			pictures += shape instanceof ImageSymbol ? 1 : 0;
		}
		assertEquals(1, pictures);
	}

	@Test
	public void doneAfterMovingOrScalingTheBackgroundShowsTheBackgroundToolbarAgain() throws Exception {
		importBackground();
		clickToolbar(R.string.command_background_position);
		clickToolbar(R.string.command_nocommand);
		int dimensions = level().dimensions.size();
		clickToolbar(R.string.command_background_scale);
		clickToolbar(R.string.command_nocommand);
		// the marker was never measured: Done asks first, and Scale confirms
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// the command ended: its scale marker is gone
		assertEquals(dimensions, level().dimensions.size());
		clickToolbar(R.string.command_background_position);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void backgroundMovesAndTurnsByItsHandlesWhereTheyArePainted() throws Exception {
		importBackground();
		ImageSymbol background = level().items.background;
		clickToolbar(R.string.command_background_position);
		// the move handle is painted at the view's centre, the rotate handle at three quarters of its height
		Bitmap handles = painted();
		int x = drawView.getWidth() / 2, y = drawView.getHeight() / 2;
		assertEquals(Color.BLACK, handles.getPixel(x, y));
		assertEquals(Color.BLACK, handles.getPixel(x, y * 3 / 2));
		double left = background.getX() + 100 / drawView.getCanvas().getProjection().scale;
		touch(drawView, MotionEvent.ACTION_DOWN, x, y);
		touch(drawView, MotionEvent.ACTION_MOVE, x + 100, y);
		touch(drawView, MotionEvent.ACTION_UP, x + 100, y);
		assertEquals(left, background.getX(), 0.5);
		painted();
		// a quarter turn about the centre
		touch(drawView, MotionEvent.ACTION_DOWN, x, y * 3 / 2);
		touch(drawView, MotionEvent.ACTION_MOVE, x - y / 2, y);
		touch(drawView, MotionEvent.ACTION_UP, x - y / 2, y);
		assertEquals(Math.PI / 2, background.getAngle(), 1e-6);
	}

	/** Structure's last palette item opens the image chooser; the gallery hands back a picture. */
	private void importBackground() throws Exception {
		android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
		gallery.activityInfo = new android.content.pm.ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
		showCategory(SymbolCategory.STRUCTURE);
		// the last structure item opens the image chooser
		symbols.setSelection(symbols.getAdapter().getCount() - 1);
		idle();
		View item = symbols.getChildAt(symbols.getChildCount() - 1);
		float y = item.getTop() + item.getHeight() / 2f;
		ImageSymbol before = level().items.background;
		touch(symbols, MotionEvent.ACTION_DOWN, symbols.getWidth() / 2f, y);
		touch(symbols, MotionEvent.ACTION_UP, symbols.getWidth() / 2f, y);
		assertEquals(before, level().items.background);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertNotNull(chooser);
		File picture = picture();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle();
	}

	@Test
	public void sharedProjectImportsBackOverTheEditedPlan() {
		// emailed from the plan list's row menu
		TestApp.touchRow(plans, 0, true);
		TestApp.pickFromMenu(R.id.list_context_email);
		idle();
		assertNotNull(shadowOf(list.get()).getNextStartedActivity());
		int rooms = level().getRoomCount();
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(0, 0, 0);
		assertEquals(rooms + 1, level().getRoomCount());

		activity.pickProjectFile();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		File file = ShareHelper.getShareFile(activity, "data.fpc");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
		idle();
		assertEquals(rooms, level().getRoomCount());
	}

	@Test
	public void levelPropertiesEditedOnTheirScreenReachThePlan() {
		activity.findViewById(R.id.levels_button).performClick();
		idle();
		clickToolbar(R.string.command_properties);
		Intent sheet = shadowOf(activity).getNextStartedActivity();
		assertEquals(PropertiesActivity.class.getName(), sheet.getComponent().getClassName());
		// the properties screen hands back its list with the project, kind and id it was given
		ArrayList<PropertyParcel> properties = sheet.getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
		for (PropertyParcel property : properties) {
			if ("height".equals(property.name)) {
				property.value = 321.0;
			}
		}
		Intent result = new Intent(sheet).putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, properties);
		shadowOf(activity).receiveResult(sheet, Activity.RESULT_OK, result);
		idle();
		assertEquals(321, level().getHeight(), 1e-9);
		leave();
		assertEquals(321, saved().getCurrentLevel().getHeight(), 1e-9);
	}

	/** Plan settings on the toolbar; its screen hands the sheet back with the given names set to the given values. */
	private void planSettings(Object... namesAndValues) {
		clickToolbar(R.string.command_project);
		fillSheet(namesAndValues);
	}

	/** The properties screen started last hands its sheet back with the given names set to the given values. */
	private void fillSheet(Object... namesAndValues) {
		Intent sheet = shadowOf(activity).getNextStartedActivity();
		assertEquals(PropertiesActivity.class.getName(), sheet.getComponent().getClassName());
		ArrayList<PropertyParcel> properties = sheet.getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
		for (PropertyParcel property : properties) {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				if (property.name.equals(namesAndValues[i])) {
					property.value = namesAndValues[i + 1];
				}
			}
		}
		Intent result = new Intent(sheet).putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, properties);
		shadowOf(activity).receiveResult(sheet, Activity.RESULT_OK, result);
		idle();
	}

	@Test
	public void doorTagAndNoteTypedInItsPropertiesAreKeptApart() {
		Door door = doorAmidAFreeWall();
		clickToolbar(R.string.command_properties);
		fillSheet("tag", "Hall", "note", "Oak");
		assertEquals("Hall", door.getTag());
		assertEquals("Oak", door.getNote());
	}

	@Test
	public void planSettingsRetitleThePlanAndThickenItsWalls() {
		planSettings("title", "Cottage", "exteriorThickness", 25.0);
		assertEquals(25, level().rooms.get(0).edges.get(0).getTime(), 1e-9);
		leave();
		list.pause().stop().restart().resume();
		idle();
		assertEquals("Cottage", ((TextView) plans.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals(25, saved().getCurrentLevel().rooms.get(0).edges.get(0).getTime(), 1e-9);
	}

	@Test
	public void planSettingsTurnReadOnlyOnAndOffAgain() {
		planSettings("readonly", true);
		RecyclerView toolbar = (RecyclerView) activity.findViewById(R.id.plan_toolbar);
		int globals = toolbar.getAdapter().getItemCount();
		planSettings("readonly", false);
		// undo and redo come back, the paste has nothing to paste
		assertEquals(globals + 2, toolbar.getAdapter().getItemCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lowerLevelLeftOutOfAnUpperLevelsDrawingWhenSettingsHideIt() throws Exception {
		Wall2 wall = level().rooms.get(0).edges.get(0);
		buy(FeatureManager.Feature.FULL.key);
		addLevel();
		// the new level shows the walls of the level below until the setting hides them
		Bitmap shown = painted();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("lowerVisible", false).commit();
		editor.pause().resume();
		assertTrue(changedNear(shown, painted(), wall, 0, wall.getLength()) > 0);
		// an empty level has nothing to share
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(0, 0, 0);
		clickToolbar(R.string.command_share);
		pickExport(ExportHelper.ExportFormat.DXF);
		File dxf = ShareHelper.getShareFile(activity, ExportHelper.buildFileName(drawView.getCanvas().model) + ".dxf");
		String entities = new String(java.nio.file.Files.readAllBytes(dxf.toPath())).split("ENTITIES")[1];
		// the level below is drawn dashed
		assertFalse(entities.contains("DASHED2"));
	}

	@Test
	public void tourPaintsAWallAndItsCameraGoesToTheNextTour() {
		Wall2 wall = level().rooms.get(0).edges.get(0);
		clickToolbar(R.string.menu_3d);
		Intent tour = shadowOf(activity).getNextStartedActivity();
		assertEquals(level().getId(), tour.getIntExtra("level", -1));
		float[] camera = {1, 2, 3, 4, 5};
		// the tour hands back its camera, the visible levels and the colour given to the wall
		shadowOf(activity).receiveResult(tour, Activity.RESULT_OK, new Intent().putExtra("camera", camera)
				.putExtra("visible", "0").putExtra("changes", new String[] {"0:" + wall.getId() + ":0:ff0000"}));
		idle();
		assertEquals(0xff0000, wall.get(0) & 0xffffff);
		clickToolbar(R.string.menu_3d);
		tour = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(camera, tour.getFloatArrayExtra("camera"), 0);
		assertEquals("0", tour.getStringExtra("visible"));
		leave();
		assertEquals(0xff0000, saved().getCurrentLevel().rooms.get(0).edges.get(0).get(0) & 0xffffff);
	}

	@Test
	public void meterReadingSetsTheTappedWallAtOnce() {
		Wall2 wall = level().rooms.get(0).edges.get(0);
		tapPlan((wall.start.posX + wall.end.posX) / 2, (wall.start.posY + wall.end.posY) / 2);
		// what the meter service sends for a reading of 275 cm
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent(BluetoothService.broadcastFilter.getAction(0)).putExtra("value", 275.0));
		idle();
		assertEquals(275, wall.getLength(), 0.01);
	}

	@Test
	public void tourOfTipsStepsAndCloses() {
		clickToolbar(R.string.menu_tour);
		View overlay = activity.findViewById(R.id.tip_overlay);
		TextView tip = (TextView) activity.findViewById(R.id.tip_text);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(activity.getString(R.string.tip_welcome), tip.getText().toString());
		activity.findViewById(R.id.tip_next).performClick();
		assertEquals(activity.getString(R.string.tip_move), tip.getText().toString());
		activity.findViewById(R.id.tip_close).performClick();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	/** Picks a format in the export dialog the toolbar's share opened. */
	private void pickExport(ExportHelper.ExportFormat format) {
		ListView formats = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.export_formats);
		ArrayListAdapter<?> adapter = (ArrayListAdapter<?>) formats.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getEntry(i).value == format) {
				formats.performItemClick(adapter.getView(i, null, formats), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("not offered: " + format);
	}

	@Test
	public void drawingSharedAfterBuyingItInTheShop() {
		clickToolbar(R.string.command_share);
		pickExport(ExportHelper.ExportFormat.SVG);
		// unpaid: the full version is offered instead
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity))
				.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
		shadowOf(activity).receiveResult(shop, Activity.RESULT_OK, null);
		idle();
		// the export dialog is back, and the drawing is shared this time
		pickExport(ExportHelper.ExportFormat.SVG);
		Intent share = shadowOf(activity).getNextStartedActivity();
		Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/svg+xml", sent.getType());
	}

	@Test
	public void everyThirdStepIsSavedWhileEditing() {
		int rooms = level().getRoomCount();
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(0, 0, 0);
		dragFromPalette(0, 0, 0);
		assertEquals(rooms, saved().getCurrentLevel().getRoomCount());
		dragFromPalette(0, 0, 0);
		assertEquals(rooms + 3, saved().getCurrentLevel().getRoomCount());
	}

	private void tapPalette(int row) {
		// a second tap soon after the first would be a double tap
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		View item = symbols.getChildAt(row - symbols.getFirstVisiblePosition());
		float y = item.getTop() + item.getHeight() / 2f;
		touch(symbols, MotionEvent.ACTION_DOWN, symbols.getWidth() / 2f, y);
		touch(symbols, MotionEvent.ACTION_UP, symbols.getWidth() / 2f, y);
	}

	@Test
	public void placedSymbolKeptInTheUserLibraryAndPlacedFromIt() {
		Room room = level().rooms.get(0);
		double cx = room.getBounds(drawView.getCanvas().model, level()).getCenterX();
		double cy = room.getBounds(drawView.getCanvas().model, level()).getCenterY();
		showCategory(SymbolCategory.KITCHEN);
		dragFromPalette(0, cx, cy);
		showCategory(SymbolCategory.USERLIB);
		assertEquals(2, symbols.getAdapter().getCount());
		// the first row keeps the selected symbol under a name
		tapPalette(0);
		android.app.AlertDialog name = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.text)).setText("Fridge");
		name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, symbols.getAdapter().getCount());
		int furniture = room.getFurniture().size();
		dragFromPalette(2, cx + 50, cy);
		assertEquals(furniture + 1, room.getFurniture().size());
		// the second row opens the library screen; coming back reloads the rows
		tapPalette(1);
		Intent library = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLibActivity.class.getName(), library.getComponent().getClassName());
		// the library screen deletes the entry
		android.database.Cursor entries = PlanDatabase.getInstance(activity).open().queryLibrary();
		entries.moveToFirst();
		PlanDatabase.getInstance(activity).deleteLibraryItem(entries.getLong(0));
		entries.close();
		shadowOf(activity).receiveResult(library, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, symbols.getAdapter().getCount());
		// the palette lists the rows left and takes touches
		tapPalette(1);
		assertEquals(2, symbols.getChildCount());
	}

	@Test
	public void userSymbolRowsShowTheNamesTheyAreSavedAndRenamedUnder() {
		Room room = level().rooms.get(0);
		double cx = room.getBounds(drawView.getCanvas().model, level()).getCenterX();
		double cy = room.getBounds(drawView.getCanvas().model, level()).getCenterY();
		// a table, then a sofa, each placed from the general rows and kept under a name
		for (String[] symbol : new String[][]{{"4", "Desk 130"}, {"19", "Couch"}}) {
			int row = Integer.parseInt(symbol[0]);
			showCategory(SymbolCategory.GENERAL);
			symbols.setSelection(row);
			// a drag soon after the last tap, where its row was, would be a double tap
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			dragFromPalette(row, cx, cy);
			showCategory(SymbolCategory.USERLIB);
			tapPalette(0);
			AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
			((TextView) name.findViewById(R.id.text)).setText(symbol[1]);
			name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals("Couch", rowLabel(2));
		assertEquals("Desk 130", rowLabel(3));
		// Edit my symbols renames the sofa; coming back reloads the rows
		tapPalette(1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		ActivityController<UserLibActivity> library = Robolectric.buildActivity(UserLibActivity.class, edit).setup();
		TestApp.touchRow((ListView) library.get().findViewById(R.id.userlib_list), 0, true);
		TestApp.pickFromMenu(2);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) shadowOf(rename).getView()).setText("Sofa");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		library.get().finish();
		shadowOf(activity).receiveResult(edit, shadowOf(library.get()).getResultCode(), null);
		idle();
		assertEquals("Sofa", rowLabel(2));
		assertEquals("Desk 130", rowLabel(3));
	}

	private String rowLabel(int row) {
		View item = symbols.getChildAt(row - symbols.getFirstVisiblePosition());
		return ((TextView) item.findViewById(R.id.symbol_row_label)).getText().toString();
	}

	@Test
	public void projectFileOfACallingAppOpensWithItsBackgroundAndIsHandedBack() throws Exception {
		File picture = picture();
		// what the calling app's request leaves: a new project file in its folder
		ProjectSource.PolygonProject request = new ProjectSource.PolygonProject(activity.getFilesDir().getPath(), "7", null);
		request.createTempFile();
		request.writePlan(drawView.getCanvas().model);
		Intent call = request.writeToIntent(new Intent(activity, PlanMieszkaniaActivity.class))
				.putExtra("background", picture.getPath());
		PlanMieszkaniaActivity api = Robolectric.buildActivity(PlanMieszkaniaActivity.class, call).setup().get();
		idle();
		DrawView view = (DrawView) api.findViewById(R.id.plan_view);
		assertNotNull(view.getCanvas().model.getCurrentLevel().items.background);
		int rooms = view.getCanvas().model.getCurrentLevel().getRoomCount();
		api.closePlan();
		assertEquals(Activity.RESULT_OK, shadowOf(api).getResultCode());
		Intent result = shadowOf(api).getResultIntent();
		assertEquals("7", result.getStringExtra("requestId"));
		Model written = new Model();
		assertTrue(LevelLoader.readLevel(new ProjectSource.PolygonProject(result.getStringExtra("path"), null, null).openStream(),
				written, new IdGenerator()));
		assertEquals(rooms, written.getCurrentLevel().getRoomCount());
		assertNotNull(written.getCurrentLevel().items.background);
	}

	@Test
	public void planFileThatCannotBeWrittenKeepsTheEditorOpen() throws Exception {
		ProjectSource.PolygonProject request = new ProjectSource.PolygonProject(activity.getFilesDir().getPath(), "7", null);
		request.createTempFile();
		request.writePlan(drawView.getCanvas().model);
		PlanMieszkaniaActivity api = Robolectric.buildActivity(PlanMieszkaniaActivity.class,
				request.writeToIntent(new Intent(activity, PlanMieszkaniaActivity.class))).setup().get();
		idle();
		// the file turns into a folder, so the save on leaving fails
		File file = new File(request.getFilePath());
		assertTrue(file.delete() && file.mkdir());
		api.closePlan();
		assertFalse(api.isFinishing());
	}

	@Test
	public void symbolCategoryKeptWhenAPurchaseAddsCategories() {
		showCategory(SymbolCategory.KITCHEN);
		buy("rtk");
		Spinner spinner = (Spinner) activity.findViewById(R.id.plan_symbol_category);
		assertEquals(SymbolCategory.KITCHEN.id, spinner.getSelectedItemId());
	}

	/** Buys the product, then leaves the editor and comes back to it, which shows what the product opens. */
	private void buy(String sku) {
		FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity)).applyPurchases(sku, "token", false, false);
		editor.pause().resume();
		idle();
	}

	/** The plan as the plan view paints it now. */
	private Bitmap painted() {
		Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
		drawView.getCanvas().paint(TestPlans.canvasOn(bitmap));
		return bitmap;
	}

	private int pixelAt(Bitmap bitmap, double x, double y) {
		float[] s = screen(x, y);
		return bitmap.getPixel((int) s[0], (int) s[1]);
	}

	/** Mark from the palette: an 80 cm square from the plan point, in the colour picker's first colour. */
	private void drawMarking(double x, double y) {
		showCategory(SymbolCategory.ANNOTATION);
		// after the numbered circle comes Mark
		tapPalette(1);
		float[] s = screen(x, y);
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		// the colour picker shows at the press; its first colour is picked
		View palette = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		((ViewGroup) ((ViewGroup) palette).getChildAt(0)).getChildAt(0).performClick();
		idle();
		for (double[] corner : new double[][] {{x + 80, y}, {x + 80, y + 80}, {x, y + 80}, {x, y}}) {
			s = screen(corner[0], corner[1]);
			touch(drawView, MotionEvent.ACTION_MOVE, s[0], s[1]);
		}
		touch(drawView, MotionEvent.ACTION_UP, s[0], s[1]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void markingDrawnInsideARoomShowsInItsColour() {
		buy(FeatureManager.Feature.POLYGON.key);
		BoundingBox room = level().rooms.get(0).getBounds(drawView.getCanvas().model, level());
		double x = room.getMinX() + 60, y = room.getMinY() + 60;
		drawMarking(x, y);
		assertEquals(1, level().rooms.get(0).collectPieces(false).size());
		assertEquals(0xff000000 | ColorPalette.POLYGON_MARKING.colors[0], pixelAt(painted(), x + 40, y + 40));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void markingDrawnOnALevelWithoutRoomsShowsOnItsCopy() {
		buy(FeatureManager.Feature.POLYGON.key);
		addLevel();
		double x = 100, y = 100;
		drawMarking(x, y);
		activity.findViewById(R.id.levels_button).performClick();
		idle();
		clickToolbar(R.string.command_stuff_clone);
		assertEquals(0xff000000 | ColorPalette.POLYGON_MARKING.colors[0], pixelAt(painted(), x + 40, y + 40));
	}

	/** How much redder than blue the heat map made the pixel, from the plan painted with and without it. */
	private static int warmth(Bitmap without, Bitmap with, float[] at) {
		int before = without.getPixel((int) at[0], (int) at[1]), after = with.getPixel((int) at[0], (int) at[1]);
		return 2 * ((after >> 16 & 0xff) - (after & 0xff)) - ((before >> 16 & 0xff) - (before & 0xff));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void heatMapLayerWithTwoMarkersFromTheRtkCategory() {
		buy("rtk");
		BoundingBox room = level().rooms.get(0).getBounds(drawView.getCanvas().model, level());
		double x = room.getCenterX(), y = room.getCenterY();
		Bitmap without = painted();
		showCategory(SymbolCategory.RTK);
		dragFromPalette(0, x, y);
		dragFromPalette(1, x - 150, y);
		dragFromPalette(2, x + 150, y);
		// the layer takes its default size, 10 m square, and each marker its own
		int dropped = 0;
		for (Shape item : level().items.getAll()) {
			if (item instanceof HeatmapLayer || item instanceof HeatmapMarker) {
				double size = item instanceof HeatmapLayer ? 1000 : 20;
				assertEquals(size, item.bounds.getWidth(), 1e-6);
				assertEquals(size, item.bounds.getDepth(), 1e-6);
				dropped++;
			}
		}
		assertEquals(3, dropped);
		// the right marker's value, 100 as dropped, is set to 10 on its properties screen
		tapPlan(x + 150, y);
		clickToolbar(R.string.command_properties);
		Intent sheet = shadowOf(activity).getNextStartedActivity();
		ArrayList<PropertyParcel> properties = sheet.getParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA);
		for (PropertyParcel property : properties) {
			if ("value".equals(property.name)) {
				property.value = 10.0;
			}
		}
		shadowOf(activity).receiveResult(sheet, Activity.RESULT_OK,
				new Intent(sheet).putParcelableArrayListExtra(PropertiesActivity.PROPERTIES_EXTRA, properties));
		idle();
		// beside each marker (clear of its handles), the heat map is warmer at the higher value
		Bitmap with = painted();
		assertTrue(warmth(without, with, screen(x - 125, y + 25)) > warmth(without, with, screen(x + 175, y + 25)) + 100);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void planSettingsHideTheBackgroundTheHeatMapAndItsMarkers() throws Exception {
		buy("rtk");
		importBackground();
		ImageSymbol background = level().items.background;
		double right = background.getX() + 500, bottom = background.getY() + 375;
		planSettings("hideBack", true);
		assertEquals(0, pixelAt(painted(), right - 20, bottom - 10));
		// Move background shows it while it runs
		clickToolbar(R.string.command_background_position);
		assertEquals(0x4dff0000, pixelAt(painted(), right - 20, bottom - 10));
		clickToolbar(R.string.command_nocommand);
		// (the palette slides back in)
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		planSettings("hideBack", false);
		assertBackgroundDrawn(background);
		BoundingBox room = level().rooms.get(0).getBounds(drawView.getCanvas().model, level());
		double x = room.getCenterX(), y = room.getCenterY();
		// a bare spot of another room, outside the heat map, is tapped before and after, so the same room is selected
		tapPlan(x + 530, y - 40);
		Bitmap without = painted();
		showCategory(SymbolCategory.RTK);
		dragFromPalette(0, x, y);
		dragFromPalette(1, x + 50, y - 200);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		tapPlan(x + 530, y - 40);
		// the heat map goes, the marker (on bare floor) stays; then the marker goes too
		planSettings("hideHeatmap", true);
		Bitmap markerOnly = painted();
		assertEquals(pixelAt(without, x + 50, y - 150), pixelAt(markerOnly, x + 50, y - 150));
		assertNotEquals(pixelAt(without, x + 50, y - 200), pixelAt(markerOnly, x + 50, y - 200));
		planSettings("hideHeatmapMarker", true);
		assertTrue(painted().sameAs(without));
	}

	@Test
	public void doorWidthTypedOnTheKeypad() {
		Wall2 wall = freeWall();
		// the fresh door is selected; its width button opens the keypad
		Door door = doorAmidAFreeWall();
		double centre = door.getOffset() + door.getWidth() / 2;
		typeIntoDim1(R.id.keys_9, R.id.keys_5);
		assertEquals(95, door.getWidth(), 0.01);
		assertEquals(centre, door.getOffset() + door.getWidth() / 2, 0.01);
		// a width past the wall stops at the wall's ends, as the hand drag does
		typeIntoDim1(R.id.keys_9, R.id.keys_9, R.id.keys_9, R.id.keys_9);
		assertEquals(0, door.getOffset(), 0.01);
		assertEquals(wall.getLength(), door.getWidth(), 0.01);
	}

	/** Taps the middle of a dimension label's outline (laid out by the last paint); gives what the tap selected. */
	private WallOpening tapLabel(WallOpening hit) {
		ArrayDoubleList label = new ArrayDoubleList();
		hit.begin(null, null, null, label);
		tapPlan((label.get(0) + label.get(4)) / 2, (label.get(1) + label.get(5)) / 2);
		return (WallOpening) drawView.getCanvas().getSelectedTool();
	}

	/** Opens the keypad from the selection's first value button and types the digits, then OK. */
	private void typeIntoDim1(int... digits) {
		activity.findViewById(R.id.property_button_dim1).performClick();
		idle();
		for (int key : digits) {
			activity.findViewById(key).performClick();
			idle();
		}
		activity.findViewById(R.id.keys_ok).performClick();
		idle();
	}

	@Test
	public void roomDimensionTypedOnTheKeypad() {
		roomOnNewLevel();
		// the palette's automatic dimensions; the first runs along the room's first wall
		showCategory(SymbolCategory.ANNOTATION);
		tapPalette(4);
		Dimension dimension = level().dimensions.get(0);
		// the label's outline is laid out as the plan is drawn; the tap goes to its middle
		painted();
		WallOpening opening = tapLabel(dimension.findHit(new Position(0, 0), new double[1], new double[1], Double.MAX_VALUE, false));
		typeIntoDim1(R.id.keys_1, R.id.keys_5, R.id.keys_0);
		assertEquals(150, level().rooms.get(0).edges.get(0).getLength(), 0.01);
		// the dimension follows the wall, so the keypad takes the value
		assertEquals(150, opening.getValueAt(0), 0.01);
		// the opposite side's dimension measures one 150 cm span, to where the wall went
		Dimension opposite = level().dimensions.get(2);
		assertEquals(2, opposite.points.size());
		assertEquals(150, opposite.points.lastKey().sortKey - opposite.points.firstKey().sortKey, 0.01);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wallLengthPastTheKeypadsLimitStopsAtIt() {
		Wall2 top = roomOnNewLevel().edges.get(0);
		tapPlan((top.start.posX + top.end.posX) / 2, top.start.posY);
		typeIntoDim1(R.id.keys_9, R.id.keys_9, R.id.keys_9, R.id.keys_9, R.id.keys_9);
		// the keypad stays open offering its limit, and the wall holds that limit, also when the keypad is cancelled
		assertEquals("10000", ((TextView) activity.findViewById(R.id.keys_text)).getText().toString());
		activity.findViewById(R.id.keys_cancel).performClick();
		idle();
		assertEquals(10000, top.getLength(), 0.01);
	}

	@Test
	public void doorClonedBesideDoorsDroppedInAnyOrderTakesAFreeGap() {
		Wall2 top = roomOnNewLevel().edges.get(0);
		// a door near the wall's start, then one near its end
		showCategory(SymbolCategory.DOORS);
		dragFromPalette(0, top.start.posX + 80, top.start.posY);
		dragFromPalette(0, top.end.posX - 40, top.start.posY);
		tapPlan(top.start.posX + 80, top.start.posY);
		clickToolbar(R.string.command_clone_door);
		// the copy stands in the free middle of the wall, overlapping neither door
		assertEquals(3, top.getItemIndex().items().size());
		for (Door door : top.getItemIndex().items()) {
			for (Door other : top.getItemIndex().items()) {
				assertTrue(door == other || door.getRight() <= other.getOffset() + 0.01 || other.getRight() <= door.getOffset() + 0.01);
			}
		}
	}

	@Test
	public void doorFollowsItsWallMovedByALengthTypedOnTheKeypad() {
		// the room's first wall runs along its top, its last up its left side
		Room room = roomOnNewLevel();
		Wall2 top = room.edges.get(0), left = room.edges.get(3);
		double y = top.start.posY;
		showCategory(SymbolCategory.DOORS);
		dragFromPalette(0, (top.start.posX + top.end.posX) / 2, y);
		Door door = (Door) top.getItemIndex().items().get(0);
		tapPlan(left.start.posX, (left.start.posY + left.end.posY) / 2);
		typeIntoDim1(R.id.keys_2, R.id.keys_8, R.id.keys_0);
		// the room shrinks about its centre, the top wall moving down; a tap on the wall's middle takes its door
		assertEquals(y + 60, top.start.posY, 0.01);
		activity.onBackPressed();
		idle();
		tapPlan((top.start.posX + top.end.posX) / 2, top.start.posY);
		assertEquals(door, drawView.getCanvas().getSelectedTool());
	}

	@Test
	public void windowDimensionTypedOnTheKeypad() {
		// the sample plan's first window, 54 cm from its wall's corner; a tap on it shows its dimensions
		Wall2 wall = level().rooms.get(0).edges.get(0);
		Door window = (Door) wall.getItemIndex().items().get(0);
		double along = (window.getOffset() + window.getWidth() / 2) / wall.getLength(), right = window.getOffset() + window.getWidth();
		painted();
		tapPlan(wall.start.posX + (wall.end.posX - wall.start.posX) * along, wall.start.posY + (wall.end.posY - wall.start.posY) * along);
		painted();
		// the label of the corner's distance to the window
		WallOpening opening = tapLabel(drawView.getCanvas().model.getFurnitureItems()[0].findHit(new Position(0, 0), new double[1], new double[1], Double.MAX_VALUE, false));
		typeIntoDim1(R.id.keys_1, R.id.keys_0, R.id.keys_0);
		// the window's near end moves to 100 cm, its far end stays, and the dimension keeps measuring to it
		assertEquals(100, window.getOffset(), 0.01);
		assertEquals(right, window.getOffset() + window.getWidth(), 0.01);
		assertEquals(100, opening.getValueAt(0), 0.01);
	}

	@Test
	public void dimensionSpanBetweenWallsTypedOnTheKeypad() {
		// the sample plan's five-point dimension; its 300 cm span runs between two walls of the middle room
		Dimension dimension = level().dimensions.get(1);
		Room room = level().rooms.get(1);
		painted();
		WallOpening opening = tapLabel(new WallOpening(dimension.points.higherKey(dimension.points.firstKey()), 0, dimension));
		typeIntoDim1(R.id.keys_2, R.id.keys_8, R.id.keys_0);
		// the room's far wall moves, and the dimension measures to it, so the keypad takes the value
		assertEquals(280, room.edges.get(2).start.posY - room.edges.get(0).start.posY, 0.01);
		assertEquals(280, opening.getValueAt(0), 0.01);
	}

	@Test
	public void doorDimensionTypedOnTheKeypad() {
		Door door = doorWithAutomaticDimensions();
		double right = door.getRight();
		Dimension dimension = level().dimensions.get(0);
		painted();
		// the label of the corner's distance to the door
		WallOpening opening = tapLabel(new WallOpening(dimension.points.higherKey(dimension.points.firstKey()), 0, dimension));
		typeIntoDim1(R.id.keys_1, R.id.keys_0, R.id.keys_0);
		// the door's near end moves to 100 cm, its far end stays, and the dimension keeps measuring to it
		assertEquals(100, door.getOffset(), 0.01);
		assertEquals(right, door.getRight(), 0.01);
		assertEquals(100, opening.getValueAt(0), 0.01);
	}

	@Test
	public void sizeLockedWindowDimensionTypedOnTheKeypad() {
		// the sample plan's first window, 54 cm from its wall's corner, its size locked
		Wall2 wall = level().rooms.get(0).edges.get(0);
		Door window = (Door) wall.getItemIndex().items().get(0);
		double along = (window.getOffset() + window.getWidth() / 2) / wall.getLength(), width = window.getWidth();
		painted();
		tapPlan(wall.start.posX + (wall.end.posX - wall.start.posX) * along, wall.start.posY + (wall.end.posY - wall.start.posY) * along);
		clickToolbar(R.string.command_lock_size);
		painted();
		WallOpening opening = tapLabel(drawView.getCanvas().model.getFurnitureItems()[0].findHit(new Position(0, 0), new double[1], new double[1], Double.MAX_VALUE, false));
		typeIntoDim1(R.id.keys_1, R.id.keys_2, R.id.keys_0);
		// the whole window moves, its near end to 120 cm; its centre stays 4.7 cm off the wall's middle, where a drag snaps
		assertEquals(120, window.getOffset(), 0.01);
		assertEquals(width, window.getWidth(), 0.01);
		assertEquals(120, opening.getValueAt(0), 0.01);
	}

	@Test
	public void levelMovedDownThenUp() {
		addLevel();
		java.util.List<Level> levels = drawView.getCanvas().model.getLevels();
		Level added = level();
		// the new level goes on top
		assertEquals(added, levels.get(1));
		clickToolbar(R.string.command_level_down);
		assertEquals(added, levels.get(0));
		clickToolbar(R.string.command_level_up);
		assertEquals(added, levels.get(1));
	}

	@Test
	public void tableAndChairGroupedMoveAsOne() {
		showCategory(SymbolCategory.GENERAL);
		dragFromPalette(4, 115, 300);
		Shape table = (Shape) drawView.getCanvas().getSelectedTool();
		symbols.setSelection(7);
		idle();
		// the chair snaps to the room's wall
		dragFromPalette(7, 115, 400);
		Shape chair = (Shape) drawView.getCanvas().getSelectedTool();
		tapPlan(table.getX(), table.getY());
		clickToolbar(R.string.command_symbol_group);
		// a tap on the chair by the wall takes the chair, not the wall
		tapPlan(chair.getX() + 12, chair.getY());
		clickToolbar(R.string.command_nocommand);
		assertTrue(drawView.getCanvas().getSelectedTool() instanceof SymbolGroup);
		assertEquals(2, ((SymbolGroup) drawView.getCanvas().getSelectedTool()).getSymbolCount());
		double tableX = table.getX(), chairX = chair.getX();
		float[] s = screen(tableX, table.getY());
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(drawView, MotionEvent.ACTION_MOVE, s[0] + 20, s[1]);
		touch(drawView, MotionEvent.ACTION_MOVE, s[0] + 40, s[1]);
		touch(drawView, MotionEvent.ACTION_UP, s[0] + 40, s[1]);
		assertTrue(table.getX() > tableX);
		assertEquals(table.getX() - tableX, chair.getX() - chairX, 0.01);
	}

	@Test
	public void chairNearTheTableJoinsItsGroupInANewRoom() {
		BoundingBox room = roomOnNewLevel().getBounds(drawView.getCanvas().model, level());
		showCategory(SymbolCategory.GENERAL);
		dragFromPalette(4, room.getCenterX(), room.getCenterY());
		Shape table = (Shape) drawView.getCanvas().getSelectedTool();
		symbols.setSelection(7);
		idle();
		dragFromPalette(7, room.getCenterX() + 105, room.getCenterY());
		Shape chair = (Shape) drawView.getCanvas().getSelectedTool();
		// the room's label stands at the table's centre
		tapPlan(table.getX() - 35, table.getY());
		clickToolbar(R.string.command_symbol_group);
		// the press of the tap pans the plan to whole pixels, which must not drop the tap
		tapPlan(chair.getX(), chair.getY());
		clickToolbar(R.string.command_nocommand);
		assertEquals(2, ((SymbolGroup) drawView.getCanvas().getSelectedTool()).getSymbolCount());
	}

	@Test
	public void labelNamedFromSuggestionsAndRenamedWithATagButton() throws Exception {
		showCategory(SymbolCategory.ANNOTATION);
		// a label dropped into a room asks for its text
		dragFromPalette(0, 100, 300);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.renameLabel), shadowOf(dialog).getTitle().toString());
		AutoCompleteTextView field = (AutoCompleteTextView) dialog.findViewById(R.id.text);
		field.setText("K");
		// one typed character narrows the room names down, filtered in the background
		for (int i = 0; i < 100 && field.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("Kitchen", field.getAdapter().getItem(0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		StyledLabel label = (StyledLabel) drawView.getCanvas().getSelectedTool();
		renameWithFirstTagButton();
		assertEquals("K<area>", label.getLabel());
	}

	@Test
	public void labelOutsideAnyRoomRenamedWithATagButtonDraws() {
		// a spot 80 below the lowest room
		double below = -1e9;
		for (Room room : level().rooms) {
			BoundingBox b = room.getBounds(drawView.getCanvas().model, level());
			below = Math.max(below, b.getMinY() + b.getHeight() + 80);
		}
		showCategory(SymbolCategory.ANNOTATION);
		dragFromPalette(0, 0, below);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((AutoCompleteTextView) dialog.findViewById(R.id.text)).setText("K");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		StyledLabel label = (StyledLabel) drawView.getCanvas().getSelectedTool();
		// the label stands on the level, not in a room
		assertTrue(level().labels.getLabels().contains(label));
		renameWithFirstTagButton();
		assertEquals("K<area>", label.getLabel());
		// the plan draws; a label on the level has no room to measure, so the tag shows a zero area
		painted();
		assertEquals("K" + Model.Unit.MM.formatArea(0), label.getText(Model.Unit.MM, level()));
	}

	@Test
	public void labelOutsideAnyRoomIsExportedToDxfOnce() throws Exception {
		BoundingBox b = level().rooms.get(0).getBounds(drawView.getCanvas().model, level());
		showCategory(SymbolCategory.ANNOTATION);
		dragFromPalette(0, b.getMinX(), b.getMinY() - 200);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((AutoCompleteTextView) dialog.findViewById(R.id.text)).setText("Garden");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, level().labels.getLabels().size());
		FeatureManager features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(activity));
		features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
		File file = new File(activity.getCacheDir(), "plan.dxf");
		assertTrue(ExportHelper.exportToFile(new Model(drawView.getCanvas().model, new IdGenerator()), drawView.getCanvas(), activity,
				ExportHelper.ExportFormat.DXF, features, file).success);
		// one text for the one label, whatever the number of rooms
		String dxf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertEquals(1, dxf.split("\n1\nGarden\n", -1).length - 1);
	}

	/** Pixels that differ between two paints of the plan near the stretch of the wall from offset a to offset b. */
	private int changedNear(Bitmap one, Bitmap other, Wall2 wall, double a, double b) {
		double dx = (wall.end.posX - wall.start.posX) / wall.getLength(), dy = (wall.end.posY - wall.start.posY) / wall.getLength();
		float[] p = screen(wall.start.posX + dx * a, wall.start.posY + dy * a), q = screen(wall.start.posX + dx * b, wall.start.posY + dy * b);
		int n = 0;
		for (int y = (int) Math.min(p[1], q[1]) - 50; y <= Math.max(p[1], q[1]) + 50; y++) {
			for (int x = (int) Math.min(p[0], q[0]) - 50; x <= Math.max(p[0], q[0]) + 50; x++) {
				n += one.getPixel(x, y) != other.getPixel(x, y) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void selectedDoorShowsItsDimensionsAndDoorDimAllChangesThem() {
		Wall2 wall = freeWall();
		double dx = wall.end.posX - wall.start.posX, dy = wall.end.posY - wall.start.posY;
		showCategory(SymbolCategory.DOORS);
		dragFromPalette(0, wall.start.posX + dx / 4, wall.start.posY + dy / 4);
		Door other = (Door) wall.getItemIndex().items().get(0);
		dragFromPalette(0, wall.start.posX + dx * 3 / 4, wall.start.posY + dy * 3 / 4);
		double from = other.getOffset(), to = from + other.getWidth();
		// the second door is selected: its distances to the wall's corners run past the first door
		Bitmap selected = painted();
		activity.onBackPressed();
		idle();
		assertTrue(changedNear(selected, painted(), wall, from, to) > 0);
		// with the dimensions of all doors, the first door's ends show in the second's dimensions
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("doorDimAll", true).commit();
		editor.pause().resume();
		// the second door is dropped again, as it was
		clickToolbar(R.string.command_undo);
		dragFromPalette(0, wall.start.posX + dx * 3 / 4, wall.start.posY + dy * 3 / 4);
		assertTrue(changedNear(selected, painted(), wall, from, to) > 0);
	}

	/** A tapped wall's dimension runs just outside the wall's body (its thickness plus 10 and 25 px), not a wall's length away. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tappedWallsDimensionRunsJustOutsideIt() {
		Wall2 wall = level().rooms.get(0).edges.get(3);
		Bitmap before = painted();
		tapPlan((wall.start.posX + wall.end.posX) / 2, (wall.start.posY + wall.end.posY) / 2);
		assertEquals(wall, drawView.getCanvas().getSelectedTool());
		Bitmap after = painted();
		// out from a quarter along the wall (clear of the label) on the side its body lies on
		double len = wall.getLength(), nx = (wall.end.posY - wall.start.posY) / len, ny = (wall.start.posX - wall.end.posX) / len;
		double near = drawView.getCanvas().getProjection().toScreenLength(wall.getThickness()) + 40;
		float[] from = screen((3 * wall.start.posX + wall.end.posX) / 4, (3 * wall.start.posY + wall.end.posY) / 4);
		int inside = 0, beyond = 0;
		for (int d = (int) near / 2; d < 2000; d++) {
			int x = (int) (from[0] + nx * d), y = (int) (from[1] + ny * d);
			if (x >= 0 && y >= 0 && x < after.getWidth() && y < after.getHeight() && after.getPixel(x, y) != before.getPixel(x, y)) {
				inside += d <= near ? 1 : 0;
				beyond += d > near ? 1 : 0;
			}
		}
		assertTrue(inside > 0);
		assertEquals(0, beyond);
	}

	@Test
	public void stairsPropertiesLeftUnchangedKeepTheOpeningInTheLevelAbove() {
		// a room on a level added above, 300 high; stairs under it, in the ground level's first room
		BoundingBox bounds = level().rooms.get(0).getBounds(drawView.getCanvas().model, level());
		double cx = bounds.getMinX() + 100, cy = bounds.getMinY() + 170;
		Level ground = level();
		addLevel();
		Level upper = level();
		clickToolbar(R.string.command_properties);
		fillSheet("height", 300.0);
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(0, cx, cy);
		ListView levels = (ListView) activity.findViewById(R.id.levels);
		int at = levels.getAdapter().getItemId(0) == ground.getId() ? 0 : 1;
		levels.performItemClick(levels.getAdapter().getView(at, null, levels), at, ground.getId());
		idle();
		dragFromPalette(5, cx, cy);
		ObjExporter exporter = new ObjExporter("plan");
		ObjSceneExportTest.export(drawView.getCanvas().model, upper, exporter);
		float[][] opening = ObjSceneExportTest.extent(ObjSceneExportTest.verticesByGroup(exporter.getOutput()).get("flooropening"));
		// the fresh stairs' properties confirmed as they are leave the opening as it was
		clickToolbar(R.string.command_properties);
		fillSheet();
		exporter = new ObjExporter("plan");
		ObjSceneExportTest.export(drawView.getCanvas().model, upper, exporter);
		float[][] after = ObjSceneExportTest.extent(ObjSceneExportTest.verticesByGroup(exporter.getOutput()).get("flooropening"));
		assertArrayEquals(opening[0], after[0], 1e-3f);
		assertArrayEquals(opening[1], after[1], 1e-3f);
	}

	@Test
	@Config(qualifiers = "w1600dp-h2000dp") // the palette shows the stairs with landing
	public void stairsWithLandingFromThePaletteAreTitledSo() {
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(6, 0, 0);
		assertEquals(activity.getString(R.string.command_stuff_stairs_landing),
				((TextView) activity.findViewById(R.id.property_title)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w1600dp-h2000dp") // the palette shows the solid line
	public void lineFromThePaletteIsTitledSo() {
		showCategory(SymbolCategory.ANNOTATION);
		dragFromPalette(6, 0, 0);
		assertEquals("Line", ((TextView) activity.findViewById(R.id.property_title)).getText().toString());
	}

	/** On a new empty level, the palette's square room dropped at the origin. */
	private Room roomOnNewLevel() {
		addLevel();
		showCategory(SymbolCategory.STRUCTURE);
		dragFromPalette(0, 0, 0);
		return level().rooms.get(0);
	}

	/** A new empty level over the others, from the levels panel. */
	private void addLevel() {
		activity.findViewById(R.id.levels_button).performClick();
		idle();
		clickToolbar(R.string.command_level_add);
	}

	/** A finger's stroke on the plan view through the corners given as x, y pairs, a move every 10 cm. */
	private void stroke(double... corners) {
		float[] s = screen(corners[0], corners[1]);
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		for (int k = 2; k < corners.length; k += 2) {
			double x = corners[k - 2], y = corners[k - 1], dx = corners[k] - x, dy = corners[k + 1] - y;
			int n = (int) Math.ceil(Math.hypot(dx, dy) / 10);
			for (int j = 1; j <= n; j++) {
				s = screen(x + dx * j / n, y + dy * j / n);
				touch(drawView, MotionEvent.ACTION_MOVE, s[0], s[1]);
			}
		}
		touch(drawView, MotionEvent.ACTION_UP, s[0], s[1]);
	}

	@Test
	public void freehandStrokesOnEmptyFloorBecomeRoomsOfTheirShape() {
		addLevel();
		showCategory(SymbolCategory.STRUCTURE);
		// the row after the four room shapes draws freehand
		tapPalette(4);
		stroke(0, 0, 500, 0, 500, 300, 0, 300, 0, 0);
		Room room = level().rooms.get(0);
		BoundingBox bounds = room.getBounds(drawView.getCanvas().model, level());
		assertEquals(4, room.edges.size());
		assertEquals(500, bounds.getWidth(), 10);
		assertEquals(300, bounds.getHeight(), 10);
		// an L: the same frame with a 250 x 150 notch, drawn with the draw row again
		tapPalette(4);
		stroke(800, 0, 1300, 0, 1300, 150, 1050, 150, 1050, 300, 800, 300, 800, 0);
		assertEquals(6, level().rooms.get(1).edges.size());
		assertEquals(500 * 300 - 250 * 150, level().rooms.get(1).getFloorArea(), 5000);
	}

	@Test
	public void dimensionEndFollowsAWallDraggedByHand() {
		// the sample plan's five-point dimension runs down from the kitchen's top wall
		Dimension dimension = level().dimensions.get(1);
		Wall2 top = level().rooms.get(1).edges.get(0);
		// beside the wall's windows
		double x = top.start.posX + 20, y = top.start.posY;
		tapPlan(x, y);
		float[] from = screen(x, y), to = screen(x, y - 39);
		touch(drawView, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(drawView, MotionEvent.ACTION_MOVE, from[0], (from[1] + to[1]) / 2);
		touch(drawView, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(drawView, MotionEvent.ACTION_UP, to[0], to[1]);
		assertTrue(top.start.posY < y - 30);
		// the dimension's end and its first point went up with the wall
		assertEquals(top.start.posY, dimension.sideA.getY(), 0.01);
		assertEquals(top.start.posY, dimension.points.firstKey().originY, 0.01);
	}

	@Test
	public void cornerDroppedOnAnEarlierCornerSelectsThatCorner() {
		Room room = roomOnNewLevel();
		Corner earlier = room.corners.get(1), later = room.corners.get(2);
		// the tap selects the later corner, which is then dragged onto the earlier one and snaps to it
		tapPlan(later.posX, later.posY);
		stroke(later.posX, later.posY, earlier.posX, earlier.posY);
		assertEquals(earlier.posX, later.posX, 0.0001);
		assertEquals(earlier.posY, later.posY, 0.0001);
		assertEquals(earlier, drawView.getCanvas().getSelectedTool());
	}

	@Test
	public void automaticDimensionMeasuresToADoorDraggedAlongItsWall() {
		Door door = doorWithAutomaticDimensions();
		Dimension dimension = level().dimensions.get(0);
		// the door is pressed off the wall's line, where the dimension's labels stand, and dragged 80 cm to the left
		BoundingBox at = door.getGeometry(drawView.getCanvas().model, level()).bounds;
		tapPlan(at.getCenterX(), at.getCenterY());
		stroke(at.getCenterX(), at.getCenterY(), at.getCenterX() - 80, at.getCenterY());
		assertEquals(80, door.getOffset(), 1);
		// the dimension measures from the wall's corner to the door's new ends
		WallPiece near = dimension.points.higherKey(dimension.points.firstKey());
		assertEquals(door.getOffset(), near.sortKey, 0.01);
		assertEquals(door.getRight(), dimension.points.higherKey(near).sortKey, 0.01);
	}

	/** On a new level, a door in the middle of a palette room's top wall, then the automatic dimensions; the first runs along that wall. */
	private Door doorWithAutomaticDimensions() {
		Wall2 top = roomOnNewLevel().edges.get(0);
		showCategory(SymbolCategory.DOORS);
		dragFromPalette(0, (top.start.posX + top.end.posX) / 2, top.start.posY);
		showCategory(SymbolCategory.ANNOTATION);
		tapPalette(4);
		activity.onBackPressed();
		idle();
		return (Door) top.getItemIndex().items().get(0);
	}
}
