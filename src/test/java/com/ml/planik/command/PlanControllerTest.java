/*
 * Runs editing jobs through PlanController. Each test starts from an empty model with
 * MapPreferences and snapping off, and uses a controller wired by TestPlans.editor with a Saves
 * counter. A tool is installed with setTool; some act at once (adding a room, undo, redo), while
 * others wait for the pointer sequence that drag() feeds them. The controller records steps for
 * undo and redo, and the Saves counter shows how often it persists them.
 */
package com.ml.planik.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.TestPlans;
import com.ml.planik.TestPlans.MapPreferences;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing jobs run through PlanController as the editor joins it: the pointer goes down
 * (handlePress), moves (handleDrag) and comes up (handleTouch); undo and redo restore snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanControllerTest {

	private Model model;
	private PlanController controller;
	/**
	 * Counts persisted saves; JUnit makes a new instance for each test, so the counter starts over
	 * each time.
	 */
	private final TestPlans.Saves saves = new TestPlans.Saves();

	@Before
	public void setUp() {
		MapPreferences prefs = new MapPreferences();
		model = new Model(prefs);
		model.setEnabled(false); // no snapping: drags land where the pointer goes
		// the persister's key is its own, so every test starts with a fresh undo history
		controller = TestPlans.editor(prefs, model, saves, null);
	}

	/**
	 * Reads the current level on every call rather than caching it, since undo and redo restore
	 * snapshots.
	 */
	private Level level() {
		return model.getCurrentLevel();
	}

	/**
	 * AddRoomCommand acts as soon as it is set, with no pointer events; the new room is the last
	 * one in the current level's list.
	 */
	private Room addRoom() {
		controller.setTool(new AddRoomCommand());
		return level().rooms.get(level().rooms.size() - 1);
	}

	/** Pointer down at (x, y), moved to (tx, ty), lifted there. */
	private void drag(double x, double y, double tx, double ty) {
		controller.handlePress(x, y, 0, 0);
		// The first drag stays at the press point with zero deltas, and the second moves to the
		// target with deltas 10, 10.
		controller.handleDrag(x, y, 0, 0);
		controller.handleDrag(tx, ty, 10, 10);
		controller.handleTouch(tx, ty);
	}

	@Test
	public void addRoomThenUndoAndRedo() {
		assertEquals(0, level().getRoomCount());
		addRoom();
		assertEquals(1, level().getRoomCount());
		assertEquals(4, level().rooms.get(0).corners.size());
		assertTrue(controller.canUndo());

		controller.setTool(new UndoCommand());
		assertEquals(0, model.getCurrentLevel().getRoomCount());
		assertTrue(controller.canRedoHistory());

		controller.setTool(new RedoCommand());
		assertEquals(1, model.getCurrentLevel().getRoomCount());
	}

	@Test
	public void dragMovesRoomCorner() {
		Room room = addRoom();
		Corner corner = room.corners.get(0);
		double x = corner.posX, y = corner.posY;
		// The tool is bound to this corner, so the drag moves the corner itself; a tolerance of
		// 0.5 is allowed.
		controller.setTool(new AngleMeasureAction(corner));
		drag(x, y, x + 50, y + 20);
		assertEquals(x + 50, corner.posX, 0.5);
		assertEquals(y + 20, corner.posY, 0.5);
		// the step is recorded: undo puts the corner back
		controller.setTool(new UndoCommand());
		// The corner is read again from the model, because undo restores a snapshot instead of
		// changing the old corner object.
		Corner restored = model.getCurrentLevel().rooms.get(0).corners.get(0);
		assertEquals(x, restored.posX, 0.5);
	}

	@Test
	public void newDoorLandsOnTheNearestWall() {
		Room room = addRoom();
		Wall2 edge = room.edges.get(0);
		// The door is dropped near the middle of the first edge, so that edge is the nearest wall.
		double mx = (edge.start.posX + edge.end.posX) / 2, my = (edge.start.posY + edge.end.posY) / 2;
		controller.setTool(new WallSnapMoveTool(Door.Type.DOOR));
		drag(mx, my, mx + 1, my + 1);
		// The new door is kept in the level's sortedPoints; the test requires exactly one.
		assertEquals(1, level().sortedPoints.items().size());
		Door door = level().sortedPoints.items().get(0);
		assertTrue(room.edges.contains(door.getWall()));
	}

	@Test
	public void symbolIsPlacedInsideTheRoomUnderIt() {
		Room room = addRoom();
		double cx = room.getBounds(model, level()).getCenterX(), cy = room.getBounds(model, level()).getCenterY();
		controller.setTool(new FurniturePlaceTool(Shape.FurnitureType.TABLE, null, null, null, 0, 0));
		drag(cx, cy, cx, cy);
		// Placing the table inside the room adds it to that room's points.
		assertEquals(1, room.getPoints().size());
	}

	@Test
	public void everyThirdRecordedStepIsSaved() {
		// The count is taken here because setUp may already have saved.
		int before = saves.count;
		addRoom();
		addRoom();
		assertEquals(before, saves.count);
		addRoom();
		// Two recorded steps cause no save, and the third causes exactly one.
		assertEquals(before + 1, saves.count);
		assertNotEquals(0, level().getRoomCount());
	}
}
