/*
 * Builds Outline objects, which hold wall segments shifted sideways by a width, optional unshifted
 * edge segments and corner vertices, from a clipper path, a Room, a Wall or a door shape, exposed
 * through the Snapper.Corner and Snapper.Segment interfaces. Each factory numbers its segments
 * upward from the caller's nextId and stores the next free number in the Outline. fromPath and
 * fromPlan add unconnected walls and then call link, which moves neighbouring walls onto a common
 * point and creates the vertices. fromRoom computes its four corners directly, and fromDoor makes
 * two walls with no vertices.
 */
package com.ml.planik.attach;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.Door;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts different <code>Shape</code>s to Outlines.
 */
public class OutlineBuilder {
    /**
     * Scratch array shared by every link call; it receives the join point of two walls before that
     * point is copied into both segments.
     */
    private static final double[] buffer = new double[2];

    /**
     * Corner at a fixed point that lists the segments meeting there: link lists the incoming wall
     * before the outgoing one, fromRoom the reverse, and a split corner holds just one segment.
     */
    public static class Vertex implements Snapper.Corner {
        private final double posX, posY;
        private final Snapper.Segment[] segments;

        public Vertex(double x, double y, Snapper.Segment... segment) {
            posX = x;
            posY = y;
            segments = segment;
        }

        @Override
        public double getX() {
            return posX;
        }

        @Override
        public double getY() {
            return posY;
        }

        @Override
        public int getKind() {
            return 0;
        }

        @Override
        public Snapper.Segment[] getSegments() {
            return segments;
        }
    }

    public static class Segment implements Snapper.Segment {
        /**
         * Not final, because link overwrites the end of one wall and the start of the next with
         * their join point.
         */
        private double startX, startY, endX, endY;

        public enum SegmentKind {EDGE, WALL, DOOR}

        public final SegmentKind kind;
        /**
         * Arbitrary index of the segment
         */
        public final int index;

        public Vertex startVertex, endVertex;

        private Segment(SegmentKind k, double x1, double y1, double x2, double y2, int idx) {
            kind = k;
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;
            index = idx;
        }

        /**
         * Shifts the segment by the direction scaled to length width and rotated as (-dy, dx);
         * e.g. (0,0)-(10,0) with width 2 gives ratio 5 and (0,2)-(10,2), while width -2 gives
         * (0,-2)-(10,-2).
         */
        private static Segment createWithWidth(SegmentKind k, double x1, double y1, double x2, double y2, double width, int idx) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = GeometryUtils.length(dx, dy);
            double ratio = length / width;
            dx = dx / ratio;
            dy = dy / ratio;
            return new Segment(k, x1 - dy, y1 + dx, x2 - dy, y2 + dx, idx);
        }

        /**
         * Set to the following segment when the corner between them is split into two vertices
         */
        public Segment neighbor;
        public List<Segment> others;

        public double getDeltaX() {
            return endX - startX;
        }

        public double getDeltaY() {
            return endY - startY;
        }

        /**
         * Fixed answers for every index: starts enabled, ends not, never fixed, type 0.
         */
        @Override
        public boolean isStartEnabled(int index) {
            return true;
        }

        @Override
        public boolean isEndEnabled(int index) {
            return false;
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public int getType2() {
            return 0;
        }

        @Override
        public double getX1() {
            return startX;
        }

        @Override
        public double getY1() {
            return startY;
        }

        @Override
        public double getX2() {
            return endX;
        }

        @Override
        public double getY2() {
            return endY;
        }
    }

    public static class Outline {
        /**
         * Only set if edges were requested. If initialized, both edges and walls are kept in the same order
         */
        public final List<Segment> edges;
        public final List<Segment> walls;
        public final List<Vertex> vertices;
        public int nextId;

