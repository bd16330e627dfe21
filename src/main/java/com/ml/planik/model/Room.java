/*
 * Models a room as a closed loop of edges and derives from it the corners, the outline of the wall
 * band, the wall path with its door openings, and the areas used for display, editing and saving.
 * Edges are added first, and rebuildCorners then links corners and edge neighbours. markDirty
 * drops the cached outline, bounds, measures, renderers and walls layer, and each is rebuilt
 * lazily the next time it is asked for. Measures caches the floor area, the perimeter and the wall
 * areas net of openings from this room and from neighbouring rooms. Rooms are read from and
 * written to string attribute maps, and can be copied to another level with fresh ids.
 */
package com.ml.planik.model;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;
import com.ml.planik.GeometryUtils;
import com.ml.planik.ObservedList;
import com.ml.planik.PolygonUtil;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ResizeCommand;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static com.ml.planik.GeometryUtils.formatDefault;
import static com.ml.planik.GeometryUtils.formatNumber;
import static com.ml.planik.GeometryUtils.isBlank;
import static com.ml.planik.GeometryUtils.isInsidePolygon;
import static com.ml.planik.GeometryUtils.isLeftOf;
import static com.ml.planik.GeometryUtils.length;
import static com.ml.planik.GeometryUtils.parseDoubleOrZero;
import static com.ml.planik.GeometryUtils.parseHexOr;
import static com.ml.planik.GeometryUtils.rotateAround;
import static com.ml.planik.GeometryUtils.segmentIntersection;
import static com.ml.planik.GeometryUtils.segmentIntersectionPoint;
import static com.ml.planik.GeometryUtils.squaredDistance;
import static com.ml.planik.GeometryUtils.toHex;
import static com.ml.planik.PolygonUtil.drawPolygon;
import static com.ml.planik.PolygonUtil.toPoint;
import static com.ml.planik.PolygonUtil.toPointWithId;

