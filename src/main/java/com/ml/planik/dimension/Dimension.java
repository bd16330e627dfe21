/*
 * Models a dimension on a plan level: a measured span (x0,y0)-(x1,y1), label control points xs/ys,
 * and the points where the dimension line crosses walls, wall edges and door sashes. markDirty is
 * the central step. It rebuilds the DimensionLayout, clears the points, adds the two side ends,
 * and then scans the level's rooms through addRectHits, addPointHit and collectHits, which store
 * WallPieces in a TreeMap and record each anchor that produced a hit in touched. drawDimensions,
 * findHit and drawLabel walk those points in map order and measure each gap between consecutive
 * sortKeys. Lock flags are recomputed lazily while stale is set. The static hitPoint and hitResult
 * buffers are shared by every instance.
 */
package com.ml.planik.dimension;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ToggleCommand;
import com.ml.planik.attach.Connector;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.model.Door;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Option;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Vector;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.XmlElement;
import com.ml.planik.drawing.snap.ConnectionUtil;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.DisplayMode;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.dxf.DxfWriter;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 'Dimension indicator' displays distance between two points
 */
public class Dimension extends XmlElement implements ToggleCommand.Toggleable, Tool.TypedTool<Dimension.Snapshot>, Option {
	/**
	 * Scratch output of segmentIntersection, reused by addRectHits, follow and drawLabel; being
	 * static it is shared by all instances and overwritten by each call, so read it right after
	 * the call that filled it.
	 */
	private static final double[] hitPoint = new double[2];
	/**
	 * Scratch output of hitsSegmentMargin in addPointHit, static and shared like hitPoint.
	 */
	private static final Position hitResult = new Position(0, 0);

	/**
	 * Ends of the measured span; onPointer shifts them, collectAttributes saves them, and
	 * getLength and listHandles read them.
	 */
	protected double x0;
	protected double y0;
	protected double x1;
	protected double y1;

	/** x and y coordinates of the control points */
	protected double[] xs = new double[4];
	/**
	 * Paired with xs by index; the attribute constructor replaces both arrays with the parsed
	 * lists instead of filling the four default slots.
	 */
	protected double[] ys = new double[4];

	/** cut model walls */
	boolean cut = true;

	/** draw and measure the area between lines 1 and 2 */
	boolean area = false;

	/** toggle to ignore structure */
	private boolean ignoreStructure = false;

	/** toggle to ignore openings from dimensions */
	private boolean ignoreDoors = false;

	/**
	 * Label font size; setValue snaps it to a FONT_SIZE option value, and expandBounds uses 1.5
	 * times it as a margin.
	 */
	protected int fontSize = 25;

	/**
	 * The midpoint of anchorA's segment is where drawDimensions and drawLabel run a leader line
	 * when the labeler has a non-zero offset or spacing.
	 */
	public final CornerHandle anchorA = new CornerHandle(this, 0);
	public final CornerHandle anchorB = new CornerHandle(this, 1);

	public final CornerHandle anchorC = new CornerHandle(this, 2);
	public final BoundsAdapter snapper = new BoundsAdapter(this);
	/**
	 * The two ends of the dimension; markDirty always adds their positions as points, and
	 * refreshOnAny moves them when the walls under the outermost points change.
	 */
	public final WallSegment sideA = new WallSegment(true, this);
	public final WallSegment sideB = new WallSegment(false, this);
	/**
	 * Extent filled by computeLayout; markDirty culls rooms, walls and doors against it, and
	 * refreshOn compares changed boxes with it.
	 */
	private final BoundingBox bounds = new BoundingBox();
	/**
	 * Filled by computeLayout; drawDimensions skips all drawing when this box misses the redraw
	 * area.
	 */
	private final BoundingBox selection = new BoundingBox();
	/**
	 * Collected hits, each stored as both key and value; order and equality come from WallPiece's
	 * own comparison, and addPoint merges equal pieces instead of adding duplicates.
	 */
	public final TreeMap<WallPiece, WallPiece> points = new TreeMap<WallPiece, WallPiece>();
	/**
	 * Set whenever points are added; drawDimensions runs updateLockFlags only while it is true,
	 * and that method clears it.
	 */
	protected boolean stale = true;
	/**
	 * Anchors that produced at least one hit; a change to any of them marks this dimension dirty
	 * even when the changed box lies outside bounds.
	 */
	private final Set<Anchor> touched = new HashSet<Anchor>();

	/**
	 * Level whose rooms markDirty scans; null in the two coordinate-only constructors, so only the
	 * side ends are collected there.
	 */
	private final Level structure;
	private final Model context;

	/**
	 * Supplies the label text plus the offset and spacing used by getOffsetX, getOffsetY and the
	 * leader lines.
	 */
	Formatter labeler;