        /**
         * The edges list exists only when edgesCollapse is true; capacity only presizes the lists.
         */
        private Outline(boolean edgesCollapse, int capacity) {
            edges = edgesCollapse ? new ArrayList<Segment>(capacity) : null;
            walls = new ArrayList<Segment>(capacity);
            vertices = new ArrayList<Vertex>(capacity);
        }

        /*
         * This assumes that segments define a closed path in the order starting from the first
         * see {@link #edges} and {@link #walls}. 
         */
        private Outline link(int nextId) {
            // prev starts as the last wall, so the closing corner between the last and first wall
            // is handled first.
            int prevIndex = walls.size() - 1;
            for (int i = 0; i < walls.size(); i++) {
                Segment prev = walls.get(prevIndex), curr = walls.get(i);
                // Parallel walls have no intersection, so prev's end is moved onto curr's start.
                if (GeometryUtils.isParallel(prev.getDeltaX(), prev.getDeltaY(), curr.getDeltaX(), curr.getDeltaY())) {
                    buffer[0] = curr.startX;
                    buffer[1] = curr.startY;
                } else {
                    // Writes the intersection of the two walls into buffer.
                    GeometryUtils.segmentIntersection(buffer, prev.startX, prev.startY, prev.endX, prev.endY, curr.startX, curr.startY, curr.endX, curr.endY, false, 0);
                    // on a negative turn both original end points are kept as separate vertices
                    if (GeometryUtils.crossProduct(prev.startX, prev.startY, buffer[0], buffer[1], curr.endX, curr.endY) < 0) {
                        // These vertices must be created before the end points are overwritten
                        // below; neighbor records that this corner was split.
                        vertices.add(prev.endVertex = new Vertex(prev.endX, prev.endY, prev));
                        vertices.add(curr.startVertex = new Vertex(curr.startX, curr.startY, curr));
                        prev.neighbor = curr;
                    }
                }
                // Consecutive walls end up sharing an endpoint; the last wall's end was already
                // set in the first iteration, its start is set in the final one.
                prev.endX = curr.startX = buffer[0];
                prev.endY = curr.startY = buffer[1];
                // Each corner adds one join vertex, plus two more when it was split.
                vertices.add(new Vertex(buffer[0], buffer[1], prev, curr));
                prevIndex = i;
            }
            this.nextId = nextId;
            return this;
        }
    }

    /**
     * Creates a new Outline built from segments defined in <code>path</code>.
     */
    public static Outline fromPath(de.lighti.clipper.Path path, double width, boolean addEdges, int nextId) {
        Outline o = new Outline(addEdges, path.size());
        // drop points that coincide with their predecessor
        int prevIndex = path.size() - 1;
        for (int i = 0; i < path.size(); i = prevIndex + 1) {
            de.lighti.clipper.Point.LongPoint curr = path.get(i);
            if (prevIndex < 0) {
                prevIndex = path.size() - 1;
            }
            de.lighti.clipper.Point.LongPoint prev = path.get(prevIndex);
            if (GeometryUtils.isNearZero(prev.getX() - curr.getX()) && GeometryUtils.isNearZero(prev.getY() - curr.getY())) {
                prevIndex = i - 1;
                // i stays the same, so the element that shifted into slot i is compared with the
                // same predecessor; when i was 0, prevIndex becomes -1 and is reset to the new
                // last index.
                path.remove(i);
            } else {
                prevIndex = i;
            }
        }
        double[] array = new double[2];
        double[] array2 = new double[2];
        // drop corners on a straight line, add a segment for every remaining side
        int cornerIndex = path.size() - 1;
        for (int i = 0; i < path.size(); i = cornerIndex + 1) {
            if (cornerIndex < 0) {
                cornerIndex = path.size() - 1;
            }
            int beforeIndex = cornerIndex - 1;
            if (beforeIndex < 0) {
                beforeIndex = path.size() - 1;
            }
            de.lighti.clipper.Point.LongPoint prev = path.get(beforeIndex);
            de.lighti.clipper.Point.LongPoint next = path.get(i);
            de.lighti.clipper.Point.LongPoint curr = path.get(cornerIndex);
            if (GeometryUtils.isParallel(curr.getX() - prev.getX(), curr.getY() - prev.getY(), next.getX() - curr.getX(), next.getY() - curr.getY())) {
                // After removal the loop revisits the same slot, so the point that now follows is
                // checked against the updated predecessor.
                path.remove(cornerIndex);
                i--;
                cornerIndex = i;
            } else {
                PolygonUtil.pointToArray(prev, array);
                PolygonUtil.pointToArray(curr, array2);
                if (addEdges) {
                    o.edges.add(new Segment(Segment.SegmentKind.EDGE, array[0], array[1], array2[0], array2[1], nextId));
                }
                // width is negated compared with fromPlan, so the shift goes to the other side of
                // the line's direction; edge and wall share the same id.
                o.walls.add(Segment.createWithWidth(Segment.SegmentKind.EDGE, array[0], array[1], array2[0], array2[1], -width, nextId));
                cornerIndex = i;
                nextId++;
            }
        }
        return o.link(nextId);
    }


