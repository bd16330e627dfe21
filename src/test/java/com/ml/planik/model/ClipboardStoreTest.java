package com.ml.planik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.TestPlans;
import com.ml.planik.TestPlans.MapPreferences;
import com.ml.planik.command.CopyTool;
import com.ml.planik.command.PasteCommand2;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Platform;
import com.ml.planik.platform.impl.FilePlanStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Copy and paste through the clipboard file the editor keeps (FilePlanStore): the copied level is
 * written as plain XML and read back by LevelLoader.loadModel as a new level.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardStoreTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copiedLevelIsPastedFromTheClipboardFile() throws Exception {
		final MapPreferences prefs = new MapPreferences();
		final Model model = new Model(prefs);
		TestPlans.addFurnishedRoom(model, prefs, Shape.FurnitureType.BED);
		final PlanController controller = TestPlans.editor(prefs, model, new TestPlans.Saves(), null);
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