	protected final DimensionLayout geometry;

	/**
	 * Zero id, no model or level, identity scale and DIMENSION layout; markDirty is not called, so
	 * layout and points stay empty until something calls it.
	 */
	protected Dimension() {
		super(0);
		structure = null;
		context = null;
		this.labeler = IdentityScale.INSTANCE;
		geometry = new DimensionLayout(Kind.DIMENSION);
	}

	/**
	 * Create a dimension between two points with the given text offset
	 */
	public Dimension(double x0, double y0, double x1, double y1, double dx, double dy, int fontSize) {
		// Label point 0 is the start shifted by (dx,dy), and points 1 and 3 sit on the start; slot
		// 2 keeps its default.
		super(0);
		this.context = null;
		structure = null;
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		xs[0] = x0 + dx;
		ys[0] = y0 + dy;
		xs[1] = xs[3] = x0;
		ys[1] = ys[3] = y0;
		this.fontSize = fontSize;
		this.labeler = IdentityScale.INSTANCE;
		this.geometry = new DimensionLayout(Kind.DIMENSION);
		markDirty();
	}

	/**
	 * Create a dimension between given points.
	 */
	public Dimension(double x0, double y0, double x1, double y1, final Model model, final Level structure, Formatter formatter, Kind variant, int fontSize) {
		// Takes a fresh id from IdGenerator.DEFAULT.
		this(IdGenerator.DEFAULT.next(), x0, y0, x1, y1, model, structure, formatter, variant, fontSize);
	}

	/**
	 * Create a dimension between given points.
	 */
	public Dimension(int id, double x0, double y0, double x1, double y1, final Model model, final Level structure, Formatter formatter, Kind variant, int fontSize) {
		super(id);
		this.context = model;
		this.structure = structure;
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		double dx = x1 - x0;
		double dy = y1 - y0;
		// DIMENSION places points 0 and 1 an eighth of the span away, turned a quarter turn: from
		// (0,0) to (80,0) they land at (0,-10); MARKER keeps them on the start.
		if (variant == Kind.DIMENSION) {
			xs[0] = xs[1] = x0 + dy / 8.0;
			ys[0] = ys[1] = y0 - dx / 8.0;
		} else {
			xs[0] = xs[1] = x0;
			ys[0] = ys[1] = y0;
		}
		// For (0,0)-(80,0) this gives point 2 at (0,-40): xs = 0+0-0, ys = 0-40+0.
		xs[2] = (y0 + y1) / 2 + x0 - y0;
		ys[2] = y0 - (x0 + x1) / 2 + x0;
		xs[3] = x0;
		ys[3] = y0;

		this.fontSize = fontSize;
		this.labeler = formatter;
		this.geometry = new DimensionLayout(variant);
		markDirty();
	}

	/**
	 * Copy into another level
	 */
	public Dimension(Dimension copy, final Level newStructure, Formatter formatter, IdGenerator ids) {
		// Copies geometry, flags, font size and kind, but takes a new id, the target level and the
		// given formatter, then markDirty collects hits against the new level.
		super(ids.next());
		this.context = copy.context;
		this.structure = newStructure;
		this.x0 = copy.x0;
		this.y0 = copy.y0;
		this.x1 = copy.x1;
		this.y1 = copy.y1;
		for (int i = 0; i < xs.length; i++) {
			xs[i] = copy.xs[i];
			ys[i] = copy.ys[i];
		}
		this.fontSize = copy.fontSize;
		this.labeler = formatter;
		this.geometry = new DimensionLayout(copy.geometry.kind);
		this.cut = copy.cut;
		this.area = copy.area;
		this.ignoreStructure = copy.ignoreStructure;
		this.ignoreDoors = copy.ignoreDoors;
		markDirty();
	}

	/**
	 * Construct from attributes
	 */
	public Dimension(Map<String, String> attributes, IdGenerator ids, final Model model, final Level structure) {
		// Flags are true only for the exact text "1", which matches what collectAttributes writes.
		// The kind is always DIMENSION and the labeler the identity scale, and markDirty is not
		// called here.
		super(resolveId(attributes, ids));
		x0 = GeometryUtils.parseDoubleOrZero(attributes.get("x0"));
		y0 = GeometryUtils.parseDoubleOrZero(attributes.get("y0"));
		x1 = GeometryUtils.parseDoubleOrZero(attributes.get("x1"));
		y1 = GeometryUtils.parseDoubleOrZero(attributes.get("y1"));
		xs = GeometryUtils.parseDoubles(attributes.get("lx"));
		ys = GeometryUtils.parseDoubles(attributes.get("ly"));
		fontSize = GeometryUtils.parseIntOrZero(attributes.get("f"));
		context = model;
		this.structure = structure;
		this.geometry = new DimensionLayout(Kind.DIMENSION);
		cut = "1".equals(attributes.get("cut"));
		area = "1".equals(attributes.get("area"));
		ignoreStructure = "1".equals(attributes.get("ignoreStructure"));
		ignoreDoors = "1".equals(attributes.get("ignoreDoors"));
		labeler = IdentityScale.INSTANCE;
	}

