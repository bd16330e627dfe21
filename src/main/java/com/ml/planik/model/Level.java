/*
 * Holds one floor of a building model: its rooms, furniture, labels, dimensions and optional
 * markings, plus height, ceiling thickness, vertical offset and two fill colours, and reads and
 * writes them as XML attributes and child collections. Derived figures are computed lazily and
 * cached, and markDirty drops all of them. Those figures are net area, perimeter, the wall-area
 * sum returned as volume, and the gross outline. The nested Outline combines room, wall, door and
 * background paths into one Clipper path set that is serialized, bounded and drawn.
 * FurnitureHolder and LabelHolder adapt the level's shapes and labels to drawing interfaces.
 * computeBounds gathers the outline, wall dimension items, grid dimensions, drawn labels, door
 * geometry and scene items into one reused bounding box.
 */
package com.ml.planik.model;

import static com.ml.planik.GeometryUtils.formatDefault;
import static com.ml.planik.GeometryUtils.intToString;
import static com.ml.planik.GeometryUtils.parseDoubleOrZero;
import static com.ml.planik.GeometryUtils.parseHexOr;
import static com.ml.planik.GeometryUtils.parseIntOrZero;
import static com.ml.planik.GeometryUtils.toHex;

import com.ml.planik.Filter;
import com.ml.planik.ItemCollection;
import com.ml.planik.NestedIterable;
import com.ml.planik.ObservedList;
import com.ml.planik.PolygonUtil;
import com.ml.planik.SceneItems;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.IdentityScale;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.PlanDrawer;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.dxf.Renderer;
import com.ml.planik.view.filter.HitResult;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A level is a collection of rooms.
 */
public final class Level extends XmlElement implements Boundable, IntMap, Labelled {

    /**
     * Orders levels by ascending index using comparisons rather than subtraction, so a copy
     * holding Integer.MAX_VALUE still sorts last without overflow.
     */
    static final Comparator<Level> BY_INDEX = new Comparator<Level>() {

        @Override
        public int compare(Level o1, Level o2) {
            return o1.index < o2.index ? -1 : (o1.index == o2.index ? 0 : 1);
        }
    };

    /**
     * Height and ceiling thickness default to 250 and 10; the map constructor restores these same
     * values when the parsed value is 0 or missing, while yOffset may stay 0.
     */
    private double height = 250;
    private double ceilingThickness = 10;
    private double yOffset = 0;

    /**
     * Public and mutable; adding to it directly skips addRoom's markDirty and listener
     * registration, so cached totals and the outline keep their old values.
     */
    public final List<Room> rooms = new ArrayList<Room>();
    public final List<Dimension> dimensions = new ArrayList<Dimension>();
    private final BoundingBox levelView = new BoundingBox();

    public Model.Unit viewport;

    /**
     * Null until markings are requested with createIfMissing or set through setPieces;
     * collectChildren and the copy constructor skip it while null.
     */
    public List<Marking> markings;

    /**
     * CURRENT or PREV, or null when the level is neither; the map constructor and
     * setCurrent(false) both produce null.
     */
    private Stage stage = Stage.CURRENT;

    private int index;

    private String title;

    /**
     * Top and bottom fill colours, exposed as IntMap slot 0 and any other slot; the default
     * 0xFF851C is left out of saved attributes and restored by parseHexOr on load.
     */
    private int topColor = 0xFF851C;
    private int bottomColor = 0xFF851C;
    public int revision = 0;

    public final DimensionLines walls = new DimensionLines(this);
    public final FormulaEvaluator openings = new FormulaEvaluator(this);

    /**
     * Cached totals where -1 means not computed; the getters refill them and markDirty resets all
     * three. A real total of 0 is stored as 0 and therefore stays cached.
     */
    private double cachedArea = -1;
    private double cachedPerimeter = -1;
    private double cachedVolume = -1;

    /**
     * Last known gross area, either read with the ol attribute or computed through getGrossArea;
     * collectAttributes always writes it back as the gross attribute.
     */
    private double gross;

