package com.ml.planik.android.activity.tour3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.command.AddLevelCommand;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.symbol.SymbolCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The editor opens the 3D tour of its saved plan (request 1006) and applies what the tour hands
 * back. Robolectric's GL surface never runs a GL thread: the test plays that host and calls the
 * renderer's surface callbacks, whose GLES calls draw nothing; scene building, picking and
 * painting run for real.
 */
@RunWith(RobolectricTestRunner.class)
public class Tour3dActivityTest {
	private PlanMieszkaniaActivity editor;
	private Model plan;
	private Room room;
	private ShadowActivity.IntentForResult started;
	private ActivityController<Tour3dActivity> tourController;
	private Tour3dActivity tour;

	@Before
	public void openEditor() throws Exception {
		TestApp.prepareEditor();
		TestApp.forgetSharedFiles();
		Context app = RuntimeEnvironment.getApplication();
		// a device with OpenGL ES 2.0
		ConfigurationInfo gles2 = new ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);

		Model saved = new Model();
		Level ground = saved.getCurrentLevel();
		ground.addRoom(Room.createSquare(0, 0, ground, 20)); // 400 x 400, walls 20 thick
		long id = PlanDatabase.getInstance(app).open().addPlan(saved);
		editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class, new Intent().putExtra("projectId", id)).setup().get();
		plan = ReflectionHelpers.getField(editor, "model");
		room = plan.getLevels().get(0).rooms.get(0);
	}

	private void openTour() {
		editor.openTour3d();
		started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(1006, started.requestCode);
		tourController = Robolectric.buildActivity(Tour3dActivity.class, started.intent).setup();
		tour = tourController.get();
		assertFalse(tour.isFinishing());
	}

	@After
	public void closeTour() {
		tourController.pause().stop().destroy();
		TestApp.forgetSharedFiles();
	}

	/** Shows the surface as the GL thread would, once the visible levels' meshes are built. */
	private MyGLSurfaceView showSurface() throws InterruptedException {
		MyGLSurfaceView glView = (MyGLSurfaceView) tour.findViewById(R.id.tour3d_view);
		TourRenderer renderer = ReflectionHelpers.getField(glView, "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, glView.getWidth(), glView.getHeight());
		View progress = tour.findViewById(R.id.tour3d_progress);
		for (int i = 0; i < 1000 && progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.GONE, progress.getVisibility());
		renderer.onDrawFrame(null);
		return glView;
	}

	/** Leaves the tour and hands its result to the editor. */
	private Intent returnToEditor() {
		tour.finish(); // what back ends in, when the tour is not its task's root
		assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
		Intent result = shadowOf(tour).getResultIntent();
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
		return result;
	}

	private void clickLevel(Level level) {
		ListView drawer = (ListView) tour.findViewById(R.id.tour3d_drawer);
		for (int i = 2; i < drawer.getAdapter().getCount(); i++) { // after the two action rows
			if (drawer.getAdapter().getItemId(i) == level.getId()) {
				View row = drawer.getAdapter().getView(i, null, drawer);
				((CheckBox) row.findViewById(R.id.tour3d_drawer_checkbox)).performClick();
				return;
			}
		}
		throw new AssertionError("no row for " + level.getLabel());
	}

	@Test
	public void hiddenLevelIsLeftOutOfVisibleAndTheNextTourKeepsIt() {
		// a level added in the editor reaches the tour: the plan is saved before the tour opens
		editor.executeCommand(new AddLevelCommand());
		Level ground = plan.getLevels().get(0);
		Level added = plan.getLevels().get(1);
		openTour();
		assertEquals(added.getId(), started.intent.getIntExtra("level", -1));
		clickLevel(ground); // shown
		clickLevel(added); // hidden
		Intent result = returnToEditor();
		assertEquals(String.valueOf(ground.getId()), result.getStringExtra("visible"));

		// the next tour starts with the levels and camera this one handed back
		editor.openTour3d();
		Intent next = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(String.valueOf(ground.getId()), next.getStringExtra("visible"));
		assertArrayEquals(result.getFloatArrayExtra("camera"), next.getFloatArrayExtra("camera"), 0);
	}

	/** Taps the room's far wall and paints it red through the colour menu's picker. */
	private void paintFarWall() throws InterruptedException {
		MyGLSurfaceView glView = showSurface();
		// the camera looks at the room from beyond its far wall; a tap below the middle hits that
		// wall's outer face
		long now = SystemClock.uptimeMillis();
		float x = glView.getWidth() / 2f, y = glView.getHeight() * 0.7f;
		glView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		glView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		paintRed();
	}

	/** Paints the selection red through the colour menu's picker. */
	private void paintRed() {
		tour.onOptionsItemSelected(new RoboMenuItem(R.id.tour3d_menu_color));
		ViewGroup swatches = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) swatches.getChildAt(1)).getChildAt(1).performClick(); // pure red
	}

	@Test
	public void wallPaintedInTheTourIsPaintedInTheEditor() throws Exception {
		openTour();
		paintFarWall();
		Wall2 far = room.edges.get(2);
		int before = far.get(0);
		String[] changes = returnToEditor().getStringArrayExtra("changes");
		assertArrayEquals(new String[] { "0:" + far.getId() + ":1:ff0000" }, changes);
		assertEquals(0xff0000, far.get(1)); // the outer side
		assertEquals(before, far.get(0));
		assertTrue(room.edges.get(0).get(1) != 0xff0000);
	}

	@Test
	public void colourMenuMarksTheSelectedWallsColour() throws Exception {
		openTour();
		paintFarWall();
		// opened again for the painted wall, the picker marks its colour, the red swatch, as the current one
		tour.onOptionsItemSelected(new RoboMenuItem(R.id.tour3d_menu_color));
		ViewGroup swatches = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(0.8f, ((ViewGroup) swatches.getChildAt(1)).getChildAt(1).getScaleX(), 0);
		assertEquals(1f, ((ViewGroup) swatches.getChildAt(1)).getChildAt(2).getScaleX(), 0);
	}

	/** The next share chooser the tour starts, waiting for it up to tries times 10 ms. */
	private Intent nextChooser(int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			for (Intent next; (next = shadowOf(tour).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
					return next;
				}
			}
		}
		return null;
	}

	/** Picks an entry (0 image, 1 obj) in the tour's export dialog, opened from the drawer. */
	private void export(int entry) {
		ListView drawer = (ListView) tour.findViewById(R.id.tour3d_drawer);
		drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.tour3d_drawer_text).performClick(); // share
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.export_formats);
		list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
	}

	/** Stands in the room, 1.5 m high, facing its first wall (plan y 0), and selects that wall. */
	private MyGLSurfaceView selectFirstWallFromInside() throws InterruptedException {
		MyGLSurfaceView glView = showSurface();
		tapAhead(glView, 2, 1.5f, 2, (float) Math.PI);
		return glView;
	}

	/** Stands at the scene point (metres), looking level along yaw, and taps what is straight ahead. */
	private static void tapAhead(MyGLSurfaceView glView, float posX, float posY, float posZ, float yaw) {
		TourRenderer renderer = ReflectionHelpers.getField(glView, "renderer");
		TourCamera camera = ((TourCameraController) ReflectionHelpers.getField(renderer, "cameraController")).callback;
		camera.posX = posX;
		camera.posY = posY;
		camera.posZ = posZ;
		camera.pitch = 0;
		camera.yaw = yaw;
		renderer.onDrawFrame(null);
		float x = glView.getWidth() / 2f, y = glView.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		glView.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		glView.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Draws a square of the given half size around the middle of the surface. */
	private static void drawSquare(MyGLSurfaceView glView, float half) {
		float x = glView.getWidth() / 2f, y = glView.getHeight() / 2f;
		float[][] stroke = { { -half, -half }, { half, -half }, { half, half }, { -half, half }, { -half, 5 - half } };
		long down = SystemClock.uptimeMillis() + 1000, time = down;
		glView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - half, y - half, 0));
		for (float[] p : stroke) {
			time += 20;
			glView.onTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x + p[0], y + p[1], 0));
		}
		glView.onTouchEvent(MotionEvent.obtain(down, time + 20, MotionEvent.ACTION_UP, x - half, y + 5 - half, 0));
	}

	/** With the polygon feature bought, selects the room's first wall and paints a square on it. */
	private MyGLSurfaceView paintAreaOnFirstWall() throws InterruptedException {
		FeatureManager.fromStore(SharedPreferencesStore.getInstance(RuntimeEnvironment.getApplication()))
				.applyPurchases(FeatureManager.Feature.POLYGON.key, "token", false, false);
		openTour();
		MyGLSurfaceView glView = selectFirstWallFromInside();
		tour.onOptionsItemSelected(new RoboMenuItem(R.id.tour3d_menu_edit));
		ViewGroup palette = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((ViewGroup) palette.getChildAt(0)).getChildAt(0).performClick();
		drawSquare(glView, 60);
		return glView;
	}

	@Test
	public void areaPaintedOnAWallIsPaintedInTheEditor() throws Exception {
		paintAreaOnFirstWall();
		Wall2 wall = room.edges.get(0);
		int color = ColorPalette.POLYGON_MARKING.colors[0];
		String[] changes = returnToEditor().getStringArrayExtra("changes");
		assertEquals(1, changes.length);
		assertTrue(changes[0], changes[0].startsWith("1:" + wall.getId() + ":0:1:" + GeometryUtils.toHex(color) + ":"));
		assertEquals(1, wall.collectPieces(false).size());
		assertEquals(color, wall.collectPieces(false).get(0).color);
		assertFalse(wall.collectPieces(false).get(0).getPath().getAllPolys().isEmpty());
	}

	@Test
	public void clearingOverAPaintedAreaLeavesNoneInTheEditor() throws Exception {
		MyGLSurfaceView glView = paintAreaOnFirstWall();
		tour.onOptionsItemSelected(new RoboMenuItem(R.id.tour3d_menu_clear));
		drawSquare(glView, 80);
		returnToEditor();
		for (Marking area : room.edges.get(0).collectPieces(false)) {
			assertTrue(area.getPath().getAllPolys().isEmpty());
		}
	}

	@Test
	public void resetBringsTheCameraBackOverTheLevel() throws Exception {
		openTour();
		MyGLSurfaceView glView = selectFirstWallFromInside(); // the camera stands in the room
		ListView drawer = (ListView) tour.findViewById(R.id.tour3d_drawer);
		drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.tour3d_drawer_text).performClick(); // reset
		TourRenderer renderer = ReflectionHelpers.getField(glView, "renderer");
		TourCamera camera = ((TourCameraController) ReflectionHelpers.getField(renderer, "cameraController")).callback;
		// 5 m above the level's top and 5 m beyond its far side (the wall's outer face at 4.2 m),
		// looking back at it
		assertArrayEquals(new float[] { 2, 7.5f, 9.2f, (float) Math.PI / 5, (float) Math.PI }, new float[] { camera.posX, camera.posY,
				camera.posZ, camera.pitch, camera.yaw }, 1e-4f);
	}

	@Test
	public void undonePaintHandsNoChanges() throws Exception {
		openTour();
		paintFarWall();
		tour.onOptionsItemSelected(new RoboMenuItem(R.id.tour3d_menu_undo));
		int before = room.edges.get(2).get(1);
		assertEquals(0, returnToEditor().getStringArrayExtra("changes").length);
		assertEquals(before, room.edges.get(2).get(1));
	}

	@Test
	public void paintSurvivesTheTourBeingRecreated() throws Exception {
		openTour();
		paintFarWall();
		tour = tourController.recreate().get();
		Wall2 far = room.edges.get(2);
		assertArrayEquals(new String[] { "0:" + far.getId() + ":1:ff0000" }, returnToEditor().getStringArrayExtra("changes"));
	}

	@Test
	@Config(qualifiers = "w1600dp-h1000dp") // the palette shows the stairs
	public void purchasedObjExportWritesAZipOfTheWalls() throws Exception {
		// stairs on the ground level and a room on a level added above it, both levels shown
		TestApp.showCategory(editor, SymbolCategory.STRUCTURE);
		TestApp.dragFromPalette(editor, 5, 200, 200); // plain stairs
		editor.findViewById(R.id.levels_button).performClick();
		TestApp.clickToolbar(editor, R.string.command_level_add);
		TestApp.dragFromPalette(editor, 0, 200, 200); // a room
		openTour();
		clickLevel(plan.getLevels().get(0));
		showSurface();
		export(1);
		// unpaid: the offer to buy, and no export
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tour.getString(R.string.fullversion_title), shadowOf(offer).getTitle());
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(null, nextChooser(10));

		FeatureManager.fromStore(SharedPreferencesStore.getInstance(tour))
				.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
		export(1);
		Intent chooser = nextChooser(1000);
		Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// the share stream names the zip among the app's files (the provider's "files" path)
		ZipFile file = new ZipFile(new File(tour.getFilesDir(), zip.getLastPathSegment()));
		Map<String, String> entries = new HashMap<String, String>();
		for (ZipEntry e : Collections.list(file.entries())) {
			entries.put(e.getName(), read(file.getInputStream(e)));
		}
		file.close();
		String name = plan.getTitle();
		assertEquals(2, entries.size());
		String obj = entries.get(name + ".obj");
		assertTrue(obj.startsWith("mtllib " + name + ".mtl\n"));
		for (Wall2 wall : room.edges) {
			assertTrue(obj.contains("g wall" + wall.getId() + " room" + room.getId() + "\n"));
			assertTrue(obj.contains("g wall" + wall.getId() + " exterior\n"));
		}
		assertTrue(obj.contains("g flooropening\n")); // the upper level's floor is opened over the stairs
		assertTrue(entries.get(name + ".mtl").contains("newmtl " + Integer.toHexString(room.edges.get(0).get(1)) + "\n"));
	}

	@Test
	public void purchasedCaptureSharesAJpegOfTheNextFrame() throws Exception {
		FeatureManager.fromStore(SharedPreferencesStore.getInstance(RuntimeEnvironment.getApplication()))
				.applyPurchases(FeatureManager.Feature.BASIC.key, "token", false, false);
		openTour();
		MyGLSurfaceView glView = showSurface();
		export(0);
		TourRenderer renderer = ReflectionHelpers.getField(glView, "renderer");
		renderer.onDrawFrame(null); // the frame is read back (blank from the stand-in) and shared
		Intent send = nextChooser(1000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap image = BitmapFactory.decodeFile(new File(tour.getFilesDir(), jpeg.getLastPathSegment()).getPath());
		assertEquals(glView.getWidth(), image.getWidth());
		assertEquals(glView.getHeight(), image.getHeight());
	}

	@Test
	@Config(qualifiers = "w1600dp-h2000dp") // the palette shows every floor opening
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // drops by the plan view's edge draw their marker partly beyond it
	public void floorOpeningSidesPaintedInTheTourAreKeptByTheEditor() throws Exception {
		// plain stairs, stairs with a landing, spiral stairs, a rectangular and an elliptic void
		// on the ground level, under a room drawn freehand on a level added above
		TestApp.showCategory(editor, SymbolCategory.STRUCTURE);
		double[][] at = { { 250, 1000 }, { 550, 1000 }, { 850, 1000 }, { 300, 1450 }, { 700, 1450 } };
		for (int row = 5; row <= 9; row++) {
			TestApp.dragFromPalette(editor, row, at[row - 5][0], at[row - 5][1]);
		}
		editor.findViewById(R.id.levels_button).performClick();
		TestApp.clickToolbar(editor, R.string.command_level_add);
		TestApp.touchRow((ListView) editor.findViewById(R.id.plan_symbol_list), 4, false);
		DrawView planView = (DrawView) editor.findViewById(R.id.plan_view);
		double[][] corners = { { 100, 780 }, { 1000, 780 }, { 1000, 1650 }, { 100, 1650 }, { 100, 780 } };
		float[] s = TestApp.screen(planView, 100, 780);
		TestApp.touch(planView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		for (int k = 1; k < corners.length; k++) {
			for (int j = 1; j <= 50; j++) { // a move every 20 cm or less
				s = TestApp.screen(planView, corners[k - 1][0] + (corners[k][0] - corners[k - 1][0]) * j / 50,
						corners[k - 1][1] + (corners[k][1] - corners[k - 1][1]) * j / 50);
				TestApp.touch(planView, MotionEvent.ACTION_MOVE, s[0], s[1]);
			}
		}
		TestApp.touch(planView, MotionEvent.ACTION_UP, s[0], s[1]);
		openTour();
		MyGLSurfaceView glView = showSurface();
		List<Shape> fixtures = plan.getLevels().get(0).furniture.items;
		for (Shape fixture : fixtures) {
			// in the opening, between the ground level's top and the upper floor, facing its side
			// away from plan y 0
			tapAhead(glView, (float) fixture.area.getCenterX() / 100, 2.55f, (float) fixture.area.getCenterY() / 100, 0);
			paintRed();
		}
		String[] changes = returnToEditor().getStringArrayExtra("changes");
		editor.openTour3d(); // saves the plan
		Model reopened = new Model();
		assertTrue(LevelLoader.readLevel(ProjectSource.fromIntent(started.intent, editor).openStream(), reopened, new IdGenerator()));
		assertEquals(5, changes.length);
		for (int i = 0; i < 5; i++) { // newest first, as "0:fixture:side:ff0000"
			Shape fixture = fixtures.get(4 - i);
			String[] change = changes[i].split(":");
			assertEquals(changes[i], "0:" + fixture.getId() + ":ff0000", change[0] + ":" + change[1] + ":" + change[3]);
			int side = Integer.parseInt(change[2]);
			assertEquals(0xff0000, fixture.getColor(side));
			assertEquals(0xff0000, reopened.getLevels().get(0).furniture.items.get(4 - i).getColor(side));
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