	private void addRectHits(double x0, double y0, double x1, double y1, final Anchor support, SnapTarget point) {
		if (cut && GeometryUtils.segmentIntersection(hitPoint, geometry.pointsX[1], geometry.pointsY[1], geometry.pointsX[1] + geometry.deltaX,
				geometry.pointsY[1] + geometry.deltaY, x0, y0, x1, y1, true, -1e-5)) {
			addPoint(new WallPiece(hitPoint[0], hitPoint[1], geometry, point));
			touched.add(support);
		}
		if (area) {
			if (GeometryUtils.segmentIntersection(hitPoint, geometry.pointsX[1], geometry.pointsY[1], geometry.pointsX[1] + geometry.deltaX,
					geometry.pointsY[1] + geometry.deltaY, x0, y0, x1, y1, true, 0)) {
				addPoint(new WallPiece(hitPoint[0], hitPoint[1], geometry, point));
				touched.add(support);
			}
			if (GeometryUtils.segmentIntersection(hitPoint, geometry.pointsX[2], geometry.pointsY[2], geometry.pointsX[2] + geometry.deltaX,
					geometry.pointsY[2] + geometry.deltaY, x0, y0, x1, y1, true, 0)) {
				addPoint(new WallPiece(hitPoint[0], hitPoint[1], geometry, point));
				touched.add(support);
			}
		}
	}

	private void addPointHit(double x, double y, final Anchor support, SnapTarget point, boolean inclusive) {
		if (cut && GeometryUtils.hitsSegmentMargin(x, y, geometry.pointsX[1], geometry.pointsY[1], geometry.pointsX[1] + geometry.deltaX, geometry.pointsY[1]
				+ geometry.deltaY, -1e-5, true, hitResult)) {
			if (inclusive || hitResult.angle < 0.0001) {
				addPoint(new WallPiece(hitResult.x, hitResult.y, geometry, point));
				if (support != null) {
					touched.add(support);
				}
			}
		}
		if (area) {
			if (GeometryUtils.hitsSegmentMargin(x, y, geometry.pointsX[1], geometry.pointsY[1], geometry.pointsX[1] + geometry.deltaX, geometry.pointsY[1]
					+ geometry.deltaY, 0, true, hitResult) && (inclusive || hitResult.angle < 0.0001)) {
				addPoint(new WallPiece(hitResult.x, hitResult.y, geometry, point));
				if (support != null) {
					touched.add(support);
				}
			}
			if (GeometryUtils.hitsSegmentMargin(x, y, geometry.pointsX[2], geometry.pointsY[2], geometry.pointsX[2] + geometry.deltaX, geometry.pointsY[2]
					+ geometry.deltaY, 0, true, hitResult) && (inclusive || hitResult.angle < 0.0001)) {
				addPoint(new WallPiece(hitResult.x, hitResult.y, geometry, point));
				if (support != null) {
					touched.add(support);
				}
			}
		}
	}

	/**
	 * Each door of the part whose bounds come within 0.1 of this dimension's bounds contributes
	 * both sashes as segments, with the door as support. The local Door.Shape hides the geometry
	 * field only inside this loop; addRectHits still reads the field.
	 */
	private void collectHits(PlanPart part) {
		for (Door door : part.getItemIndex().items()) {
			if (door.getBounds(context, structure).intersectsBoxWithMargin(bounds, 0.1)) {
				final Door.Shape geometry = door.getGeometry(context, structure);
				Door.Sash sash = geometry.getSashA();
				addRectHits(sash.getX1(), sash.getY1(), sash.getX2(), sash.getY2(), door, sash);
				sash = geometry.getSashB();
				addRectHits(sash.getX1(), sash.getY1(), sash.getX2(), sash.getY2(), door, sash);
			}
		}
	}

	/**
	 * First refreshes every point's sources, then walks the points in map order. A point gets the
	 * lock drawable when it cannot connect to its predecessor in either direction, and colour 0
	 * otherwise; the first point is left unchanged.
	 */
	private void updateLockFlags() {
		// Update sources of all points
		for (WallPiece p : points.keySet()) {
			p.updateSources(this);
		}
		WallPiece previous = null;
		for (WallPiece p : points.values()) {
			if (previous != null) {
				// mark the point with a lock when it cannot connect to its neighbour
				p.setColor(ConnectionUtil.canConnect(p, previous, this) || ConnectionUtil.canConnect(previous, p, this) ? 0 : R.drawable.lock);
			}
			previous = p;
		}
		stale = false;
	}

