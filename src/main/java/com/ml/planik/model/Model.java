/*
 * Holds a plan's levels together with project-wide settings (title, north angle, wall width,
 * snapping, dimension font, heatmap flags, wall fill colour) and writes them out through
 * collectAttributes and collectChildren. Loading runs loadProperties, which clears the levels and
 * sets the static version, and later resolveLevels, which reads that version, adds a default level
 * if none exist and picks the current level. Every add, remove or move re-sorts the level list and
 * renumbers indices in steps of 5 through reindexLevels, then reselects a level and notifies the
 * single registered listener. findSnapPoint uses Segment to pull a pointer position onto nearby
 * corners, walls, axis lines through given points and their crossings. Unit converts internal
 * centimetre lengths and square-metre areas into display strings.
 */
package com.ml.planik.model;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.PlanView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterating a model walks its levels in list order, which is index order after any reindexLevels
 * call.
 */
public final class Model extends XmlElement implements Iterable<Level> {
	private boolean hideBackground = false;
	/**
	 * Default snap value; loadProperties falls back to the same 12.0 when the stored value is
	 * missing or not positive.
	 */
	private double interiorSnap = 12.0;

	public boolean dimIgnoreStructure = false;
	/**
	 * Defaults to 13 here and in the preferences lookup, but loadProperties substitutes 14 when
	 * the stored value is below 1.
	 */
	public int dimFont = 13;

	private boolean readonly;
	
	private boolean hideHeatmap;
	private boolean hideHeatmapMarker;
	
	/**
	 * collectAttributes writes this only when it differs from the role's default, and
	 * loadProperties restores that default when the attribute is absent.
	 */
	private int wallFillColor = PlanView.ColorRole.WALLFILL.getColor();
	
	public Model() {
		this(null);
	}
	/**
	 * Leaves the level list empty and currentLevel null; resolveLevels adds a ground floor if the
	 * list is still empty when it runs.
	 */
	public Model(int unused) {
		super(0);
	}
	/**
	 * Starts a new project with one ground floor at index 0, selected as current; a null prefs
	 * keeps the field defaults.
	 */
	public Model(Preferences prefs) {
		super(0);
		Level level = new Level(0, "Ground floor", this);
		this.levels.add(level);
		selectLevel(level.getId());

		hashString("New project");
		if (prefs != null) {
			// The preference is stored as an int, and only the value 1 turns structure-ignoring
			// dimensions on.
			dimIgnoreStructure = 1 == prefs.getInt("defLevelDimIgnoreStructure", 0);
			dimFont = prefs.getInt("defDimText", 13);
		}
	}
	/** Clone constructor. */
	public Model(Model model, IdGenerator ids) {
		// selectSize receives the id of the copy of the source's current level; if no source level
		// is current it stays -1 and nothing is selected, leaving currentLevel null.
		super(0);
		int selectSize = -1;
		for (Level level : model.levels) {
			Level newLevel = new Level(level,level.getLabel(),ids);
			newLevel.setIndex(level.getIndex()); // a copied level's index is Integer.MAX_VALUE until set
			levels.add(newLevel);
			if (level.isCurrent())
				selectSize = newLevel.getId();
		}
		this.title = model.title;
		this.northAngle = model.northAngle;
		this.hideBackground = model.hideBackground;
		this.interiorSnap = model.interiorSnap;
		this.dimIgnoreStructure = model.dimIgnoreStructure;
		this.dimFont = model.dimFont;
		this.readonly = model.readonly;
		this.multipleLevelsAllowed = model.multipleLevelsAllowed;
		// Goes through setWallWidth, so the copied width is clamped to 1..120.
		setWallWidth(model.getWallWidth());
		this.hideHeatmap = model.hideHeatmap;
		this.hideHeatmapMarker = model.hideHeatmapMarker;
		this.wallFillColor = model.wallFillColor;
		
		// Runs after all levels are in the list, because selectLevel walks the whole list to set
		// each level's current flag.
		if (selectSize != -1)
			selectLevel(selectSize);
	}

	public void hashString(String project) {
		this.title = project;
	}

