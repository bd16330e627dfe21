package com.ml.planik.view.render;

import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.List;

import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;

/**
 * Builds flat meshes of a level from plan outlines: outlines with holes are triangulated in a
 * local x, y plane and placed by a matrix (local z is the offset from that plane), wall faces get
 * their openings cut out, and wall sections are cut across a wall outline.
 */
public class MeshBuilder {
    /**
     * Half-size of the strips that cut across a wall outline; larger than any plan.
     */
    private static final double FAR = 1e6;

    private final Lighting lighting = new Lighting();
    private final float[] edgeMatrix = new float[16];
    private final Model model;
    private final Level level;

    /**
     * The openings are read from each wall; the model and level place them.
     */
    public MeshBuilder(Model model, Level level) {
        this.model = model;
        this.level = level;
    }

    /**
     * Triangulates one outline at local z 0 into mesh, facing local +z, or -z when flipped.
     */
    public static boolean buildPart(SceneBuilder.Mesh mesh, Path outline, double depth, float[] m, boolean flip, Lighting lighting) {
        if (outline == null || outline.size() < 3) {
            return false;
        }
        List<ArrayDoubleList> rings = new ArrayList<>();
        rings.add(PolygonUtil.toCoordinateList(outline));
        return addCap(mesh, rings, 0, m, flip, lighting);
    }

    /**
     * Triangulates every outline of tree with its holes at local z into top, facing local +z, or
     * -z when flipped. With a second mesh the same shape is added to it depth further along -z,
     * facing the other way, which closes an extrusion of that depth (its sides are the caller's).
     * Returns whether any triangle was added.
     */
    public static boolean buildPart(SceneBuilder.Mesh top, SceneBuilder.Mesh second, PolyTree tree, double depth, float[] m,
                                    boolean flip, Lighting lighting, double z) {
        if (tree == null) {
            return false;
        }
        boolean added = false;
        for (PolyNode node : tree.getAllPolys()) {
            if (node.isHole()) {
                continue;
            }
            List<ArrayDoubleList> rings = new ArrayList<>();
            rings.add(PolygonUtil.toCoordinateList(node.getContour()));
            for (PolyNode hole : node.getChilds()) {
                rings.add(PolygonUtil.toCoordinateList(hole.getContour()));
            }
            added |= addCap(top, rings, z, m, flip, lighting);
            if (second != null) {
                addCap(second, rings, z - depth, m, !flip, lighting);
            }
        }
        return added;
    }

    private static boolean addCap(SceneBuilder.Mesh mesh, List<ArrayDoubleList> rings, double z, float[] m, boolean flip, Lighting lighting) {
        MeshBuilder2.TriangleSource triangles = MeshBuilder2.build(new ArrayDoubleList(), rings, 2);
        if (triangles.count() == 0) {
            return false;
        }
        float[] normal = lighting.transformOffset(m, 0, 0, flip ? -1 : 1, false);
        float[] origin = lighting.transformOrigin(m);
        mesh.addVertex(normal[0] - origin[0], normal[1] - origin[1], normal[2] - origin[2]);
        for (int i = 0; i < triangles.count(); i++) {
            double[][] t = triangles.triangle(i);
            // the triangulator gives counter-clockwise triangles, which face +z
            int second = flip ? 2 : 1;
            int third = flip ? 1 : 2;
            lighting.addPosition((float) t[0][0], (float) t[0][1], (float) z, mesh, m);
            lighting.addPosition((float) t[second][0], (float) t[second][1], (float) z, mesh, m);
            lighting.addPosition((float) t[third][0], (float) t[third][1], (float) z, mesh, m);
        }
        return true;
    }

    /**
     * The face of a room's edge wall, from the level floor up to height, with its openings cut out,
     * facing into the room; m must hold the edge's frame (Lighting.edgeTransform). Returns the face
     * outline in that frame.
     */
    public PolyTree buildTree(SceneBuilder.RoomPart a, SceneBuilder.RoomPart b, Wall2 wall, double height, double thickness, float[] m) {
        Room room = wall.getFloor();
        // a counter-clockwise room lies left of its edges, which is local +z
        double area = 0;
        for (Wall2 edge : room.edges) {
            area += edge.getX1() * edge.getY2() - edge.getX2() * edge.getY1();
        }
        double length = Math.hypot(wall.getX2() - wall.getX1(), wall.getY2() - wall.getY1());
        return buildFace(a, b, length, wall.getItemIndex().items(), height, thickness, m, area < 0);
    }

    /**
     * Both faces of an interior wall: a at local z 0 facing +z and b one thickness behind facing -z,
     * from the floor up to height with the openings cut out. Returns the face outline.
     */
    public PolyTree buildTree(SceneBuilder.RoomPart a, SceneBuilder.RoomPart b, Wall wall, double height, double thickness, float[] m) {
        double length = Math.hypot(wall.getSizeX(), wall.getSizeY());
        return buildFace(a, b, length, wall.getItemIndex().items(), height, thickness, m, false);
    }

    private PolyTree buildFace(SceneBuilder.Mesh a, SceneBuilder.Mesh b, double length, List<Door> doors, double height,
                               double thickness, float[] m, boolean flip) {
        Paths openings = new Paths();
        for (Door door : doors) {
            double bottom = Math.max(0, door.getBottom());
            double top = Math.min(height, door.getTop());
            if (top > bottom && door.getRight() > door.getOffset()) {
                openings.add(rectangle(door.getOffset(), bottom, door.getRight(), top));
            }
        }
        PolyTree tree = PolygonUtil.subtractPath(rectangle(0, 0, length, height), openings);
        buildPart(a, b, tree, thickness, m, flip, lighting, 0);
        return tree;
    }