	@Override
	public boolean isStructureHidden() {
		return ignoreStructure;
	}

	@Override
	public boolean isOpeningsHidden() {
		return ignoreDoors;
	}

	@Override
	public String[] getOptionLabels() {
		return OptionKind.FONT_SIZE.getLabels();
	}

	/**
	 * Index of the FONT_SIZE value nearest the current size, so a size saved off the list still
	 * selects an option.
	 */
	@Override
	public int getValueIndex() {
		return GeometryUtils.nearestIndexInt(OptionKind.FONT_SIZE.values, fontSize);
	}

	public double getX(int i) {
		return geometry.pointsX[i];
	}

	public double getY(int i) {
		return geometry.pointsY[i];
	}

	@Override
	public void dragTo(double x, double y) {
	}

	/**
	 * Returns the next lower key, otherwise the next higher one; this is null when the map holds
	 * nothing but this piece, or nothing at all.
	 */
	public WallPiece findNeighbour(final WallPiece point) {
		WallPiece result = points.lowerKey(point);
		if (result == null) {
			result = points.higherKey(point);
		}
		return result;
	}

	/**
	 * Walks the points in order; each window runs from the previous sortKey (starting at 0) to
	 * this one, and its outline is drawn at the middle. For sortKeys 2 and 5 the windows are 2
	 * wide (mid 1) and 3 wide (mid 3.5), and zero-width windows are skipped. quick returns null
	 * after the first outline. A corner within range returns score 30000 with that squared
	 * distance; a point inside the outline returns 10100 and 0.
	 */
	public WallOpening findHit(Position point, double[] hitReturn, double[] angleReturn, double maxDistanceSquared, boolean quick) {
		double fromSortKey = 0;
		for (WallPiece p : points.keySet()) {
			double windowLength = p.sortKey - fromSortKey;
			double sortKey = (p.sortKey + fromSortKey) / 2;
			fromSortKey = p.sortKey;
			if (GeometryUtils.isNearZero(windowLength)) {
				continue;
			}
			p.drawOutline(this, sortKey);
			if (quick) {
				return null;
			}
			// Each pass reads one x,y pair, so i advances twice and the four corners fill eight
			// slots.
			for (int i = 0; i < 8;) {
				double d2 = GeometryUtils.squaredDistance(point.x, point.y, p.corners[i++], p.corners[i++]);
				if (d2 < maxDistanceSquared) {
					hitReturn[0] = 30000.0;
					angleReturn[0] = d2;
					return new WallOpening(p, windowLength, this);
				}
			}
			if (GeometryUtils.isInsidePolyline(p.corners, point.x, point.y)) {
				hitReturn[0] = 10100.0;
				angleReturn[0] = 0;
				return new WallOpening(p, windowLength, this);
			}
		}
		return null;
	}

	@Override
	public List<Overlay> listHandles(Model plan, Level part, double scale) {
		List<Overlay> result = new ArrayList<Overlay>();
		double cx = (geometry.pointsX[0] * 2 + geometry.deltaX) / 2;
		double cy = (geometry.pointsY[0] * 2 + geometry.deltaY) / 2;
		result.add(new MarkerOverlay(cx, cy));

		cx = x0;
		cy = y0;
		result.add(new MarkerOverlay(cx, cy));
		cx = x1;
		cy = y1;
		result.add(new MarkerOverlay(cx, cy));

		double angle = new Vector(geometry.deltaX, geometry.deltaY).angle();

		cx = geometry.pointsX[0];
		cy = geometry.pointsY[0];
		result.add(new MarkerOverlay(cx, cy, angle));
		cx = geometry.pointsX[0] + geometry.deltaX;
		cy = geometry.pointsY[0] + geometry.deltaY;
		result.add(new MarkerOverlay(cx, cy, angle));

		return result;
	}

	@Override
	public void put(int pointerId, int resized) {
		// nothing to do
	}

	/**
	 * Stores the size under "defDimText" and recomputes only the layout; the points are not
	 * re-collected.
	 */
	@Override
	public void setValue(int value, Preferences prefs) {
		fontSize = OptionKind.FONT_SIZE.values[value];
		prefs.setInt("defDimText", fontSize);
		geometry.computeLayout(this, bounds, selection);
	}