/** The room element is one of the main elements of the model. */
public final class Room extends XmlElement
        implements Boundable, Tool.TypedTool<Void>, Shape, ItemGroup, Figure, ViewFactory,
        DimensionOptions {
    /** The corners of the perimeter. */
    public final List<Corner> corners = new ArrayList<>();
    /**
     * Ordered loop of edges. rebuildCorners links edge i to edges i-1 and i+1, wrapping at both
     * ends, and builds one corner per edge, so it must run after edges are added or removed.
     */
    public final List<Wall2> edges = new ArrayList<>();
    /**
     * Further Wall elements owned by the room, saved under "walls"; rebuildCorners refreshes their
     * markings.
     */
    public final List<Wall> walls = new ArrayList<>();
    public final List<StyledLabel> labels = new ArrayList<>();
    /**
     * Default white; collectAttributes omits it while its low 24 bits stay 0xFFFFFF.
     */
    private int ceilingColor = 0xFFFFFF;
    private boolean ignoreArea = false;
    private final Level plan;
    /**
     * Built around the level's item list, or around null when no level is given.
     */
    public final ObservedList<com.ml.planik.furniture.Shape> furniture;
    /**
     * Cached result of buildOutline; null means stale. markDirty clears it, and so does a failed
     * union.
     */
    private Paths outline;
    private final Measures measures = new Measures();
    /**
     * Created on first use by getPathView and reset by markDirty.
     */
    private com.ml.planik.view.dxf.Renderer pathView;
    /**
     * Reset by markDirty when present.
     */
    private com.ml.planik.view.dxf.Renderer ceilingView;
    private boolean balcony;
    private boolean lockMove;
    private boolean lockRotate;
    private String note;
    private boolean hideCeiling = false;

    /**
     * Subtracted from the level height in getRotation, which Measures uses as the wall height.
     */
    private double loweredCeiling;

    /**
     * Lazily computed measures, where -1 means "not computed yet". reset clears all six values,
     * while invalidateMeasures clears only the four that depend on height or openings.
     */
    private class Measures implements ItemGroup.Style {
        private double floorArea = -1.0;
        private double perimeter = -1.0;
        private double ceilingCost = -1.0;
        private double floorCostValue = -1.0;
        private double visibleWallCost = -1.0;
        private double hiddenWallCost = -1.0;

        @Override
        public double area() {
            if (floorArea >= 0.0) {
                return floorArea;
            }
            // Shoelace sum: each corner's x times (next y minus previous y), halved. For corners
            // (0,0),(4,0),(4,4),(0,4) the sum is 0 + 16 + 16 + 0 = 32, so the area is 16. The sign
            // follows the loop's orientation, and a negative result fails the cache test, so it is
            // recomputed on each call.
            floorArea = 0.0;
            for (final Corner c : Room.this.corners) {
                floorArea += c.posX * (c.getNext().posY - c.getPrevious().posY);
            }
            floorArea /= 2.0;
            return floorArea;
        }

        @Override
        public double perimeter() {
            if (perimeter >= 0.0) {
                return perimeter;
            }
            // Sums every edge, hidden ones included.
            perimeter = 0.0;
            for (final Wall2 edge : Room.this.edges) {
                perimeter += edge.getLength();
            }
            return perimeter;
        }

        @Override
        public double wallArea() {
            if (ceilingCost >= 0.0) {
                return ceilingCost;
            }
            // Balconies count as 0.
            if (isBalcony()) {
                ceilingCost = 0.0;
            } else {
                // Wall height (level height minus lowered ceiling) times perimeter, less every
                // hole, door and window. For example, height 250, perimeter 1600 and openings of
                // 30000 give 370000.
                ceilingCost = Room.this.getRotation() * perimeter() - sumCost(true, true, true);
            }
            return ceilingCost;
        }

        @Override
        public double width() {
            // Only a room that getDimensionCount accepts is measured by its first edge; any other
            // room uses the width of its corners' bounding box, and 0 when that box is empty.
            if (Room.this.getDimensionCount() == 2) {
                return Room.this.edges.get(0).getLength();
            }
            final BoundingBox bb = Room.this.getBounds(null, null);
            return bb.isEmpty() ? 0 : bb.getWidth();
        }

        @Override
        public double height() {
            // Counterpart of width, using the second edge or the bounding box height.
            if (Room.this.getDimensionCount() == 2) {
                return Room.this.edges.get(1).getLength();
            }
            final BoundingBox bb = Room.this.getBounds(null, null);
            return bb.isEmpty() ? 0 : bb.getHeight();
        }

        @Override
        public double wallTotalArea() {
            // Like wallArea but without subtracting openings: height 250 times perimeter 1600
            // gives 400000.
            if (floorCostValue < 0) {
                if (isBalcony()) {
                    floorCostValue = 0.0;
                } else {
                    floorCostValue = Room.this.getRotation() * perimeter();
                }
            }
            return floorCostValue;
        }

        @Override
        public double doorArea() {
            // Holes and doors of every type except windows.
            if (visibleWallCost < 0) {
                visibleWallCost = sumCost(true, true, false);
            }
            return visibleWallCost;
        }

        @Override
        public double windowArea() {
            // Windows only.
            if (hiddenWallCost < 0) {
                hiddenWallCost = sumCost(false, false, true);
            }
            return hiddenWallCost;
        }

        /**
         * Filters openings by kind: windows need s, holes need h, and every other type needs v.
         */
        private boolean acceptsOpening(Door d, boolean h, boolean v, boolean s) {
            Door.Type t = d.getDoorType();
            if (t.isWindow) {
                if (!s) {
                    return false;
                }
            } else if (t == Door.Type.HOLE) {
                if (!h) {
                    return false;
                }
            } else if (!v) {
                return false;
            }
            return true;
        }

        /**
         * Adds the open area of matching openings over all edges, counting both the edge's own
         * doors and the doors of other rooms whose geometry hits this edge.
         */
        private double sumCost(boolean h, boolean v, boolean s) {
            double sumCost = 0.0;
            // Compute the sum of surface to subtract from the wall area.
            for (Wall2 e : Room.this.edges) {
                double length = e.getLength();
                // First: by doors on this wall.
                for (Door d : e.getItemIndex().items()) {
                    if (acceptsOpening(d, h, v, s)) {
                        double left = d.getOffset();
                        if (left >= length) {
                            // Cut-off: outside of this wall.
                            continue;
                        }
                        // Clamps the door span to the wall. With length 300, offset -20 and right
                        // 80, the counted width is 80 - 0 = 80. A span lying wholly beyond either
                        // end has already been skipped.
                        if (left < 0) {
                            left = 0;
                        }
                        double right = d.getRight();
                        if (right <= 0) {
                            // Cut-off: outside of this wall.
                            continue;
                        }
                        if (right > length) {
                            right = length;
                        }
                        // getOpenArea receives the clamped width and the full level height, not
                        // the lowered ceiling height.
                        sumCost += d.getOpenArea(right - left, Room.this.plan.getHeight());
                    }
                }
                // Second: by doors of other rooms that open onto this wall.
                double margin = e.getThickness() + 1.0;
                double minX = Math.min(e.start.posX, e.end.posX) - margin;
                double maxX = Math.max(e.start.posX, e.end.posX) + margin;
                double minY = Math.min(e.start.posY, e.end.posY) - margin;
                double maxY = Math.max(e.start.posY, e.end.posY) + margin;
                for (Room p : Room.this.plan.rooms) {
                    if (p == Room.this) {
                        continue;
                    }
                    // Builds the other room's outline if it is stale, which can throw
                    // IllegalArgumentException.
                    BoundingBox bb = p.getOutlinePoints();
                    if (!bb.intersectsRect(minX, minY, maxX, maxY)) {
                        continue;
                    }
                    for (Wall2 wi : p.edges) {
                        for (Door d : wi.getItemIndex().items()) {
                            if (acceptsOpening(d, h, v, s)) {
                                Door.Shape ld = d.getGeometry(Room.this.plan.building, Room.this.plan);
                                // Only openings whose geometry hits this very edge count. Both
                                // outer corners are projected onto the edge to find where the
                                // opening lies along it.
                                if (ld.getHitWall() == e) {
                                    Position p1 = GeometryUtils.projectPoint(
                                            ld.outer[0], ld.outer[1],
                                            e.start.posX, e.start.posY, e.end.posX, e.end.posY, false);
                                    Position p2 = GeometryUtils.projectPoint(
                                            ld.outer[2], ld.outer[3],
                                            e.start.posX, e.start.posY, e.end.posX, e.end.posY, false);
                                    // A projection that yields no position drops the opening.
                                    if (p1 == null || p2 == null) {
                                        continue;
                                    }
                                    double t1 = p1.scale;
                                    double t2 = p2.scale;
                                    // Parameters are clamped to [0, 1] so only the part over this
                                    // edge counts. For example, t1 = -0.1 and t2 = 0.4 on a
                                    // 500-long edge give 0.4 × 500 = 200.
                                    if (t1 < 0) {
                                        t1 = 0;
                                    }
                                    if (t1 > 1) {
                                        t1 = 1;
                                    }
                                    if (t2 < 0) {
                                        t2 = 0;
                                    }
                                    if (t2 > 1) {
                                        t2 = 1;
                                    }
                                    double dx = Math.abs(t2 - t1);
                                    sumCost += d.getOpenArea(dx * length, Room.this.plan.getHeight());
                                }
                            }
                        }
                    }
                }
            }
            return sumCost;
        }

        /**
         * Called by markDirty whenever the geometry changes.
         */
        private void reset() {
            floorArea = perimeter = ceilingCost = floorCostValue = visibleWallCost = hiddenWallCost = -1.0;
        }
    }

    /**
     * Cost values entered for the room and saved as attributes; they are separate from the
     * computed Measures values.
     */
    private double ceilingCost;
    private double floorCost;
    private double wallCost;

    /**
     * Bounding box of the corners, rebuilt by getBounds only when floorPointsDirty is set.
     */
    private final BoundingBox floorPoints = new BoundingBox();
    /** Whether floorPoints must be rebuilt from the corners. */
    private boolean floorPointsDirty = true;
    /**
     * Bounding box of every outline ring, filled at the end of buildOutline.
     */
    private final BoundingBox outlinePoints = new BoundingBox();
    /**
     * Bounding box of the walls-layer path, filled at the end of wallsLayer.buildPath.
     */
    private final BoundingBox wallPoints = new BoundingBox();
    /**
     * Room position, set by dragTo and saved as x and y; dragTo has the corners update from it.
     */
    private double originX;
    private double originY;
    /**
     * Default 0xD9D4AD, which collectAttributes leaves out.
     */
    public int floorColor;
    /** Outline of the walls, including the openings of doors that are not windows. */
    public final CachedLayer wallsLayer = new CachedLayer(Canvas2.DrawLayer.WALLS) {
        @Override
        protected void buildPath(Path targetPath) {
            // Starting at MAX_VALUE makes the first point always added. After that, lx and ly hold
            // the last added point, and a point equal to it is skipped so the path has no repeated
            // vertices.
            double lx = Double.MAX_VALUE;
            double ly = Double.MAX_VALUE;
            // Edges are walked from last to first, and each contributes its end point followed by
            // its openings, also taken in reverse.
            for (int i = edges.size() - 1; i >= 0; i--) {
                Wall2 wall = edges.get(i);
                if (lx != wall.end.posX || ly != wall.end.posY) {
                    lx = wall.end.posX;
                    ly = wall.end.posY;
                    targetPath.add(toPoint(lx, ly));
                }
                List<Door> doors = wall.getItemIndex().items();
                if (!doors.isEmpty()) {
                    for (int j = doors.size() - 1; j >= 0; j--) {
                        Door door = doors.get(j);
                        // Only doors typed WINDOW are left out; all other openings notch the path.
                        if (door.getDoorType() == Door.Type.WINDOW) {
                            continue;
                        }
                        Door.Shape ds = door.getGeometry(plan.building, plan);
                        // Openings whose geometry is empty add nothing.
                        if (ds.isEmpty()) {
                            continue;
                        }
                        // Each opening adds its inner start, outer start, outer end and inner end,
                        // in that order, tracing a notch through the wall band.
                        if (lx != ds.inner[0] || ly != ds.inner[1]) {
                            lx = ds.inner[0];
                            ly = ds.inner[1];
                            targetPath.add(toPoint(lx, ly));
                        }
                        if (lx != ds.outer[0] || ly != ds.outer[1]) {
                            lx = ds.outer[0];
                            ly = ds.outer[1];
                            targetPath.add(toPoint(lx, ly));
                        }
                        if (lx != ds.outer[2] || ly != ds.outer[3]) {
                            lx = ds.outer[2];
                            ly = ds.outer[3];
                            targetPath.add(toPoint(lx, ly));
                        }
                        if (lx != ds.inner[2] || ly != ds.inner[3]) {
                            lx = ds.inner[2];
                            ly = ds.inner[3];
                            targetPath.add(toPoint(lx, ly));
                        }
                    }
                }
            }

            // The box is rebuilt from the finished path, so getWallPoints, which refreshes the
            // layer first, reports the path's extent.
            wallPoints.reset();
            final double[] tmp = new double[2];
            for (Point.LongPoint p : targetPath) {
                PolygonUtil.pointToArray(p, tmp);
                wallPoints.includePoint(tmp[0], tmp[1]);
            }
        }
    };
    /**
     * Creates an empty room; edges are added with addEdge, and rebuildCorners must follow.
     */
    public Room(int id, double ox, double oy, int fColor, Level plan) {
        super(id);
        this.furniture = new ObservedList<>(plan != null ? plan.items : null);
        this.floorColor = fColor;
        this.originX = ox;
        this.originY = oy;
        this.plan = plan;
    }

    /** Copy constructor. */
    public Room(Room p, boolean steady, double x, double y, Level targetLevel, IdGenerator generator) {
        // The copy takes a fresh id from the generator and, like the source, uses the source's
        // floor color.
        this(generator.next(), x, y, p.floorColor, targetLevel);
        this.ceilingColor = p.ceilingColor;
        this.balcony = p.balcony;
        this.ceilingCost = p.ceilingCost;
        this.floorCost = p.floorCost;
        this.wallCost = p.wallCost;
        this.lockMove = p.lockMove;
        this.lockRotate = p.lockRotate;
        this.ignoreArea = p.ignoreArea;
        this.note = p.note;
        this.hideCeiling = p.hideCeiling;
        this.loweredCeiling = p.loweredCeiling;
        // bx and by are the smallest start x and the smallest start y over the source edges, taken
        // separately, so they need not belong to one corner. Edges, furniture, walls and markings
        // are copied relative to them.
        double bx = Double.MAX_VALUE;
        double by = Double.MAX_VALUE;
        for (final Wall2 wall : p.edges) {
            if (wall.start.posX < bx) {
                bx = wall.start.posX;
            }
            if (wall.start.posY < by) {
                by = wall.start.posY;
            }
        }
        // Unless steady is set, the copy's origin moves to that minimum point; otherwise the x and
        // y arguments are kept.
        if (!steady) {
            originX = bx;
            originY = by;
        }
        for (final Wall2 wall : p.edges) {
            this.edges.add(new Wall2(wall, bx, by, this, generator));
        }
        // Each item is duplicated into the target level for this room, at its position shifted by
        // -bx, -by.
        for (final com.ml.planik.furniture.Shape item : p.furniture) {
            item.duplicate(targetLevel, this, item.getX() - bx, item.getY() - by, generator);
        }
        for (final Wall w : p.walls) {
            this.walls.add(new Wall(w, this, bx, by, generator));
        }
        for (final StyledLabel text : p.labels) {
            this.labels.add(new StyledLabel(this, text, targetLevel.building, generator));
        }
        // Markings are copied only when the source has a list, so a null list stays null. Each
        // marking is shifted by the source origin minus the minimum point.
        if (p.markings != null) {
            markings = new ArrayList<>(p.markings.size());
            for (final Marking m : p.markings) {
                markings.add(new Marking(m, this, p.originX - bx, p.originY - by, generator));
            }
        }
        // Corners and neighbour links are built from the copied edges before the furniture in
        // this.furniture is attached to the target level.
        rebuildCorners();
        for (final com.ml.planik.furniture.Shape item : this.furniture) {
            item.attachTo(targetLevel, Tool.ToolAction.CLONE_FURNITURE);
        }
    }

    public Room(Map<String, String> a, IdGenerator idGen, Level level) {
        // Missing numbers read as 0. A missing or blank floor color reads as the default.
        this(resolveId(a, idGen), parseDoubleOrZero(a.get("x")), parseDoubleOrZero(a.get("y")),
                parseColor(a.get("floor")), level);
        // Only the text "1" counts as true, which matches collectAttributes writing "1" or an
        // empty string.
        balcony = "1".equals(a.get("balcony"));
        ceilingColor = parseHexOr(a.get("ceil"), 0xffffff);
        ceilingCost = parseDoubleOrZero(a.get("ceilingCost"));
        floorCost = parseDoubleOrZero(a.get("floorCost"));
        wallCost = parseDoubleOrZero(a.get("wallCost"));
        lockMove = "1".equals(a.get("lockMove"));
        lockRotate = "1".equals(a.get("lockRotate"));
        ignoreArea = "1".equals(a.get("ignoreArea"));
        this.note = a.get("note");
        hideCeiling = "1".equals(a.get("hideCeiling"));
        loweredCeiling = parseDoubleOrZero(a.get("loweredCeiling"));

        // A non-blank description becomes a primary label with a transparent frame, placed at lx,
        // ly.
        final String s = a.get("description");
        if (!isBlank(s)) {
            final StyledLabel label = new StyledLabel(this, true, true, true);
            label.setTextOnly(s);
            label.dragTo(parseDoubleOrZero(a.get("lx")), parseDoubleOrZero(a.get("ly")));
            label.setFrameStyle(StyledLabel.FrameStyle.TRANSPARENT);
            label.setPrimary(true);
            labels.add(label);
        }
    }

    /**
     * Text dump of the geometry, appended to outline errors. Corner coordinates come as "x,y,x,y",
     * then "|", then for each edge "dx,dy,offsetX,offsetY@thickness|", and finally
     * "originX,originY".
     */
    private String serialize() {
        final StringBuilder sb = new StringBuilder();
        for (final Corner c : corners) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(formatNumber(c.posX, false));
            sb.append(",");
            sb.append(formatNumber(c.posY, false));
        }
        sb.append("|");
        for (final Wall2 c : edges) {
            sb.append(formatDefault(c.dx));
            sb.append(",");
            sb.append(formatDefault(c.dy));
            sb.append(",");
            sb.append(formatDefault(c.getOffsetX()));
            sb.append(",");
            sb.append(formatDefault(c.getOffsetY()));
            sb.append("@");
            sb.append(formatDefault(c.getThickness()));
            sb.append("|");
        }
        sb.append(formatDefault(originX));
        sb.append(",");
        sb.append(formatDefault(originY));
        return sb.toString();
    }

    /**
     * With f = 1 the unit square is scaled by 400 in fromPolygon, giving a 400 × 400 room.
     */
    public static Room createSquare(double x, double y, Level cx, double h) {
        final double f = 1.0;
        final double[][] corners = { { 0.0, 0.0 }, { f, 0.0 }, { f, f }, { 0.0, f } };
        return fromPolygon(corners, x, y, cx, h);
    }

    /**
     * Coordinates are multiplied by 400, and h is passed to every Wall2.
     */
    public static Room fromPolygon(double[][] corners, double x, double y, Level cx, double h) {
        final int newId = IdGenerator.DEFAULT.next();
        Room r = new Room(newId, x, y, 0xD9D4AD, cx);
        // Edge i runs from corner i to corner i+1, and the last edge wraps back to corner 0.
        for (int i = 0; i < corners.length; i++) {
            double[] c1 = corners[i];
            double[] c2 = corners[i + 1 == corners.length ? 0 : i + 1];
            r.addEdge(new Wall2(r, c1[0] * 400.0, c1[1] * 400.0, c2[0] * 400.0,
                    c2[1] * 400.0, h, IdGenerator.DEFAULT));
        }
        r.rebuildCorners();
        // If the area is zero or negative, a new room with the same id is built whose edges run
        // from corner i to corner i-1, reversing the loop.
        if (r.getFloorArea() <= 0) {
            // Wrong orientation: build the edges in reverse order.
            r = new Room(newId, x, y, 0xD9D4AD, cx);
            for (int i = corners.length - 1; i >= 0; i--) {
                double[] c1 = corners[i];
                double[] c2 = corners[i - 1 < 0 ? corners.length - 1 : i - 1];
                r.addEdge(new Wall2(r, c1[0] * 400.0, c1[1] * 400.0, c2[0] * 400.0,
                        c2[1] * 400.0, h, IdGenerator.DEFAULT));
            }
            r.rebuildCorners();
        }
        return r;
    }

    /**
     * Null or blank text gives the default floor color; anything else is parsed as hex, and
     * Integer.valueOf throws NumberFormatException on invalid digits.
     */
    private static int parseColor(String raw) {
        if (raw == null || "".equals(raw.trim())) {
            return 0xD9D4AD;
        }
        return Integer.valueOf(raw.toUpperCase(), 16);
    }

    /**
     * Area and perimeter stay cached until markDirty calls reset. The level's volume cache is
     * cleared as well.
     */
    public void invalidateMeasures() {
        final Measures m = this.measures;
        m.ceilingCost = m.floorCostValue = m.visibleWallCost = m.hiddenWallCost = -1.0;
        plan.clearVolumeCache();
    }

    public void clearWallsLayer() {
        this.wallsLayer.clear();
    }

    /** Returns the labels. */
    @Override
    public List<StyledLabel> getLabels() {
        return labels;
    }

    /** Returns a copy of the edges which define this room. */
    public Wall2[] getEdges() {
        // Changes to the returned array do not alter edges.
        Wall2[] result = new Wall2[edges.size()];
        edges.toArray(result);
        return result;
    }

    @Override
    public int countItems() {
        return -1;
    }

    /**
     * Hidden edges are collected first and removed afterwards, so edges is not changed while it is
     * being iterated. Corners and caches are then rebuilt.
     */
    public void removeHiddenEdges() {
        List<Wall2> remove = new ArrayList<>();
        for (Wall2 e : this.edges) {
            if (e.isHidden()) {
                remove.add(e);
            }
        }
        edges.removeAll(remove);
        rebuildCorners();
        markDirty();
    }

    /**
     * Builds the outline first if it is stale, so it can throw like buildOutline.
     */
    public BoundingBox getOutlinePoints() {
        buildOutline();
        return outlinePoints;
    }

    /**
     * Refreshes the walls layer first so wallPoints matches the current path.
     */
    public BoundingBox getWallPoints() {
        wallsLayer.refresh();
        return wallPoints;
    }

    /**
     * Largest edge thickness; with no edges the result is -Double.MAX_VALUE.
     */
    public double maxHeight() {
        double result = -Double.MAX_VALUE;
        for (final Wall2 w : this.edges) {
            final double t = w.getThickness();
            if (t > result) {
                result = t;
            }
        }
        return result;
    }

    /** Returns the points surrounding the room. */
    public Paths buildOutline() {
        // Cached until markDirty sets outline back to null.
        if (outline != null) {
            return outline;
        }
        Path points = new Path(corners.size());
        double[] coords = new double[2];
        Wall2 prev = null;
        // Starts at edge 0 and follows getNext; edges must not be empty. The edges.size() + 1
        // steps let the last edge pair with the first, because the first visible step only records
        // prev. A hidden edge uses up a step and leaves prev on the last visible edge.
        Wall2 curr = edges.get(0);
        for (int count = edges.size() + 1; count > 0; count--) {
            if (curr.isHidden()) {
                curr = curr.getNext();
                continue;
            }
            int id = curr.getId();
            if (prev != null) {
                // Parallel neighbours are joined without a miter.
                boolean straight = prev.isParallelTo(curr);
                // Make sure that there is no division by zero.
                double tp = Math.max(0.01, isBalcony() ? 0.01 : prev.getThickness());
                double tc = Math.max(0.01, isBalcony() ? 0.01 : curr.getThickness());
                // The dot product of the two directions is negative when the edges turn back;
                // together with straight it marks a reversal.
                boolean uturn = ((prev.end.posX - prev.start.posX)
                        * (curr.end.posX - curr.start.posX))
                        + ((prev.end.posY - prev.start.posY) * (curr.end.posY - curr.start.posY)) < 0;
                double px = prev.end.posX - prev.start.posX;
                double py = prev.end.posY - prev.start.posY;
                double cx = curr.end.posX - curr.start.posX;
                double cy = curr.end.posY - curr.start.posY;
                // Dividing by length/thickness scales each direction to the wall thickness. For
                // example, an edge (300, 0) with thickness 10 gives tpl 30, then (10, 0), so its
                // offset (py, -px) is (0, -10).
                double tpl = length(px, py) / tp;
                double tcl = length(cx, cy) / tc;
                // Avoid division by almost-zero; a near-zero edge is skipped.
                if (tpl < 0.00000000001 || tcl < 0.00000000001) {
                    // If prev is degenerate it is replaced by curr, so the next join starts from
                    // curr; if only curr is degenerate, prev stays.
                    if (tpl < 0.00000000001) {
                        prev = curr;
                    }
                    curr = curr.getNext();
                    continue;
                }
                px /= tpl;
                py /= tpl;
                cx /= tcl;
                cy /= tcl;
                if (straight) {
                    if (uturn) {
                        // At a reversal, q is curr's unit direction, and d lies pn back from
                        // curr's start, where pn is the thickness of curr's previous edge. Line
                        // d–b is perpendicular to q, and its crossings with both offset lines give
                        // two points that close the end of the wall.
                        double pn = Math.max(0.01, curr.getPrevious().getThickness());
                        double qx = cx / tc;
                        double qy = cy / tc;
                        double dx = curr.start.posX - qx * pn;
                        double dy = curr.start.posY - qy * pn;
                        double bx = dx - qy;
                        double by = dy + qx;
                        segmentIntersection(coords, prev.start.posX + py, prev.start.posY - px,
                                prev.end.posX + py, prev.end.posY - px, dx, dy, bx, by, false, 0);
                        points.add(toPointWithId(coords[0], coords[1], -id));
                        segmentIntersection(coords, dx, dy, bx, by, curr.start.posX + cy,
                                curr.start.posY - cx, curr.end.posX + cy, curr.end.posY - cx, false, 0);
                        points.add(toPointWithId(coords[0], coords[1], id));
                    } else if (tp != tc) {
                        points.add(toPointWithId(prev.end.posX + py, curr.start.posY - px, -id));
                        points.add(toPointWithId(prev.end.posX + cy, curr.start.posY - cx, id));
                    } else {
                        points.add(toPointWithId(prev.end.posX + py, curr.start.posY - px, id));
                    }
                } else {
                    // The miter point is where the two offset lines cross.
                    segmentIntersection(coords,
                            prev.start.posX + py, prev.start.posY - px,
                            prev.end.posX + py, prev.end.posY - px,
                            curr.start.posX + cy, curr.start.posY - cx,
                            curr.end.posX + cy, curr.end.posY - cx, false, 0);
                    boolean equal = tp == tc;
                    // True when prev's end lies to the left of curr's line.
                    boolean outer = isLeftOf(prev.end.posX, prev.end.posY,
                            curr.start.posX, curr.start.posY, curr.end.posX, curr.end.posY);
                    double a = curr.start.getCornerAngle();
                    if (outer && a > 0.51) {
                        // Sharp corner: cut it off at the wall thickness.
                        double t = Math.max(tp, tc);
                        // dx and dy point from the corner to the miter point.
                        double dx = coords[0] - curr.start.posX;
                        double dy = coords[1] - curr.start.posY;
                        // The miter is pulled in to distance t along its own direction. For
                        // example, a miter 50 away with t = 10 gives rx = 5, so (ix, iy) lies 10
                        // from the corner. The perpendicular through that point cuts both offset
                        // lines, giving a two-point bevel.
                        double rx = length(dx, dy) / t;
                        // The internal corner of the wall.
                        double ix = curr.start.posX + dx / rx;
                        double iy = curr.start.posY + dy / rx;
                        segmentIntersection(coords, prev.start.posX + py, prev.start.posY - px,
                                prev.end.posX + py, prev.end.posY - px, ix, iy,
                                ix + dy, iy - dx, false, 0);
                        points.add(toPointWithId(coords[0], coords[1], -id));
                        segmentIntersection(coords, curr.start.posX + cy, curr.start.posY - cx,
                                curr.end.posX + cy, curr.end.posY - cx, ix, iy,
                                ix + dy, iy - dx, false, 0);
                        points.add(toPointWithId(coords[0], coords[1], id));
                    } else if (!equal) {
                        // x0 is the offset end of the thicker edge. One candidate crosses prev's
                        // offset line with curr's normal at its start; the other crosses curr's
                        // offset line with prev's normal at curr's start. A candidate closer to x0
                        // than the miter point replaces it, and selected records which one won.
                        double ix = coords[0];
                        double iy = coords[1];
                        double x0;
                        double y0;
                        if (tp > tc) {
                            x0 = prev.end.posX + py;
                            y0 = prev.end.posY - px;
                        } else {
                            x0 = curr.start.posX + cy;
                            y0 = curr.start.posY - cx;
                        }
                        final double dMax = squaredDistance(x0, y0, ix, iy);
                        final double bias = -0.001;
                        double bestD = dMax;
                        int selected = 0;
                        if (segmentIntersectionPoint(coords, prev.start.posX + py, prev.start.posY - px,
                                prev.end.posX + py, prev.end.posY - px, curr.start.posX, curr.start.posY,
                                curr.start.posX + cy, curr.start.posY - cx, false, true, bias)) {
                            double currD = squaredDistance(x0, y0, coords[0], coords[1]);
                            if (currD < bestD) {
                                ix = coords[0];
                                iy = coords[1];
                                bestD = currD;
                                selected = 1;
                            }
                        }
                        if (segmentIntersectionPoint(coords, curr.start.posX + cy, curr.start.posY - cx,
                                curr.end.posX + cy, curr.end.posY - cx, curr.start.posX, curr.start.posY,
                                curr.start.posX + py, curr.start.posY - px, false, true, bias)) {
                            double currD = squaredDistance(x0, y0, coords[0], coords[1]);
                            if (currD < bestD) {
                                ix = coords[0];
                                iy = coords[1];
                                selected = -1;
                            }
                        }
                        // selected -1 adds prev's offset at curr's start, then the candidate;
                        // selected 1 adds the candidate, then curr's offset start; otherwise only
                        // the miter point is added.
                        if (selected == -1) {
                            points.add(toPointWithId(curr.start.posX + py, curr.start.posY - px, -id));
                            points.add(toPointWithId(ix, iy, id));
                        } else if (selected == 1) {
                            points.add(toPointWithId(ix, iy, -id));
                            points.add(toPointWithId(curr.start.posX + cy, curr.start.posY - cx, id));
                        } else {
                            points.add(toPointWithId(ix, iy, id));
                        }
                    } else {
                        // Equal thickness at a non-sharp corner needs only the miter point.
                        points.add(toPointWithId(coords[0], coords[1], id));
                    }
                }
            }
            prev = curr;
            curr = curr.getNext();
        }
        // Points are cleaned, linked into a cycle and reversed if needed so the orientation is
        // positive. LinkGraph then unions them into one or more rings in outline.
        PolygonUtil.removeOutOfRange(points);
        LinkGraph.linkCyclic(points);
        if (!points.orientation()) {
            points.reverse();
        }
        final LinkGraph graph = new LinkGraph();
        outline = new Paths();
        try {
            graph.insertLinks(points, Clipper.PolyType.SUBJECT);
            graph.unionWith(outline);
        } catch (Exception ex) {
            outline = null;
            throw new IllegalArgumentException(ex.getMessage() + " ### " + serialize());
        }

        // Compute the bounding box.
        outlinePoints.reset();
        // The outline box covers every non-null ring.
        for (Path ring : outline) {
            if (ring != null) {
                for (Point.LongPoint p : ring) {
                    PolygonUtil.pointToArray(p, coords);
                    outlinePoints.includePoint(coords[0], coords[1]);
                }
            }
        }

        return outline;
    }

    @Override
    public double getOffsetX() {
        return originX;
    }

    /** @return the x of the origin the corners and edges are placed from. */
    /** Same as {@link #getOrigin(double[])}. */
    public void getPosition(double[] out) {
        getOrigin(out);
    }

    /** Same as {@link #getPoints()}: the room's furniture. */
    public ObservedList<com.ml.planik.furniture.Shape> getFurniture() {
        return getPoints();
    }

    /** @return the room's markings, made empty on first use. */
    public List<Marking> getMarkings() {
        return collectPieces(true);
    }

    /** Like its edges and walls (see Wall2.isHidden), a room is always shown. */
    public boolean isHidden() {
        return false;
    }

    /** Room markings move with the room. */
    @Override
    public boolean hasOffset() {
        return true;
    }

    public double getOriginX() {
        return originX;
    }

    /** @return the y of the origin the corners and edges are placed from. */
    public double getOriginY() {
        return originY;
    }

    /**
     * Its sign follows the corner order; see Measures.area.
     */
    public double getFloorArea() {
        return measures.area();
    }

    @Override
    public double getOffsetY() {
        return originY;
    }

    public double getFloorCost() {
        return floorCost;
    }

    /**
     * Level height minus lowered ceiling, which Measures uses as the wall height; for example, 250
     * and 20 give 230.
     */
    @Override
    public double getRotation() {
        return plan.getHeight() - loweredCeiling;
    }

    public double getWallCost() {
        return wallCost;
    }

    @Override
    public void refresh() {
        this.furniture.notifyListener();
    }

    @Override
    public double getValueAt(int i) {
        // Edge lengths, matching the width and height that Measures reports for rooms accepted by
        // getDimensionCount.
        return edges.get(i).getLength();
    }

    @Override
    public int getDimensionCount() {
        // Gives 2 only for four corners whose first three getCornerAngle values are near zero. The
        // loop stops after the third, so the fourth corner is not tested; any other corner count
        // or angle gives 0.
        if (corners.size() != 4) {
            return 0;
        }
        int angleSum = 0;
        for (Corner corner : corners) {
            double a = corner.getCornerAngle();
            if (GeometryUtils.isNearZero(a)) {
                ++angleSum;
                if (angleSum == 3) {
                    break;
                }
            } else {
                return 0;
            }
        }
        return 2;
    }

    @Override
    public com.ml.planik.command.Tool getEditTool(Shape targetShape, int position) {
        // position indexes edges. The edge's own tool is returned, with auto adjust turned off
        // when it is a ResizeCommand.
        Wall2[] e = getEdges();
        Wall2 w = e[position];
        com.ml.planik.command.Tool tool = w.getEditTool(w, 0);
        if (tool instanceof ResizeCommand) {
            ((ResizeCommand) tool).setAutoAdjust(false);
        }
        return tool;
    }

    @Override
    public Shape.Renderer createView(final Model model, final Preferences prefs, final int position) {
        // Needs at least two edges, and position must be 0 or 1, since the array holds views of
        // edges 0 and 1 only. render draws nothing.
        return new Shape.Renderer() {
            Shape.Renderer[] renderers = new Shape.Renderer[] { edges.get(0).createView(model, prefs, 0),
                    edges.get(1).createView(model, prefs, 0) };
            @Override
            public void update(double zoom, Model model, Level level) {
                renderers[position].update(zoom, model, level);
            }
            @Override
            public void render(Level level) {
            }
            @Override
            public OpeningView getOverlay() {
                return renderers[position].getOverlay();
            }
        };
    }

    /** Returns the bounding box for the elements of this room. */
    @Override
    public BoundingBox getBounds(Model model, Level level) {
        // model and level are not used; the box comes from the corners.
        if (!floorPointsDirty) {
            return floorPoints;
        }
        floorPointsDirty = false;
        floorPoints.reset();
        for (Corner point : corners) {
            floorPoints.includePoint(point.posX, point.posY);
        }
        return floorPoints;
    }

    public com.ml.planik.view.dxf.Renderer getPathView(Canvas2 canvas) {
        // Created once. If it matches the canvas it is returned as it is; otherwise the outline is
        // drawn into it, which can throw like buildOutline.
        if (pathView == null) {
            pathView = new com.ml.planik.view.dxf.Renderer(canvas, 0, false, Canvas2.DrawLayer.WALLS);
        }
        if (pathView.matches(canvas)) {
            return pathView;
        }
        PolygonUtil.drawPaths(pathView, buildOutline());
        return pathView;
    }

    @Override
    public List<Overlay> listHandles(Model model, final Level level, double previewScale) {
        // Visible, unlocked edges get a marker, plus their own handle when it has snap targets.
        // Corners that are not dangling get markers.
        final List<Overlay> items = new ArrayList<>();
        for (final Wall2 edge : edges) {
            if (!edge.isHidden() && !edge.isLocked()) {
                if (edge.handle.hasSnapTargets()) {
                    items.add(edge.handle);
                }
                items.add(new MarkerOverlay(edge));
            }
        }
        for (final Corner corner : corners) {
            if (!corner.isDangling()) {
                items.add(new MarkerOverlay(corner));
            }
        }
        // Unless rotation is locked, a marker runs from a free spot found by findPlacement to the
        // centre of the bounds.
        if (!isRotationLocked()) {
            final BoundingBox bounds = getBounds(model, level);
            double[] center = findPlacement(GeometryUtils.scaledPadding(previewScale));
            items.add(new MarkerOverlay(center[0], center[1], bounds.getCenterX(), bounds
                    .getCenterY()));
        }
        return items;
    }

    public void setLoweredCeiling(double loweredCeiling) {
        // Measures are cleared only when the value actually changes.
        final boolean differs = this.loweredCeiling != loweredCeiling;
        this.loweredCeiling = loweredCeiling;
        if (differs) {
            invalidateMeasures();
        }
    }

    @Override
    public void dragTo(double x, double y) {
        // markDirty runs before the corners update, so bounds and outline are rebuilt lazily from
        // the new positions. Edges, walls and furniture are reset, and edge snapping is turned
        // off.
        this.originX = x;
        this.originY = y;
        markDirty();
        for (final Corner c : corners) {
            c.updatePosition();
        }
        resetAll(edges);
        resetAll(walls);
        resetAll(furniture);
        for (final Wall2 w : edges) {
            w.handle.setSnapping(false);
        }
    }

    @Override
    public void put(int position, int color) {
        setColor(position, color);
    }

    public void setColor(int position, int color) {
        // Position 0 is the floor; any other position is the ceiling.
        if (position == 0) {
            this.floorColor = color;
        } else {
            this.ceilingColor = color;
        }
    }

    @Override
    public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList executor) {
        // Records the corners as x, y pairs in loop order.
        for (Corner c : corners) {
            executor.add(c.posX);
            executor.add(c.posY);
        }
    }

    public void addWall(final Wall wall) {
        // Marks only the level dirty, not the room's own caches.
        this.walls.add(wall);
        plan.markDirty();
    }

    @Override
    public void addPoint(final com.ml.planik.furniture.Shape shape) {
        this.furniture.add(shape);
        // com.ml.planik.furniture.Shape changes can block the current placement direction, so the next findPlacement
        // searches again.
        rotationIndex = -1;
    }

    public void addEdge(Wall2 newEdge) {
        // Corners are not rebuilt here; rebuildCorners must be called after the last edge is
        // added.
        edges.add(newEdge);
    }

    @Override
    public void attachTo(Level targetLevel, Tool.ToolAction origin) {
    }

    public void hashString(final String note) {
        // Stores the text as the note that collectAttributes writes out.
        this.note = note;
    }

    @Override
    public void onPointer(Void pointerId, double x, double y) {
        dragTo(x, y);
    }

    @Override
    public void setPieces(List<Marking> marks, boolean labelOnly) {
        this.markings = marks;
    }

    @Override
    public void collectAttributes(Map<String, String> attributes) {
        // Default colors are omitted, and booleans are written as "1" or "", which the map
        // constructor reads back.
        attributes.put("name", "room");
        attributes.put("x", formatDefault(originX));
        attributes.put("y", formatDefault(originY));
        if ((floorColor & 0xFFFFFF) != 0xD9D4AD) {
            attributes.put("floor", toHex(floorColor));
        }
        if ((ceilingColor & 0xFFFFFF) != 0xFFFFFF) {
            attributes.put("ceil", toHex(ceilingColor));
        }
        attributes.put("ceilingCost", formatDefault(ceilingCost));
        attributes.put("floorCost", formatDefault(floorCost));
        attributes.put("wallCost", formatDefault(wallCost));
        attributes.put("balcony", balcony ? "1" : "");
        attributes.put("lockMove", lockMove ? "1" : "");
        attributes.put("lockRotate", lockRotate ? "1" : "");
        attributes.put("ignoreArea", ignoreArea ? "1" : "");
        attributes.put("note", note);
        attributes.put("hideCeiling", hideCeiling ? "1" : "");
        attributes.put("loweredCeiling", formatDefault(loweredCeiling));
    }

    @Override
    public void setMoveLocked(boolean move) {
        this.lockMove = move;
    }

    @Override
    public void getOrigin(double[] out) {
        // The origin here is the centre of the corner bounds, not originX and originY.
        final BoundingBox bb = getBounds(null, null);
        out[0] = bb.getCenterX();
        out[1] = bb.getCenterY();
    }

    @Override
    public boolean isMergeableWith(Tool other) {
        return false;
    }

    @Override
    public Dimension[] getSelectedItems(Model model, Level level) {
        return null;
    }

    @Override
    public Shape.LockState getState(int position) {
        // Each position takes the lock state of the edge with that index.
        return this.edges.get(position).getState(0);
    }

    @Override
    public HitResult getHitResult() {
        return HitResult.forRoom(this);
    }

    @Override
    public void removePoint(com.ml.planik.furniture.Shape shape) {
        this.furniture.remove(shape);
        rotationIndex = -1;
    }

    @Override
    public void collectChildren(Map<String, Collection<? extends XmlElement>> listMap) {
        listMap.put("edges", edges);
        listMap.put("furniture", furniture);
        listMap.put("walls", walls);
        listMap.put("labels", labels);
        // Markings are listed only once the list exists.
        if (markings != null) {
            listMap.put("markings", markings);
        }
    }

    public void setSelectable(boolean b) {
    }

    public boolean containsPoint(double x, double y) {
        // The cheap bounds test runs first, then the polygon test on the corners.
        return getBounds(null, null).containsXY(x, y) && isInside(x, y);
    }

    /**
     * Direction index of the last placement found, or -1 when a new scan is needed. addPoint,
     * removePoint, clearPoints and markDirty reset it.
     */
    private int rotationIndex = -1;
    /**
     * Shared by every call to findPlacement and returned by it, so callers that keep the point
     * must copy it.
     */
    private final double[] tmpOffset = new double[2];
    /** Returns a free spot inside the room around the centre of its bounds. */
    public double[] findPlacement(double padding) {
        // Scan for an empty spot around the centre.
        final BoundingBox bb = getBounds(null, null);
        tmpOffset[0] = 0.0;
        // The start offset lies along +y at a quarter of the larger side; bounds of 800 × 400 give
        // (0, 200).
        tmpOffset[1] = Math.max(bb.getWidth(), bb.getHeight()) * 0.25;
        int index = rotationIndex;
        if (index < 0) {
            final double a45 = Math.PI / 4.0;
            rotationIndex = 0;
            // Up to eight directions are tried at 45° steps. A spot must miss every label, keep
            // padding from every furniture item and lie inside the corners. If all fail,
            // rotationIndex ends at 8 and the last tested offset is used.
            round: while (rotationIndex < 8) {
                // The offset is rotated in place, so each further step turns it by another 45 degrees.
                rotateAround(tmpOffset, 0, 0, rotationIndex == 0 ? 0.0 : a45);
                final double testX = bb.getCenterX() + tmpOffset[0];
                final double testY = bb.getCenterY() + tmpOffset[1];
                for (final StyledLabel text : labels) {
                    if (text.hitTest(testX, testY, 0.0)) {
                        rotationIndex += 1;
                        continue round;
                    }
                }
                for (final com.ml.planik.furniture.Shape shape : furniture) {
                    if (shape.isNear(testX, testY, padding) ) {
                        rotationIndex += 1;
                        continue round;
                    }
                }
                if (!isInside(testX, testY)) {
                    // Avoid spots outside.
                    rotationIndex += 1;
                    continue round;
                }
                break;
            }
        } else {
            // A cached index is applied as one rotation of index × 45° from the start offset.
            final double a45 = index * Math.PI / 4.0;
            rotateAround(tmpOffset, 0, 0, a45);
        }
        // Turns the offset into an absolute point.
        tmpOffset[0] += bb.getCenterX();
        tmpOffset[1] += bb.getCenterY();
        return tmpOffset;
    }

    @Override
    public void unlockLabels() {
        for (StyledLabel l : labels) {
            l.setLocked(false);
        }
    }

    public void setFloorCost(double floorCost) {
        this.floorCost = floorCost;
    }

    public double getCeilingCost() {
        return ceilingCost;
    }

    public void setCeilingCost(double ceilingCost) {
        this.ceilingCost = ceilingCost;
    }

    @Override
    public void setRotationLocked(boolean rot) {
        this.lockRotate = rot;
    }

    public boolean isInside(double x, double y) {
        // Tests against the corner polygon, not the thicker wall outline.
        return isInsidePolygon(corners, PointSource.PointConverter.CORNER, x, y);
    }

    @Override
    public boolean allowsZero(int position) {
        return false;
    }

    @Override
    public int get(int position) {
        return getColor(position);
    }

    public int getColor(int position) {
        return position == 0 ? this.floorColor : this.ceilingColor;
    }

    /**
     * Null until collectPieces(true), setPieces or the copy constructor creates it.
     */
    private List<Marking> markings;

    @Override
    public List<Marking> collectPieces(boolean build) {
        // Only a request with build set creates the list; otherwise null can be returned.
        if (build && markings == null) {
            markings = new ArrayList<>();
        }
        return markings;
    }

    /** Drops the cached geometry and measures of this room. */
    @Override
    public void markDirty() {
        // Besides the room's caches, the level is marked dirty, the markings are reset, and the
        // walls layer is cleared so its path is rebuilt.
        super.markDirty();
        plan.markDirty();
        outline = null;
        floorPointsDirty = true;
        rotationIndex = -1;
        measures.reset();
        if (ceilingView != null) {
            ceilingView.reset();
        }
        if (pathView != null) {
            pathView.reset();
        }
        if (markings != null) {
            resetAll(markings);
        }
        wallsLayer.clear();
    }

    public void setWallCost(double parseDouble) {
        wallCost = parseDouble;
    }

    @Override
    public OpeningView[] getPanels() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public ColorPalette getHandle(int position) {
        return ColorPalette.FULL_PALETTE;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    public void setIgnoreArea(boolean ignoreArea) {
        // The level's area is cleared only when the flag actually changes.
        final boolean differs = this.ignoreArea != ignoreArea;
        this.ignoreArea = ignoreArea;
        if (differs) {
            plan.clearArea();
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    /** Recomputes corners from the edges. */
    public void rebuildCorners() {
        // Corner i is built from edge i and the next edge, with wrap-around.
        corners.clear();
        for (int i = 0; i < edges.size(); i = i + 1) {
            Wall2 previous = edges.get(i - 1 < 0 ? edges.size() - 1 : i - 1);
            Wall2 next = edges.get(i + 1 == edges.size() ? 0 : i + 1);
            final Wall2 wall = edges.get(i);
            corners.add(new Corner(this, wall, next));
            wall.setNeighbours(previous, next);
            wall.updateMarkings();
        }
        // previous starts at the last index and afterwards is set to the old i. With four corners,
        // corner 0 links to 3 and 1, corner 1 to 0 and 2, and corner 3 to 2 and 0.
        int previous = corners.size() - 1;
        int next = 1;
        for (int i = 0; i < corners.size(); i = i + 1, previous = i - 1) {
            if (next == corners.size()) {
                next = 0;
            }
            corners.get(i).setNeighbors(corners.get(previous), corners.get(next));
            next += 1;
        }
        // Runs after all neighbour links exist, so each edge can reset its origin and outline
        // corners.
        for (Wall2 w : edges) {
            w.resetOrigin();
            w.outline.updateCorners(w);
        }
        for (Wall w : walls) {
            w.updateMarkings();
        }
    }

    public boolean hasLabelFlag() {
        for (StyledLabel l : labels) {
            if (l.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public void setHideCeiling(boolean hideCeiling) {
        this.hideCeiling = hideCeiling;
    }

    public void setBalcony(boolean balcony) {
        this.balcony = balcony;
        markDirty();
    }

    @Override
    public Model.Unit getDimensionUnit(int position) {
        return null;
    }

    public Path buildWallPath(boolean includeStraight) {
        // count drops only when a join is added, so the walk goes back to edge 0 and ends with its
        // start point. At least one visible edge is needed. Hidden edges are passed over, and prev
        // stays on the last visible edge.
        Path points = new Path(corners.size());
        Wall2 prev = null;
        Wall2 curr = edges.get(0);
        int count = edges.size();
        while (count > 0) {
            if (curr.isHidden()) {
                curr = curr.getNext();
                continue;
            }
            if (prev != null) {
                Point.LongPoint result = toPoint(curr.start.posX, curr.start.posY);
                // The point is tagged with the ids of the two edges that meet there.
                LinkGraph.setScaledPosition(result, prev.getId(), curr.getId());
                // Joins between parallel edges are dropped unless includeStraight is set.
                if (includeStraight || !prev.isParallelTo(curr)) {
                    points.add(result);
                }
                count--;
            }
            prev = curr;
            curr = curr.getNext();
        }
        return points;
    }

    public Level getPlan() {
        return this.plan;
    }

    @Override
    public boolean isSolved() {
        return true;
    }


    @Override
    public ItemGroup.Measures getMeasures() {
        // The same Measures object also serves as the style.
        return measures;
    }

    @Override
    public ObservedList<com.ml.planik.furniture.Shape> getPoints() {
        return furniture;
    }

    @Override
    public boolean isMoveLocked() {
        return lockMove;
    }

    @Override
    public boolean isRotationLocked() {
        return lockRotate;
    }

    /** A room is sized through its corners and edges, so it has no size lock of its own. */
    @Override
    public void setSizeLocked(boolean locked) {
    }

    @Override
    public boolean isSizeLocked() {
        return false;
    }

    @Override
    public ItemGroup.Style getStyle() {
        return measures;
    }

    public boolean isIgnoreArea() {
        return ignoreArea;
    }

    public boolean isGrouped() {
        return false;
    }

    public String getNote() {
        return note;
    }

    @Override
    public void clearPoints() {
        // Only clears the cached placement direction.
        rotationIndex = -1;
    }

    @Override
    public HitResult getStyle2() {
        return HitResult.forRoom(this);
    }

    public boolean isHideCeiling() {
        return hideCeiling;
    }

    public double getLoweredCeiling() {
        return loweredCeiling;
    }

    public boolean isBalcony() {
        return balcony;
    }
}
