package com.ml.planik.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ml.planik.a.fold.Folder;
import com.ml.planik.android.BitmapCanvas;
import com.ml.planik.command.CutRoomCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.PlanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttachTest {
    /** Answers every setting with its default. */
    private static final Preferences DEFAULTS = new Preferences() {
        public void setFloat(String key, float value) { }
        public void setInt(String key, int value) { }
        public void setString(String key, String value) { }
        public void setBoolean(String key, boolean value) { }
        public float getFloat(String key, float defaultValue) { return defaultValue; }
        public int getInt(String key, int defaultValue) { return defaultValue; }
        public String getString2(String key, String defaultValue) { return defaultValue; }
        public boolean getBoolean(String key, boolean defaultValue) { return defaultValue; }
    };

    /** A screen of fixed size that shows nothing. */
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

    @Test
    public void wallDraggedIntoAnotherRoomIsReparented() {
        Model model = new Model(DEFAULTS);
        Level level = model.getCurrentLevel();
        Room left = Room.createSquare(0, 0, level, 250);
        Room right = Room.createSquare(1000, 0, level, 250);
        level.addRoom(left);
        level.addRoom(right);
        Wall wall = new Wall(left, 100, 100, 100, 0, 10);
        left.addWall(wall);

        Connector mover = SnapMode.PlanActions.create(wall, (WallPiece) null).attach(model, new Connector.MoveHistory(), DEFAULTS);
        mover.setFlags(6, false);
        mover.dragTo(1150, 150, new BoundingBox());
        mover.applyLayout(level);

        assertSame(right, wall.getOwner());
        assertTrue(right.walls.contains(wall));
        assertFalse(left.walls.contains(wall));
    }

    @Test
    public void mirroredRoomKeepsItsDoorOnTheMirroredWall() {
        Model model = new Model(DEFAULTS);
        Level level = model.getCurrentLevel();
        Room room = Room.fromPolygon(new double[][] { { 0, 0 }, { 2, 0 }, { 2, 1 }, { 0, 1 } }, 0, 0, level, 250);
        level.addRoom(room);
        Wall2 wall = room.edges.get(1);
        Door door = Door.create(Door.Type.DOOR, wall, 100, DEFAULTS);
        wall.getItemIndex().removeFromPlan(door, wall); // as AddOpeningAction adds an opening

        new Folder(room, model, level).fold(400);

        assertSame(wall, door.getWall());
        assertTrue(room.edges.contains(wall));
        assertEquals(0, wall.start.posX, 1e-6);
        assertEquals(0, wall.end.posX, 1e-6);
    }

    /**
     * A room is dragged as the editor drags it (press on the room, CutRoomCommand through the controller) after the
     * plan was painted once, which sets the visible area and the snap radius; its corner, let go 3 and 2 units off
     * another room's corner, lands exactly on it.
     */
    @Test
    public void roomDraggedNearAnotherRoomSnapsCornerOntoItsCorner() {
        Model model = new Model(DEFAULTS);
        Level level = model.getCurrentLevel();
        Room fixed = Room.createSquare(0, 0, level, 250);
        Room moved = Room.createSquare(1000, 0, level, 250);
        level.addRoom(fixed);
        level.addRoom(moved);
        Surface surface = new Surface();
        surface.view = new PlanView(surface, model, new DisplayMode.NoGridMode());
        surface.view.setPlan(level, false);
        final String key = "attach-" + System.nanoTime();
        PlanController controller = new PlanController(DEFAULTS, model, surface, new PlanController.Persister() {
            public void saveContent(String title, byte[] data) { }
            public String getKey() { return key; }
        }, null);
        surface.view.setModel(controller);
        BitmapCanvas canvas = new BitmapCanvas(new Paint(), null, RuntimeEnvironment.getApplication(), null);
        canvas.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        surface.view.paint(canvas);
        Corner corner = moved.corners.get(3);
        assertEquals(1000, corner.posX, 0);

        // pressed inside the room, moved past the start threshold, then on by (-597, 402)
        controller.setTool(new CutRoomCommand(moved, new Position(1200, 200)));
        controller.handlePress(1200, 200, 0, 0);
        controller.handleDrag(1500, 200, 0, 0);
        controller.handleDrag(903, 602, 10, 10);
        controller.handleTouch(903, 602);

        assertEquals(400, corner.posX, 1e-9);
        assertEquals(400, corner.posY, 1e-9);
        assertEquals(800, moved.corners.get(1).posX, 1e-9);
    }
}
