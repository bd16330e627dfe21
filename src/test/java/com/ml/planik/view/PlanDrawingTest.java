package com.ml.planik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.command.PlanController;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.platform.Canvas2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws a plan through PlanView onto a BitmapCanvas, as DrawView does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanDrawingTest {

    /** A surface of a fixed size that shows nothing else. */
    private static final class Surface implements Canvas2.ActivityListener {
        PlanView view;

        @Override
        public void showMessage(int messageId, boolean longShow, String... args) {
        }

        @Override
        public void onToolChanged(Tool tool, boolean flag) {
        }

        @Override
        public void invalidate() {
        }

        @Override
        public void refreshCanvas(boolean force) {
        }

        @Override
        public void showColorPicker(boolean show, int[] colors, int value, PlanController controller) {
        }

        @Override
        public void setUnit(Model.Unit unit) {
        }

        @Override
        public int getWidth() {
            return 400;
        }

        @Override
        public int getHeight() {
            return 400;
        }

        @Override
        public PlanView getCanvas() {
            return view;
        }

        @Override
        public void setKeepScreenOn(boolean keepScreenOn) {
        }
    }

    @Test
    public void roomFloorAndWallsAreDrawnWhereTheRoomLies() {
        final Model model = new Model();
        final Level plan = model.getCurrentLevel();
        final Room square = Room.createSquare(0, 0, plan, 20);
        plan.addRoom(square);
        square.setColor(0, 0x00c000);
        final Surface surface = new Surface();
        final DisplayMode mode = new DisplayMode.NoGridMode();
        final PlanView view = surface.view = new PlanView(surface, model, mode);
        view.setModel(new PlanController(null, model, surface, null, null));
        final Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        final BitmapCanvas canvas = new BitmapCanvas(new Paint(), null, RuntimeEnvironment.getApplication(), null);
        canvas.draw(new Canvas(bitmap));
        view.paint(canvas);

        final Level level = model.getCurrentLevel();
        final Room room = level.rooms.get(0);
        final BoundingBox box = room.getBounds(model, level);
        final Position center = view.getProjection().toScreen(box.getCenterX(), box.getCenterY());
        assertEquals(mode.getFloorColor(room) | 0xff000000, bitmap.getPixel((int) center.x, (int) center.y) | 0xff000000);

        // The walls lie round the floor: a wall-coloured pixel left of the floor on the row
        // through the centre.
        final int wall = mode.getFillColor(model) | 0xff000000;
        final Position left = view.getProjection().toScreen(box.getMinX(), box.getCenterY());
        boolean found = false;
        for (int x = Math.max(0, (int) left.x - 10); x < center.x && !found; x++) {
            found = (bitmap.getPixel(x, (int) center.y) | 0xff000000) == wall;
        }
        assertTrue(found);
    }
}