	/**
	 * Offsets always come from the snapshot's originals, not the current values, so repeated moves
	 * don't accumulate: a click at (10,10) with the pointer at (15,12) shifts everything by (5,2).
	 */
	@Override
	public void onPointer(Snapshot itemSnapshot, double x, double y) {
		double dx = x - itemSnapshot.clickX;
		double dy = y - itemSnapshot.clickY;
		x0 = itemSnapshot.origX0 + dx;
		y0 = itemSnapshot.origY0 + dy;
		x1 = itemSnapshot.origX1 + dx;
		y1 = itemSnapshot.origY1 + dy;
		for (int i = 0; i < itemSnapshot.origXs.length; i++) {
			xs[i] = itemSnapshot.origXs[i] + dx;
			ys[i] = itemSnapshot.origYs[i] + dy;
		}
		markDirty();
	}

	/**
	 * Pushes four x,y pairs in order around the shape spanned by the start and point 0 along
	 * delta: start, point 0, point 0 plus delta, start plus delta.
	 */
	@Override
	public void begin(Model plan, Level part, Viewport settings, org.apache.commons.collections.primitives.ArrayDoubleList hitTester) {
		hitTester.add(geometry.startX);
		hitTester.add(geometry.startY);
		hitTester.add(geometry.pointsX[0]);
		hitTester.add(geometry.pointsY[0]);
		hitTester.add(geometry.pointsX[0] + geometry.deltaX);
		hitTester.add(geometry.pointsY[0] + geometry.deltaY);
		hitTester.add(geometry.startX + geometry.deltaX);
		hitTester.add(geometry.startY + geometry.deltaY);
	}

	@Override
	public void attachTo(Level level, Tool.ToolAction mark) {
		// No action needed
	}

	/** Draw visible portion in content */
	public void draw(Canvas2 plane) {
		if (!area && !cut) {
			return;
		}
		plane.setLayer(0);
		if (cut) {
			plane.setDashPattern(1f, true, 6f, 4f, 2f, 4f);
			plane.drawLine(geometry.pointsX[1], geometry.pointsY[1], geometry.pointsX[1] + geometry.deltaX, geometry.pointsY[1] + geometry.deltaY);
		}
		if (area) {
			plane.setDashPattern(1f, true, new float[] { 5, 5 });
			plane.drawLine(geometry.pointsX[2], geometry.pointsY[2], geometry.pointsX[1], geometry.pointsY[1]);
			plane.drawLine(geometry.pointsX[2] + geometry.deltaX, geometry.pointsY[2] + geometry.deltaY, geometry.pointsX[1] + geometry.deltaX, geometry.pointsY[1]
					+ geometry.deltaY);
			plane.drawLine(geometry.pointsX[1], geometry.pointsY[1], geometry.pointsX[1] + geometry.deltaX, geometry.pointsY[1] + geometry.deltaY);
			plane.drawLine(geometry.pointsX[2], geometry.pointsY[2], geometry.pointsX[2] + geometry.deltaX, geometry.pointsY[2] + geometry.deltaY);
		}
	}

	/** Draw dimension portion in content */
	public void drawDimensions(Canvas2 content, DisplayMode displayMode, Viewport zoom, Model.Unit unit, boolean complete, BoundingBox redrawArea) {
		// Returns early when the selection box misses the redraw area. Otherwise it draws the
		// label, refreshes the lock flags if stale, and then handles each piece. Gaps under 0.05
		// get only drawDimension. With a non-zero label offset or spacing, a leader runs from the
		// piece corner nearer anchorA's midpoint. The piece itself is redrawn when it needs an
		// update, on a full redraw (null area), or when its polygon overlaps the area.
		if (redrawArea != null && !selection.intersectsBox(redrawArea)) {
			return;
		}

		geometry.drawLabel(content, displayMode);
		if (stale) {
			updateLockFlags();
		}

		double previous = 0;
		for (WallPiece part : points.keySet()) {
			geometry.drawDimension(part, content, displayMode);

			double distance = part.sortKey - previous;
			double position = (part.sortKey + previous) / 2;

			previous = part.sortKey;
			if (distance < 0.05) {
				continue;
			}
			if (!GeometryUtils.isNearZero(labeler.getLabelOffset()) || !GeometryUtils.isNearZero(labeler.getLabelSpacing())) {
				displayMode.drawSegment(content, part.corners[2], part.corners[3], part.corners[4], part.corners[5], false);
				double ax = (anchorA.getX1() + anchorA.getX2()) / 2;
				double ay = (anchorA.getY1() + anchorA.getY2()) / 2;
				if (GeometryUtils.squaredDistance(part.corners[2], part.corners[3], ax, ay) < GeometryUtils.squaredDistance(part.corners[4], part.corners[5], ax,
						ay)) {
					displayMode.drawSegment(content, part.corners[2], part.corners[3], ax, ay, false);
				} else {
					displayMode.drawSegment(content, part.corners[4], part.corners[5], ax, ay, false);
				}
			}

			if (part.needsUpdate || redrawArea == null || part.polygon.intersectsBox(redrawArea)) {
				part.draw(content, displayMode, this, distance, unit, complete, position);
			}
		}
	}