    /**
     * Built lazily by getOutline and dropped by markDirty and clearOutline, so it reflects the
     * rooms as they were when it was built.
     */
    private Outline outline;

    public final Set<ModelListener> selection = new HashSet<ModelListener>();
    public final SceneItems items;
    public final FurnitureHolder furniture;
    public final LabelHolder labels;
    public final Model building;
    /**
     * Doors ordered by getTop(); Outline clips every door geometry held here out of the room area.
     */
    public final ItemCollection<Door> sortedPoints;

    /**
     * Walks every edge and then every wall of each room in order and returns without further
     * action at the first one the filter matches.
     */
    private final Filter.Listener<PlanPart> wallObserver = new Filter.Listener<PlanPart>() {

        @Override
        public void accept(Filter<PlanPart> restrictor) {
            for (Room room : rooms) {
                for (Wall2 edge : room.edges) {
                    if (restrictor.matches(edge)) {
                        return;
                    }
                }
                for (Wall wall : room.walls) {
                    if (restrictor.matches(wall)) {
                        return;
                    }
                }
            }
        }
    };

    /**
     * Exposes the edges of all rooms as one nested iteration; each nestedCollections call starts a
     * fresh cursor over the live rooms list.
     */
    private final NestedIterable<Wall2> roomWalls = new NestedIterable<Wall2>() {

        @Override
        public com.ml.planik.NestedIterable.ReadOnlyIterator<Collection<Wall2>> nestedCollections() {
            return new ReadOnlyIterator<Collection<Wall2>>() {

                int index = 0;

                private Collection<Wall2> nextEdges() {
                    return rooms.get(index++).edges;
                }

                @Override
                public boolean hasNext() {
                    // Equivalent to index < rooms.size(); with no rooms the bound is -1 so
                    // iteration ends at once. Calling next past the end lets rooms.get throw
                    // IndexOutOfBoundsException.
                    return index <= rooms.size() - 1;
                }

                @Override
                public Collection<Wall2> next() {
                    return nextEdges();
                }

            };
        }
    };

    /**
     * Like wallObserver but tests the doors in each edge's and wall's item index; addRoom and
     * removeRoom register it through addResetListener.
     */
    public final Filter.Listener<Door> itemObserver = new Filter.Listener<Door>() {

        @Override
        public void accept(Filter<Door> restrictor) {
            for (Room room : rooms) {
                for (Wall2 edge : room.edges) {
                    for (Door door : edge.getItemIndex().items()) {
                        if (restrictor.matches(door)) {
                            return;
                        }
                    }
                }
                for (Wall wall : room.walls) {
                    for (Door door : wall.getItemIndex().items()) {
                        if (restrictor.matches(door)) {
                            return;
                        }
                    }
                }
            }
        }
    };

    public static enum Stage {
        CURRENT,
        PREV,
    }

    /**
     * Creates an empty level whose id comes from IdGenerator.DEFAULT.
     */
    public Level(int index, String title, Model model) {
        this(model, IdGenerator.DEFAULT.next());
        this.index = index;
        this.title = title;
    }

    /**
     * Base for all public constructors. items must exist before FurnitureHolder is built, because
     * its constructor hands ownerLevel.items to its ObservedList.
     */
    private Level(Model model, int id) {
        super(id);
        this.building = model;
        items = new SceneItems();
        sortedPoints = new ItemCollection<Door>(new Comparator<Door>() {

            @Override
            public int compare(Door door0, Door door1) {
                return Double.compare(door0.getTop(), door1.getTop());
            }

        });
        furniture = new FurnitureHolder(this);
        labels = new LabelHolder();
    }

