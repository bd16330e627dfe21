package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ml.planik.android.TestApp.touch;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.baas.tg302.R;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Level;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.view.BoundingBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Rooms of a new plan (one 400 × 400 room at the origin) turned by their handle and dragged onto each other, and a
 * free-standing wall's corner dragged, by touches on the plan view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h1000dp")
public class RoomMoveTest {
	private PlanMieszkaniaActivity activity;
	private DrawView drawView;
	private Room first;

	@Before
	public void openNewPlan() {
		TestApp.prepareEditor();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ListActivity list = Robolectric.setupActivity(ListActivity.class);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_menu_new));
		idle();
		activity = Robolectric.buildActivity(PlanMieszkaniaActivity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		drawView = (DrawView) activity.findViewById(R.id.plan_view);
		idle();
		first = level().rooms.get(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Level level() {
		return drawView.getCanvas().model.getCurrentLevel();
	}

	private float[] screen(double x, double y) {
		return TestApp.screen(drawView, x, y);
	}

	/**
	 * A finger put down at the first plan point, moved through the others and lifted; one point is a tap. A room
	 * follows the finger once it is a little way from where it was put down: it moves from the second point on.
	 */
	private void drag(double... xy) {
		// a touch soon after the last one would be a double tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < xy.length; i += 2) {
			float[] s = screen(xy[i], xy[i + 1]);
			touch(drawView, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, s[0], s[1]);
		}
		float[] s = screen(xy[xy.length - 2], xy[xy.length - 1]);
		touch(drawView, MotionEvent.ACTION_UP, s[0], s[1]);
	}

	/** Drags the palette's square room out of the list and drops it with its centre at the plan point. */
	private Room dropSquare(double x, double y) {
		TestApp.dragFromPalette(activity, 0, x, y);
		return level().rooms.get(level().rooms.size() - 1);
	}

	/** Taps a wall twice (room, then wall) and types its length on the keypad. */
	private void typeLength(double x, double y, int... keys) {
		drag(x, y);
		drag(x, y);
		activity.findViewById(R.id.property_button_dim1).performClick();
		idle();
		for (int key : keys) {
			activity.findViewById(key).performClick();
			idle();
		}
		activity.onBackPressed();
		idle();
	}

	private void clickToolbar(int label) {
		TestApp.clickToolbar(activity, label);
	}

	/** Selects the first room and drags from its rotate handle a quarter turn about the room's centre. */
	private void turnFirstRoomByItsHandle(boolean lockedFirst) {
		drag(200, 200);
		if (lockedFirst) {
			clickToolbar(R.string.command_lock_rotate);
		}
		double[] handle = first.findPlacement(0).clone();
		double dx = handle[0] - 200, dy = handle[1] - 200;
		double[] arc = new double[20];
		for (int i = 0; i < 10; i++) {
			double a = Math.PI / 2 * i / 9;
			arc[2 * i] = 200 + dx * Math.cos(a) - dy * Math.sin(a);
			arc[2 * i + 1] = 200 + dx * Math.sin(a) + dy * Math.cos(a);
		}
		drag(arc);
	}

	private static BoundingBox bounds(Room room) {
		return room.getBounds(null, null);
	}

	@Test
	public void roomTurnsAQuarterByItsHandle() {
		double[] before = new double[8];
		for (int i = 0; i < 4; i++) {
			before[2 * i] = first.corners.get(i).posX;
			before[2 * i + 1] = first.corners.get(i).posY;
		}
		turnFirstRoomByItsHandle(false);
		for (int i = 0; i < 4; i++) {
			Corner c = first.corners.get(i);
			// (x, y) about the centre (200, 200) turned by 90°
			assertEquals(200 - (before[2 * i + 1] - 200), c.posX, 0.5);
			assertEquals(200 + (before[2 * i] - 200), c.posY, 0.5);
		}
		assertEquals(160000, first.getFloorArea(), 1);
	}

	@Test
	public void roomWithLockedRotationHasNoHandle() {
		double edgeX = first.corners.get(1).posX - first.corners.get(0).posX;
		double edgeY = first.corners.get(1).posY - first.corners.get(0).posY;
		turnFirstRoomByItsHandle(true);
		assertTrue(first.isRotationLocked());
		// the press lands on the room's body: the room may move, but does not turn
		assertEquals(edgeX, first.corners.get(1).posX - first.corners.get(0).posX, 1e-6);
		assertEquals(edgeY, first.corners.get(1).posY - first.corners.get(0).posY, 1e-6);
	}

	@Test
	public void roomDroppedClearLandsThereAndDraggedAcrossAnotherCutsIt() {
		Room square = dropSquare(700, 300);
		assertEquals(700, bounds(square).getCenterX(), 1);
		assertEquals(300, bounds(square).getCenterY(), 1);
		drag(700, 300, 650, 300, 450, 300);
		assertEquals(500, bounds(square).getCenterX(), 1);
		double overlap = (400 - bounds(square).getMinX()) * (400 - bounds(square).getMinY());
		assertEquals(2, level().getRoomCount());
		assertEquals(160000, square.getFloorArea(), 1);
		assertEquals(160000 - overlap, level().rooms.get(level().rooms.indexOf(square) == 0 ? 1 : 0).getFloorArea(), 100);
	}

	@Test
	public void roomDraggedInsideABiggerOneIsRefusedAndOneCoveringASmallerMergesIt() {
		Room square = dropSquare(700, 200);
		// shrink it to 200 × 200: its top, then its left wall
		typeLength(700, 0, R.id.keys_2, R.id.keys_0, R.id.keys_0, R.id.keys_ok);
		typeLength(bounds(square).getMinX(), 200, R.id.keys_2, R.id.keys_0, R.id.keys_0, R.id.keys_ok);
		double small = square.getFloorArea();
		// beside its label, which a new room gets at its centre
		drag(750, 250);
		drag(750, 250, 700, 250, 200, 250);
		assertEquals(activity.getString(R.string.command_cutroom_nested), ShadowToast.getTextOfLatestToast());
		assertEquals(160000, first.getFloorArea(), 1);
		assertEquals(small, square.getFloorArea(), 1e-6);
		assertTrue(bounds(square).getMinX() >= 400);

		drag(200, 200);
		drag(200, 200, 250, 200, 550, 200);
		assertEquals(1, level().getRoomCount());
		assertEquals(first, level().rooms.get(0));
		assertEquals(160000, first.getFloorArea(), 1);
	}

	@Test
	public void cornerDraggedByItsHandleStaysWhereDroppedWhenTheRoomIsTappedNext() {
		// the first tap takes the new room, the second its corner
		drag(400, 400);
		drag(400, 400);
		drag(400, 400, 420, 420, 500, 450);
		Corner corner = first.corners.get(1);
		assertEquals(500, corner.posX, 0.5);
		assertEquals(450, corner.posY, 0.5);
		drag(100, 100);
		assertEquals(first, drawView.getCanvas().getSelectedTool());
		assertEquals(500, corner.posX, 0.5);
		assertEquals(450, corner.posY, 0.5);
	}

	/** Draws the plan view as the app does, through its cached picture while it holds one, after 40 ms of real time. */
	private Bitmap frame() throws InterruptedException {
		Thread.sleep(40);
		Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
		drawView.draw(new Canvas(bitmap));
		idle();
		return bitmap;
	}

	/**
	 * "Draw" dropped beside the room stands a wall there; Back ends the drawing, and a tap selects the wall, which
	 * leaves the view drawing a cached picture. The next touch comes a second later, no double tap.
	 */
	private Wall tappedFreeWall() {
		TestApp.dragFromPalette(activity, 4, 700, 200);
		activity.onBackPressed();
		idle();
		Wall wall = first.walls.get(0);
		drag((wall.corners[0].getX() + wall.corners[2].getX()) / 2, (wall.corners[0].getY() + wall.corners[2].getY()) / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return wall;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void freeStandingWallsCornerDraggedAfterATapFollowsTheFingerLandsAndBackLeaves() throws Exception {
		Wall wall = tappedFreeWall();
		Bitmap before = frame();
		double x = wall.corners[1].getX(), y = wall.corners[1].getY();
		float[] s = screen(x, y);
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		frame();
		for (int i = 1; i <= 10; i++) {
			s = screen(x + 6 * i, y + 6 * i);
			touch(drawView, MotionEvent.ACTION_MOVE, s[0], s[1]);
			frame();
		}
		assertFalse(before.sameAs(frame()));
		touch(drawView, MotionEvent.ACTION_UP, s[0], s[1]);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		assertEquals(x + 60, wall.corners[1].getX(), 0.5);
		assertEquals(y + 60, wall.corners[1].getY(), 0.5);
		activity.onBackPressed();
		idle();
		assertNull(drawView.getCanvas().getSelectedTool());
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void freeStandingWallsCornerReleasedWhileThePlanSlidesLandsUnderTheFingerOnceItRests() throws Exception {
		Wall wall = tappedFreeWall();
		// the press refits the plan and starts the camera's 250 ms slide; the release comes during it
		float[] s = screen(wall.corners[1].getX(), wall.corners[1].getY());
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		frame();
		s = screen(wall.corners[1].getX(), wall.corners[1].getY());
		touch(drawView, MotionEvent.ACTION_MOVE, s[0] + 30, s[1] + 30);
		frame();
		touch(drawView, MotionEvent.ACTION_MOVE, s[0] + 60, s[1] + 60);
		touch(drawView, MotionEvent.ACTION_UP, s[0] + 60, s[1] + 60);
		for (int i = 0; i < 10; i++) {
			frame();
		}
		float[] landed = screen(wall.corners[1].getX(), wall.corners[1].getY());
		assertEquals(s[0] + 60, landed[0], 1);
		assertEquals(s[1] + 60, landed[1], 1);
	}

	/**
	 * A wall beside the room: after each fit (the reopened plan's, and a corner press's once its slide is over), every
	 * frame shows the whole drawing; the corner, moved before the press's first frame, lands under the finger.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void planWithAWallBesideItsRoomStaysInTheViewAfterEachFitAndTheWallsCornerLandsUnderTheFinger() throws Exception {
		Wall wall = tappedFreeWall();
		double[] middle = { (wall.corners[0].getX() + wall.corners[2].getX()) / 2, (wall.corners[0].getY() + wall.corners[2].getY()) / 2 };
		double[] corner = { wall.corners[1].getX(), wall.corners[1].getY() };
		reopen();
		assertAllInViewOnEachFrame();
		drag(middle);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		float[] s = screen(corner[0], corner[1]);
		touch(drawView, MotionEvent.ACTION_DOWN, s[0], s[1]);
		// the press refitted the plan: the finger goes on from where the corner shows now
		s = screen(corner[0], corner[1]);
		touch(drawView, MotionEvent.ACTION_MOVE, s[0] + 60, s[1] + 60);
		touch(drawView, MotionEvent.ACTION_UP, s[0] + 60, s[1] + 60);
		Thread.sleep(300);
		assertAllInViewOnEachFrame();
		wall = level().rooms.get(0).walls.get(0);
		float[] landed = screen(wall.corners[1].getX(), wall.corners[1].getY());
		assertEquals(s[0] + 60, landed[0], 1);
		assertEquals(s[1] + 60, landed[1], 1);
	}

	/** Back deselects and leaves to the list; the plan is opened again. */
	private void reopen() {
		for (int i = 0; i < 2; i++) {
			activity.onBackPressed();
			idle();
		}
		assertTrue(activity.isFinishing());
		activity = Robolectric.buildActivity(PlanMieszkaniaActivity.class, activity.getIntent()).setup().get();
		drawView = (DrawView) activity.findViewById(R.id.plan_view);
		idle();
	}

	/**
	 * A wall beside the room, the plan reopened (fitted to both) and a level added: the new level, without rooms, shows
	 * the level below where it was.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void levelAddedAfterAFitShowsTheLevelBelowWhereItWas() throws Exception {
		tappedFreeWall();
		reopen();
		frame();
		frame();
		float[] before = screen(0, 0);
		activity.findViewById(R.id.levels_button).performClick();
		idle();
		clickToolbar(R.string.command_level_add);
		assertEquals(0, level().getRoomCount());
		for (int i = 0; i < 5; i++) {
			frame();
			assertEquals(before[0], screen(0, 0)[0], 1);
			assertEquals(before[1], screen(0, 0)[1], 1);
		}
	}

	/** A wall beside the room, the plan reopened: the wall is painted along its whole length, selected or not. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void freeStandingWallIsPaintedInTheReopenedPlan() throws Exception {
		Wall wall = tappedFreeWall();
		double[] from = { wall.corners[0].getX(), (wall.corners[0].getY() + wall.corners[2].getY()) / 2 };
		double length = wall.corners[1].getX() - from[0];
		reopen();
		frame();
		Bitmap bitmap = frame();
		for (int i = 1; i < 10; i++) {
			float[] s = screen(from[0] + length * i / 10, from[1]);
			assertEquals(0xff, bitmap.getPixel((int) s[0], (int) s[1]) >>> 24);
		}
	}

	private void assertAllInViewOnEachFrame() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			frame();
			BoundingBox all = level().computeBounds(true, true, true, null);
			float[] min = screen(all.getMinX(), all.getMinY());
			float[] max = screen(all.getMinX() + all.getWidth(), all.getMinY() + all.getHeight());
			assertTrue(min[0] > -1 && min[1] > -1 && max[0] < drawView.getWidth() + 1 && max[1] < drawView.getHeight() + 1);
		}
	}
}