    /**
     * Creates a new Outline built from segments defined in <code>plan</code>.
     */
    public static Outline fromPlan(Room plan, double width, boolean addEdges, int nextId) {
        Outline o = new Outline(addEdges, plan.corners.size());
        for (Wall2 e : plan.edges) {
            // Hidden edges add no segment, so link joins the walls on either side of them as if
            // they were adjacent.
            if (e.isHidden()) {
                continue;
            }
            if (addEdges) {
                o.edges.add(new Segment(Segment.SegmentKind.EDGE, e.start.posX, e.start.posY, e.end.posX, e.end.posY, nextId));
            }
            o.walls.add(Segment.createWithWidth(Segment.SegmentKind.EDGE, e.start.posX, e.start.posY, e.end.posX, e.end.posY, width, nextId));
            nextId++;
        }
        return o.link(nextId);
    }

    /**
     * Creates a new Outline built from segments defined in <code>room</code>.
     */
    public static Outline fromRoom(Wall room, double width, boolean addEdges, int nextId) {
        Outline o = new Outline(addEdges, 4);
        // The wall's size vector is scaled by width / length.
        double ratio = room.getLength() / width;
        double dx = room.getSizeX() / ratio;
        double dy = room.getSizeY() / ratio;

        Wall.Corner c0 = room.corners[0];
        Wall.Corner c1 = room.corners[1];
        Wall.Corner c2 = room.corners[2];
        Wall.Corner c3 = room.corners[3];

        // Each corner moves by width along the wall and across it; for corners
        // (0,0),(10,0),(10,4),(0,4), size (10,0), length 10 and width 1, dx is 1 and the results
        // are (-1,-1),(11,-1),(11,5),(-1,5).
        double coord1X = c0.getX() - dx + dy;
        double coord1Y = c0.getY() - dy - dx;
        double coord2X = c1.getX() + dx + dy;
        double coord2Y = c1.getY() + dy - dx;
        double coord3X = c2.getX() + dx - dy;
        double coord3Y = c2.getY() + dy + dx;
        double coord4X = c3.getX() - dx - dy;
        double coord4Y = c3.getY() - dy + dx;

        if (addEdges) {
            o.edges.add(new Segment(Segment.SegmentKind.WALL, c0.getX(), c0.getY(), c1.getX(), c1.getY(), nextId));
            o.edges.add(new Segment(Segment.SegmentKind.WALL, c1.getX(), c1.getY(), c2.getX(), c2.getY(), nextId + 1));
            o.edges.add(new Segment(Segment.SegmentKind.WALL, c2.getX(), c2.getY(), c3.getX(), c3.getY(), nextId + 2));
            o.edges.add(new Segment(Segment.SegmentKind.WALL, c3.getX(), c3.getY(), c0.getX(), c0.getY(), nextId + 3));
        }

        // Post-increment gives the walls ids nextId to nextId+3, matching the edges above.
        Segment w1 = new Segment(Segment.SegmentKind.WALL, coord1X, coord1Y, coord2X, coord2Y, nextId++);
        Segment w2 = new Segment(Segment.SegmentKind.WALL, coord2X, coord2Y, coord3X, coord3Y, nextId++);
        Segment w3 = new Segment(Segment.SegmentKind.WALL, coord3X, coord3Y, coord4X, coord4Y, nextId++);
        Segment w4 = new Segment(Segment.SegmentKind.WALL, coord4X, coord4Y, coord1X, coord1Y, nextId++);
        o.walls.add(w1);
        o.walls.add(w2);
        o.walls.add(w3);
        o.walls.add(w4);

        // Vertices list the outgoing wall first and the incoming wall second.
        o.vertices.add(new Vertex(coord1X, coord1Y, w1, w4));
        o.vertices.add(new Vertex(coord2X, coord2Y, w2, w1));
        o.vertices.add(new Vertex(coord3X, coord3Y, w3, w2));
        o.vertices.add(new Vertex(coord4X, coord4Y, w4, w3));

        // link is not called, because the corners and vertices were computed directly.
        o.nextId = nextId;
        return o;
    }

