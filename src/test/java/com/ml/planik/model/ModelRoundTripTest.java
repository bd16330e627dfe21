package com.ml.planik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.SaveCommand;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.PolygonUtil;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;

import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Saving a plan with SaveCommand.writeCompressed and reading it with LevelLoader keeps its parts. */
public class ModelRoundTripTest {

    /** Preferences held in a map; every key falls back to the caller's default. */
    private static final class MapPreferences implements Preferences {
        private final Map<String, Object> values = new HashMap<String, Object>();
        public void setFloat(String k, float v) { values.put(k, v); }
        public void setInt(String k, int v) { values.put(k, v); }
        public void setString(String k, String v) { values.put(k, v); }
        public void setBoolean(String k, boolean v) { values.put(k, v); }
        public float getFloat(String k, float d) { return values.containsKey(k) ? (Float) values.get(k) : d; }
        public int getInt(String k, int d) { return values.containsKey(k) ? (Integer) values.get(k) : d; }
        public String getString2(String k, String d) { return values.containsKey(k) ? (String) values.get(k) : d; }
        public boolean getBoolean(String k, boolean d) { return values.containsKey(k) ? (Boolean) values.get(k) : d; }
    }

    @Test
    public void savedPlanReadsBackWithTheSameParts() {
        final Preferences prefs = new MapPreferences();
        final Model model = new Model(prefs);
        final Level ground = model.getCurrentLevel();
        final Room room = Room.createSquare(0, 0, ground, 250);
        ground.addRoom(room);
        final Wall2 edge = room.edges.get(0);
        final Door door = Door.create(Door.Type.DOOR, edge, 100, prefs);
        edge.getItemIndex().removeFromPlan(door, edge); // adds the door to the edge's index
        room.addWall(new Wall(room, 100, 100, prefs));
        Shape.FurnitureType.TABLE.placeAt(ground.furniture, null, 200, 200);
        new Line(ground.furniture, prefs, Line.Style.DASHED);
        // the background image, as BackgroundImageCommand places it
        ground.items.background = (ImageSymbol) Shape.FurnitureType.TEXTURE_RECT.placeAt(ground.furniture, "plan.png", 0, 0);
        final Paths paint = new Paths();
        paint.add(new Path());
        for (double[] p : new double[][] {{0, 0}, {100, 0}, {100, 100}}) {
            paint.get(0).add(PolygonUtil.toPoint(p[0], p[1]));
        }
        room.collectPieces(true).add(new Marking(paint, 2, new DefaultClipper(), room, 0));
        final StyledLabel label = new StyledLabel(ground.labels, false, false, true);
        label.setTextOnly("Hall");
        ground.labels.getLabels().add(label);
        ground.dimensions.add(new Dimension(0, -50, 400, -50, model, ground, IdentityScale.INSTANCE,
                Dimension.Kind.DIMENSION, 25));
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
        assertEquals("plan.png", g.items.background.getCaption());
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
}
