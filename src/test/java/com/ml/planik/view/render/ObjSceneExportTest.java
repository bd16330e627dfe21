package com.ml.planik.view.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ml.planik.TestPlans;
import com.ml.planik.TestPlans.MapPreferences;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.Stairs;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A level is built into meshes by SceneBuilder2 and written by ObjExporter, as the OBJ export of
 * the 3D tour does it: sections from SceneRenderer.buildSections, no GL.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjSceneExportTest {

	/** Vertices of the OBJ text by group ("g" line); the scene is in metres, plan y is scene z. */
	public static Map<String, List<float[]>> verticesByGroup(String obj) {
		Map<String, List<float[]>> groups = new HashMap<String, List<float[]>>();
		String group = "";
		for (String line : obj.split("\n")) {
			String[] f = line.split(" ");
			if (f[0].equals("g")) {
				group = line.substring(2);
			} else if (f[0].equals("v")) {
				List<float[]> list = groups.get(group);
				if (list == null) {
					groups.put(group, list = new ArrayList<float[]>());
				}
				list.add(new float[] { Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]) });
			}
		}
		return groups;
	}

	/** The lowest and the highest x, y and z of the vertices. */
	public static float[][] extent(List<float[]> vertices) {
		float[] min = { 9, 9, 9 }, max = { -9, -9, -9 };
		for (float[] v : vertices) {
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], v[i]);
				max[i] = Math.max(max[i], v[i]);
			}
		}
		return new float[][] { min, max };
	}

	private static boolean has(List<float[]> vertices, double x, double y, double z) {
		for (float[] v : vertices) {
			if (Math.abs(v[0] - x) < 1e-3 && Math.abs(v[1] - y) < 1e-3 && Math.abs(v[2] - z) < 1e-3) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> names(String text, String key) {
		Set<String> result = new HashSet<String>();
		for (String line : text.split("\n")) {
			if (line.startsWith(key)) {
				result.add(line.substring(key.length()));
			}
		}
		return result;
	}

	/** Builds the level's meshes into the exporter, as the tour's OBJ export does; the state tells of errors. */
	public static RenderState export(Model model, Level level, ObjExporter exporter) {
		RenderState state = SceneRenderer.buildSections(model, Collections.singleton(level.getId())).get(level.getId());
		new SceneBuilder2(model, level, state, null, state.isVisible(), exporter).run();
		return state;
	}

	/** Exports one symbol placed at (x, y) in a 400 x 400 room and gives its group's vertices. */
	private static List<float[]> exportedSymbol(Shape.FurnitureType type, String name, double x, double y) {
		Model model = new Model(new MapPreferences());
		Level level = model.getCurrentLevel();
		TestPlans.addSquare(level, 0, 0, 20);
		Shape shape = type.placeAt(level.furniture, name, x, y);
		shape.attachTo(level, ToolAction.MOVE_FURNITURE); // as the palette drops it
		ObjExporter exporter = new ObjExporter("plan");
		assertNull(export(model, level, exporter).errorTrace);
		return verticesByGroup(exporter.getOutput()).get((name != null ? name : shape.getShapeName()) + shape.getId());
	}

	@Test
	public void levelWithRoomDoorWindowAndSymbolsExportsWallsFacesAndMaterials() {
		MapPreferences prefs = new MapPreferences();
		Model model = new Model(prefs);
		Level level = model.getCurrentLevel();
		Room room = TestPlans.addSquare(level, 0, 0, 20); // 400 x 400, walls 20 thick
		Wall2 doorWall = room.edges.get(0);
		Door door = TestPlans.addOpening(Door.Type.DOOR, doorWall, 100, prefs); // 100..180, 0..200 high
		Wall2 windowWall = room.edges.get(1);
		Door window = TestPlans.addOpening(Door.Type.WINDOW, windowWall, 150, prefs); // 150..240, 100..200 high
		Shape table = Shape.FurnitureType.TABLE.placeAt(level.furniture, null, 200, 200);
		Shape stool = Shape.FurnitureType.STOOL.placeAt(level.furniture, null, 100, 300);

		ObjExporter exporter = new ObjExporter("plan");
		assertNull(export(model, level, exporter).errorTrace);
		String obj = exporter.getOutput();
		String mtl = exporter.buildMaterials();
		assertTrue(obj.startsWith("mtllib plan.mtl\n"));
		Map<String, List<float[]>> groups = verticesByGroup(obj);

		// the room's inner wall faces reach from the floor to the level height (2.5 m) at its corners
		List<float[]> walls = new ArrayList<float[]>();
		for (Wall2 edge : room.edges) {
			walls.addAll(groups.get("wall" + edge.getId() + " room" + room.getId()));
		}
		for (double[] corner : new double[][] { { 0, 0 }, { 4, 0 }, { 4, 4 }, { 0, 4 } }) {
			assertTrue(has(walls, corner[0], 0, corner[1]));
			assertTrue(has(walls, corner[0], 2.5, corner[1]));
		}
		// the openings go through the outer faces as well
		List<float[]> doorOuter = groups.get("wall" + doorWall.getId() + " exterior");
		assertTrue(has(doorOuter, -0.2, 2.5, -0.2) && has(doorOuter, 1.0, 0, -0.2) && has(doorOuter, 1.8, 2.0, -0.2));
		List<float[]> windowOuter = groups.get("wall" + windowWall.getId() + " exterior");
		assertTrue(has(windowOuter, 4.2, 1.0, 1.5) && has(windowOuter, 4.2, 2.0, 2.4));
		// the door's frame stands in its opening
		for (float[] v : groups.get("door" + door.getId())) {
			assertTrue(v[0] > 1.0 - 1e-3 && v[0] < 1.8 + 1e-3);
		}
		assertTrue(groups.containsKey("door" + window.getId()));
		assertTrue(groups.containsKey(table.getShapeName() + table.getId()));
		assertTrue(groups.containsKey(stool.getShapeName() + stool.getId()));

		// one face per three vertices, and one MTL entry per material used
		int vertexCount = 0;
		for (List<float[]> list : groups.values()) {
			vertexCount += list.size();
		}
		assertEquals(vertexCount / 3, obj.split("\nf -3//-3 -2//-2 -1//-1", -1).length - 1);
		assertTrue(names(obj, "usemtl ").contains("glass"));
		assertEquals(names(obj, "usemtl "), names(mtl, "newmtl "));
	}

	@Test
	public void whiteCeilingIsFullWhiteInTheMaterials() {
		Model model = new Model(new MapPreferences());
		Level level = model.getCurrentLevel();
		TestPlans.addSquare(level, 0, 0, 20);
		ObjExporter exporter = new ObjExporter("plan");
		assertNull(export(model, level, exporter).errorTrace);
		// the ceiling's ffffff gives 1.0 in each channel
		assertTrue(exporter.buildMaterials().contains("newmtl ffffff\nKa 1.0 1.0 1.0\nKd 1.0 1.0 1.0\n"));
	}

	@Test
	public void paintedFloorAreaDoesNotStopTheExport() {
		Model model = new Model(new MapPreferences());
		Level level = model.getCurrentLevel();
		Room room = TestPlans.addSquare(level, 0, 0, 20);
		// a red area painted on the floor
		TestPlans.paintFloor(room, 0xff0000, new double[][] { { 50, 50 }, { 150, 50 }, { 150, 150 }, { 50, 150 } });

		ObjExporter exporter = new ObjExporter("plan");
		assertNull(export(model, level, exporter).errorTrace);
		assertTrue(exporter.getOutput().contains("g wall" + room.edges.get(3).getId() + " exterior\n"));
	}

	@Test
	public void freeWallFacesAndOpeningStandOnTheWallsSides() {
		MapPreferences prefs = new MapPreferences();
		Model model = new Model(prefs);
		Level level = model.getCurrentLevel();
		Room room = TestPlans.addSquare(level, 0, 0, 20);
		Wall wall = new Wall(room, 100, 100, prefs); // from (100, 100) along x, 12 thick: sides at y 94 and 106
		room.addWall(wall);
		TestPlans.addOpening(Door.Type.DOOR, wall, 20, prefs);

		ObjExporter exporter = new ObjExporter("plan");
		export(model, level, exporter);
		Map<String, List<float[]>> groups = verticesByGroup(exporter.getOutput());
		List<float[]> faces = groups.get("interiorWall" + wall.getId() + " room" + room.getId());
		assertTrue(has(faces, 1, 2.5, 0.94) && has(faces, 4, 2.5, 1.06));
		for (float[] v : faces) { // the faces, and the jambs of the door's opening between them
			assertTrue(v[2] > 0.94 - 1e-3 && v[2] < 1.06 + 1e-3);
		}
		assertTrue(has(faces, 1.2, 2.0, 0.94) && has(faces, 2.0, 0, 1.06));
	}

	@Test
	public void levelOverStairsAndVoidsHasItsFloorOpenedOverThem() {
		IdGenerator.DEFAULT.reset(); // ids from 1, as when a plan is opened: some walls get twice a fixture's id
		Model model = new Model(new MapPreferences());
		Level ground = model.getCurrentLevel();
		double[][] square = { { 0, 0 }, { 2, 0 }, { 2, 2 }, { 0, 2 } }; // 800 x 800
		Room hall = Room.fromPolygon(square, 0, 0, ground, 20);
		ground.addRoom(hall);
		Shape.FurnitureType.STAIRS_CIRCLE.placeAt(ground.furniture, null, 100, 100); // 140 round
		Shape.FurnitureType.ELLIPSE_VOID.placeAt(ground.furniture, null, 280, 280); // 200 round
		Shape.FurnitureType.RECTANGLE_VOID.placeAt(ground.furniture, null, 550, 600); // 200 x 200
		Shape.FurnitureType.STAIRS.placeAt(ground.furniture, null, 600, 200).attachTo(ground, ToolAction.MOVE_FURNITURE); // 140 x 300
		Stairs landing = (Stairs) Shape.FurnitureType.STAIRS.placeAt(ground.furniture, null, 150, 600); // 140 x 300
		landing.setLanding(true);
		landing.attachTo(ground, ToolAction.MOVE_FURNITURE);
		model.addLevel(new Level(Integer.MAX_VALUE, "Loft", model), true);
		Level loft = model.getLevels().get(1);
		Room[] rooms = new Room[4];
		for (int i = 0; i < 4; i++) { // four 400 x 400 rooms: the circles, the stairs, the landing, the rectangle
			double x = i % 2, y = i / 2;
			rooms[i] = Room.fromPolygon(new double[][] { { x, y }, { x + 1, y }, { x + 1, y + 1 }, { x, y + 1 } }, 0, 0, loft, 20);
			loft.addRoom(rooms[i]);
		}
		ObjExporter exporter = new ObjExporter("plan");
		assertNull(export(model, loft, exporter).errorTrace);
		// the opening's sides go round every outline, between the ground level's top and the loft's floor:
		// the circles, the stairs from their start (5.3..6.7, 0.5), the landing and the rectangular void
		Map<String, List<float[]>> groups = verticesByGroup(exporter.getOutput());
		List<float[]> opening = groups.get("flooropening");
		assertTrue(has(opening, 1.7, 2.5, 1) && has(opening, 3.8, 2.6, 2.8));
		assertTrue(has(opening, 5.3, 2.5, 0.5) && has(opening, 6.7, 2.6, 0.5));
		assertTrue(has(opening, 0.8, 2.5, 4.5) && has(opening, 2.2, 2.6, 7.5));
		assertTrue(has(opening, 4.5, 2.5, 5) && has(opening, 6.5, 2.6, 7));
		for (float[] v : opening) {
			double r = Math.min(Math.abs(Math.hypot(v[0] - 1, v[2] - 1) - 0.7), Math.abs(Math.hypot(v[0] - 2.8, v[2] - 2.8) - 1));
			assertTrue((r < 1e-3 || v[0] > 4 || v[2] > 4) && v[1] > 2.5 - 1e-3 && v[1] < 2.6 + 1e-3);
		}
		// and each room's floor, 2.6 m up, is opened over what stands under it
		double[][] holes = { { 1.7, 1 }, { 5.3, 0.5 }, { 0.8, 4.5 }, { 4.5, 5 } };
		for (int i = 0; i < 4; i++) {
			assertTrue(has(groups.get("floor room" + rooms[i].getId()), holes[i][0], 2.6, holes[i][1]));
		}
		// while the ground's own floor stays whole under its stairs: no hole's edge in the spiral, the stairs, the landing
		exporter = new ObjExporter("plan");
		assertNull(export(model, ground, exporter).errorTrace);
		for (float[] v : verticesByGroup(exporter.getOutput()).get("floor room" + hall.getId())) {
			boolean underStairs = v[0] > 5.3 - 1e-3 && v[0] < 6.7 + 1e-3 && v[2] < 3.5 + 1e-3 || v[0] < 2.2 + 1e-3 && v[2] > 4.5 - 1e-3 && v[2] < 7.5 + 1e-3;
			assertTrue(Math.hypot(v[0] - 1, v[2] - 1) > 0.7 + 1e-3 && !underStairs);
		}
	}

	@Test
	public void librarySymbolStandsAtItsPlanPlaceAndHeight() {
		// a wall cabinet, 90 x 31, from 142 to 200 cm high
		float[][] extent = extent(exportedSymbol(Shape.FurnitureType.PARSED, "general.cabinet", 100, 100));
		// round (100, 100), 1.42 to 2 m up; the door handles stand 3 cm out of its front
		assertArrayEquals(new float[] { 0.55f, 1.42f, 0.845f }, extent[0], 1e-3f);
		assertArrayEquals(new float[] { 1.45f, 2.0f, 1.185f }, extent[1], 1e-3f);
	}

	@Test
	public void laundryFillsItsFootprintAndHeight() {
		// 60 x 60 round (100, 100), from the floor to 80 cm high
		float[][] extent = extent(exportedSymbol(Shape.FurnitureType.LAUNDRY, null, 100, 100));
		// the body fills the footprint and height; the porthole and knob stand 1 cm out of its front
		assertArrayEquals(new float[] { 0.7f, 0, 0.7f }, extent[0], 1e-3f);
		assertArrayEquals(new float[] { 1.3f, 0.8f, 1.31f }, extent[1], 1e-3f);
	}

	@Test
	public void bedStandsOnItsFloorWithItsCoverOnTop() {
		// 160 x 200 round (200, 200), from the floor to 40 cm high
		List<float[]> vertices = exportedSymbol(Shape.FurnitureType.BED, null, 200, 200);
		float[][] extent = extent(vertices);
		// from the floor up; the headboard stands 40 cm over the bed's height
		assertArrayEquals(new float[] { 1.2f, 0, 1 }, extent[0], 1e-3f);
		assertArrayEquals(new float[] { 2.8f, 0.8f, 3 }, extent[1], 1e-3f);
		// the cover, 5 cm in from the sides and between the head and foot boards, tops the 40 cm
		assertTrue(has(vertices, 1.25, 0.4, 1.05) && has(vertices, 2.75, 0.4, 2.95));
	}

	@Test
	public void stoolStandsOnItsFloorUnderItsSeat() {
		// 32.5 wide round (100, 100), from the floor to 45 cm high
		float[][] extent = extent(exportedSymbol(Shape.FurnitureType.STOOL, null, 100, 100));
		// legs from the floor to the X of bars under the seat; the seat's 2 cm rim, of the plan
		// disc's radius (17.7), is centred on the 45 cm top
		assertArrayEquals(new float[] { 0.828f, 0, 0.824f }, extent[0], 1e-3f);
		assertArrayEquals(new float[] { 1.177f, 0.46f, 1.176f }, extent[1], 1e-3f);
	}

	@Test
	public void libraryCylinderStandsUprightAndRoundInItsFootprint() {
		// 50 x 50, from the floor to 100 cm high
		float minY = 9, maxY = -9;
		for (float[] v : exportedSymbol(Shape.FurnitureType.PARSED, "general.cylinder", 100, 100)) {
			// on the axis (a cap's centre) or on the 25 cm rim round (1, 1)
			double r = Math.hypot(v[0] - 1, v[2] - 1);
			assertTrue(r < 1e-3 || Math.abs(r - 0.25) < 1e-3);
			minY = Math.min(minY, v[1]);
			maxY = Math.max(maxY, v[1]);
		}
		assertEquals(0, minY, 1e-3);
		assertEquals(1, maxY, 1e-3);
	}

	@Test
	public void stairsRailingsStandOverTheirStepsWhereverTheStairsStand() {
		// 140 x 300 round (210, 200), from the floor up to the level's 250 cm in twelve risers
		float[][] extent = extent(exportedSymbol(Shape.FurnitureType.STAIRS, null, 210, 200));
		// the balusters and rails stand in the footprint; the rails are 100 cm over the step
		// above, so they end one riser (250 / 12) over the top plus 100
		assertArrayEquals(new float[] { 1.4f, 0, 0.5f }, extent[0], 1e-3f);
		assertArrayEquals(new float[] { 2.8f, 2.5f + 1 + 2.5f / 12, 3.5f }, extent[1], 1e-3f);
	}
}