    /**
     * Creates a new Outline built from segments defined in <code>door</code>.
     */
    public static Outline fromDoor(Door.Shape door, double width, boolean addEddges, int nextId) {
        Outline o = new Outline(addEddges, 2);
        // Set before the size checks, so a rejected door still uses two ids.
        o.nextId = nextId + 2;
        double a = door.firstLine[2] - door.firstLine[0];
        double b = door.firstLine[3] - door.firstLine[1];
        double c = door.secondLine[2] - door.secondLine[0];
        double d = door.secondLine[3] - door.secondLine[1];
        double lengthAB = GeometryUtils.length(a, b);
        // Each wall end is inset by width from both ends of the line, so each line must be at
        // least 2 * width long; a smaller door returns with no walls or vertices.
        if (lengthAB < 2 * width) {
            return o; // too small
        }
        double lengthCD = GeometryUtils.length(c, d);
        if (lengthCD < 2 * width) {
            return o; // too small
        }
        // (dx1, dy1) and (dx2, dy2) are the line directions scaled to length width.
        double ratio1 = lengthAB / width;
        double dx1 = a / ratio1;
        double dy1 = b / ratio1;

        double ratio2 = lengthCD / width;
        double dx2 = c / ratio2;
        double dy2 = d / ratio2;
        if (addEddges) {
            // Edges join the two start points and the two end points of the lines.
            o.edges.add(new Segment(Segment.SegmentKind.DOOR, door.firstLine[0], door.firstLine[1], door.secondLine[0], door.secondLine[1], nextId));
            o.edges.add(new Segment(Segment.SegmentKind.DOOR, door.firstLine[2], door.firstLine[3], door.secondLine[2], door.secondLine[3], nextId + 1));
        }
        // For lines (0,0)-(10,0) and (0,5)-(10,5) with width 1, the walls are (1,-1)-(1,6) and
        // (9,-1)-(9,6): inset along the lines and extended by width past each line.
        o.walls.add(new Segment(Segment.SegmentKind.DOOR, door.firstLine[0] + dx1 + dy1, door.firstLine[1] + dy1 - dx1, door.secondLine[0] + dx2 - dy2, door.secondLine[1] + dy2 + dx2, nextId));
        o.walls.add(new Segment(Segment.SegmentKind.DOOR, door.firstLine[2] - dx1 + dy1, door.firstLine[3] - dy1 - dx1, door.secondLine[2] - dx2 - dy2, door.secondLine[3] - dy2 + dx2, nextId + 1));
        o.nextId = nextId + 2;
        return o;
    }

}
