package com.ml.planik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.TestPlans;
import com.ml.planik.TestPlans.MapPreferences;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.SaveCommand;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.Shape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Saving a plan with SaveCommand.writeCompressed and reading it with LevelLoader keeps its parts. */
public class ModelRoundTripTest {

    @Test
    public void savedPlanReadsBackWithTheSameParts() {
        final MapPreferences prefs = new MapPreferences();
        final Model model = new Model(prefs);
        final Room room = TestPlans.addFurnishedRoom(model, prefs, Shape.FurnitureType.TABLE);
        final Level ground = model.getCurrentLevel();
        new Line(ground.furniture, prefs, Line.Style.DASHED);
        // the background image, as BackgroundImageCommand places it
        ground.items.background = (ImageSymbol) Shape.FurnitureType.TEXTURE_RECT.placeAt(ground.furniture, "plan.png", 0, 0);
        TestPlans.paintFloor(room, 2, new double[][] {{0, 0}, {100, 0}, {100, 100}});
        model.addLevel(new Level(1, "First floor", model), false);

        final ByteArrayOutputStream saved = new ByteArrayOutputStream();
        SaveCommand.writeCompressed(model, saved);

        final Model loaded = new Model(prefs);
        assertTrue(LevelLoader.readLevel(new ByteArrayInputStream(saved.toByteArray()), loaded,
                new IdGenerator()));
        assertEquals(2, loaded.getLevelCount());
        final Level g = loaded.getLevels().get(0);
        assertEquals(1, g.rooms.size());
        assertEquals(1, g.rooms.get(0).edges.get(0).getItemIndex().size());
        assertEquals(1, g.rooms.get(0).walls.size());
        assertEquals(3, g.furniture.items.size());
        assertEquals("plan.png", g.items.background.getImageName());
        assertEquals(1, g.rooms.get(0).collectPieces(false).size());
        assertEquals("Hall", g.labels.getLabels().get(0).getText(Model.Unit.values()[0], g));
        assertEquals(1, g.dimensions.size());
        // Saving the loaded plan gives back the same content: the hash of XmlElement.write covers
        // every attribute and child written, the level outline included.
        final long savedHash = SaveCommand.writeCompressed(model, new ByteArrayOutputStream());
        assertEquals(savedHash, SaveCommand.writeCompressed(loaded, new ByteArrayOutputStream()));
        // The outline is built afresh after every change; the same walls give the same outline
        // each time, so an unchanged plan does not count as changed.
        for (int i = 0; i < 4; i++) {
            g.markDirty();
            assertEquals(savedHash, SaveCommand.writeCompressed(loaded, new ByteArrayOutputStream()));
        }
    }

    @Test
    public void curveReadFromAPlanIsHitOnItsLine() {
        final MapPreferences prefs = new MapPreferences();
        final Model model = new Model(prefs);
        // a curve as the annotation palette places it, with four handles
        new CurveShape(model.getCurrentLevel().furniture, prefs);
        final ByteArrayOutputStream saved = new ByteArrayOutputStream();
        SaveCommand.writeCompressed(model, saved);

        final Model loaded = new Model(prefs);
        assertTrue(LevelLoader.readLevel(new ByteArrayInputStream(saved.toByteArray()), loaded,
                new IdGenerator()));
        final CurveShape curve = (CurveShape) loaded.getCurrentLevel().furniture.items.get(0);
        final double[] end = curve.getHandlePosition(3).clone();
        // the smoothed line runs through its handles
        assertEquals(0, curve.hitTest(end[0], end[1], new double[1]), 1e-9);
    }

    @Test
    public void areaDimensionReadFromAPlanIsLaidOut() {
        final MapPreferences prefs = new MapPreferences();
        final Model model = new Model(prefs);
        TestPlans.addFurnishedRoom(model, prefs, Shape.FurnitureType.TABLE);
        final Level ground = model.getCurrentLevel();
        // the dimension line above the room as a plan file stores it, with its area flag set
        final Map<String, String> attributes = new HashMap<>();
        ground.dimensions.get(0).collectAttributes(attributes);
        attributes.put("area", "1");
        final Dimension area = new Dimension(attributes, new IdGenerator(), model, ground);
        area.markDirty();
        assertEquals(400, Math.sqrt(area.getLength()), 1e-9);
    }

    @Test
    public void roomWithTwoCoincidentCornersKeepsItsWholeOutline() {
        final Model model = new Model(new MapPreferences());
        final Room room = Room.fromPolygon(new double[][] {{0, 0}, {1, 0}, {1, 0}, {1, 1}, {0, 1}}, 0, 0,
                model.getCurrentLevel(), 20);
        assertEquals(440, room.getOutlinePoints().getWidth(), 1);
        assertEquals(440, room.getOutlinePoints().getHeight(), 1);
    }
}
