package com.ml.planik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.command.CopyTool;
import com.ml.planik.command.PasteCommand2;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.platform.Platform;
import com.ml.planik.platform.impl.FilePlanStore;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Copy and paste through the clipboard file the editor keeps (FilePlanStore): the copied level is
 * written as plain XML and read back by LevelLoader.loadModel as a new level.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardStoreTest {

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

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copiedLevelIsPastedFromTheClipboardFile() throws Exception {
		final Preferences prefs = new MapPreferences();
		final Model model = new Model(prefs);
		final Level ground = model.getCurrentLevel();
		final Room room = Room.createSquare(0, 0, ground, 250);
		ground.addRoom(room);
		final Wall2 edge = room.edges.get(0);
		edge.getItemIndex().removeFromPlan(Door.create(Door.Type.DOOR, edge, 100, prefs), edge);
		room.addWall(new Wall(room, 100, 100, prefs));
		Shape.FurnitureType.BED.placeAt(ground.furniture, null, 200, 200);
		final StyledLabel label = new StyledLabel(ground.labels, false, false, true);
		label.setTextOnly("Hall");
		ground.labels.getLabels().add(label);
		ground.dimensions.add(new Dimension(0, -50, 400, -50, model, ground, IdentityScale.INSTANCE,
				Dimension.Kind.DIMENSION, 25));

		final Surface surface = new Surface();
		surface.view = new PlanView(surface, model, new DisplayMode.NoGridMode());
		surface.view.setPlan(ground, false);
		final String key = "clipboard-" + System.nanoTime();
		final PlanController controller = new PlanController(prefs, model, surface, new PlanController.Persister() {
			public void saveContent(String title, byte[] data) { }
			public String getKey() { return key; }
		}, null);
		surface.view.setModel(controller);
		controller.setHints(new PlanController.Hints() {
			public void requestRefresh(boolean forced) { }
			public void setSelection(HitResult hit) { }
			public void clearItems() { }
			public void updateAdapter() { }
			public void showLevels() { }
			public boolean hideLevels() { return false; }
		});
		// as the editor sets it up
		final File clipboard = new File(folder.getRoot(), "clipboard.xml");
		Platform.planStore = new FilePlanStore(clipboard.getPath());

		controller.setTool(new CopyTool(null)); // nothing selected: the whole level
		assertTrue(Platform.planStore.exists());
		controller.setTool(new PasteCommand2());

		assertEquals(2, model.getLevelCount());
		final Level pasted = model.getLevels().get(1);
		assertEquals(1, pasted.rooms.size());
		assertEquals(1, pasted.rooms.get(0).edges.get(0).getItemIndex().size());
		assertEquals(1, pasted.rooms.get(0).walls.size());
		assertEquals(1, pasted.items.getAll().size());
		assertEquals("bed", pasted.items.getAll().get(0).getShapeName());
		assertEquals("Hall", pasted.labels.getLabels().get(0).getText(Model.Unit.values()[0], pasted));
		assertEquals(1, pasted.dimensions.size());
	}
}
