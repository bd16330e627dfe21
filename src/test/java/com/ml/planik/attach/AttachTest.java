package com.ml.planik.attach;

import static com.ml.planik.TestPlans.DEFAULTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ml.planik.TestPlans;
import com.ml.planik.a.fold.Folder;
import com.ml.planik.command.CutRoomCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.model.Corner;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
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
    @Test
    public void wallDraggedIntoAnotherRoomIsReparented() {
        Model model = new Model(DEFAULTS);
        Level level = model.getCurrentLevel();
        Room left = TestPlans.addSquare(level, 0, 0, 250);
        Room right = TestPlans.addSquare(level, 1000, 0, 250);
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
        Door door = TestPlans.addOpening(Door.Type.DOOR, wall, 100, DEFAULTS);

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
        TestPlans.addSquare(level, 0, 0, 250);
        Room moved = TestPlans.addSquare(level, 1000, 0, 250);
        PlanController controller = TestPlans.editor(DEFAULTS, model, new TestPlans.Saves(), null);
        controller.getCanvasHolder().getCanvas().paint(TestPlans.canvasOn(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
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

    /**
     * A room dragged half over another cuts it; the door in the covered room's wall moves onto the wall of the piece
     * that is left, at the same place.
     */
    @Test
    public void roomDraggedHalfOverAnotherKeepsItsDoor() {
        Model model = new Model(DEFAULTS);
        Level level = model.getCurrentLevel();
        Room covered = TestPlans.addSquare(level, 0, 0, 250);
        Door door = TestPlans.addOpening(Door.Type.DOOR, covered.edges.get(0), 50, DEFAULTS);
        Room moved = TestPlans.addSquare(level, 1000, 0, 250);
        PlanController controller = TestPlans.editor(DEFAULTS, model, new TestPlans.Saves(), null);
        controller.getCanvasHolder().getCanvas().paint(TestPlans.canvasOn(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));

        // moved on by (-800, -100): it now covers the top right of the other room, whose top wall is cut to 0..200
        controller.setTool(new CutRoomCommand(moved, new Position(1200, 200)));
        controller.handlePress(1200, 200, 0, 0);
        controller.handleDrag(1500, 200, 0, 0);
        controller.handleDrag(700, 100, 10, 10);
        controller.handleTouch(700, 100);

        // the piece left of the covered room, its top wall from (0, 0) to (200, 0)
        Wall2 cutTop = level.rooms.get(1).edges.get(5);
        assertEquals(200, cutTop.end.posX, 1e-9);
        assertSame(cutTop, door.getWall());
        assertEquals(50, door.getOffset(), 1e-6);
    }
}