	public void setReadonly(boolean value) {
		this.readonly = value;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setHideBackground(boolean value) {
		this.hideBackground = value;
	}

	public boolean getHideBackground() {
		return hideBackground;
	}

	public double getInteriorSnap() {
		return interiorSnap;
	}

	public void setHideHeatmap(boolean v) {
		hideHeatmap = v;
	}

	public boolean isHideHeatmap() {
		return hideHeatmap;
	}

	public void setHideHeatmapMarker(boolean v) {
		hideHeatmapMarker = v;
	}
	
	public boolean isHideHeatmapMarker() {
		return hideHeatmapMarker;
	}
	
	public void setMultipleLevelsAllowed(boolean multipleLevelsAllowed) {
		this.multipleLevelsAllowed = multipleLevelsAllowed;
	}

	public boolean isMultipleLevelsAllowed() {
		return multipleLevelsAllowed;
	}


	/**
	 * With more than one level and multiple levels allowed this is always true; otherwise it
	 * inspects only the current level's contents, and index must be 0, 1 or 2.
	 */
	public boolean isLevelRemovable(int index) {
		if (this.levels.size() > 1 && multipleLevelsAllowed)
			return true;
		// the item kind at index may have one element left
		int[] i = new int[3];
		// The chosen kind (0 rooms, 1 furniture, 2 labels) gets a threshold of 1 instead of 0; for
		// index 0 with one room and nothing else, 1 > 1 is false and the result is false, while
		// two rooms give true.
		i[index] = 1;
		return currentLevel.getRoomCount() > i[0] ||
				currentLevel.furniture.items.size() > i[1] ||
				(currentLevel.labels.getLabels().size() > i[2]) || 
				(currentLevel.markings != null && !currentLevel.markings.isEmpty());
	}
	/**
	 * Returns the first level whose isPrevious flag is set (selectLevel sets it through
	 * selectPrevious), or null if none is.
	 */
	public Level findSelectedLevel() {
		for (Level level : this) {
			if (level.isPrevious()) {
				return level;
			}
		}
		return null;
	}
	/**
	 * If the removed level was current, the first level by index becomes current; otherwise the
	 * existing current level is reselected so flags and the previous marker are refreshed.
	 */
	public Level removeLevel(int size) {
		Level level = findLevel(size);
		boolean needLevel = level.isCurrent();

		this.levels.remove(level);
		// Removing the last level clears currentLevel and returns without notifying the listener.
		if (levels.isEmpty()) {
			this.currentLevel = null;
			return null;
		}
		reindexLevels();
		Level resultLevel = selectLevel((needLevel ? levels.get(0) : currentLevel).getId());
		if (listener != null)
			listener.onChanged(true);
		return resultLevel;
	}
	/**
	 * copyRooms only decides whether the new level is selected: true selects it and returns
	 * selectLevel's result, false returns null; the listener gets a heavy change either way.
	 */
	public Level addLevel(Level level, boolean copyRooms) {
		levels.add(level);
		reindexLevels();
		if (copyRooms) {
			Level levelSelect = selectLevel(level.getId());
			if (listener != null)
				listener.onChanged(true);
			return levelSelect;
		}
		if (listener != null)
			listener.onChanged(true);
		return null;
	}

	public Level moveLevel(int size, boolean b) {
		Level level = findLevel(size);
		// Indices are multiples of 5 after reindexLevels, so a shift of 6 passes exactly one
		// neighbour: with levels at 0, 5 and 10, moving the middle one up gives 11, sorting puts
		// it last, and renumbering yields 0, 5, 10 again.
		level.setIndex(level.getIndex() + (b ? 6 : -6));
		reindexLevels();
		// Reselecting the unchanged current level refreshes the previous marker, which depends on
		// list order.
		Level levelSelect = selectLevel(getCurrentLevel().getId());
		if (listener != null)
			listener.onChanged(false);
		return levelSelect;
	}


	/**
	 * Finishes loading: guarantees at least one level, marks every dimension dirty, lets each
	 * shape read its extra data from the map, and for files older than version 116 adds a north
	 * arrow to each level.
	 */
	public void resolveLevels(Map<Integer, Object> data) {
		if (this.levels.isEmpty()) {
			Level level = new Level(0, "Ground floor", this);
			this.levels.add(level);
			selectLevel(level.getId());
		}

		for (Level level : levels) {
			for (Dimension dimension : level.dimensions) {
				dimension.markDirty();
			}
			for (Shape shape : level.items.getAll()) {
				shape.readExtras(level,data);
			}
			// version is static and set by loadProperties, so that call must precede this one.
			if (version < 116) {
				BoundingBox boundingBox = level.getRoomViews();
				Shape arrow = Shape.FurnitureType.PARSED.placeAt(level.furniture, "general.northArrow", 0, 0);
				double arrowW = arrow.getWidth();
				double x = 0, y = 0;
				if (boundingBox != null) {
					// The arrow goes to the right of the rooms' bounding box: with minX 0, width
					// 500 and an arrow 40 wide, x is 560 and y is minY plus 20; without rooms it
					// stays at the origin.
					x = boundingBox.getMinX() + boundingBox.getWidth() + arrowW * 1.5;
					y = boundingBox.getMinY() + arrowW * 0.5;
				}
				// Keeps the arrow's aspect ratio, scaling the height by the same factor as the
				// width.
				arrow.setSize(arrowW, arrow.getHeight() / arrow.getWidth() * arrowW);
				arrow.dragTo(x,y);
				arrow.setAngle(this.northAngle+Math.PI);
			}
		}

		reindexLevels();
		this.currentLevel = null;
		// The first level flagged current wins; if none is flagged the first level by index is
		// used, then selectLevel syncs every level's flags.
		for (Level level : this.levels) {
			if (level.isCurrent()) {
				currentLevel = level;
				break;
			}
		}
		if (this.currentLevel == null) {
			this.currentLevel = this.levels.get(0);
		}
		selectLevel(currentLevel.getId());
	}

	/**
	 * Clears the levels before anything else; missing or unparsable numbers become zero and then
	 * fall back to defaults or clamps, and flags are true only for the exact string "1".
	 */
	public void loadProperties(Map<String, String> attributes) {
		this.levels.clear();

		version = GeometryUtils.parseIntOrZero(attributes.get("version"));
		northAngle = GeometryUtils.parseDoubleOrZero(attributes.get("north"));
		title = attributes.get("title");
		this.hideBackground = "1".equals(attributes.get("hideBackground"));
		double interiorSnap = GeometryUtils.parseDoubleOrZero(attributes.get("interiorSnap"));
		this.interiorSnap = interiorSnap <= 0 ? 12.0 : interiorSnap;
		int dimFont = GeometryUtils.parseIntOrZero(attributes.get("dimFont"));
		this.dimFont = dimFont < 1 ? 14 : dimFont;
		this.dimIgnoreStructure = "1".equals(attributes.get("dimIgnoreStructure"));
		this.readonly = "1".equals(attributes.get("readonly"));
		// A missing width parses as 0 and is clamped up to 1.
		setWallWidth(GeometryUtils.parseDoubleOrZero(attributes.get("wallWidth")));
		hideHeatmap = "1".equals(attributes.get("hideHeatmap"));
		hideHeatmapMarker = "1".equals(attributes.get("hideHeatmapMarker"));
		wallFillColor = GeometryUtils.parseHexOr(attributes.get("wallFillColor"),PlanView.ColorRole.WALLFILL.getColor());
	}

	/**
	 * Line that positions are snapped to: a wall, or a horizontal or vertical axis through a point.
	 */
	public static final class Segment {
		/**
		 * For axis segments the end is the start moved by 1 in one coordinate, so the pair only
		 * fixes a direction; intersect treats the segment as an infinite line.
		 */
		final double startX, startY, endX, endY;
		/**
		 * Null for axis segments, so findSnapPoint adds only wall-based segments to its ignore
		 * set.
		 */
		private Wall2 wall;
		/**
		 * The wall's start point or the point the axis passes through, recorded as a source of the
		 * final snap.
		 */
		public PointSource anchor;
		/**
		 * True for segments built with horizontal set, whose line keeps x constant, so constrainTo
		 * pins x; otherwise it pins y.
		 */
		private boolean fromStart;

		Segment(Wall2 wall) {
			this.startX = wall.start.posX;
			this.startY = wall.start.posY;
			this.endX = wall.end.posX;
			this.endY = wall.end.posY;
			this.wall = wall;
			this.anchor = wall.start;
		}

		/**
		 * horizontal true gives end (x, y+1), a line of constant x; false gives end (x+1, y), a
		 * line of constant y.
		 */
		Segment(PointSource corner, boolean horizontal) {
			double corX = corner.getX(), corY = corner.getY();
			this.startX = corX;
			this.startY = corY;
			this.endX =  (!horizontal) ? corX+1 : corX;
			this.endY = (horizontal) ? corY+1 : corY;
			this.anchor = corner;
			this.fromStart = horizontal;
		}

		/**
		 * Intersects this line with the line through (x, y) and (x2, y2).
		 *
		 * @param expected the result must lie within the snap distance of this point
		 * @return the intersection, or null if the lines are parallel or it is too far away
		 */
		public Position intersect(double x, double y, double x2, double y2, Position expected) {
			// Cross product of the two direction vectors; near zero means the lines are parallel
			// and have no single crossing.
			double denominator = ((endX - startX) * (y2 - y)) - ((endY - startY) * (x2 - x));
			if (GeometryUtils.isNearZero(denominator)) {
				return null;
			}

			double numerator = ((startY - y) * (x2 - x)) - ((startX - x) * (y2 - y));

			// Parameter along this line, not limited to 0..1, so crossings beyond the segment's
			// ends are still found.
			double part = numerator / denominator;
			Position result = new Position((startX + (part * (endX - startX))), (startY + (part * (endY - startY))));
			double distance = GeometryUtils.pointDistance(result, expected);
			if (distance > snapDistance) {
				return null;
			}
			// The angle field is reused as a score, distance minus snapDistance, so it is never
			// positive and smaller means closer: with snapDistance 100 and distance 30 it is -70.
			result.angle = distance - snapDistance;
			return result;
		}

		/**
		 * Reuses and mutates current when given, otherwise builds a position from expected with
		 * expectedDistance as its third value, then pins one coordinate to the anchor.
		 */
		Position constrainTo(Position expected, double expectedDistance,
				Position current) {
			if (current == null) {
				current = new Position(expected.x, expected.y, expectedDistance);
			}
			if (fromStart) {
				current.x = anchor.getX();
			} else {
				current.y = anchor.getY();
			}
			return current;
		}

		Position intersectWall(Wall2 wall2, Position expected) {
			// The segment's own wall would be collinear with it, so it is skipped.
			if (wall == wall2) {
				return null;
			}
			return intersect(wall2.start.posX, wall2.start.posY, wall2.end.posX, wall2.end.posY, expected);
		}
	}

	public Position findSnapPoint(BoundingBox constraints, Position position, com.ml.planik.a.shape.Shape constraint, PointSource[] points, Wall current,
			Wall2... ignoredWalls) {

		// Double.MAX_VALUE in angle marks a returned position that did not snap.
		position.angle = Double.MAX_VALUE;
		if (!enabled) {
			return position;
		}

		Position snap = null;
		// Acts as the running best score, compared against squared corner distances in the first
		// loop and against wall and point scores later.
		double distance = snapDistance;

		Wall.Corner bestCorner = null;
		// Corners are considered only when a wall is being edited, and that wall's own corners are
		// skipped.
		if (current != null) {
			for (Level level : levels) {
				if (level.isActive(multipleLevelsAllowed)) {
					for (Room room : level.rooms) {
						for (Wall wall : room.walls) {
							if (wall != current) {
								for (Wall.Corner other : wall.corners) {
									double measure = GeometryUtils.squaredDistance(position.x, position.y, other.getX(),
											other.getY());
									if (measure < distance) {
										bestCorner = other;
										distance = measure;
									}
								}
							}
						}
					}
				}
			}
		}

		// An explicit null varargs array is treated as no ignored walls.
		List<Wall2> list = ignoredWalls == null ? new ArrayList<>() : Arrays.asList(ignoredWalls);
		Set<Wall2> ignored = new HashSet<>(list);
		Segment bestWall = null;
		for (Level level : levels) {
			if (level.isActive(multipleLevelsAllowed)) {
				for (Wall2 wall : level.iterateWalls()) {
					if (!ignored.contains(wall) && isEdgeAllowed(constraints, wall)) {
						Position wallSnap = constraint.intersect(wall.intersect(position, false), position.x, position.y,
								wall.start, wall.end);
						// A wall closer than the best so far replaces any corner candidate, so
						// corners win only if nothing after them scores better.
						if ((wallSnap != null) && (wallSnap.angle < distance)) {
							bestWall = new Segment(wall);
							snap = wallSnap;
							distance = wallSnap.angle;
							bestCorner = null;
						}
					}
				}
			}
		}

		if (points != null) {
			for (PointSource point : points) {
				double distx = GeometryUtils.square(position.x - point.getX());
				double disty = GeometryUtils.square(position.y - point.getY());

				// Each point snaps on at most one axis: the x-axis test runs first and the y-axis
				// test only when it fails.
				if ((distx < snapDistance) && ((snap == null) || (distx < snap.angle))) {
					Segment wall = new Segment(point, true);
					double wallDist = distx;
					Position wallSnap = constraint.intersect(wall.constrainTo(position, wallDist, snap), position.x,
							position.y, point, point.getX(), point.getY() + 1);
					if ((wallSnap != null) && (wallSnap.angle < snapDistance)) {
						wallSnap.setChildren(point);
						snap = wallSnap;
						bestWall = wall;
						bestCorner = null;
					}
				} else if ((disty < snapDistance) && ((snap == null) || (disty < snap.angle))) {
					Segment wall = new Segment(point, false);
					double wallDist = disty;
					Position wallSnap = constraint.intersect(wall.constrainTo(position, wallDist, snap), position.x,
							position.y, point, point.getX() + 1, point.getY());
					if ((wallSnap != null) && (wallSnap.angle < snapDistance)) {
						wallSnap.setChildren(point);
						bestWall = wall;
						bestCorner = null;
						snap = wallSnap;
					}
				}
			}
		}

		if (bestCorner != null) {
			return new Position(bestCorner.getX(), bestCorner.getY());
		} else if ((bestWall != null) && (bestWall.wall != null)) {
			// The chosen wall is ignored in the second pass, which looks for crossings between it
			// and other lines.
			ignored.add( bestWall.wall);
		}

		// bestWall is set whenever snap is, so the passes below can rely on it.
		if (snap == null) {
			return position;
		}

		// Second pass: crossings of the best line with other walls replace the snap when they
		// score better and lie inside the constraint, and record both contributing points.
		for (Level level : levels) {
			if (level.isActive(multipleLevelsAllowed)) {
				for (Wall2 wall : level.iterateWalls()) {
					if (!ignored.contains( wall) && isEdgeAllowed(constraints, wall)) {
						Position wallSnap = bestWall.intersectWall( wall, position);
						if ((wallSnap != null) && (wallSnap.angle < snap.angle) && constraint.contains(wallSnap)) {
							wallSnap.setChildren( wall.start,  bestWall.anchor);
							snap = wallSnap;
						}
					}
				}
			}
		}

		if (points != null) {
			for (PointSource point : points) {
				// The point that produced the best axis line is skipped, since its own axis lines
				// pass through the anchor.
				if (point != bestWall.anchor) {
					Position wallSnap = bestWall.intersect(point.getX(), point.getY(), point.getX() + 1, point.getY(),
							position);
					if ((wallSnap != null) && (wallSnap.angle < snap.angle) && constraint.contains(wallSnap)) {
						wallSnap.setChildren(bestWall.anchor, point);
						snap = wallSnap;
					}
					wallSnap = bestWall.intersect(point.getX(), point.getY(), point.getX(), point.getY() + 1, position);
					if ((wallSnap != null) && (wallSnap.angle < snap.angle) && constraint.contains(wallSnap)) {
						wallSnap.setChildren(bestWall.anchor, point);
						snap = wallSnap;
					}
				}
			}
		}
		return snap;
	}

	private static boolean isEdgeAllowed(BoundingBox box, Wall2 edge) {
		// A null box allows every edge; otherwise the edge's extent must overlap it.
		return box == null
				|| box.intersectsRect(edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY);
	}


	public List<Level> getLevels() {
		// Returns the live list, so edits made through it skip reindexing, selection and listener
		// notification.
		return levels;
	}

	public int getLevelCount() {
		return levels.size();
	}

	public String getTitle() {
		return title;
	}
	
	private List<Level> levels = new ArrayList<>();

	/**
	 * @return the wallWidth
	 */
	public double getWallWidth() {
		return wallWidth;
	}

	public int getWallFillColor() {
		return wallFillColor;
	}
	
	private Level currentLevel;
	/**
	 * A freshly loaded or built model points north at π; legacy north arrows are rotated by this
	 * plus π.
	 */
	private double northAngle = Math.PI;
	public boolean snapEnabled = true;
	/**
	 * Static, so shared by every model; compared against squared distances for corners and points.
	 */
	public static double snapDistance = 100 * 1;
	private double wallWidth = 42.0;
	public double defaultDimension = 20.0;

	private boolean enabled = true;
	/**
	 * Static and overwritten by each loadProperties call; collectAttributes always writes 122
	 * regardless of this value.
	 */
	public static int version = 0;
	private Dimension[] furnitureItems;
	private String title;
	private ModelListener listener;
	private boolean multipleLevelsAllowed = true;
	
	@Override
	public Iterator<Level> iterator() {
		return levels.iterator();
	}

	public Level getCurrentLevel() {
		return currentLevel;
	}

	/**
	 * Matches by id, not index; returns null when no level has that id.
	 */
	public Level findLevel(int size) {
		for (Level level : levels) {
			if (level.getId() ==  size )
				return level;
		}
		return null;
	}
	
	/**
	 * Calls setCurrent on every level with whether its id matches; when it returns true, that
	 * level becomes current, the level before it in list order is marked through selectPrevious
	 * and returned, and the result is null when the match is first or absent.
	 */
	public Level selectLevel(long size) {
		Level oldLevel = null;
		Level ret = null;
		for (Level level : levels) {
			if (level.setCurrent(level.getId() == size )) {
				this.currentLevel = level;
				if (oldLevel != null) {
					oldLevel.selectPrevious();
				}
				ret = oldLevel;
			}
			oldLevel = level;
		}
		return ret;
	}
	private void reindexLevels() {
		// Sorting first keeps relative order from index values, including copied levels at
		// Integer.MAX_VALUE, which end last; indices 3, 7 and that maximum become 0, 5 and 10.
		Collections.sort(this.levels, Level.BY_INDEX);
		int idx=0;
		for (Level level : levels) {
			level.setIndex(idx);
			idx+=5;
		}
	}
	/**
	 * Same 1..120 range as clampWallWidth.
	 */
	private void setWallWidth(double width) {
		if (width < 1) 
			width = 1;
		if (width > 120) 
			width = 120;
		this.wallWidth = width;
	}
	public Dimension[] getFurnitureItems() {
		return furnitureItems;
	}
	@Override
	public void collectAttributes(Map<String, String> index) {
		index.put("name", "model");
		index.put("version", GeometryUtils.intToString(122));
		index.put("title", title);
		index.put("wallWidth", GeometryUtils.formatDefault(wallWidth));
		// Flags are written as "1" or an empty string, matching loadProperties, which treats
		// anything other than "1" as false.
		index.put("hideBackground", hideBackground ? "1" : "");
		index.put("interiorSnap", GeometryUtils.formatDefault(interiorSnap));
		index.put("dimFont", GeometryUtils.intToString(dimFont));
		index.put("dimIgnoreStructure", dimIgnoreStructure ? "1" : "");
		index.put("readonly", readonly ? "1" : "");
		index.put("hideHeatmap", hideHeatmap ? "1" : "");
		index.put("hideHeatmapMarker", hideHeatmapMarker ? "1" : "");
		if (wallFillColor != PlanView.ColorRole.WALLFILL.getColor()) {
			index.put("wallFillColor", GeometryUtils.toHex(wallFillColor));
		}
	}

	public void setFurnitureItems(Dimension[] items) {
		this.furnitureItems = items;
	}

	public void setInteriorSnap(double snap) {
		// Corner outlines of every room edge are rebuilt only when the value changes beyond the
		// near-zero tolerance.
		boolean changed = !GeometryUtils.isNearZero((interiorSnap-snap));
		this.interiorSnap = snap;
		if (changed) {
			for (Level level : levels) {
				for (Room room : level.rooms) {
					for (Wall2 w : room.edges) {
						w.outline.updateCorners(w);
					}
				}
			}
		}
	}
	public void setWallFillColor(int wallFillColor) {
		this.wallFillColor = wallFillColor;
	}

	/**
	 * Register for model changes.
	 */
	public void dispatch(ModelListener listener) {
		this.listener = listener;
	}
	
	public interface ModelListener {
		/**
		 * Called with true after a level is added or removed and with false after a level is
		 * moved.
		 */
		void onChanged(boolean heavy);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> data) {
		data.put("levels", levels);
	}
	public static double clampWallWidth(double width) {
		if (width < 1) 
			width = 1;
		else if (width > 120) 
			width = 120;
		return width;
	}
	/**
	 * Limits a length to 1..50.
	 */
	public static double clampDimension(double length) {
		if (length < 1) 
			length = 1;
		else if (length > 50) 
			length = 50;
		return length;
	}
	
    /**
     * scale divides an internal centimetre length into the displayed unit (mm 0.1, m 100); the
     * inch and foot units convert through 2.54 themselves, and areaScale multiplies square metres,
     * 10.76391 giving square feet.
     */
    public enum Unit {
		IMPERIAL("in", 2.54, "", "Ft in", null, null, true, 1, 1. / 16, "0.# Ft\u00b2", 10.76391), IMPERIAL_FRACT(
				"infr", 2.54, "", "Ft \u00bc in", null, null, true, 1. / 4, 1. / 16, "0.# Ft\u00b2", 10.76391), IMPERIAL_FRACT8(
						"infr8", 2.54, "", "Ft 1/8 in", null, null, true, 1. / 8, 1. / 16, "0.# Ft\u00b2", 10.76391), IMPERIAL_FRACT16(
								"infr16", 2.54, "", "Ft 1/16 in", null, null, true, 1. / 16, 1. / 16, "0.# Ft\u00b2", 10.76391),
		INCH("inch", 2.54, "", "Inch", null, null, false, 1, 1. / 16, "0.# Ft\u00b2", 10.76391), INCH_FRACT("inchfr", 2.54,
				"", "\u00bc in", null, null, false, 1. / 4, 1. / 16, "0.# Ft\u00b2", 10.76391), INCH_FRACT8("inchfr8", 2.54,
						"", "1/8 in", null, null, false, 1. / 8, 1. / 16, "0.# Ft\u00b2", 10.76391), INCH_FRACT16("inchfr16", 2.54,
								"", "1/16 in", null, null, false, 1. / 16, 1. / 16, "0.# Ft\u00b2", 10.76391),

		CM("m", 1, "cm", "cm", "0", "0.##", false, 0, 0, "0.## m\u00b2", 1), CM10("m10", 1, "cm", "cm", "0.#", "0.##", false, 0,
				0, "0.## m\u00b2", 1), MM("mm", 0.1, "mm", "mm", "0", "0.#", false, 0, 0, "0.## m\u00b2", 1), M("m100", 100, "m",
						"m", "0.##", "0.####", false, 0, 0, "0.## m\u00b2", 1), M1000("m1000", 100, "m", "m", "0.###", "0.####",
								false, 0, 0, "0.## m\u00b2", 1), MD("m100d", 100, "m", "m", "0.#", "0.####", false, 0,
										0, "0.## m\u00b2", 1),

		RAW("raw", 1, "", "", "0.#####", "0.#####", false, 0, 0, null /* raw is not number */, 0),
		ANGLE("angle", 1, "", "", "0.#'\u00b0'", "0.##'\u00b0'", false, 0, 0, null /* angle is not length */, 0),
		;

		public final double scale;
		public final String key, label;
		public final boolean imperial;
		private final String suffix;
		private final String integerFormat, decimalFormat;
		private final double fractionStep, precision;
		private final boolean feet;
		private final String areaFormat;
		private final double areaScale;

		Unit(String key, double scale, String suffix, String desc, String integerFormat, String decimalFormat,
				boolean feet, double fractionStep, double precision, String areaFormat, double areaScale) {
			this.key = key;
			this.scale = scale;
			this.suffix = suffix;
			// Only the inch and foot units pass a null integer format, so exactly they take the
			// fraction-based formatting path.
			this.imperial = integerFormat == null;
			this.label = desc;
			this.integerFormat = integerFormat;
			this.decimalFormat = decimalFormat;
			this.feet = feet;
			this.areaScale = areaScale;
			this.areaFormat = areaFormat;
			this.fractionStep = fractionStep;
			this.precision = precision;
		}

		/**
		 * Unknown or null keys fall back to CM.
		 */
		public static Unit fromKey(String key) {
			for (Unit unit : Unit.values()) {
				if (unit.key.equals(key)) {
					return unit;
				}
			}
			return CM;
		}

		private String formatValue(double value, String fmt, double step) {
			if (this.imperial) {
				StringBuilder builder = new StringBuilder();
				int feetValue = 0, numerator = 0, denominator = 0;
				boolean minus = value < 0; 
				if (minus)
					value = -value;
				// Splits the value into whole inches and a remaining fraction of an inch.
				int inches = (int) (value / 2.54);
				double part = (value - 2.54 * inches) / 2.54;
				if (part != 0) {
					denominator = (int) (1 / step);
					// Adds half a step before truncating, rounding to the nearest step: 3.81 cm is
					// 1 inch plus 0.5, so with step 1/4 the numerator is (int)(4 × 0.625) = 2.
					numerator = (int) (denominator * (part + step / 2));
					// A fraction that rounds up to a whole carries into the inches; with step 1
					// the numerator is 0 or 1, so this rounds to whole inches.
					if (numerator >= denominator) {
						inches++;
						numerator = 0;
					}
					// reduce
					while ((numerator % 2 == 0) && (numerator > 1)) {
						numerator /= 2;
						denominator /= 2;
					}
				}
				if (feet) {
					feetValue = inches / 12;
					inches -= (feetValue * 12);
					if (feetValue > 0) {
						builder.append(feetValue);
						builder.append("'");
					}
				}

				// The inch number is written when non-zero, or as 0 when nothing else would be
				// shown; 30.48 cm with feet gives just "1'".
				if ((inches > 0) || (feetValue == 0 && numerator == 0)) {
					builder.append(inches);
				}

				if (numerator > 0) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					double fraction = (double) numerator / denominator;
					if (fraction == 0.25) {
						builder.append("\u00bc");
					} else if (fraction == 0.5) {
						builder.append("\u00bd");
					} else if (fraction == 0.75) {
						builder.append("\u00be");
					} else {
						builder.append(numerator);
						builder.append("/");
						builder.append(denominator);
					}
				}
				if ((inches > 0) || (numerator > 0) || (feetValue == 0 && numerator == 0)) {
					builder.append("\"");
				}
				String res = builder.toString();
				// A value that rounds to "0\"" gets no minus sign.
				return minus && !"0\"".equals(res) ? "-" + res : res;
			}

			// DecimalFormat instances are not thread-safe, so each thread caches its own, keyed by
			// pattern.
			Map<String, DecimalFormat> map = formatCache.get();
			DecimalFormat fmtObj = map.get(fmt);
			if (fmtObj == null) {
				map.put(fmt, fmtObj = new DecimalFormat(fmt));
			}
			return fmtObj.format(value / scale);

		}

		/**
		 * Uses the fine decimal pattern or, for imperial units, 1/16-inch steps; formatWhole uses
		 * the coarser integer pattern or the unit's own fraction step.
		 */
		public String format(double value) {
			return formatValue(value, this.decimalFormat, this.precision);
		}

		public String formatWithUnit(double value, boolean withUnit) {
			String ret = formatValue(value, this.decimalFormat, this.precision);
			if (!withUnit)
				return ret;
			return ret + " " + suffix;
		}

		public String formatWhole(double value) {
			return formatValue(value, this.integerFormat, this.fractionStep);
		}

		public String formatWholeWithUnit(double value, boolean withUnit) {
			String ret = formatWhole(value);
			if (!withUnit)
				return ret;
			return ret + " " + suffix;
		}

		private static final ThreadLocal<Map<String, DecimalFormat>> formatCache = new ThreadLocal<Map<String, DecimalFormat>>() {
			protected Map<String, DecimalFormat> createMap() {
				return new HashMap<>();
			}

			@Override
			protected Map<String, DecimalFormat> initialValue() {
				return createMap();
			}
		};

		/**
		 * Uses the same per-thread cache as formatValue, keyed by the area pattern, and multiplies
		 * by areaScale before formatting.
		 */
		public String formatArea(double area) {
			Map<String, DecimalFormat> map = formatCache.get();
			DecimalFormat f = map.get(areaFormat);
			if (f == null)
				map.put(areaFormat, f = new DecimalFormat(areaFormat));
			return f.format(area * areaScale);
		}
	}

	
}