	public void expandBounds(BoundingBox bounds) {
		double x0 = getX(3);
		double y0 = getY(3);
		double x1 = getX(0);
		double y1 = getY(0);
		double dx = (x1 - x0);
		double dy = (y1 - y0);
		double scaleFactor = GeometryUtils.length(dx, dy);
		double margin = fontSize * 1.5;
		bounds.includePoint(x0, y0);
		bounds.includePoint(getRight(3), getBottom(3));
		dx = dx / scaleFactor * margin;
		dy = dy / scaleFactor * margin;
		bounds.includePoint(x1 + dx, y1 + dy);
		bounds.includePoint(getRight(0) + dx, getBottom(0) + dy);
	}

	/**
	 * A changed box within 0.001 of bounds, or an object that earlier produced a hit, forces a
	 * full re-collection.
	 */
	public void refreshOn(final BoundingBox box, Anchor object) {
		if (box.intersectsBoxWithMargin(bounds, 0.001) || touched.contains(object)) {
			// too close to the dimension
			markDirty();
		}
	}

	/**
	 * The ends first follow the changed walls that they stand on, so the points are taken again between the ends'
	 * new places.
	 */
	public void refreshOnAny(final BoundingBox box, final Collection<? extends Anchor> objects) {
		if (!points.isEmpty()) {
			// When the span runs from larger to smaller x, sideB is the side paired with the first
			// key and sideA with the last.
			final WallSegment first = x0 > x1 ? sideB : sideA;
			follow(first, points.firstKey(), objects);
			follow(first.getOpposite(), points.lastKey(), objects);
		}
		if (box.intersectsBoxWithMargin(bounds, 0.001)) {
			markDirty();
		} else {
			for (Anchor object : objects) {
				if (touched.contains(object)) {
					markDirty();
					break;
				}
			}
		}
	}

	/** Moves a side's end along the dimension to where the changed wall that its piece stands on now crosses it. */
	private void follow(WallSegment side, WallPiece end, Collection<? extends Anchor> objects) {
		// Sources are refreshed first, so only walls currently under this piece can move the side.
		end.updateSources(this);
		for (SnapTarget source : end.getActiveSources()) {
			if (source instanceof Wall2 && objects.contains(source)) {
				final Wall2 wall = (Wall2) source;
				if (GeometryUtils.segmentIntersection(hitPoint, wall.start.posX, wall.start.posY, wall.end.posX, wall.end.posY,
						end.originX, end.originY, end.originX + geometry.deltaX, end.originY + geometry.deltaY, false, 0)) {
					// Shifts the side by the distance from the piece's origin to where the wall
					// now crosses the piece's line.
					side.setEndpoint(new WallSegment.EdgeIntersections(side), side.getX() + hitPoint[0] - end.originX,
							side.getY() + hitPoint[1] - end.originY, false);
				}
			}
		}
	}

	/** Write dimension to DXF file */
	public void drawLabel(DxfWriter output, WallPiece part0, WallPiece part1, Model.Unit units) throws IOException {
		// part0 is the later piece and part1 the earlier, so windowLen is the positive gap between
		// them and position is its middle.
		geometry.writeExtension(output, part1, part0);
		geometry.writeDimension(output, part1);
		geometry.writeDimension(output, part0);
		double windowLen = part0.sortKey - part1.sortKey;
		// Draw the label in block
		double position = (part0.sortKey + part1.sortKey) / 2;

		// dimension label offset from the anchorA
		if (!GeometryUtils.isNearZero(labeler.getLabelOffset()) || !GeometryUtils.isNearZero(labeler.getLabelSpacing())) {
			output.writeLine(Canvas2.DrawLayer.DIMS, part0.corners[2], part0.corners[3], part0.corners[4], part0.corners[5]);
			double ax = (anchorA.getX1() + anchorA.getX2()) / 2;
			double ay = (anchorA.getY1() + anchorA.getY2()) / 2;
			if (GeometryUtils.squaredDistance(part0.corners[2], part0.corners[3], ax, ay) < GeometryUtils.squaredDistance(part0.corners[4], part0.corners[5], ax,
					ay)) {
				output.writeLine(Canvas2.DrawLayer.DIMS, part0.corners[2], part0.corners[3], ax, ay);
			} else {
				output.writeLine(Canvas2.DrawLayer.DIMS, part0.corners[4], part0.corners[5], ax, ay);
			}
		}

		// Reuses hitPoint as an offset vector of stroke-count length turned to the layout angle.
		// At angle 0 with a stroke count of 4 it is (0,4), and the subtraction below leaves a net
		// y shift of 2.
		hitPoint[0] = 0;
		hitPoint[1] = part0.getStrokeCount();
		GeometryUtils.rotateAround(hitPoint, 0, 0, this.geometry.angle);
		// Format text label
		String textLabel = labeler.formatText(units, windowLen);

		// Layout text block
		double x = geometry.xAt(position);
		x += hitPoint[0];
		double y = geometry.yAt(position);
		y += hitPoint[1];
		y -= part0.getStrokeCount() / 2;
		output.layoutText(textLabel, x, y, geometry.angle, fontSize, true);
	}