    /**
     * Creates a deep copying clone of another level.
     */
    public Level(Level level, String title, IdGenerator idGenerator) {
        // The copy takes Integer.MAX_VALUE as index, so BY_INDEX sorts it after every other level
        // until setIndex is called; its stage stays at the field default CURRENT.
        this(level.building, idGenerator.next());
        this.index = Integer.MAX_VALUE;
        this.title = title;
        height = level.height;
        ceilingThickness = level.ceilingThickness;
        yOffset = level.yOffset;
        topColor = level.topColor;
        bottomColor = level.bottomColor;

        // Rooms are copied at a zero offset and each goes through addRoom, so caches are cleared
        // and itemObserver is registered once per room.
        for (Room room : level.rooms) {
            this.addRoom(new Room(room, false, 0, 0, this, idGenerator));
        }
        // duplicate receives this level's furniture holder; the returned copy is kept only when
        // the source item was the background, so the new background points at the duplicate, not
        // the original image.
        for (Shape item : level.furniture.items) {
            Shape copy = item.duplicate(this, furniture, item.getLocalX(), item.getLocalY(), idGenerator);
            if (item == level.items.background) {
                items.background = (ImageSymbol) copy;
            }
        }
        for (StyledLabel label : level.labels.labels) {
            labels.labels.add(new StyledLabel(labels, label, building, idGenerator));
        }
        for (Dimension dimension : level.dimensions) {
            this.dimensions.add(new Dimension(dimension, this, IdentityScale.INSTANCE, idGenerator));
        }
        // Markings are copied only when the source has a list, so a null list stays null.
        if (level.markings != null) {
            markings = new ArrayList<Marking>(level.markings.size());
            for (Marking marking : level.markings) {
                markings.add(new Marking(marking, this, 0, 0, idGenerator));
            }
        }
    }

    public Level(Map<String, String> args, Model model, IdGenerator idGenerator) {
        // Attribute names mirror collectAttributes. Missing numbers parse to 0; for example a
        // missing height gives 0, which is then replaced by 250.
        this(model, resolveId(args, idGenerator));
        title = args.get("title");
        this.index = parseIntOrZero(args.get("index"));
        // Any value but "1" leaves stage null, never PREV.
        stage = "1".equals(args.get("selected")) ? Stage.CURRENT : null;
        final double newHeight = parseDoubleOrZero(args.get("height"));
        this.height = newHeight == 0 ? 250 : newHeight;
        final double newCeilingThickness = parseDoubleOrZero(args.get("ceilingThickness"));
        this.ceilingThickness = newCeilingThickness == 0 ? 10 : newCeilingThickness;
        this.yOffset = parseDoubleOrZero(args.get("yoffset"));
        final String geometry = args.get("ol");
        // With ol present the stored outline and its gross are taken as-is, so getGrossArea
        // returns that gross while it is positive instead of recomputing.
        if (geometry != null) {
            outline = new Outline(geometry, parseDoubleOrZero(args.get("gross")), this);
        }
        topColor = parseHexOr(args.get("tfc"), 0xFF851C);
        bottomColor = parseHexOr(args.get("bfc"), 0xFF851C);
    }

    void selectPrevious() {
        stage = Stage.PREV;
    }

    boolean setCurrent(boolean current) {
        stage = current ? Stage.CURRENT : null;
        return current;
    }

    /**
     * Slot 0 is the top colour; every other index, negative ones included, writes the bottom
     * colour.
     */
    @Override
    public void put(int index, int color) {
        if (index == 0) {
            this.topColor = color;
        } else {
            bottomColor = color;
        }
    }

    @Override
    public int get(int index) {
        return index == 0 ? topColor : bottomColor;
    }

    /** Same as {@link #get(int)}: slot 0 the top colour, else the bottom colour. */
    public int getColor(int index) {
        return get(index);
    }

    /**
     * A previous level counts only when allLevels is true; a level with null stage is never
     * active.
     */
    public boolean isActive(boolean allLevels) {
        return isCurrent() || (isPrevious() && allLevels);
    }

    public boolean isCurrent() {
        return stage == Stage.CURRENT;
    }

