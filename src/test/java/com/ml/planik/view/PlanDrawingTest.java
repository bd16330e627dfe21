package com.ml.planik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.ml.planik.TestPlans;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.command.DimensionAction;
import com.ml.planik.command.FurniturePlaceTool;
import com.ml.planik.command.PlanController;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws a plan through PlanView onto a BitmapCanvas, as DrawView does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanDrawingTest {

    /**
     * A plan with a room, a door in one of its walls, a table, the room's label and a dimension is painted as the
     * screen paints it; the floor and the walls show where the room lies, the table over the floor, the door's leaf
     * where it opens and the walls' automatic dimensions beside them.
     */
    @Test
    public void planWithRoomDoorSymbolLabelAndDimensionIsDrawn() {
        final Model model = new Model();
        final Level plan = model.getCurrentLevel();
        final Room square = TestPlans.addSquare(plan, 0, 0, 20);
        square.setColor(0, 0x00c000);
        TestPlans.addOpening(Door.Type.DOOR, square.edges.get(0), 100, TestPlans.DEFAULTS);
        final Shape table = Shape.FurnitureType.TABLE.placeAt(plan.furniture, null, 100, 100);
        FurniturePlaceTool.snapToRoom(table, plan);
        final StyledLabel label = new StyledLabel(square, true, true, true);
        label.setTextOnly("KITCHEN");
        square.getLabels().add(label);
        DimensionAction.createDimension(200, 200, model, plan, TestPlans.DEFAULTS);
        assertEquals(1, square.getPoints().size());

        final TestPlans.Surface surface = new TestPlans.Surface(400, 400);
        final DisplayMode mode = new DisplayMode.NoGridMode();
        final PlanView view = surface.view = new PlanView(surface, model, mode);
        view.setModel(new PlanController(null, model, surface, null, null));
        // the view takes in the level with its measurements and a margin, as an export fits it
        view.showPreview(plan.computeBounds(true, true, true, Model.Unit.CM), 0.1);
        final Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.paint(TestPlans.canvasOn(bitmap));

        final Room room = model.getCurrentLevel().rooms.get(0);
        final int floor = mode.getFloorColor(room) | 0xff000000;
        // the floor in the free quarter of the room, the table over the floor in its own
        final Position free = view.getProjection().toScreen(300, 300);
        assertEquals(floor, bitmap.getPixel((int) free.x, (int) free.y) | 0xff000000);
        final Position onTable = view.getProjection().toScreen(table.area.getCenterX(), table.area.getCenterY());
        assertNotEquals(floor, bitmap.getPixel((int) onTable.x, (int) onTable.y) | 0xff000000);

        // The walls lie round the floor: a wall-coloured pixel left of the floor on the row through the free quarter.
        final int wallColor = mode.getFillColor(model) | 0xff000000;
        final Position left = view.getProjection().toScreen(room.getBounds(model, plan).getMinX(), 300);
        boolean found = false;
        for (int x = Math.max(0, (int) left.x - 10); x < free.x && !found; x++) {
            found = (bitmap.getPixel(x, (int) free.y) | 0xff000000) == wallColor;
        }
        assertTrue(found);
        // the door opens the wall it stands in: the row through that wall holds wall and other pixels
        final int wallRow = (int) view.getProjection().toScreen(0, -10).y;
        int inWall = 0;
        for (int x = 0; x < 400; x++) {
            inWall += (bitmap.getPixel(x, wallRow) | 0xff000000) == wallColor ? 1 : 0;
        }
        assertTrue(inWall > 100 && inWall < 350);
        // the label's frame is drawn where the label lies
        final Position atLabel = view.getProjection().toScreen(label.getPosition()[0], label.getPosition()[1]);
        assertNotEquals(floor, bitmap.getPixel((int) atLabel.x, (int) atLabel.y) | 0xff000000);

        // The door's leaf and swing: outside the wall (y -20) the door (x 100 to 180) sweeps its 80 long leaf, so nearly
        // every row up to y -100 holds some of it; nothing else lies there but one row of the wall dimension above.
        final int background = bitmap.getPixel(0, 0);
        final Position leafFrom = view.getProjection().toScreen(100, -95);
        final Position leafTo = view.getProjection().toScreen(180, -25);
        int leafRows = 0;
        for (int y = (int) leafFrom.y; y <= (int) leafTo.y; y++) {
            boolean drawn = false;
            for (int x = (int) leafFrom.x; x <= (int) leafTo.x && !drawn; x++) {
                drawn = bitmap.getPixel(x, y) != background;
            }
            leafRows += drawn ? 1 : 0;
        }
        assertTrue(leafRows > ((int) leafTo.y - (int) leafFrom.y) / 2);
        // The left wall's automatic dimension runs beside it (its outer face lies at x -20): its line crosses the row
        // through the middle of the wall.
        final Position dimFrom = view.getProjection().toScreen(-80, 200);
        final Position dimTo = view.getProjection().toScreen(-26, 200);
        boolean dimension = false;
        for (int x = (int) dimFrom.x; x <= (int) dimTo.x && !dimension; x++) {
            dimension = bitmap.getPixel(x, (int) dimFrom.y) != background;
        }
        assertTrue(dimension);
    }

    /**
     * Zoomed in on a label's handle, its knob is drawn round the handle at the same few pixels of screen (a ring 2.5 px
     * round the handle at density 1), whatever the zoom.
     */
    @Test
    public void labelHandleKnobKeepsItsScreenSize() {
        final Model model = new Model();
        final Room square = TestPlans.addSquare(model.getCurrentLevel(), 0, 0, 20);
        final StyledLabel label = new StyledLabel(square, true, true, true);
        label.setTextOnly("KITCHEN");
        square.getLabels().add(label);
        label.new Handle().dragTo(0, 150);
        final double[] at = label.getHandlePosition().clone();

        final TestPlans.Surface surface = new TestPlans.Surface(400, 400);
        final PlanView view = surface.view = new PlanView(surface, model, new DisplayMode.NoGridMode());
        view.setModel(new PlanController(null, model, surface, null, null));
        final BoundingBox near = new BoundingBox();
        near.includePoint(at[0] - 10, at[1] - 10);
        near.includePoint(at[0] + 10, at[1] + 10);
        view.showPreview(near, 0);
        final Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.paint(TestPlans.canvasOn(bitmap));

        // three pixels beyond the handle, away from the label, lies the knob's dark ring
        final Position handle = view.getProjection().toScreen(at[0], at[1]);
        final Position beyond = view.getProjection().toScreen(at[0], at[1] + 3 / view.getProjection().scale);
        assertEquals(3, Math.hypot(beyond.x - handle.x, beyond.y - handle.y), 0.01);
        final int ring = bitmap.getPixel((int) Math.round(beyond.x), (int) Math.round(beyond.y));
        assertTrue((ring >> 16 & 0xff) + (ring >> 8 & 0xff) + (ring & 0xff) < 0x60);
    }

    /**
     * The editor's grid follows the settings as the editor applies them to its plan view: grid type none draws no
     * grid, lines draw it at the grid size (doubled while the surface would hold too many cells).
     */
    @Test
    public void editorGridFollowsTheGridSettings() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DrawView drawView = new DrawView(activity, null);
        final Model model = new Model();
        TestPlans.addSquare(model.getCurrentLevel(), 0, 0, 20);
        drawView.setPlan(new PlanController(null, model, drawView, null, null), model);
        drawView.layout(0, 0, 400, 400);
        final PlanView view = drawView.getCanvas();
        final Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            prefs.edit().putString("gridType", "0").putFloat("gridSize", 30).commit();
            PlanMieszkaniaActivity.applyDrawPreferences(drawView, prefs);
            view.paint(TestPlans.canvasOn(bitmap));
            assertEquals(0, view.getDisplayMode().gridSpacing, 0);

            prefs.edit().putString("gridType", "1").commit();
            PlanMieszkaniaActivity.applyDrawPreferences(drawView, prefs);
            view.paint(TestPlans.canvasOn(bitmap));
            final double doublings = Math.log(view.getDisplayMode().gridSpacing / 30) / Math.log(2);
            assertTrue(doublings >= 0);
            assertEquals(Math.rint(doublings), doublings, 1e-9);
        } finally {
            ViewSettings.viewMode = 0;
            ViewSettings.defaultZoom = 100;
        }
    }
}
