package com.ml.planik.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall2;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Editing jobs run through PlanController as the editor joins it: the pointer goes down
 * (handlePress), moves (handleDrag) and comes up (handleTouch); undo and redo restore snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanControllerTest {

	/** Settings kept in a map, as the editor keeps them in shared preferences. */
	private static final class MapPreferences implements Preferences {
		final Map<String, Object> values = new HashMap<>();
		public void setFloat(String k, float v) { values.put(k, v); }
		public void setInt(String k, int v) { values.put(k, v); }
		public void setString(String k, String v) { values.put(k, v); }
		public void setBoolean(String k, boolean v) { values.put(k, v); }
		public float getFloat(String k, float d) { return values.containsKey(k) ? (Float) values.get(k) : d; }
		public int getInt(String k, int d) { return values.containsKey(k) ? (Integer) values.get(k) : d; }
		public String getString2(String k, String d) { return values.containsKey(k) ? (String) values.get(k) : d; }
		public boolean getBoolean(String k, boolean d) { return values.containsKey(k) ? (Boolean) values.get(k) : d; }
	}

	/** A surface of fixed size that shows nothing. */
	private static final class Surface implements Canvas2.ActivityListener {
		PlanView view;
		public void showMessage(int id, boolean longShow, String... args) { }
		public void onToolChanged(com.ml.planik.model.Tool tool, boolean flag) { }
		public void invalidate() { }
		public void refreshCanvas(boolean force) { }
		public void showColorPicker(boolean show, int[] colors, int value, PlanController c) { }
		public void setUnit(Model.Unit unit) { }
		public int getWidth() { return 800; }
		public int getHeight() { return 600; }
		public PlanView getCanvas() { return view; }
		public void setKeepScreenOn(boolean keep) { }
	}

	private Model model;
	private PlanController controller;
	private int saves;

	@Before
	public void setUp() {
		MapPreferences prefs = new MapPreferences();
		model = new Model(prefs);
		model.setEnabled(false); // no snapping: drags land where the pointer goes
		Surface surface = new Surface();
		surface.view = new PlanView(surface, model, new DisplayMode.NoGridMode());
		surface.view.setPlan(model.getCurrentLevel(), false);
		// a key of its own, so every test starts with a fresh undo history
		final String key = "test-" + System.nanoTime();
		PlanController.Persister persister = new PlanController.Persister() {
			public void saveContent(String title, byte[] data) { saves++; }
			public String getKey() { return key; }
		};
		controller = new PlanController(prefs, model, surface, persister, null);
		surface.view.setModel(controller);
		controller.setHints(new PlanController.Hints() {
			public void requestRefresh(boolean forced) { }
			public void setSelection(HitResult hit) { }
			public void clearItems() { }
			public void updateAdapter() { }
			public void showLevels() { }
			public boolean hideLevels() { return false; }
		});
		controller.setListener(new PlanController.Listener() {
			public void onDimensionSelected(int dim) { }
			public void onSelect(HitResult target) { }
			public void onValueChanged() { }
			public void updateLabels(boolean incrementally) { }
			public boolean adjustValue(double value) { return false; }
			public void refresh() { }
			public boolean tryDismissKeyboard() { return false; }
			public void onEdit(PlanController pc) { }
		});
		controller.setReady(new PlanController.Ready() {
			public boolean show() { return false; }
			public void hide() { }
		});
	}

	private Level level() {
		return model.getCurrentLevel();
	}

	private Room addRoom() {
		controller.setTool(new AddRoomCommand());
		return level().rooms.get(level().rooms.size() - 1);
	}

	/** Pointer down at (x, y), moved to (tx, ty), lifted there. */
	private void drag(double x, double y, double tx, double ty) {
		controller.handlePress(x, y, 0, 0);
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
		controller.setTool(new AngleMeasureAction(corner));
		drag(x, y, x + 50, y + 20);
		assertEquals(x + 50, corner.posX, 0.5);
		assertEquals(y + 20, corner.posY, 0.5);
		// the step is recorded: undo puts the corner back
		controller.setTool(new UndoCommand());
		Corner restored = model.getCurrentLevel().rooms.get(0).corners.get(0);
		assertEquals(x, restored.posX, 0.5);
	}

	@Test
	public void newDoorLandsOnTheNearestWall() {
		Room room = addRoom();
		Wall2 edge = room.edges.get(0);
		double mx = (edge.start.posX + edge.end.posX) / 2, my = (edge.start.posY + edge.end.posY) / 2;
		controller.setTool(new WallSnapMoveTool(Door.Type.DOOR));
		drag(mx, my, mx + 1, my + 1);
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
		assertEquals(1, room.getPoints().size());
	}

	@Test
	public void everyThirdRecordedStepIsSaved() {
		int before = saves;
		addRoom();
		addRoom();
		assertEquals(before, saves);
		addRoom();
		assertEquals(before + 1, saves);
		assertNotEquals(0, level().getRoomCount());
	}
}