	/**
	 * Save with XML serializer
	 */
	@Override
	public void collectAttributes(Map<String, String> attributes) {
		// Flags are written as "1" or empty text, which the attribute constructor reads back as
		// false. The kind and labeler are not written.
		attributes.put("name", "dim");
		attributes.put("x0", GeometryUtils.formatDefault(x0));
		attributes.put("y0", GeometryUtils.formatDefault(y0));
		attributes.put("x1", GeometryUtils.formatDefault(x1));
		attributes.put("y1", GeometryUtils.formatDefault(y1));
		attributes.put("lx", GeometryUtils.joinNumbers(xs, true));
		attributes.put("ly", GeometryUtils.joinNumbers(ys, true));
		attributes.put("f", GeometryUtils.intToString(fontSize));
		attributes.put("cut", cut ? "1" : "");
		attributes.put("area", area ? "1" : "");
		attributes.put("ignoreStructure", ignoreStructure ? "1" : "");
		attributes.put("ignoreDoors", ignoreDoors ? "1" : "");
	}

	/**
	 * Save to XML serializer
	 */
	@Override
	public void collectChildren(final Map<String, Collection<? extends XmlElement>> output) {
	}

	@Override
	public void setOpeningsHidden(boolean ignoreDoors, Preferences prefs) {
		// The toggle changes which hits are collected, so markDirty re-collects right away.
		this.ignoreDoors = ignoreDoors;
		markDirty();
	}

	@Override
	public void setStructureHidden(boolean ignoreStructure, Preferences prefs) {
		this.ignoreStructure = ignoreStructure;
		markDirty();
	}

	public double getRight(int i) {
		return geometry.pointsX[i] + geometry.deltaX;
	}

	public double getBottom(int i) {
		return geometry.pointsY[i] + geometry.deltaY;
	}

	/**
	 * Snap target for points added by addPointAt: it offers no targets and connects with
	 * SnapMode.NONE.
	 */
	private static class NoOpHandler implements SnapTarget {
		private final static SnapTarget INSTANCE = new NoOpHandler();

		@Override
		public void collectTargets(Collection<SnapTarget> targets, Collection<SnapTarget> all, double targetX, double targetY) {
		}

		@Override
		public Connector connect(final SnapTarget p0, boolean removeUnused, Dimension link, WallPiece p2, SnapMode mode) {
			return SnapMode.NONE;
		}
	}

	/**
	 * Take this at drag start; onPointer computes every move from it.
	 */
	public Snapshot createSnapshot(double clickX, double clickY) {
		return new Snapshot(this, clickX, clickY);
	}

	public void reset() {

	}

	/**
	 * Frozen copy of the span ends, the control points and the click position, so a drag can be
	 * replayed from fixed originals.
	 */
	public static final class Snapshot {
		private final double clickX;
		private final double clickY;

		private final double origX0;
		private final double origY0;
		private final double origX1;
		private final double origY1;
		private final double[] origXs = new double[4];
		private final double[] origYs = new double[4];

		private Snapshot(Dimension link, double clickX, double clickY) {
			this.clickX = clickX;
			this.clickY = clickY;
			this.origX0 = link.x0;
			this.origY0 = link.y0;
			this.origX1 = link.x1;
			this.origY1 = link.y1;
			// Copies link.xs.length entries into the four-slot arrays.
			System.arraycopy(link.xs, 0, origXs, 0, link.xs.length);
			System.arraycopy(link.ys, 0, origYs, 0, link.ys.length);
		}
	}

	public double getLength() {
		return GeometryUtils.squaredLength(x1 - x0, y1 - y0);
	}

	/**
	 * Rotates (spacing, offset) by the arc direction: with arc (1,0), spacing 2 and offset 3,
	 * getOffsetX gives 2 and getOffsetY gives -3.
	 */
	public double getOffsetY() {
		return geometry.arcY * labeler.getLabelSpacing() - geometry.arcX * labeler.getLabelOffset();
	}

	public double getOffsetX() {
		return geometry.arcX * labeler.getLabelSpacing() + geometry.arcY * labeler.getLabelOffset();
	}