    public boolean isPrevious() {
        return stage == Stage.PREV;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setYOffset(double bottomPosition) {
        this.yOffset = bottomPosition;
    }

    public double getCeilingThickness() {
        return this.ceilingThickness;
    }

    public double getYOffset() {
        return yOffset;
    }

    /**
     * Starts from this level's yOffset and adds height plus ceiling thickness of each level listed
     * before it. Example: yOffset 0 and two earlier levels of 250 + 10 each give 520. A level
     * absent from the list yields 0.
     */
    public double getElevation() {
        double elevation = yOffset;
        for (Level level : building.getLevels()) {
            if (level == this) {
                return elevation;
            }
            elevation += level.getHeight() + level.getCeilingThickness();
        }
        return 0;
    }

    /**
     * Recomputes only while an outline exists; after markDirty or clearOutline the last stored
     * gross comes back. A freshly built Outline starts with gross 0, which forces computeGross to
     * run its union.
     */
    public double getGrossArea() {
        if (this.outline != null) {
            gross = this.outline.computeGross(this);
        }
        return gross;
    }

    public void clearOutline() {
        this.outline = null;
    }

    public void clearArea() {
        this.cachedArea = -1;
    }

    /**
     * Sums the floor area of rooms that are neither balconies nor set to ignore area; the sum
     * stays until clearArea or markDirty.
     */
    public double getArea() {
        if (cachedArea < 0) {
            cachedArea = 0;
            for (Room room : rooms) {
                if (!room.isBalcony() && !room.isIgnoreArea()) {
                    cachedArea += room.getFloorArea();
                }
            }
        }
        return cachedArea;
    }

    public int getRoomCount() {
        return rooms.size();
    }

    /**
     * Only balconies are left out; rooms that ignore area still count here, unlike in getArea.
     */
    public double getPerimeter() {
        if (cachedPerimeter < 0) {
            cachedPerimeter = 0;
            for (Room room : rooms) {
                if (!room.isBalcony()) {
                    cachedPerimeter += room.getMeasures().perimeter();
                }
            }
        }
        return cachedPerimeter;
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public void setLabel(String label) {
        // The title is stored through hashString, which only assigns it.
        hashString(label);
    }

    public void hashString(String label) {
        this.title = label;
    }

    /**
     * Besides the base dirty flag, drops the outline and wall dimension items and resets all three
     * caches, so each next getter call rebuilds from the current rooms. clearArea and
     * clearVolumeCache each reset one cache only.
     */
    @Override
    public void markDirty() {
        super.markDirty();
        this.outline = null;
        walls.clearItems();
        cachedVolume = -1;
        cachedPerimeter = -1;
        cachedArea = -1;
    }

    public void clearVolumeCache() {
        this.cachedVolume = -1;
    }

    /**
     * Adds each non-balcony room's wallArea from its measures; cached until clearVolumeCache or
     * markDirty.
     */
    public double getVolume() {
        if (cachedVolume < 0) {
            cachedVolume = 0;
            for (Room room : rooms) {
                if (!room.isBalcony()) {
                    cachedVolume += room.getMeasures().wallArea();
                }
            }
        }
        return cachedVolume;
    }

    /**
     * Returns null, not an empty box, when there are no rooms. Balconies contribute the bounds
     * they report for this level; other rooms contribute their outline points.
     */
    public BoundingBox getRoomViews() {
        if (rooms.isEmpty()) {
            return null;
        }
        final BoundingBox target = new BoundingBox();
        for (Room room : rooms) {
            target.includeBox(room.isBalcony() ? room.getBounds(building, this) : room.getOutlinePoints());
        }
        return target;
    }

    @Override
    public boolean isSolved() {
        return true;
    }

    /** Level markings are kept in plan coordinates. */
    @Override
    public boolean hasOffset() {
        return false;
    }

    public Iterable<Wall2> iterateWalls() {
        return roomWalls;
    }

    public Filter.Listener<PlanPart> getWallObserver() {
        return wallObserver;
    }

    @Override
    public double getOffsetX() {
        return 0;
    }

    @Override
    public double getOffsetY() {
        return 0;
    }

    @Override
    public List<Marking> collectPieces(boolean createIfMissing) {
        // The list is created on demand only when asked; otherwise null comes back while none
        // exists.
        if (createIfMissing && markings == null) {
            markings = new ArrayList<Marking>();
        }
        return markings;
    }

    @Override
    public void setPieces(List<Marking> pieces, boolean persistent) {
        this.markings = pieces;
    }

    /**
     * getOutline runs here, so saving builds the outline if needed; ol is skipped when its area is
     * null.
     */
    @Override
    public void collectAttributes(Map<String, String> args) {
        args.put("name", "level");
        args.put("title", title);
        args.put("index", intToString(index));
        args.put("selected", stage == Stage.CURRENT ? "1" : "");
        args.put("height", formatDefault(height));
        args.put("ceilingThickness", formatDefault(ceilingThickness));
        args.put("yoffset", formatDefault(yOffset));
        String geometry = getOutline().serialize();
        if (geometry != null) {
            args.put("ol", geometry);
        }
        args.put("gross", formatDefault(gross));
        if (topColor != 0xFF851C) {
            args.put("tfc", toHex(topColor));
        }
        if (bottomColor != 0xFF851C) {
            args.put("bfc", toHex(bottomColor));
        }
    }

    @Override
    public void collectChildren(Map<String, Collection<? extends XmlElement>> args) {
        args.put("rooms", rooms);
        args.put("furniture", furniture.items);
        args.put("labels", labels.labels);
        args.put("dims", dimensions);
        // Markings are written only when the list exists.
        if (markings != null) {
            args.put("markings", markings);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCeilingThickness(double ceilingThickness) {
        this.ceilingThickness = ceilingThickness;
    }

    /**
     * Null rooms are ignored. Each call passes itemObserver to addResetListener and then
     * markDirty, which clears outline and totals.
     */
    public void addRoom(Room room) {
        if (room == null) {
            return;
        }
        rooms.add(room);
        addResetListener(this.itemObserver);
        markDirty();
    }

    public void removeRoom(Room room) {
        // Shapes are told of deletion while still in the room, then kept in a copied set because
        // room.furniture is emptied. They are reattached to the level only after the edges and
        // walls have cleared their items and left the selection.
        for (Shape shape : room.furniture) {
            shape.onChanged(this, Tool.ToolAction.DELETE_FURNITURE);
        }
        final Set<Shape> furniture2 = new HashSet<Shape>(room.furniture);
        room.furniture.removeAll(furniture2);
        for (Wall2 edge : room.edges) {
            edge.getItemIndex().clear();
            selection.remove(edge);
        }
        for (Wall wall : room.walls) {
            wall.getItemIndex().clear();
            selection.remove(wall);
        }
        for (Shape shape : furniture2) {
            shape.attachTo(this, Tool.ToolAction.DELETE_FURNITURE);
        }
        rooms.remove(room);
        addResetListener(itemObserver);
        openings.markDirty();
        markDirty();
        // The removed room serves as the view factory, so dimensions refresh against its bounds
        // with no changed anchor.
        drawDimensions(room, Dimension.Anchor.NONE);
    }

    /**
     * Gets bounds from the factory once, then refreshes the level's dimensions and, when the
     * building's list is non-null, its furniture dimensions; this overload matches one anchor, the
     * next one any anchor of a collection.
     */
    public void drawDimensions(ViewFactory factory, Dimension.Anchor changedAnchor) {
        final BoundingBox viewer = factory.getBounds(building, this);
        for (Dimension dimension : dimensions) {
            dimension.refreshOn(viewer, changedAnchor);
        }
        if (building.getFurnitureItems() != null) {
            for (Dimension furnitureItem : building.getFurnitureItems()) {
                furnitureItem.refreshOn(viewer, changedAnchor);
            }
        }
    }

    public void drawDimensions(ViewFactory factory, Collection<? extends Dimension.Anchor> changedAnchor) {
        final BoundingBox viewer = factory.getBounds(building, this);
        for (Dimension dimension : dimensions) {
            dimension.refreshOnAny(viewer, changedAnchor);
        }
        if (building.getFurnitureItems() != null) {
            for (Dimension furnitureItem : building.getFurnitureItems()) {
                furnitureItem.refreshOnAny(viewer, changedAnchor);
            }
        }
    }

    /**
     * Holds the plan outline as Clipper integer paths in area, either computed from the level or
     * parsed from the ol attribute, with a gross area, a cached bounding box and a lazily built
     * renderer.
     */
    public static final class Outline {

        public Paths shape;

        private Renderer view;

        private final Level level;

        private BoundingBox viewCache;

        private Paths area;

        private double gross;

        /**
         * A null level leaves area null, which getOutline uses as an empty outline after a failed
         * build. Otherwise room outlines are subjects, and room wall paths and door geometries are
         * clips. PolygonUtil.emptyDifference combines them into the open space.
         */
        private Outline(Level level) {
            this.level = level;
            if (level == null) {
                return;
            }
            List<Path> allNonSimple = new ArrayList<Path>();
            Clipper clipper = new DefaultClipper();
            Paths backgrounds = new Paths();
            for (Room room : level.rooms) {
                PolygonUtil.collectNonSimpleAll(clipper, room.buildOutline(), Clipper.PolyType.SUBJECT, allNonSimple);
                PolygonUtil.collectNonSimple(clipper, room.buildWallPath(false), Clipper.PolyType.CLIP, allNonSimple);
                for (Wall wall : room.walls) {
                    backgrounds.addAll(wall.getOutline());
                }
            }
            // Items that are a PaintSource add their paint paths to the backgrounds, next to the
            // wall outlines.
            for (Shape item : level.items.getAll()) {
                if (item instanceof PaintSource) {
                    backgrounds.add(((PaintSource) item).getPaint());
                }
            }
            for (Door door : level.sortedPoints.items()) {
                Door.Shape geometry = door.getGeometry(level.building, level);
                clipper.addPath(geometry.getPath(), Clipper.PolyType.CLIP, true);
            }
            Paths openSpace = PolygonUtil.emptyDifference(clipper);
            // Without backgrounds the open space is the result. Otherwise a second pass takes
            // backgrounds as clips and the open space as subject and unites them, but only when
            // collecting the backgrounds returns true.
            if (backgrounds.isEmpty()) {
                area = openSpace;
            } else {
                clipper.clear();
                if (PolygonUtil.collectNonSimpleAll(clipper, backgrounds, Clipper.PolyType.CLIP, allNonSimple)) {
                    PolygonUtil.collectNonSimpleAll(clipper, openSpace, Clipper.PolyType.SUBJECT, allNonSimple);
                    area = PolygonUtil.emptyUnion(clipper);
                } else {
                    area = openSpace;
                }
            }
            // Paths that the collectNonSimple calls gathered in allNonSimple are appended to the
            // result unchanged.
            area.addAll(allNonSimple);
        }

        /**
         * Parses what serialize writes: comma-separated numbers, each two forming a point, and a
         * semicolon ending a path. Example "0,0,100,0;" yields one path with points (0,0) and
         * (100,0). An empty number reads as 0; a non-numeric one makes Double.valueOf throw
         * NumberFormatException.
         */
        public Outline(String input, double set, Level level) {
            this.level = level;
            area = new Paths();
            StringBuilder value = new StringBuilder();
            int pCount = 0;
            double[] pLocation = new double[2];
            Path path = null;
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == ',' || c == ';') {
                    pLocation[pCount++] = value.length() == 0 ? 0 : Double.valueOf(value.toString());
                    value.setLength(0);
                    // A path object is created at its first complete point, after the previous
                    // semicolon reset path to null.
                    if (pCount >= 2) {
                        if (path == null) {
                            path = new Path();
                            area.add(path);
                        }
                        path.add(PolygonUtil.toPoint(pLocation[0], pLocation[1]));
                        pCount = 0;
                    }
                    if (c == ';') {
                        path = null;
                    }
                } else {
                    value.append(c);
                }
            }
            this.gross = set;
        }

        /**
         * Writes each path as comma-separated x,y values closed by a semicolon, converting integer
         * points back through pointToArray; returns null when area is null.
         */
        private String serialize() {
            if (area == null) {
                return null;
            }
            double[] pLocation = new double[2];
            StringBuilder sb = new StringBuilder();
            for (Path path : area) {
                boolean first = true;
                for (Point.LongPoint intPoint : path) {
                    PolygonUtil.pointToArray(intPoint, pLocation);
                    if (first) {
                        first = false;
                    } else {
                        sb.append(",");
                    }
                    sb.append(formatDefault(pLocation[0]));
                    sb.append(",");
                    sb.append(formatDefault(pLocation[1]));
                }
                sb.append(";");
            }
            return sb.toString();
        }

        /**
         * Computed once per Outline and never refreshed; since markDirty discards the outline, new
         * geometry arrives with a new Outline. A null area gives an empty box.
         */
        private BoundingBox toView() {
            if (viewCache != null) {
                return viewCache;
            }
            viewCache = new BoundingBox();
            if (area != null) {
                double[] pLocation = new double[2];
                for (Path path : area) {
                    for (Point.LongPoint intPoint : path) {
                        PolygonUtil.pointToArray(intPoint, pLocation);
                        viewCache.includeArray(pLocation);
                    }
                }
            }
            return viewCache;
        }

        /**
         * Returns the stored gross while positive or when the level has no rooms. Otherwise unites
         * all room and wall outlines as subjects and sums the areas of the result paths, converted
         * from Clipper's scaled units by fromScaledArea.
         */
        public double computeGross(Level level) {
            if (gross > 0 || level.getRoomCount() <= 0) {
                return gross;
            }
            DefaultClipper clipper = new DefaultClipper(0);
            List<Path> allNonSimple = new ArrayList<Path>();
            for (Room room : level.rooms) {
                PolygonUtil.collectNonSimpleAll(clipper, room.buildOutline(), Clipper.PolyType.SUBJECT, allNonSimple);
                for (Wall wall : room.walls) {
                    PolygonUtil.collectNonSimple(clipper, wall.buildOutline(0), Clipper.PolyType.SUBJECT, allNonSimple);
                }
            }
            gross = 0;
            for (Path path : PolygonUtil.emptyUnion(clipper)) {
                gross += PolygonUtil.fromScaledArea(path.area());
            }
            return gross;
        }

        /**
         * The renderer is created once. When it reports itself valid for the canvas it is returned
         * untouched; otherwise the area paths are drawn into it again, unless area is null.
         */
        public Renderer render(Canvas2 canvas) {
            if (view == null) {
                view = new Renderer(canvas, 0, false, Canvas2.DrawLayer.WALLS);
            }
            if (view.isValidFor(canvas)) {
                return view;
            }
            if (this.area == null) {
                return view;
            }
            PolygonUtil.drawPaths(view, this.area);
            return view;
        }

    }

    /**
     * Adapts the level's furniture list to Figure; its ObservedList is built with the level's
     * scene items, and adding or removing points goes straight to that list.
     */
    public final static class FurnitureHolder implements Figure {

        public final ObservedList<Shape> items;
        private final Level level;

        public FurnitureHolder(Level ownerLevel) {
            items = new ObservedList<Shape>(ownerLevel.items);
            this.level = ownerLevel;
        }

        @Override
        public ItemGroup.Style getStyle() {
            return ItemGroup.DEFAULT_STYLE;
        }

        @Override
        public ObservedList<Shape> getPoints() {
            return items;
        }

        @Override
        public double getRotation() {
            return level.getHeight();
        }

        @Override
        public double getOffsetX() {
            return 0;
        }

        @Override
        public double getOffsetY() {
            return 0;
        }

        @Override
        public void refresh() {
            // Makes the list notify its listener without changing its contents.
            items.notifyListener();
        }

        @Override
        public void addPoint(Shape item) {
            items.add(item);
        }

        @Override
        public void removePoint(Shape item) {
            items.remove(item);
        }

        @Override
        public void clearPoints() {
        }
    }

    /**
     * Level-wide labels with a zero origin, default style and no hit result.
     */
    public static final class LabelHolder implements ItemGroup {
        private final List<StyledLabel> labels = new ArrayList<StyledLabel>();

        @Override
        public List<StyledLabel> getLabels() {
            return labels;
        }

        @Override
        public void getOrigin(double[] offset) {
            offset[0] = offset[1] = 0;
        }

        @Override
        public ItemGroup.Style getStyle() {
            return ItemGroup.DEFAULT_STYLE;
        }

        @Override
        public HitResult getHitResult() {
            return null;
        }

        @Override
        public void unlockLabels() {
            for (StyledLabel label : labels) {
                label.setLocked(false);
            }
        }

    };

    /**
     * Resets label sizes of room and level labels, invalidates every scene item, recomputes every
     * dimension and clears wall dimension items; area, perimeter and volume caches are left as
     * they are.
     */
    public void reset() {
        for (Room room : rooms) {
            for (StyledLabel label : room.getLabels()) {
                label.resetSize();
            }
        }
        for (Shape shape : items.getAll()) {
            shape.invalidate();
        }
        for (StyledLabel label : labels.labels) {
            label.resetSize();
        }
        for (Dimension dimension : dimensions) {
            dimension.recomputeAll();
        }
        walls.clearItems();
    }

    /**
     * Built lazily; any exception is printed and replaced by an Outline with null area. Saving
     * then omits ol, bounds are empty and nothing is drawn, until markDirty or clearOutline allows
     * another try.
     */
    public Outline getOutline() {
        if (this.outline != null) {
            return this.outline;
        }
        try {
            this.outline = new Outline(this);
        } catch (Exception e) {
            e.printStackTrace();
            this.outline = new Outline(null);
        }
        return outline;
    }

    /**
     * Reuses one BoundingBox field: each call resets it and returns the same instance, so a caller
     * keeping it sees the next call's result.
     */
    public BoundingBox computeBounds(boolean paintBackground, boolean renderBackground, boolean renderFurniture, Model.Unit buildingUnit) {
        this.levelView.reset();
        this.levelView.includeBox(getOutline().toView());
        if (paintBackground) {
            // Wall dimension items are rebuilt before use because markDirty and reset clear them.
            this.walls.buildItems();
            this.walls.expandBounds(levelView);
        }
        // Dimensions widen the bounds only while the global grid setting is on.
        if (ViewSettings.showGrid) {
            for (Dimension dim : dimensions) {
                dim.expandBounds(levelView);
            }
        }
        if (renderFurniture) {
            PlanDrawer.drawAll(levelView, labels, buildingUnit, this);
        }
        for (Room room : rooms) {
            if (renderFurniture) {
                PlanDrawer.drawAll(levelView, room, buildingUnit, this);
            }
            // Only openings on room edges whose geometry has bounds are included.
            for (Wall2 wall2 : room.edges) {
                for (Door door : wall2.getItemIndex().items()) {
                    Door.Shape geometry = door.getGeometry(building, this);
                    if (!geometry.isEmpty() && !geometry.bounds.isEmpty()) {
                        levelView.includeBox(geometry.bounds);
                    }
                }
            }
        }
        // Drawn furniture may widen the box through PlanDrawer; the item's area is added unless it
        // is a background item and renderBackground is false.
        for (Shape item : items.getAll()) {
            if (renderFurniture) {
                PlanDrawer.drawAll(levelView, item, buildingUnit, this);
            }
            if (renderBackground || !item.isBackground()) {
                levelView.includeBox(item.area);
            }
        }
        return levelView;
    }

}