    private static Path rectangle(double x1, double y1, double x2, double y2) {
        Path path = new Path(4);
        path.add(PolygonUtil.toPoint(x1, y1));
        path.add(PolygonUtil.toPoint(x2, y1));
        path.add(PolygonUtil.toPoint(x2, y2));
        path.add(PolygonUtil.toPoint(x1, y2));
        return path;
    }

    /**
     * A solid vertical face along the plan edge from (x1, y1) to (x2, y2), from elevation up by
     * height, facing left of the edge.
     */
    public void addEdge(double x1, double y1, double x2, double y2, double height, SceneBuilder.Mesh part, double elevation) {
        Paths openings = new Paths();
        if (part instanceof SceneBuilder.ExteriorWallPart) {
            // the openings of the edge's wall go through its outer face too
            double length = Math.hypot(x2 - x1, y2 - y1);
            for (Door door : ((SceneBuilder.ExteriorWallPart) part).getWall().getItemIndex().items()) {
                Door.Shape shape = door.getGeometry(model, level);
                if (shape.isEmpty()) {
                    continue; // off the wall, as WallRenderer leaves it out
                }
                double[] outer = shape.outer;
                double a = ((outer[0] - x1) * (x2 - x1) + (outer[1] - y1) * (y2 - y1)) / length;
                double b = ((outer[2] - x1) * (x2 - x1) + (outer[3] - y1) * (y2 - y1)) / length;
                openings.add(rectangle(Math.min(a, b), Math.max(0, door.getBottom()), Math.max(a, b),
                        Math.min(height, door.getTop())));
            }
        }
        addEdge(x1, y1, x2, y2, height, part, elevation, true, openings);
    }

    /**
     * As above; a solid part also gets the face's outline, so it can be picked and shown.
     */
    public void addEdge(double x1, double y1, double x2, double y2, double height, SceneBuilder.Mesh part, double elevation,
                        boolean solid) {
        addEdge(x1, y1, x2, y2, height, part, elevation, solid, null);
    }

    private void addEdge(double x1, double y1, double x2, double y2, double height, SceneBuilder.Mesh part,
                         double elevation, boolean solid, Paths openings) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        if (length <= 0 || height <= 0) {
            return;
        }
        Lighting.edgeTransform(x1, y1, x2, y2, edgeMatrix, elevation);
        PolyTree face = PolygonUtil.subtractPath(rectangle(0, 0, length, height), openings == null ? new Paths() : openings);
        buildPart(part, null, face, 0, edgeMatrix, false, lighting, 0);
        if (solid) {
            part.appendOutlinePath(face, edgeMatrix, 0);
        }
    }

    /**
     * The cut of a wall outline by the plane of m, with the given strips removed, added to part
     * facing away from the wall. A horizontal plane (Lighting.horizontalPlane) cuts the whole plan
     * outline and cuts holds from, to pairs along local x; a vertical one across the wall's end
     * (Lighting.verticalPlane) gives the end face from 0 up to extent, and cuts holds from, to
     * pairs of local y. Returns the cut in the plane's frame, or null when nothing is left.
     */
    public PolyTree intersect(Paths outline, double extent, ArrayDoubleList cuts, SceneBuilder.Mesh part, float[] m) {
        if (outline == null || outline.isEmpty()) {
            return null;
        }
        float[] inverse = new float[16];
        android.opengl.Matrix.invertM(inverse, 0, m, 0);
        float[] origin = lighting.transformOrigin(m);
        float[] up = lighting.transformOffset(m, 0, 0, 1, false);
        boolean horizontal = Math.abs(up[1] - origin[1]) > 0.5;

        double[] point = new double[2];
        Paths sections = new Paths();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double sideZ = 0;
        int count = 0;
        for (Path path : outline) {
            Path section = new Path(path.size());
            for (de.lighti.clipper.Point.LongPoint p : path) {
                PolygonUtil.pointToArray(p, point);
                // plan (x, y) is scene (x, z), taken at the plane's height
                float[] local = lighting.transform(inverse, point[0], origin[1], point[1]);
                if (horizontal) {
                    section.add(PolygonUtil.toPoint(local[0], local[1]));
                } else {
                    if (Math.abs(local[2]) < 0.01) {
                        minX = Math.min(minX, local[0]);
                        maxX = Math.max(maxX, local[0]);
                    }
                    sideZ += local[2];
                    count++;
                }
            }
            if (section.size() >= 3) {
                sections.add(section);
            }
        }
        Paths strips = new Paths();
        for (int i = 0; i + 1 < cuts.size(); i += 2) {
            strips.add(horizontal ? rectangle(cuts.get(i), -FAR, cuts.get(i + 1), FAR)
                    : rectangle(-FAR, cuts.get(i), FAR, cuts.get(i + 1)));
        }
        boolean flip;
        if (horizontal) {
            if (sections.isEmpty()) {
                return null;
            }
            // local z points down: face up
            flip = up[1] < origin[1];
        } else {
            if (maxX <= minX || extent <= 0) {
                return null;
            }
            sections.add(rectangle(minX, 0, maxX, extent));
            // the wall lies on the side its corners lean to
            flip = count > 0 && sideZ / count > 0;
        }
        PolyTree tree = PolygonUtil.subtractPathsOrEmpty(sections, strips);
        if (tree.getAllPolys().isEmpty()) {
            return null;
        }
        buildPart(part, null, tree, 0, m, flip, lighting, 0);
        return tree;
    }
}
