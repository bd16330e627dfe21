package com.ml.planik.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ml.planik.a.fold.Folder;
import com.ml.planik.command.Preferences;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.view.BoundingBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        wall.getItemIndex().add(door);

        new Folder(room, model, level).fold(400);

        assertSame(wall, door.getWall());
        assertTrue(room.edges.contains(wall));
        assertEquals(0, wall.start.posX, 1e-6);
        assertEquals(0, wall.end.posX, 1e-6);
    }
}
