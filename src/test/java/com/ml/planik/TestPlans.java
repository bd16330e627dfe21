package com.ml.planik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import org.robolectric.RuntimeEnvironment;

import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

import java.util.HashMap;
import java.util.Map;

/** The setup that the plan tests share: settings, the editor's surface and controller, plan parts. */
public final class TestPlans {
	private TestPlans() {
	}

	/** Settings kept in a map, as the editor keeps them in shared preferences. */
	public static final class MapPreferences implements Preferences {
		final Map<String, Object> values = new HashMap<>();
		public void setFloat(String k, float v) { values.put(k, v); }
		public void setInt(String k, int v) { values.put(k, v); }
		public void setString(String k, String v) { values.put(k, v); }
		public void setBoolean(String k, boolean v) { values.put(k, v); }
		public float getFloat(String k, float d) { return values.containsKey(k) ? (Float) values.get(k) : d; }
		public int getInt(String k, int d) { return values.containsKey(k) ? (Integer) values.get(k) : d; }
		public String getString(String k, String d) { return values.containsKey(k) ? (String) values.get(k) : d; }
		public boolean getBoolean(String k, boolean d) { return values.containsKey(k) ? (Boolean) values.get(k) : d; }
	}

	/** Answers every setting with its default and keeps none. */
	public static final Preferences DEFAULTS = new Preferences() {
		public void setFloat(String key, float value) { }
		public void setInt(String key, int value) { }
		public void setString(String key, String value) { }
		public void setBoolean(String key, boolean value) { }
		public float getFloat(String key, float defaultValue) { return defaultValue; }
		public int getInt(String key, int defaultValue) { return defaultValue; }
		public String getString(String key, String defaultValue) { return defaultValue; }
		public boolean getBoolean(String key, boolean defaultValue) { return defaultValue; }
	};

	/** A surface of fixed size that shows nothing. */
	public static final class Surface implements Canvas2.ActivityListener {
		private final int width, height;
		public PlanView view;
		public Surface(int width, int height) { this.width = width; this.height = height; }
		public void showMessage(int id, boolean longShow, String... args) { }
		public void onToolChanged(Tool tool, boolean flag) { }
		public void invalidate() { }
		public void refreshCanvas(boolean force) { }
		public void showColorPicker(boolean show, int[] colors, int value, PlanController c) { }
		public void setUnit(Model.Unit unit) { }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
		public PlanView getCanvas() { return view; }
		public void setKeepScreenOn(boolean keep) { }
	}

	/** Counts the saves, under a key of its own so that every editor starts with a fresh undo history. */
	public static final class Saves implements PlanController.Persister {
		private final String key = "plan-" + System.nanoTime();
		public int count;
		public void saveContent(String title, byte[] data) { count++; }
		public String getKey() { return key; }
	}

	/**
	 * The editor on the model's current level as PlanMieszkaniaActivity joins it: a PlanView without grid on an
	 * 800 x 600 surface (controller.getCanvasHolder().getCanvas()) and a PlanController whose hints, listener and
	 * ready panel do nothing.
	 */
	public static PlanController editor(Preferences prefs, Model model, PlanController.Persister persister,
			PlanController.Storage storage) {
		Surface surface = new Surface(800, 600);
		surface.view = new PlanView(surface, model, new DisplayMode.NoGridMode());
		surface.view.setPlan(model.getCurrentLevel(), false);
		PlanController controller = new PlanController(prefs, model, surface, persister, storage);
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
		return controller;
	}

	/** A canvas that paints onto the bitmap, as DrawView's does. */
	public static BitmapCanvas canvasOn(Bitmap bitmap) {
		BitmapCanvas canvas = new BitmapCanvas(new Paint(), null, RuntimeEnvironment.getApplication(), null);
		canvas.draw(new Canvas(bitmap));
		return canvas;
	}

	/** Adds a 400 x 400 room with its corner at (x, y) to the level. */
	public static Room addSquare(Level level, double x, double y, double h) {
		Room room = Room.createSquare(x, y, level, h);
		level.addRoom(room);
		return room;
	}

	/** Puts a door or window into the wall, as AddOpeningAction adds an opening. */
	public static Door addOpening(Door.Type type, PlanPart wall, double offset, Preferences prefs) {
		Door door = Door.create(type, wall, offset, prefs);
		wall.getItemIndex().add(door, wall);
		return door;
	}

	/**
	 * Draws on the model's current level what a plan holds: a room (400 x 400, h 250) with a door in its first edge
	 * and a free wall, the symbol at (200, 200), the label "Hall" and a dimension line above the room.
	 */
	public static Room addFurnishedRoom(Model model, Preferences prefs, Shape.FurnitureType symbol) {
		Level level = model.getCurrentLevel();
		Room room = addSquare(level, 0, 0, 250);
		addOpening(Door.Type.DOOR, room.edges.get(0), 100, prefs);
		room.addWall(new Wall(room, 100, 100, prefs));
		symbol.placeAt(level.furniture, null, 200, 200);
		StyledLabel label = new StyledLabel(level.labels, false, false, true);
		label.setTextOnly("Hall");
		level.labels.getLabels().add(label);
		level.dimensions.add(new Dimension(0, -50, 400, -50, model, level, IdentityScale.INSTANCE,
				Dimension.Kind.DIMENSION, 25));
		return room;
	}

	/** Paints the polygon onto the room's floor in the colour, as the tour's painting records it. */
	public static void paintFloor(Room room, int color, double[]... points) {
		Paths areas = new Paths();
		areas.add(polygon(points));
		room.collectPieces(true).add(new Marking(areas, color, new DefaultClipper(), room, 0));
	}

	/** The polygon through the points, in the clipper's scaled coordinates. */
	public static Path polygon(double[]... points) {
		Path path = new Path();
		for (double[] p : points) {
			path.add(PolygonUtil.toPoint(p[0], p[1]));
		}
		return path;
	}

	/** The square with its corner at (x, y), in the clipper's scaled coordinates. */
	public static Path squarePath(double x, double y, double size) {
		return polygon(new double[] { x, y }, new double[] { x + size, y }, new double[] { x + size, y + size },
				new double[] { x, y + size });
	}
}