	/**
	 * A piece equal to an existing one under the map's ordering merges its sources into the stored
	 * piece, which is the one returned; otherwise the new piece is stored and returned.
	 */
	protected WallPiece addPoint(WallPiece point) {
		stale = true;
		WallPiece existing = this.points.get(point);
		if (existing == null) {
			this.points.put(point, point);
			return point;
		} else {
			existing.mergeSources(point);
			return existing;
		}
	}

	/**
	 * Uses put without merging, so an equal existing entry keeps its key but gets the new piece as
	 * its value.
	 */
	public void addPointAt(double x, double y) {
		stale = true;
		WallPiece newPoint = new WallPiece(x, y, geometry, NoOpHandler.INSTANCE);
		this.points.put(newPoint, newPoint);
	}

	/**
	 * Resets each collected point in place without re-collecting.
	 */
	public void recomputeAll() {
		for (WallPiece point : points.keySet()) {
			point.reset();
		}
	}

	/**
	 * The layout must be recomputed first, because every hit test reads the new lines and bounds.
	 */
	@Override
	public void markDirty() {
		// recompute the geometry
		geometry.computeLayout(this, this.bounds, this.selection);

		// re-collect points
		this.points.clear();
		// Side ends are added inclusively with a null support, so they never enter touched, which
		// is cleared right after.
		addPointHit(sideA.getX(), sideA.getY(), null, sideA, true);
		addPointHit(sideB.getX(), sideB.getY(), null, sideB, true);
		touched.clear();

		// add hits
		if (structure != null && hasDrawable()) {
			for (Room room : structure.rooms) {
				// The room margin is 5 when doors are ignored and twice the room's maximum height
				// otherwise. Non-parallel edges add their crossings, and an edge start counts only
				// when it lies on the line at a near-zero angle. Zero-offset edges are skipped.
				double margin = ignoreDoors ? 5.0 : room.maxHeight() * 2;
				if (room.getBounds(context, structure).intersectsBoxWithMargin(bounds, margin)) {
					// room is within bounds, iterate the walls
					for (Wall2 wall : room.edges) {
						if (wall.hasZeroOffset()) {
							continue;
						}
						if (!ignoreStructure) {
							if (!GeometryUtils.isParallel(wall.dx, wall.dy, geometry.deltaX, geometry.deltaY)) {
								addRectHits(wall.start.posX, wall.start.posY, wall.end.posX, wall.end.posY, wall, wall);
							}
							addPointHit(wall.start.posX, wall.start.posY, wall, wall.start, false);
						}
						if (!ignoreDoors) {
							collectHits(wall);
						}
					}
				}
				// This loop sits outside the room-bounds test, so each wall is checked against a
				// 0.5 margin by its own bounds.
				for (Wall wall : room.walls) {
					BoundingBox wallBounds = wall.getBounds(null, null);
					if (wallBounds.intersectsBoxWithMargin(bounds, 0.5)) {
						// wall is within bounds, check its edges
						for (Wall.Edge window : wall.edges) {
							if (!ignoreStructure) {
								addRectHits(window.getX1(), window.getY1(), window.getX2(), window.getY2(), wall, window);
							}
						}
						if (!ignoreDoors) {
							collectHits(wall);
						}
					}
				}
			}
		}
	}

	/** is allowed to draw? */
	public boolean hasDrawable() {
		// Needs cut or area, and fails only when both structure and openings are ignored.
		return (cut || area) && !(ignoreStructure && ignoreDoors);
	}

	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public Dimension[] getSelectedItems(Model plan, Level part) {
		return null;
	}

	@Override
	public int getOptionTitleRes() {
		return R.string.property_custom_setHeight;
	}

	@Override
	public int getType() {
		return 0;
	}

	public HitResult createView() {
		return null;
	}

	@Override
	public int get(int n) {
		return 0;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public ColorPalette getHandle(int n) {
		return ColorPalette.NONE;
	}

	/**
	 * DIMENSION has scale 1 and MARKER scale 0; the coordinate constructor offsets the label
	 * points only for DIMENSION.
	 */
	public enum Kind {
		DIMENSION(1.0),
		MARKER(0.0);

		final double scale;

		Kind(double scale) {
			this.scale = scale;
		}
	}

	/** Object a dimension point can be attached to */
	public interface Anchor {
		/**
		 * Shared instance with no behaviour, for callers that need an Anchor that is not a model
		 * object.
		 */
		Anchor NONE = new Anchor() {
		};
	}

	/** Produces the label values of a dimension */
	public interface Formatter {
		double getLabelOffset();

		double convert(double value);

		String formatText(Model.Unit unit, double length);

		double getLabelSpacing();
	}

}
