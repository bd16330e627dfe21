package com.ml.planik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.baas.tg302.R;
import com.ml.planik.TestPlans;
import com.ml.planik.TestPlans.MapPreferences;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.SaveCommand;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.view.IconCache;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Every symbol of the palette is placed through FurniturePlaceTool, drawn within its bounds, saved and read back,
 * and its palette icon frames it;
 * a placed symbol is resized and rotated through its handles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolPaletteTest {

	private final MapPreferences prefs = new MapPreferences();
	private Model model;
	private PlanView view;
	private PlanController controller;

	@Before
	public void setUp() {
		model = new Model(prefs);
		model.setEnabled(false); // no snapping: drags land where the pointer goes
		controller = TestPlans.editor(prefs, model, new TestPlans.Saves(), new PlanController.Storage() {
			// the properties screen, which number markers open
			public boolean isSaveEnabled(boolean showError) { return true; }
			public void store(ArrayList<com.ml.planik.c.measure.Property> p, String n, int i, int a, int s) { }
			public void reset() { }
		});
		view = controller.getCanvasHolder().getCanvas();
	}

	/** Places a symbol as the palette does: a FurniturePlaceTool, then a tap where it goes. */
	private Shape place(Shape.FurnitureType type, String key, double x, double y) {
		controller.setTool(new FurniturePlaceTool(type, null, key, null, null, 0, 0));
		controller.handlePress(x, y, 0, 0);
		controller.handleDrag(x, y, 0, 0);
		controller.handleTouch(x, y);
		List<Shape> items = model.getCurrentLevel().furniture.items;
		return items.get(items.size() - 1);
	}

	private static String describe(Shape s) {
		return s.getShapeName() + "/" + s.definition + " " + Math.round(s.getWidth2()) + "x"
				+ Math.round(s.getHeight2());
	}

	/** Draws the symbol alone as PlanView does, onto a new bitmap; true when a pixel was painted within its bounds. */
	private boolean drawsSomething(Shape shape) {
		final Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		final BitmapCanvas canvas = TestPlans.canvasOn(bitmap);
		canvas.save();
		view.getProjection().applyTo(canvas);
		shape.markDirty();
		shape.buildShapes(canvas, view.getDisplayMode(), view.getProjection());
		canvas.restore();
		final Position min = view.getProjection().toScreen(shape.bounds.getMinX(), shape.bounds.getMinY());
		final Position max = view.getProjection().toScreen(shape.bounds.getMinX() + shape.bounds.getWidth(),
				shape.bounds.getMinY() + shape.bounds.getHeight());
		for (int y = Math.max(0, (int) min.y); y <= Math.min(599, (int) max.y); y++) {
			for (int x = Math.max(0, (int) min.x); x <= Math.min(799, (int) max.x); x++) {
				if (bitmap.getPixel(x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The palette's icon of the symbol, as the toolbar renders it: true when the symbol stays inside the icon's
	 * frame, which leaves a margin round the symbol's own size, so that no pixel on the icon's edge is painted.
	 */
	private static boolean iconFramesSymbol(Shape.FurnitureType type) {
		final Bitmap icon = BitmapCanvas.toBitmap(IconCache.renderFromFactory(type, null, new BitmapCanvas(1), type.key));
		final int w = icon.getWidth(), h = icon.getHeight();
		for (int i = 0; i < w * h; i++) {
			final int x = i % w, y = i / w;
			if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && icon.getPixel(x, y) != 0) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void everyPaletteSymbolIsPlacedDrawnSavedAndReadBack() {
		// The background image (TEXTURE_RECT) is placed by the background command, not the palette.
		IconCache.setScale(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.symbollist_width));
		final List<String> placed = new ArrayList<>();
		final List<String> unframed = new ArrayList<>();
		for (Shape.FurnitureType type : Shape.FurnitureType.values()) {
			if (type != Shape.FurnitureType.PARSED && type != Shape.FurnitureType.TEXTURE_RECT) {
				placed.add(describe(place(type, null, 0, 0)));
				if (!iconFramesSymbol(type)) {
					unframed.add(type.name());
				}
			}
		}
		// library symbols are left out: their data may draw beyond their box (a video phone's cord)
		assertEquals(new ArrayList<String>(), unframed);
		for (String key : new TreeSet<>(SymbolLibrary.commands.keySet())) {
			placed.add(describe(place(Shape.FurnitureType.PARSED, key, 0, 0)));
		}
		final List<String> blank = new ArrayList<>();
		for (Shape shape : model.getCurrentLevel().furniture.items) {
			if (!drawsSomething(shape)) {
				blank.add(describe(shape));
			}
		}
		assertEquals(new ArrayList<String>(), blank);
		final Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		final BitmapCanvas canvas = TestPlans.canvasOn(bitmap);
		view.paint(canvas);

		final ByteArrayOutputStream saved = new ByteArrayOutputStream();
		SaveCommand.writeCompressed(model, saved);
		final Model loaded = new Model(prefs);
		assertTrue(LevelLoader.readLevel(new ByteArrayInputStream(saved.toByteArray()), loaded, new IdGenerator()));
		final List<String> read = new ArrayList<>();
		for (Shape s : loaded.getLevels().get(0).furniture.items) {
			read.add(describe(s));
		}
		assertEquals(placed, read);
	}

	/** Presses on the selected symbol where the editor shows a handle, drags to (tx, ty) and lifts. */
	private void dragHandle(double x, double y, double tx, double ty) {
		final Position screen = view.getProjection().toScreen(x, y);
		final HitResult hit = view.pick((int) Math.round(screen.x), (int) Math.round(screen.y),
				HitResult.PointerAction.PRESS, view.getSelectedTool());
		controller.setTool(hit.actions[0]);
		controller.handleDrag(x, y, (int) screen.x, (int) screen.y);
		controller.handleDrag(tx, ty, (int) screen.x, (int) screen.y);
		controller.handleTouch(tx, ty);
	}

	@Test
	public void symbolIsResizedAndRotatedThroughItsHandles() {
		final Shape table = place(Shape.FurnitureType.TABLE, null, 0, 0); // placing selects it
		assertEquals(100, table.getWidth2(), 0.01);
		// the right edge, dragged 30 further right
		dragHandle(table.getX() + 50, table.getY(), table.getX() + 80, table.getY());
		assertEquals(130, table.getWidth2(), 0.5);
		assertEquals(70, table.getHeight2(), 0.01);

		// the rotation handle below the symbol, carried round to its right side
		final double radius = view.getProjection().toModelLength(view.getTouchRadius());
		final double cx = table.getX(), cy = table.getY();
		final double below = table.bounds.getDepth() / 2 + 4 * radius;
		dragHandle(cx, cy + below, cx + below, cy);
		assertEquals(Math.PI / 2, Math.abs(table.getAngle()), 0.01);
		assertEquals(130, table.getWidth2(), 0.5);
	}
}
