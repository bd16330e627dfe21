/*
 * Builds one small plan in setUp (a square room, a door in its first edge and a table) and exports
 * it with ExportHelper.exportToFile into a fresh temporary file for each format. Each test then
 * reads the written bytes back: PNG is decoded to a Bitmap, PDF and DXF are read as ISO-8859-1
 * text and scanned, SVG is parsed as XML, and JSON is parsed with org.json. Purchases applied to
 * the shared FeatureManager decide whether a paid format gets the real plan or a sample one.
 * Values written into the default SharedPreferences before exporting (imageSize, pageScaling,
 * scale) change the size and scale of the output.
 */
package com.ml.planik.android.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.ml.planik.FeatureManager;
import com.ml.planik.Selectable;
import com.ml.planik.TestPlans;
import com.ml.planik.android.AndroidPreferences;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.export.ExportHelper.ExportFormat;
import com.ml.planik.command.Preferences;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.view.DisplayMode;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One plan (a room with a door and a table) exported to each format through
 * ExportHelper.exportToFile, as the export dialog and the external-app API call it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportFormatsTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the fixed names
     * "plan.<extension>" can be reused across tests; within one test each name can only be created
     * once.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private Model plan;
    private Room room;
    /**
     * Built from the context's SharedPreferencesStore; tests apply purchases to this instance, and
     * export() hands the same instance to the exporter so those purchases take effect.
     */
    private FeatureManager features;

    /** Metric units, everything shown, as the editor's view hands them on. */
    private static final Selectable OPTIONS = new Selectable() {
        // Reports centimetres and true for every flag, so nothing in the plan is left out or
        // greyed as unselected.
        public Model.Unit getUnit() { return Model.Unit.CM; }
        public boolean isEnabled() { return true; }
        public boolean isHovered() { return true; }
        public boolean isSelected() { return true; }
    };

    @Before
    public void setUp() {
        // Robolectric's application; the tests write imageSize and the page settings into this
        // context's default SharedPreferences before exporting.
        context = RuntimeEnvironment.getApplication();
        final Preferences prefs = new AndroidPreferences(context);
        plan = new Model(prefs);
        final Level level = plan.getCurrentLevel();
        // The coordinates asserted below show this room's floor as 0..400 on both axes with walls
        // 20 thick around it.
        room = TestPlans.addSquare(level, 0, 0, 20);
        // The door sits on the first edge; the PDF and SVG outlines show its gap as the notch from
        // x 100 to 180 reaching down to y -20.
        TestPlans.addOpening(Door.Type.DOOR, room.edges.get(0), 100, prefs);
        // The table is centred at (200, 200), which the SVG test checks as a 100 by 70 outline
        // around that point.
        Shape.FurnitureType.TABLE.placeAt(level.furniture, null, 200, 200);
        features = FeatureManager.fromStore(SharedPreferencesStore.getInstance(context));
    }

    /**
     * Exports the current plan with OPTIONS and the test's FeatureManager, fails the test unless
     * the result reports success, and returns the file so the caller can inspect what was written.
     */
    private File export(ExportFormat format) throws Exception {
        final File file = folder.newFile("plan." + format.extension);
        assertTrue(ExportHelper.exportToFile(plan, OPTIONS, context, format, features, file).success);
        return file;
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, so a broken PNG shows up as a
     * NullPointerException in the size assertions rather than as an assertion message.
     */
    private static Bitmap decode(File file) throws Exception {
        final byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so indices in the string equal byte offsets
     * in the file; the PDF cross-reference check depends on this.
     */
    private String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void pngIsDrawnAtThePresetSizeWithTheRoom() throws Exception {
        // Applies the BASIC purchase to the FeatureManager that export() passes on, before the PNG
        // is written.
        features.applyPurchases(FeatureManager.Feature.BASIC.key, "token", false, false);
        final Bitmap image = decode(export(ExportFormat.IMAGE_PNG));
        // imageSize "1" (the default) gives 1600 pixels on the long side; the plan is square
        assertEquals(1600, image.getWidth());
        assertEquals(1600, image.getHeight());
        // a quarter in from the left, halfway down, lies inside the room, left of the table
        final int floor = new DisplayMode.FillTextMode().getFloorColor(room) | 0xff000000;
        // Pixel (400, 800) is a quarter of 1600 from the left and half of it down.
        assertEquals(Integer.toHexString(floor), Integer.toHexString(image.getPixel(400, 800)));
    }

    @Test
    public void pngOfAGivenWidthTakesItsHeightFromThePlan() throws Exception {
        // commit() writes synchronously, so the export on the next lines already reads the 800
        // width.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imageSize", "800").commit();
        final File file = folder.newFile("plan.png");
        // No FeatureManager is passed here (null), yet the PNG export still has to succeed.
        assertTrue(ExportHelper.exportToFile(plan, OPTIONS, context, ExportFormat.IMAGE_PNG, null, file).success);
        // the plan is square
        final Bitmap image = decode(file);
        assertEquals(800, image.getWidth());
        assertEquals(800, image.getHeight());
    }

    @Test
    public void pdfIsOnePageWithTheRoom() throws Exception {
        // The FULL purchase is applied first; without a purchase, a paid format gets a sample plan
        // instead (see the unpaid-user test).
        features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
        final String pdf = text(export(ExportFormat.PDF));
        assertTrue(pdf.startsWith("%PDF-1.4\n"));
        assertTrue(pdf.endsWith("%%EOF\n"));
        // one page object, counted once in the page tree
        assertEquals(1, pdf.split("/Type /Page\\b", -1).length - 1);
        assertTrue(pdf.contains("/Count 1"));
        // the cross-reference table points at each object and startxref at the table
        final int xref = pdf.lastIndexOf("xref\n0 ");
        // Takes the number between "startxref\n" (10 characters) and the last "\n%%EOF" and
        // requires it to equal the table's offset.
        assertEquals(xref, Integer.parseInt(pdf.substring(pdf.indexOf("startxref\n") + 10, pdf.lastIndexOf("\n%%EOF")).trim()));
        final String[] entries = pdf.substring(xref).split("\n");
        final int count = Integer.parseInt(entries[1].substring(2));
        // Starts at 1 because entry 0 is the free-list head and points at no object. The first 10
        // characters of each entry are its byte offset, and "i 0 obj" must start exactly there.
        for (int i = 1; i < count; i++) {
            assertTrue(pdf.startsWith(i + " 0 obj\n", Integer.parseInt(entries[2 + i].substring(0, 10))));
        }
        // the room's floor, with the door's gap in the wall, is filled in the page's content
        assertTrue(pdf.contains("0 0 m 0 400 l 400 400 l 400 0 l 180 0 l 180 -20 l 100 -20 l 100 0 l h f"));
    }

    @Test
    public void pdfAtAFixedScaleSaysItUnderThePlan() throws Exception {
        features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pageScaling", "fixed").putString("scale", "50").commit();
        final String pdf = text(export(ExportFormat.PDF));
        // 1:50 on paper: a centimetre of the plan is 72 / 2.54 / 50 points
        assertTrue(pdf.contains(" 0.56693 0 0 0.56693 0 0 cm "));
        // The scale label is drawn as a text string with the Tj operator.
        assertTrue(pdf.contains("(Scale 1:50) Tj"));
    }

    /** Group code and value pairs of a DXF file. */
    private static List<String[]> groups(String dxf) {
        // Accepts both \n and \r\n line ends. Group codes and values sit on alternate lines; both
        // are trimmed because codes may be padded, and an unpaired last line is dropped by the i +
        // 1 bound.
        final String[] lines = dxf.split("\r?\n");
        final List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < lines.length; i += 2) {
            pairs.add(new String[] { lines[i].trim(), lines[i + 1].trim() });
        }
        return pairs;
    }

    @Test
    public void dxfHoldsTheWallsOfTheRoomAndAFilledHeader() throws Exception {
        features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
        final String dxf = text(export(ExportFormat.DXF));
        // The text must not contain the "#{" sequence; the test treats that as the sign of a
        // filled header.
        assertFalse(dxf.contains("#{"));
        final List<String[]> pairs = groups(dxf);
        // Starting the minima at MAX_VALUE and the maxima at -MAX_VALUE lets the first coordinate
        // found set both bounds.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // entity holds the value of the latest group 0 and layer the latest group 8. layer carries
        // over until the next group 8, so coordinates count only once a WALLS layer has been seen
        // inside an LWPOLYLINE.
        String entity = null, layer = null;
        int polylines = 0;
        for (int i = 0; i < pairs.size(); i++) {
            final String code = pairs.get(i)[0], value = pairs.get(i)[1];
            if (code.equals("9") && value.equals("$INSUNITS")) {
                assertEquals("5", pairs.get(i + 1)[1]); // centimetres
            } else if (code.equals("9") && value.equals("$EXTMAX")) {
                // Checks only the pair right after $EXTMAX (its first coordinate); it must cover
                // at least the 440-wide wall outline.
                assertTrue(Double.parseDouble(pairs.get(i + 1)[1]) >= 440);
            } else if (code.equals("0")) {
                entity = value;
                polylines += "LWPOLYLINE".equals(entity) ? 1 : 0;
            } else if (code.equals("8")) {
                layer = value;
            } else if ("LWPOLYLINE".equals(entity) && "WALLS".equals(layer) && (code.equals("10") || code.equals("20"))) {
                final double v = Double.parseDouble(value);
                if (code.equals("10")) {
                    minX = Math.min(minX, v);
                    maxX = Math.max(maxX, v);
                } else {
                    minY = Math.min(minY, v);
                    maxY = Math.max(maxY, v);
                }
            }
        }
        // Guards against the extents check passing on an empty file with no polylines at all.
        assertTrue(polylines > 0);
        // the walls' outline: the 400 cm room and its 20 cm walls on both sides
        assertEquals(440, maxX - minX, 1e-6);
        assertEquals(440, maxY - minY, 1e-6);
    }

    @Test
    public void dxfPolylinesHaveNoThickness() throws Exception {
        features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
        String entity = null;
        int thicknesses = 0;
        // Group 39 is the thickness of the entity that follows the latest group 0.
        for (String[] pair : groups(text(export(ExportFormat.DXF)))) {
            if (pair[0].equals("0")) {
                entity = pair[1];
            } else if ("LWPOLYLINE".equals(entity) && pair[0].equals("39")) {
                // the line weight goes in group 370; a thickness would extrude the polyline
                assertEquals(0, Double.parseDouble(pair[1]), 0);
                thicknesses++;
            }
        }
        // Requires at least one thickness group, so the check above cannot pass without looking at
        // anything.
        assertTrue(thicknesses > 0);
    }

    /**
     * The room's floor outline with the door's notch from x 100 to 180 down to y -20; these are
     * the same coordinates the PDF test expects in its fill path.
     */
    private static final String ROOM_PATH = "M0 0 L0 400 L400 400 L400 0 L180 0 L180 -20 L100 -20 L100 0 Z";

    /** The d attributes of the SVG's paths; the file must parse as XML. */
    private static List<String> svgPaths(File file) throws Exception {
        // parse throws on malformed XML, which fails the test; getElementsByTagName returns every
        // path element in document order, however deeply it is nested.
        final NodeList paths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("path");
        final List<String> d = new ArrayList<>();
        for (int i = 0; i < paths.getLength(); i++) {
            d.add(((Element) paths.item(i)).getAttribute("d"));
        }
        return d;
    }

    @Test
    public void svgParsesWithTheRoomsPath() throws Exception {
        features.applyPurchases(FeatureManager.Feature.FULL.key, "token", false, false);
        final List<String> paths = svgPaths(export(ExportFormat.SVG));
        assertTrue(paths.contains(ROOM_PATH));
        // the table's outline, 100 by 70 round its centre
        assertTrue(paths.contains("M150 235 L250 235 L250 165 L150 165 Z"));
    }

    @Test
    public void unpaidUserGetsTheSamplePlanInAPaidFormat() throws Exception {
        // No purchase is applied here: the SVG still contains paths, but not the room's outline.
        final List<String> paths = svgPaths(export(ExportFormat.SVG));
        assertFalse(paths.isEmpty());
        assertFalse(paths.contains(ROOM_PATH));
    }

    @Test
    public void jsonListsTheRoom() throws Exception {
        // The top level of the JSON export is an array with one entry per level.
        final JSONArray levels = new JSONArray(text(export(ExportFormat.JSON)));
        assertEquals(1, levels.length());
        final JSONArray rooms = levels.getJSONObject(0).getJSONArray("rooms");
        assertEquals(1, rooms.length());
        // The JSON reports 4000 for a room that the drawn exports show as 400 across.
        assertEquals(4000, rooms.getJSONObject(0).getInt("width"));
        assertEquals(4000, rooms.getJSONObject(0).getInt("length"));
    }

    @Test
    public void jsonGivesEachLevelItsOrder() throws Exception {
        plan.addLevel(new Level(1, "First floor", plan), false); // the levels are ordered 0 and 5
        plan = new Model(plan, new IdGenerator()); // the export dialog exports a copy of the plan
        final JSONArray levels = new JSONArray(text(export(ExportFormat.JSON)));
        // The order values are read by array index: the first level reports 0 and the second 5.
        assertEquals(0, levels.getJSONObject(0).getInt("order"));
        assertEquals(5, levels.getJSONObject(1).getInt("order"));
    }

    @Test
    public void jsonListsAMeasurementPointWhoseSheetWasNeverSaved() throws Exception {
        // a marker as the palette places it has no data until its properties sheet is saved,
        // and again when that save is undone
        Shape.FurnitureType.NUMBERED_CIRCLE.placeAt(plan.getCurrentLevel().furniture, null, 100, 100);
        // Reads the measurementPoints of the first level.
        final JSONArray points = new JSONArray(text(export(ExportFormat.JSON))).getJSONObject(0).getJSONArray("measurementPoints");
        assertEquals(1, points.length());
        // A marker without data must still be listed, with an empty measurements array rather than
        // a missing key or a failed export.
        assertEquals(0, points.getJSONObject(0).getJSONArray("measurements").length());
    }
}
