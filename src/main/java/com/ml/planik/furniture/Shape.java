/*
 * Base of every plan symbol: it keeps a centre relative to its Figure, a width and height, an
 * angle with the two unit axes derived from it, lock and mirror flags, labels and colours. Setters
 * mark the shape dirty through invalidate, and updateGeometry later rebuilds the four corner
 * anchors, the coords array and the area box; hitTest, begin and the Connector getters all rebuild
 * first when dirty. Connectors are the edge resize handles: a drag goes through onPointer to
 * moveHandle, which sets the size and moves the centre. FurnitureType builds subclasses by key,
 * and both its place and parse paths run the private initialize; saveAttributes writes what parse
 * reads back.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.FurnitureRotateCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ResizeCommand;
import com.ml.planik.command.attach.AxisRenderer;
import com.ml.planik.attach.SnapMode;
import com.ml.planik.attach.Snapper;
import com.ml.planik.attach.Snapper.SegmentVisitor;
import com.ml.planik.attach.Snapper.VertexVisitor;
import com.ml.planik.attach.strategy.AnchorStrategy;
import com.ml.planik.attach.strategy.ShapeDragger;
import com.ml.planik.model.DimensionOptions;
import com.ml.planik.model.Figure;
import com.ml.planik.model.FillPattern;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.NamedItem;
import com.ml.planik.model.PaintSource;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Vector;
import com.ml.planik.model.XmlElement;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.c.measure.Property;
import com.ml.planik.view.AngleMarker;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.PointHolder;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.filter.ElementFilter;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.MarkerOverlay;
import com.ml.planik.view.overlay.Overlay;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.Outline;
import com.ml.planik.view.render.RenderContext;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base class of items that can be placed on a plan. Shape has an angle and a width/height.
 */
public abstract class Shape extends Component implements Dimension.Anchor, com.ml.planik.model.Shape, NamedItem, DimensionOptions {

	/**
	 * One-slot out buffer that isNear hands to hitTest; being static, it is shared by every Shape
	 * instance.
	 */
	private static final double[] scratch = new double[1];

	/**
	 * Written as the "definition" attribute; for a ParsedShape, initialize passes it to load
	 * before the size is applied.
	 */
	public String definition;

	/**
	 * The figure this shape belongs to
	 */
	protected Figure plan;

	/**
	 * x and y relative to plan
	 */
	protected double posX, posY;

	/**
	 * Note
	 */
	protected String note;
	
	/**
	 * Custom name
	 */
	protected String customName;

	/**
	 * Saved as "mirrorx" and "mirrory"; moveHandle flips the sign of the axis offset for each flag
	 * that is set.
	 */
	private boolean mirrorX, mirrorY;

	/**
	 * Size along the axes; {@link #setFrame} hands it to the anchors as the margins.
	 */
	protected double width, height;

	/**
	 * Rotation in radians, and the unit axes it gives; see setAngle
	 */
	private double angle;
	/**
	 * Perpendicular unit axes built by setAngle: axisX is (cos, sin) and axisY is (-sin, cos), so
	 * an angle of π/2 gives axisX (0,1) and axisY (-1,0).
	 */
	protected Vector axisX, axisY;

	/**
	 * Saved as "1" or an empty string and read back by parse as true only for "1"; the same holds
	 * for the two lock flags below.
	 */
	private boolean lockMove;

	private boolean lockSize;

	private boolean lockRotate;

	/**
	 * Whether the shape is drawn in the background
	 */
	private boolean background;

	/**
	 * tag
	 */
	private String tag;

	/**
	 * Shape type name
	 */
	private String shapeName;

	/**
	 * The four corner anchors; setFrame places them and updateGeometry locates them in world
	 * coordinates.
	 */
	protected final Anchor corner01 = initAnchor(new Anchor(), 0.0, 0.0, 0.0, 0.0, 0.0, 1.0);
	protected final Anchor corner11 = initAnchor(new Anchor(), 0.0, 0.0, 1.0, 0.0, 0.0, 1.0);
	protected final Anchor corner10 = initAnchor(new Anchor(), 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
	protected final Anchor corner00 = initAnchor(new Anchor(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
	/**
	 * Order matters: updateGeometry writes the corners into coords as pairs 0 to 3 in this order
	 * (00, 01, 11, 10), and the Connector indices and the hit-test polygon rely on it.
	 */
	public final Anchor[] corners = new Anchor[]{ corner00, corner01, corner11, corner10};
	
	/**
	 * Rebuilt from scratch by updateConnectors; a capacity of 4 matches the most it adds.
	 */
	public final List<Connector> connectors = new ArrayList<>(4);
	/**
	 * World x,y of the four corners, interleaved in the order of corners; Connector multiplies a
	 * corner index by 2 to reach its x here.
	 */
	private final double[] coords = new double[8];
	/**
	 * Axis-aligned box around the located corners, reset and grown in updateGeometry; hitTest
	 * checks it before the polygon test, and visibility and duplicate spacing use it.
	 */
	public final BoundingBox area = new BoundingBox();

	/** The corner bounds of the shape, the same box as {@link #area}. */
	public final BoundingBox bounds = area;

	/**
	 * Current hatching style
	 */
	protected FillPattern hatchStyle = FillPattern.SOLID;

	/** Colour of the sides of the floor opening, saved as "sideColor" when not the default fill. */
	private int sideColor = 0xDEE5C3;

	/**
	 * Only the id is set here; plan, size, angle and geometry stay unset until initialize runs.
	 */
	protected Shape(int id) {
		super(id);
	}

	/**
	 * Initializes the shape on the given plan
	 */
	private Shape initialize(Figure plan, String shapeName, String definition, double width, double height, double x, double y, double angle,
			boolean lockMove, boolean lockSize, boolean lockRotate, String label, boolean forgetLabelPosition, boolean background,
			boolean mirrorx, boolean mirrory, String hatch, String note, String tag, String customName, double ... additionalSizes) {
		// The plan is set first because setAngle further down calls invalidate, which clears the
		// plan's points, and updateGeometry, which reads the plan offsets.
		this.plan = plan;
		this.shapeName = shapeName;
		this.definition = definition;
		posX = x;
		posY = y;

		// A parsed shape loads its definition before its size is applied, so the definition may
		// fix the size.
		if (this instanceof ParsedShape) {
			ParsedShape parsed = (ParsedShape) this;
			parsed.load(definition);
			// The given size wins when forgetLabelPosition is true (parse and cloneOn) or when the
			// definition does not fix the size; when FurnitureType.place passes false for a
			// fixed-size definition, the loaded size stays instead of the default 100 by 100.
			if (forgetLabelPosition || !parsed.isSizeFixed())
				setSize(width, height);
		}
		else
			setSize(width, height);

		this.lockMove = lockMove;
		this.lockSize = lockSize;
		this.lockRotate = lockRotate;
		this.background = background;
		this.mirrorX = mirrorx;
		this.mirrorY = mirrory;
		// Runs after the size and position are set, so the first corner layout uses final values.
		setAngle(angle);
		hatchStyle = FillPattern.fromCode(hatch);
		this.note = note;
		this.tag = tag;
		this.customName = customName;

		// static label
		if (label != null && label.trim().length() > 0) {
			StyledLabel br = new StyledLabel(this, false, false, true);
			br.setStyle(StyledLabel.FrameStyle.TRANSPARENT);
			br.setTextOnly(label);
			br.setPrimary(true);
			getLabels().add(br);
		}

		// The shape joins its plan's points before a ScalableShape adds its extra sizes.
		plan.addPoint(this);
		if (this instanceof ScalableShape)
			((ScalableShape)this).addPoints(additionalSizes);

		// Last, because the connector set depends on getMinWidth and getMaxWidth and their height
		// twins, which subclasses may override.
		updateConnectors();

		return this;
	}

	public int getTitleRes() {
		return -1;
	}

	@Override
	public int countItems() {
		return -1;
    }

	protected double getMinWidth() {
		return 0;
	}

	@Override
	public boolean isMirrorX() {
		return mirrorX;
	}

	@Override
	public boolean isMirrorY() {
		return mirrorY;
	}

    public boolean canResize() {
        return true;
    }

	public boolean canMirrorX() {
		return false;
	}

	protected double getMaxWidth() {
		return Double.MAX_VALUE;
	}

	/**
	 * Default upper limit of 10000 for edited values; subclasses may return another.
	 */
	public int getMaxValue() {
		return 10000;
	}

	public boolean hasConnectors() {
		return true;
	}

	/**
	 * First mirrors the labels, then changes the shape in one of three ways. If canMirrorX, it
	 * toggles mirrorX and reflects the angle. A symmetric shape is reflected and turned by π. Any
	 * other shape is only reflected. For example, π/6 becomes 11π/6 in the first and last cases
	 * and 17π/6 for a symmetric shape.
	 */
	public void reset() {
		mirror();
		if (canMirrorX()) {
			setMirrorX(!isMirrorX());
			rotateBy(0.0);
		}
		else if (isSymmetric())
			rotateBy(Math.PI);
		else
			rotateBy(0.0);
	}

	public boolean canRotate() {
		return true;
	}

	public String getShapeName() {
		return shapeName;
	}

	public AnchorStrategy createRenderer() {
		return new ShapeDragger(this);
	}

	public int[] getDefaultColors() {
		return null;
	}

	/**
	 * Cleared first so repeated calls never duplicate handles; with no connectors the list stays
	 * empty.
	 */
	protected void updateConnectors() {
		connectors.clear();
		if (!hasConnectors()) {
			return;
		}
		// A width handle pair exists only when the width can vary; with the defaults of 0 and
		// Double.MAX_VALUE all four connectors are added. The first two numbers are corner indices
		// into coords, so Connector(1, 0, ...) spans corner01 to corner00.
		if (getMinWidth() != getMaxWidth()) {
			connectors.add(new Connector(1, 0, corner10, corner11, Edge.LEFT));
			connectors.add(new Connector(3, 2, corner01, corner00, Edge.RIGHT));
		}
		if (getMinHeight() != getMaxHeight()) {
			connectors.add(new Connector(0, 3, corner11, corner01, Edge.BOTTOM));
			connectors.add(new Connector(2, 1, corner00, corner10, Edge.TOP));
		}
	}

	public boolean canMirrorY() {
		return false;
	}

	/** True where the symbol shows an image file of the plan's own. */
	public boolean hasImage() {
		return false;
	}

	/**
	 * Returns Double.MAX_VALUE and writes 0 when the point is outside the box or the corner
	 * polygon. On a hit it writes the depth, clamped to 0..1000, plus 10000, and returns width
	 * times height, the size in the shape's own axes rather than the box area. For example, a
	 * depth of 250 writes 10250.
	 */
	public double hitTest(double x, double y, double[] outUnderPointer) {
		if (dirty)
			updateGeometry();
		// The cheap box test runs first; the polygon test on coords handles rotated shapes whose
		// box is larger than the outline.
		if (!area.containsXY(x, y) || !GeometryUtils.isInsidePolyline(coords, x, y)) {
			outUnderPointer[0] = 0;
			return Double.MAX_VALUE;
		}

    	double b = getDepth();
    	if (b < 0) {
    		b = 0;
    	}

    	if (b > 1000.0)
    		b = 1000.0;
		outUnderPointer[0] = b + 10000.0;
		return width * height;
	}

	@Override
	public double getValueAt(int index) {
		// Index 0 gives the width; every other index gives the height.
		return index == 0 ? getWidth2() : getHeight2();
	}

	@Override
	public int getDimensionCount() {
        // A shape that cannot be resized exposes no size values.
        if (!canResize()) {
            return 0;
        }
        return 2;
	}

	public int getPriority(Model model) {
		return 1;
	}

	public int fillPoints(List<double[]> out) {
		// Delegates to FurnitureRotateCommand.restorePositions with this shape and the list.
		return FurnitureRotateCommand.restorePositions(this, out);
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(com.ml.planik.model.Shape owner, int point) {
		return new ResizeCommand(owner, point);
	}

	@Override
	public com.ml.planik.model.Shape.Renderer createView(Model model, Preferences preferences, int point) {
		// Handle renderer for one size axis: axis 0 edits the width and any other axis the height,
		// both clamped by setWidth or setHeight.
		return new AxisRenderer(point) {
			@Override
			public void resize(double length) {
				if (axis == 0)
					Shape.this.setWidth(length);
				else
					Shape.this.setHeight(length);
				// Geometry is rebuilt right away so that the dimensions refreshed below measure
				// the new area.
				Shape.this.invalidate();
				Shape.this.updateGeometry();
				for (Dimension dim : model.getCurrentLevel().dimensions)
					dim.refreshOn(Shape.this.area, Shape.this);

				// When a symbol key exists, the new size is stored under "defSymbolWidth:" and
				// "defSymbolHeight:" plus the key; by default the key is null and nothing is
				// stored.
				String symbolId = Shape.this.getSymbolKey();
				if (symbolId != null) {
					preferences.setFloat("defSymbolWidth:" + symbolId, (float) Shape.this.getWidth2());
					preferences.setFloat("defSymbolHeight:" + symbolId, (float) Shape.this.getHeight2());
				}
			}

			@Override
			public OpeningView getOverlay() {
				// A new connector is built for the marker: the TOP pair (corner 2 to 1) for axis
				// 1, the LEFT pair (corner 1 to 0) otherwise.
				if (axis == 1) {
					return new AngleMarker(new Connector(2, 1, corner00, corner10, Edge.TOP));
				} else {
					return new AngleMarker(new Connector(1, 0, corner10, corner11, Edge.LEFT));
				}
			}
		};
	}

	/**
	 * Clones the shape on a new plan.
	 */
	protected Shape cloneOn(Figure plan, double x, double y, IdGenerator id) {
		// Only a ScalableShape carries extra sizes; copying coords2 lets the clone rebuild the
		// same extra points.
		double[] additionalSizes = this instanceof ScalableShape ? ((ScalableShape)this).coords2.toArray() : null;
		// The clone is never move-locked and gets no static label, and forgetLabelPosition true
		// makes it take this width and height even for a fixed-size parsed shape.
		Shape clone = FurnitureType.create(shapeName, id.next()).initialize(plan, shapeName, definition, width, height, x, y, angle, false,
				lockSize, lockRotate, null, true, background,
				mirrorX, mirrorY, hatchStyle.code, note, tag, customName, additionalSizes);
		// copyFrom runs after initialize so that subclass state overrides what initialize set;
		// transparency and side colour are copied last for the same reason.
		clone.linkTo(this);
		clone.transparency = transparency;
		clone.sideColor = sideColor;

		return clone;		
	}
	
	/**
	 * Duplicates the shape on the plan
	 */
	public final Shape duplicateOffset(Level level, double rowIndex) {
		// Copies are placed in a row: each one sits rowIndex times (10 plus the box width) to the
		// right. A box 80 wide with rowIndex 2 moves the copy 180 along x.
		double x = posX;
		Figure plan = this.plan;
		Shape duplicate = duplicate(level, plan, x + rowIndex * (10 + area.getWidth()), posY, IdGenerator.DEFAULT);
		// The level's openings are marked dirty after each copy so they get recomputed.
		level.openings.markDirty();
		return duplicate;
	}

	public Shape duplicate(Level level, Figure plan, double x, double y, IdGenerator id) {
		Shape s2 = cloneOn(plan, x, y, id);
		// Depth and bottom are copied after cloning; setDepth also refreshes the new plan when the
		// value differs.
		s2.setDepth(getDepth());
		s2.setBottom(getBottom());

		List<StyledLabel> br2 = s2.getLabels();
		// Each label is rebuilt for the copy from its original, using the level's building and the
		// id generator.
		for (StyledLabel brorig : getLabels()) {
			br2.add(new StyledLabel(s2, brorig, level.building, id));
		}
		// The copy gets its own colour array, so editing its colours leaves the original
		// unchanged; without colours, the copy keeps whatever cloneOn gave it.
		if (colors != null) {
			s2.colors = new int[colors.length];
			System.arraycopy(colors, 0, s2.colors, 0, colors.length);
		}

		return s2;
	}

	public HitResult findAt(HitResult.PointerAction action, double x, double y, double distance, ElementFilter filter, double mergeThreshold) {
		return null;
	}

	public PointHolder handleAt(double x, double y, double distance, List<com.ml.planik.command.Tool> activeTools) {
		return null;
	}

	/**
	 * Compute handles for the object
	 */
	@Override
	public List<Overlay> listHandles(Model model, Level level, double zoom) {
		// Resize markers need both canResize and no size lock; the rotation handle needs both
		// canRotate and no rotation lock.
		boolean showConnectors = canResize() && !isSizeLocked();
		boolean showRotateHandle = canRotate() && !isRotationLocked();

		List<Overlay> out = new ArrayList<>(5);

		// Resize connectors
		if (showConnectors) {
			for (Connector anchor : connectors) {
				out.add(new MarkerOverlay(anchor, zoom));
			}
		}

		// Rotation handle
        if (showRotateHandle) {
			// The rotation marker sits on the centre's y plus half the box height plus 4 times
			// zoom, linked back to the centre. With a box height of 60 and zoom 2, that is 38
			// below the centre in y.
			double yOff = area.getHeight() / 2.0 + 4 * zoom;
			out.add(new MarkerOverlay(getX(), getY() + yOff, getX(), getY()));
        }		
		
		return out;
	}

	@Override
	public void dragTo(double x, double y) {
		// The old geometry is invalidated before the centre moves; the corners are rebuilt lazily
		// on the next read.
		invalidate();
		posX = x;
		posY = y;
	}

	@Override
	public void put(int i, int value) {
		// Below 10, colors must already exist, and i must be within its length; from 10 up the
		// sides of the floor opening go to setColor, where Stairs keeps its own.
		if (i >= 10)
			setColor(i, value);
		else
			colors[i] = value;
		// Both branches end here: setColor with an id below 10 calls put, and put with an id of 10
		// or more calls setColor, so the two never call each other in a loop.
		invalidate();
	}

	public void addHandlesTo(SegmentVisitor visitor) {
		if (hasConnectors()) {
			for (Connector con : connectors)
				visitor.visit(con);
		}
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList r) {
		if (dirty)
			updateGeometry();

		// Appends the four corners as x,y pairs in corners order, after any pending rebuild.
		for (int i = 0; i < coords.length; ) {
			r.add(coords[i++]);
			r.add(coords[i++]);
		}
	}

	public void paintExtras(VertexVisitor visitor) {
	}

	public void setPlan(Figure plan) {
		// The shape leaves the old plan before joining the new one. The invalidate that follows
		// clears the new plan's points, and the rebuild uses the new plan's offsets.
		this.plan.removePoint(this);
		this.plan = plan;
		plan.addPoint(this);
		invalidate();
		updateGeometry();		
	}

	public void onNeighborChanged(Preferences prefs, Level level) {
	}

	public void setHatch(FillPattern hatchStyle) {
		this.hatchStyle = hatchStyle;
	}

	@Override
	public void attachTo(Level level, Tool.ToolAction ctx) {
	}

	public void readExtras(Level level, Map<Integer, Object> ids) {
	}

	public void applyLayout(RenderContext layoutCtx, MatrixStack lineStack, double levelHeight) {
		// The base stack gets width along X, the symbol height along Z and the level height along
		// Y, then renders a copy of the line stack so the caller's stack is left unchanged.
		layoutCtx.baseStack.setSizeX(getWidth2());
		layoutCtx.baseStack.setSizeZ(getHeight2());
		layoutCtx.baseStack.setSizeY(levelHeight);
		layoutCtx.baseStack.render(lineStack.duplicate());
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public void setComponents(ArrayList<Property> components) {
		// Fills the list through collectPieces; collectComponents below applies an edited list
		// through setPieces.
		collectPieces(components);
	}

	public void collectComponents(List<Property> components, Level level, PlanController controller) {
		setPieces(components, level, controller);
	}

	@Override
	public void saveAttributes(Map<String, String> attrs) {
		super.saveAttributes(attrs);

		// Sizes and position go through formatDefault, while the angle uses Double.toString at
		// full precision; the flags are written as "1" or an empty string.
		attrs.put("name", "shape");
		attrs.put("definition", definition);
		attrs.put("width", GeometryUtils.formatDefault(width));
		attrs.put("height", GeometryUtils.formatDefault(height));
		attrs.put("angle", Double.toString(angle));
		attrs.put("x", GeometryUtils.formatDefault(posX));
		attrs.put("y", GeometryUtils.formatDefault(posY));
		attrs.put("shape", shapeName);
		attrs.put("lockMove", lockMove ? "1" : "");
		attrs.put("lockSize", lockSize ? "1" : "");
		attrs.put("lockRotate", lockRotate ? "1" : "");
		attrs.put("background", background ? "1" : "");
		attrs.put("mirrorx", mirrorX ? "1" : "");
		attrs.put("mirrory", mirrorY ? "1" : "");
		attrs.put("hatch", hatchStyle.code);
		attrs.put("note", note);
		attrs.put("tag", tag);
		attrs.put("custName", customName);
		// The side colour is written only when it differs from the default, so loadExtras falls
		// back to that default when the key is missing.
		if (sideColor != 0xDEE5C3)
			attrs.put("sideColor", GeometryUtils.toHex(sideColor));
	}

	protected void loadExtras(Map<String, String> attrs) {
		// Runs after initialize in parse: the side colour is read first, then the two subclass
		// hooks saveExtras and loadAttributes, in that order.
		sideColor = GeometryUtils.parseHexOr(attrs.get("sideColor"), 0xDEE5C3);
		saveExtras(attrs);
		loadAttributes(attrs);
	}

	/**
	 * Reads the subclass's own attributes; does nothing by default.
	 */
	protected void saveExtras(Map<String, String> attrs) {
	}

	@Override
	public void setMoveLocked(boolean set) {
		lockMove = set;
	}
	
	@Override
	public void getOrigin(double[] pos) {
		// Writes the world centre, that is the plan offset plus the local position.
		pos[0] = getX();
		pos[1] = getY();
	}

	/**
	 * Tells whether the shape is close to the coordinates
	 */
	public final boolean isNear(double x, double y, double threshold) {
		// On a hit, scratch[0] lies between 10000 and 11000, below 20000, so any point inside the
		// outline counts as near; outside, scratch[0] is 0 and the result is false.
		double depth = hitTest(x, y, scratch);
		return scratch[0] != 0 && (scratch[0] < 20000.0 || depth < threshold);
	}

	@Override
	public boolean isMergeableWith(Tool otherItem) {
		// A shape in a room merges with its group's plan; any other shape merges only with itself.
		return isInRoom() ? plan == otherItem : this == otherItem;			
	}

	public boolean isHitBy(Outline outline) {
		return false;
	}

	@Override
	public boolean isVisibleIn(Viewport viewport) {
		return viewport.isVisible(area);
	}

	protected void linkTo(Shape original) {
		copyFrom(original);
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	public boolean isSymmetric() {
		return false;
	}


	/**
	 * Mirrors the labels
	 */
	void mirror() {
        for (StyledLabel br: getLabels()) {
        	// Labels are mirrored across the shape's vertical axis. Angles are reflected, π/6
        	// becoming 11π/6, unless the label's rotation is locked.
        	br.dragTo(-br.getOffsetX(), br.getOffsetY());
        	// The label's handle is mirrored the same way as its offset.
        	br.handle.dragTo(-br.handle.getX(), br.handle.getY());
        	if (!br.isRotateLocked())
        		br.setAngle(Math.PI * 2.0 - br.getAngle());
        }
    }

	/**
	 * Tells whether the shape is in room
	 */
	public final boolean isInRoom() {
		// A shape counts as in a room exactly when its plan is a SymbolGroup.
		return plan instanceof SymbolGroup;
	}

	public boolean isMovable() {
		return true;
	}

	public boolean isResizable() {
		return false;
	}

	public boolean isBackground() {
		return background;
	}

	public boolean isSelectable() {
		return true;
	}

	public FillPattern[] getHatchTypes() {
		return null;
	}

	public FillPattern getHatch() {
		return hatchStyle;
	}

	public String getNote() {
		return note;
	}

	public String getCustomName() {
		return customName;
	}

	public double getX() {
		// World coordinates are the plan offset plus the local position; updateGeometry and
		// setFrame work in these world values.
		return plan.getOffsetX() + posX;
	}

	public double getY() {
		return plan.getOffsetY() + posY;
	}

	public Figure getPlan() {
		return plan;
	}
	
	public void updateGeometry() {
		// Skips all work when nothing changed since the last rebuild; callers check dirty too.
		if (!dirty)
			return;
		// The origin is the centre minus half of (axisX·width + axisY·height). At angle 0 with
		// width 100, height 60, a plan offset of 0 and a centre at (200,100), the origin is
		// (150,70); at angle π/2 it is (230,50).
		setFrame(plan.getOffsetX() + posX - (axisX.x * width + axisY.x * height) / 2.0, plan.getOffsetY() + posY - (axisX.y * width + axisY.y * height) / 2.0, axisX, axisY);
		
		// Bounding area and corner coordinates for hit testing
		area.reset();
		for (int i = 0, res = 0; i < corners.length; i++) {
			Position position = corners[i].locate();
			area.includeWallPoint(position);
			coords[res++] = position.x;
			coords[res++] = position.y;
		}		
	}

	public double getAngle() {
		return angle;
	}

    /**
     * X position relative to plan
     */
    public double getLocalX() {
        return posX;
    }

    /**
     * Y position relative to plan
     */
    public double getLocalY() {
        return posY;
    }

    public String getSymbolKey() {
		return null;
	}

    public List<double[]> getOutline() {
		return FurnitureRotateCommand.capturePositions(this);
	}
	
	@Override
	public com.ml.planik.model.Shape.LockState getState(int point) {
		// One lock state for every point: LOCKED while the size is locked, OK otherwise.
		return lockSize ? com.ml.planik.model.Shape.LockState.LOCKED : com.ml.planik.model.Shape.LockState.OK;
	}

	@Override
	public HitResult getHitResult() {
		// Inside a room, selection yields the whole group's hit result instead of this single
		// shape.
		return isInRoom() ? ((SymbolGroup)plan).getHitResult() : HitResult.forFurniture(this, 0.0);
	}

	@Override
	public void setDepth(double y) {
		// Compared before the super call changes the value, so the plan is refreshed only on a
		// real change.
		boolean updatePanels = y != getDepth();
		super.setDepth(y);
		
		if (updatePanels) {
			plan.refresh();
		}
	}

	public void onChanged(Level level, Tool.ToolAction ctx) {
	}

	public void drawOverlay(BoundingBox plan) {
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public void collectChildren(Map<String, Collection<? extends XmlElement>> children) {
		super.collectChildren(children);
	}
	
	@Override
    public void setSizeLocked(boolean enable) {
	    lockSize = enable;
    }

	@Override
	public void setRotationLocked(boolean enable) {
		lockRotate = enable;
	}

	@Override
	public boolean isSizeLocked() {
		return lockSize;
	}	
	
	/**
	 * Invalidates the shape and the plan's cached points
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		// The plan's cached points are cleared because they include this shape's corners.
		plan.clearPoints();
	}

	@Override
	public String getTag() {
		return tag;
	}

	protected double getMinHeight() {
		return 0.0;
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	/**
	 * Sets angle to value and updates all derived fields
	 */
	public void setAngle(double angle) {
		// Both axes are rebuilt from the angle, then invalidate and updateGeometry move the
		// corners at once, before any caller reads them.
		axisX = new Vector(Math.cos(angle), Math.sin(angle), 1.0);
		axisY = new Vector(-Math.sin(angle), Math.cos(angle), 1.0);
		this.angle = angle;
		
		invalidate();
		updateGeometry();
	}

	@Override
	public boolean isMoveLocked() {
		return lockMove;
	}

	@Override
	public boolean isRotationLocked() {
		return lockRotate;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	@Override
	public boolean isVisible() {
		// Any shape that is also a PaintSource reports itself as not visible.
		return !(this instanceof PaintSource);
	}

	public void projectToEdges(double[] pointer) {
		double ox = getX();
		double oy = getY();

		// The pointer's distance to the line through the centre along axisY is its offset along
		// axisX; the projection's angle field is taken as a squared distance, since its square
		// root is used.
		Double x = Math.sqrt(GeometryUtils.projectPoint(pointer[0], pointer[1], ox, oy, ox + axisY.x, oy + axisY.y, false).angle);
		Double y = Math.sqrt(GeometryUtils.projectPoint(pointer[0], pointer[1], ox, oy, ox + axisX.x, oy + axisX.y, false).angle);

		// Signs follow the side tests: x turns negative right of the axisY line, and y turns
		// negative when the pointer is not right of the axisX line. Both results overwrite the
		// pointer array.
		if (GeometryUtils.isRightOf(ox, oy, ox + axisY.x, oy + axisY.y, pointer[0], pointer[1]))
			x *= -1;
		if (!GeometryUtils.isRightOf(ox, oy, ox + axisX.x, oy + axisX.y, pointer[0], pointer[1]))
			y *= -1;

		pointer[0] = x;
		pointer[1] = y;		
	}

	@Override
	public boolean allowsZero(int i) {
		return false;
	}

	@Override
	public int get(int point) {
		return colors[point];
	}

	public void setCustomName(String name) {
		customName = name;
	}

	@Override
	public HitResult getStyle2() {
		return null;
	}

	public void localToWorld(double[] coords) {		
		// Local coordinates are turned by the axes and then shifted by the world centre. At angle
		// π/2, local (10,0) becomes (0,10) plus the centre.
		double x = coords[0] * axisX.x + coords[1] * axisY.x;
		double y = coords[0] * axisX.y + coords[1] * axisY.y;

		coords[0] = x + getX();
		coords[1] = y + getY();
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public ColorPalette getHandle(int i) {
		return ColorPalette.FULL_PALETTE;
	}

	/**
	 * Rotates the symbol by the given angle
	 */
	protected void rotateBy(double angle) {
		// Reflects the current angle and then adds the given one. From π/3, a call with π/2 gives
		// 2π − π/3 + π/2 = 13π/6.
		setAngle(Math.PI * 2.0 - getAngle() + angle);
	}

	@Override
	protected final void buildGeometry() {
		// Corners are brought up to date before the subclass rebuilds its drawing from them.
		updateGeometry();
		rebuild();
	}

	protected abstract void rebuild();

	@Override
	public int getType() {
		// One colour slot by default; place allocates colour slots only when this is positive,
		// while parse always allocates this many.
		return 1;
	}

	@Override
	public Model.Unit getDimensionUnit(int dim) {
		return null;
	}

	protected double getMaxHeight() {
		return Double.MAX_VALUE;
	}

	@Override
	public ItemGroup.Style getStyle() {
		return plan.getStyle();
	}

	/**
	 * Sets horizontal size within the allowed range
	 */
	protected void setWidth(double width) {
		// The minimum is applied before the maximum. With a minimum of 40 and a maximum of 200, 30
		// becomes 40 and 250 becomes 200.
		if (width < getMinWidth())
			width = getMinWidth();
		this.width = width > getMaxWidth() ? getMaxWidth() : width;
	}

	/**
	 * Sets both sizes within the allowed range
	 */
	public void setSize(double width, double height) {
		setWidth(width);
		setHeight(height);
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getCurrentWidth() {
		return width;
	}

	public double getScaledWidth() {
		return width;
	}

	public double getOuterWidth() {
		return width;
	}

	public double getCurrentDepth() {
		return height;
	}

	public double getScaledDepth() {
		return height;
	}

	public double getOuterDepth() {
		return height;
	}

	/** @return the plan depth, as {@link #getHeight()} */
	public double getBodyHeight() {
		return height;
	}

	/** @return the gap under the symbol, as {@link #getBottom()} */
	public double getBaseGap() {
		return getBottom();
	}

	public int get2(int point) {
		return get(point);
	}

	/** @return true if the size is locked */
	public boolean isLocked() {
		return isSizeLocked();
	}

	/** @return the width, as {@link #getWidth()} */
	public double getSpan() {
		return width;
	}

	/** @return the width, as {@link #getWidth()} */
	public double getLength() {
		return width;
	}

	/** @return the top height, as {@link #getTop()} */
	public double getExtent() {
		return getTop();
	}

	/** @return the bottom height, as {@link #getBottom()} */
	public double getOffset() {
		return getBottom();
	}

	public double getBaseAngle() {
		return getAngle();
	}

	/** Turns the shape by the given angle in radians. */
	public void rotate(double delta) {
		setAngle(getAngle() + delta);
	}

	/**
	 * Ids from 10 up are the sides of the shape's floor opening, in one sideColor unless the
	 * shape keeps its own colours, as Stairs and CircleShape do.
	 */
	public int getColor(int i) {
		// Ids below 10 index the colours array, so it must exist and be long enough; ids of 10 and
		// up all read the single sideColor.
		return i < 10 ? get(i) : sideColor;
	}

	public int getColor2(int i) {
		return get(i);
	}

	public void setColor(int i, int color) {
		if (i < 10)
			put(i, color);
		else
			sideColor = color;
	}

	/** Adds the shape's own properties; none by default. */
	public void collectPieces(ArrayList<Property> components) {
	}

	/** Applies the shape's own edited properties; does nothing by default. */
	public void setPieces(List<Property> components, Level level, PlanController controller) {
	}

	/** Copies the subclass's own state from the original of a clone; does nothing by default. */
	protected void copyFrom(Shape original) {
	}

	/** Reads more of the subclass's own attributes; does nothing by default. */
	protected void loadAttributes(Map<String, String> attrs) {
	}

	/** @return true for a group of symbols */
	public boolean isComposite() {
		return false;
	}

	/** @return true if a part of the symbol is hidden; a single symbol hides none */
	public boolean anyHidden() {
		return false;
	}

	public boolean isMirrored() {
		return isMirrorX();
	}

	public void setMirrored(boolean mirror) {
		setMirrorX(mirror);
	}

	/**
	 * Called once when the shape is placed on the level; does nothing by default.
	 */
	public void initialize(Preferences prefs, Level level) {
	}

	public double getBottomZ() {
		return getBottom();
	}

	public double getTopZ() {
		return getTop();
	}

	/** @return true if the shape draws nothing of its own */
	public boolean isHidden() {
		return anyHidden();
	}

	public boolean hasLockedLabels() {
		return hasLockedLabel();
	}

	/** @return the selection of the shape, or of its group; as {@link #getHitResult()} */
	public HitResult getParentHit() {
		return getHitResult();
	}

	public void visitSegments(SegmentVisitor visitor) {
		addHandlesTo(visitor);
	}

	public void visitVertices(VertexVisitor visitor) {
		paintExtras(visitor);
	}

	/** Extends the box by what the shape draws beyond its outline; as {@link #drawOverlay}. */
	public void includeInBounds(BoundingBox box) {
		drawOverlay(box);
	}

	/** Same as {@link #findAt}. */
	public HitResult hitFor(HitResult.PointerAction action, double x, double y, double distance, ElementFilter filter, double mergeThreshold) {
		return findAt(action, x, y, distance, filter, mergeThreshold);
	}

	/** Same as {@link #handleAt}. */
	public PointHolder createAnchor(double x, double y, double distance, List<com.ml.planik.command.Tool> activeTools) {
		return handleAt(x, y, distance, activeTools);
	}

	/** The top elevation is offered for editing only while getTopLimit() exceeds getLowerBound(). */
	public double getTopLimit() {
		return getLimitX();
	}

	public double getLowerBound() {
		return getExtraX();
	}

	/** The height (top - bottom) is offered for editing only while getHeightMax() exceeds getHeightMin(). */
	public double getHeightMax() {
		return getLimitY();
	}

	public double getHeightMin() {
		return getExtraX();
	}

	/** Sets the height, keeping the top: the bottom moves to top - height. */
	public void setSymbolHeight(Double height) {
		reduceTop(height);
	}

	public void setLockMove(boolean lock) {
		setMoveLocked(lock);
	}

	public void setLockSize(boolean lock) {
		setSizeLocked(lock);
	}

	public void setLockRotate(boolean lock) {
		setRotationLocked(lock);
	}

	public double getWidth2() {
		return width;
	}

	public double getHeight2() {
		return height;
	}

	/**
	 * Places the anchors: the origin and axes as given, the size as the margins.
	 */
	protected void setFrame(double originX, double originY, Vector axisX, Vector axisY) {
		// The current width and height go in as margins, so setWidth or setHeight must run before
		// this call to take effect.
		setPlacement(width, height, originX, originY, axisX, axisY);
	}

	static int readId(Map<String, String> attrs, IdGenerator id) {
		// Delegates to resolveId with the attributes and the generator.
		return resolveId(attrs, id);
	}

	/**
	 * Symbols that give no height of their own stand 100 high from the floor.
	 */
	@Override
	public double computeTop() {
		return 100;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		// With the defaults of 100 and 0, the height is 100.
		return computeTop() - computeBottom();
	}

	public void setMirrorX(boolean mirror) {
    	this.mirrorX = mirror;
	}

	/**
	 * Sets vertical size within the allowed range
	 */
	protected void setHeight(double height) {
		// The minimum is applied before the maximum, as in setWidth.
		if (height < getMinHeight())
			height = getMinHeight();
		this.height = height > getMaxHeight() ? getMaxHeight() : height;
	}

	public void setMirrorY(boolean mirror) {
    	this.mirrorY = mirror;
	}

	/**
	 * Resize handle along one edge of the outer shape. It reads its end points from the shape's
	 * coords through the stored indices and, when dragged, resizes and moves the shape.
	 */
	public final class Connector implements Snapper.Segment, SnapTarget, Tool.TypedTool<Segment> {
		private final int fromIndex, toIndex;
		/**
		 * Source point
		 */
		public final Anchor from;
		/**
		 * Destination point
		 */
		public final Anchor to;

		/**
		 * Direction of connector
		 */
		public final Edge edge;

		Connector (int fromIndex, int toIndex, Anchor from, Anchor to, Edge edge) {
			// Corner indices are doubled to reach the x entry in coords; corner 3 maps to entries
			// 6 and 7.
			this.fromIndex = fromIndex * 2;
			this.toIndex = toIndex * 2;
			this.from = from;
			this.to = to;
			this.edge = edge;
		}

		private void moveHandle(double len, double x, double y) {
			// The given point is the fixed far end of the handle, converted to plan-local values
			// because posX and posY are local.
			final double xrel = x - plan.getOffsetX(); 
			final double yrel = y - plan.getOffsetY();

			// LEFT and RIGHT are horizontal and change the width; TOP and BOTTOM change the
			// height, each clamped to its range.
			if (edge.horizontal)
				setWidth(len);
			else
				setHeight(len);

			double sx = isMirrorX() ? -1.0 : 1.0;
			double sy = isMirrorY() ? -1.0 : 1.0;

			// The new centre is the fixed point plus half the clamped size along the edge's signs,
			// each sign flipped by mirroring. For LEFT at angle 0 with width 100, height 60 and
			// the fixed point at (150,70), the centre becomes (100,40).
			posX = xrel + edge.dirX * sx * axisX.x * width * 0.5 + edge.dirY * sy * axisY.x * height * 0.5;

			posY = yrel + sx * edge.dirX * axisX.y * width * 0.5 + sy * edge.dirY * axisY.y * height * 0.5;

			// Only invalidates; the corners follow on the next geometry read.
			invalidate();
		}

		@Override
		public com.ml.planik.attach.Connector connect(SnapTarget to, boolean forTarget, Dimension inLine, WallPiece innerLine, SnapMode snapMode) {
			return null;
		}

		@Override
		public List<Overlay> listHandles(Model model, Level level, double zoom) {
			return null;
		}

		@Override
		public void dragTo(double x, double y) {
			// A connector cannot be moved as a whole; use onPointer to resize through it.
			throw new IllegalStateException("Not supported");
		}

		@Override
		public void begin(Model model, Level level, Viewport viewport, ArrayDoubleList r) {
			// Appends the from and to corners, after any pending rebuild.
			if (dirty)
				updateGeometry();
			r.add(coords[fromIndex]);
			r.add(coords[fromIndex + 1]);
			r.add(coords[toIndex]);
			r.add(coords[toIndex + 1]);
		}

		@Override
		public void onPointer(Segment connector, double x, double y) {
			// Reacts only when the pointer's side of the segment line, as given by isLeftOf,
			// equals the segment's flipped flag.
			if (GeometryUtils.isLeftOf(x, y, connector.x1, connector.y1, connector.x2, connector.y2) != connector.flipped)
				return;

			Position pos = GeometryUtils.projectPoint(x, y, connector.x1, connector.y1, connector.x2, connector.y2, false);
			// The size is the pointer's perpendicular distance to the segment line, or its
			// distance to the first end when the projection is null. Anything up to 5 becomes 5,
			// so a pointer 80 away gives a size of 80 before clamping.
			double dist = Math.sqrt(pos == null ? GeometryUtils.squaredLength(x - connector.x1, y - connector.y1) : pos.angle);
			if (dist <= 5.0)
				dist = 5.0;
			moveHandle(dist, connector.x2, connector.y2);
        }

        @Override
		public void attachTo(Level level, Tool.ToolAction actions) {
		}

        @Override
		public void collectTargets(Collection<SnapTarget> targets, Collection<SnapTarget> tools, double connectorSize, double neighbourSize) {
        }


		/** Same as {@link #onPointer}. */
		public void onDrag(Segment connector, double x, double y) {
			onPointer(connector, x, y);
		}

		public boolean isBeyond(double size2) {
			// Compares the size along the edge's axis, the width for LEFT and RIGHT and the height
			// otherwise.
			return edge.pick(Shape.this) > size2;
		}

		@Override
		public boolean isMergeableWith(Tool otherItem) {
			return Shape.this.isMergeableWith(otherItem);
		}

		public boolean computeSnap(double[] retval, double overlap, boolean applyRotation) {
			// The snap point starts at the connector's midpoint; with applyRotation, retval[4]
			// receives the segment direction modulo π.
			double cx = (getX1() + getX2()) / 2.0;
			double cy = (getY1() + getY2()) / 2.0;
			if (applyRotation) {
				retval[4] = new Vector(getX2() - getX1(), getY2() - getY1()).angle() % Math.PI;
			}
			
			// A side longer than 4 times the overlap snaps at the midpoint: retval[2] gets
			// Double.MAX_VALUE and the call returns true.
			if (isBeyond(4.0 * overlap)) {
				retval[0] = cx;
				retval[1] = cy;
				retval[2] = Double.MAX_VALUE;
				return true;
			}

			// Otherwise the point is pushed 2 times the overlap outward from the box centre
			// through the midpoint, and the midpoint goes to retval[2] and retval[3]. With the
			// midpoint 50 from the centre and an overlap of 5, the point lands 10 beyond the
			// midpoint.
			double dx = cx - area.getCenterX();
			double dy = cy - area.getCenterY();
			double len = 2.0 * overlap / GeometryUtils.length(dx, dy);
			retval[0] = cx + dx * len;
			retval[1] = cy + dy * len;
			retval[2] = cx;
			retval[3] = cy;

			return false;
		}

		@Override
		public Dimension[] getSelectedItems(Model model, Level level) {
			return null;
		}

		@Override
		public boolean isStartEnabled(int index) {
			return true;
		}

		@Override
		public boolean isEndEnabled(int index) {
			// Every end is enabled except index 1.
			return index != 1;
		}

		@Override
		public int get(int point) {
			return 0;
		}

		@Override
		public OpeningView[] getPanels() {
			return null;
		}
		
		@Override
		public boolean isFixed() {
			return false;
		}

		@Override
		public ColorPalette getHandle(int i) {
			return ColorPalette.NONE;
		}

		@Override
		public int getType() {
			return 0;
		}

		public Shape getShape() {
			return Shape.this;
		}

		@Override
		public void put(int type, int value) {
			// NoOp
		}

		public double getHalfSize() {
			// Returns the full width for LEFT and RIGHT handles and the full height for the
			// others.
			return (edge == Edge.LEFT || edge == Edge.RIGHT) ? width : height;
		}

		@Override
		public boolean isCancellable() {
			return false;
		}		

		@Override
		public int getType2() {
			return 7;
		}

		@Override
		public double getX1() {
			// Each end-point getter rebuilds stale geometry first, so it never returns corners
			// from before a move or resize.
			if (dirty)
				updateGeometry();
			return coords[fromIndex];
		}

		@Override
		public double getY1() {
			if (dirty)
				updateGeometry();
			return coords[fromIndex + 1];
		}

		@Override
		public double getX2() {
			if (dirty)
				updateGeometry();
			return coords[toIndex];
		}

		@Override
		public double getY2() {
			if (dirty)
				updateGeometry();
			return coords[toIndex + 1];
		}
	}
	
	/**
	 * Fixed copy of a connector's end points, taken when the drag begins, that onPointer measures
	 * against while the shape itself changes.
	 */
	public static final class Segment {

		private final double x1, y1;
		private final double x2, y2;
        private final boolean flipped;
        
		public Segment(Connector connector) {
			// Ends come from locating the anchors directly, not from the coords cache.
			Position p = connector.from.locate();
			x1 = p.x;
			y1 = p.y;
			p = connector.to.locate();
			x2 = p.x;
			y2 = p.y;

			// Records which side of the located line the connector's cached end lies on; onPointer
			// compares the pointer's side with this.
			flipped = GeometryUtils.isLeftOf(connector.getX2(), connector.getY2(), x1, y1, x2, y2);
		}
	}

	enum Edge {
		/**
		 * horizontal marks the handles that change the width; dirX and dirY are the signs
		 * moveHandle applies along axisX and axisY.
		 */
		TOP(false, -1.0, 1.0), BOTTOM(false, 1.0, -1.0), LEFT(true, -1.0, -1.0), RIGHT(true, 1.0, 1.0);

		boolean horizontal;
		double dirX, dirY;

		Edge(boolean horizontal, double dirX, double dirY) {
			this.horizontal = horizontal;
			this.dirX = dirX;
			this.dirY = dirY;
		}

		double pick(Shape symbol) {
			return horizontal ? symbol.getWidth2() : symbol.getHeight2();
		}
	}
	
	public enum FurnitureType {
		/**
		 * Each constant keeps its saved key, its default width and height, and any extra sizes for
		 * ScalableShape, and creates its own subclass.
		 */
		TABLE("table", 100, 70) { @Override public Shape createInstance(int id) { return new Table(id); }},
		TABLEROUND("tableRound", 100, 70) { @Override public Shape createInstance(int id) { return new RoundTable(id); }},
		TABLE_CORNER("tableCorner", 100, 100, 50, 50) { @Override public Shape createInstance(int id) { return new Cabinet(id); }},
		CLOSET("closet", 100, 50) { @Override public Shape createInstance(int id) { return new Desk(id); }},
		BOOKCASE("bookcase", 100, 50) { @Override public Shape createInstance(int id) { return new Bookcase(id); }},
		TUB("tube", 150, 70) { @Override public Shape createInstance(int id) { return new Bathtub2(id); }},
		TUB_DYNAMIC("tubDynamic", 160, 90, 160, 30) { @Override public Shape createInstance(int id) {return new Table2(id); }},
		CORNERTUB("cornertub", 180, 90) { @Override public Shape createInstance(int id) { return new Sofa2(id); }},
		JACUZZI("jacuzzi", 152.4, 152.4, 85.102, 85.102) { @Override public Shape createInstance(int id) { return new Armchair(id); }},
		SHOWER_RECT("showerRect", 80, 80) { @Override public Shape createInstance(int id) { return new Sofa(id); }},
		SHOWER_ARC("showerArc", 80, 80) { @Override public Shape createInstance(int id) { return new Armchair2(id); }},
		SHOWER_CORNER("showerCorner", 80, 80, 40, 40) { @Override public Shape createInstance(int id) { return new Bed(id); }},
		TOILET("toilet", 36, 55) { @Override public Shape createInstance(int id) { return new Bed2(id); }},
		URINAL("urinal", 40, 33) { @Override public Shape createInstance(int id) { return new FixtureSymbol(id); }},
		BED("bed", 160, 200) { @Override public Shape createInstance(int id) { return new Stairs2(id); }},
		STOWE("stowe", 60, 60) { @Override public Shape createInstance(int id) { return new Tiles(id); }},
		SOFA("sofa", 190, 90) { @Override public Shape createInstance(int id) { return new Tower(id); }},
		HANDBASIN("handBasin", 60, 40) { @Override public Shape createInstance(int id) { return new TableFigure(id); }},
		CHAIR("chair", 44, 40) { @Override public Shape createInstance(int id) { return new Cabinet2(id); }},
		FRIDGE("fridge", 60, 60) { @Override public Shape createInstance(int id) { return new DoorFigure(id); }},
		VENTS("vents", 60, 12) { @Override public Shape createInstance(int id) { return new RadiatorSymbol(id); }},
		STAIRS("stairs", 140, 300) { @Override public Shape createInstance(int id) { return new Stairs(id); }},
		STAIRS_CIRCLE("stairsCircle", 140,140) { @Override public Shape createInstance(int id) { return new CircleStairs(id); }},
		LAMP("lamp", 35, 35) { @Override public Shape createInstance(int id) { return new DimensionLine(id); }},
		SINK("sink", 85, 45) { @Override public Shape createInstance(int id) { return new Counter(id); }},
		SINK_DOUBLE("sinkDouble", 85, 45) { @Override public Shape createInstance(int id) { return new DoorSymbol2(id); }},
		STOOL("stool", 32.5, 32.5) { @Override public Shape createInstance(int id) { return new Window(id); }},
		LAUNDRY("laundry", 60, 60) { @Override public Shape createInstance(int id) { return new DoorSymbol(id); }},
		RECTANGLE("rectangle", 150, 150) { @Override public Shape createInstance(int id) { return new Rectangle(id); }},
		RECTANGLE_HATCH("rectangleHatch", 150, 150) { @Override public Shape createInstance(int id) { return new RectangleHatch(id); }},
		PARSED("parsed", 100, 100) { @Override public Shape createInstance(int id) { return new ParsedShape(id); }},
		TEXTURE_RECT("textureRect", 100, 100) { @Override public Shape createInstance(int id) { return new ImageSymbol(id); }},
		RADIAL("radial", 100, 100) { @Override public Shape createInstance(int id) { return new RadialShape(id); }},
		FIREPLACE("fireplace", 100, 60, 25, 30, 32.5, 10) { @Override public Shape createInstance(int id) { return new SlidingWindow(id); }},
		RAILING("railing", 200, 5) { @Override public Shape createInstance(int id) { return new Railing(id); }},
		RECTANGLE_VOID("rectVoid", 200, 200) { @Override public Shape createInstance(int id) { return new RectangleVoid(id); }},
		ELLIPSE_VOID("ellipseVoid", 200, 200) { @Override public Shape createInstance(int id) { return new CircleShape(id); }},	
		HEATMAP("heatmap", 1000, 1000) { @Override public Shape createInstance(int id) {return new HeatmapLayer(id);	}},
		HEATMAP_MARKER("heatmapMarker", 20, 20) { @Override public Shape createInstance(int id) {return new HeatmapMarker(id);	}},
		NUMBERED_CIRCLE("numberedCircle", 20, 20) { @Override public Shape createInstance(int id) {return new NumberMarker(id);	}},	
		WAVE("wave", 5, 5) { @Override public Shape createInstance(int id) {return new CrackSymbol(id);	}},	
		CURTAIN("curtain", 200, 10, 5, 5, 50, 5, 150, 5, 195, 5) { @Override public Shape createInstance(int id) {
			return new CurtainShape(id);
		}},		
		BOX("general.box", 100, 100) { @Override public Shape createInstance(int id) { return new SlopeFigure(id); }};

		public final String key;
		private final double defaultWidth, defaultHeight;
		/**
		 * Passed as additionalSizes to initialize, and from there to ScalableShape.addPoints.
		 */
		private final double[] extraSizes;

		private FurnitureType(String key, double defaultWidth, double defaultHeight, double... extraSizes) {
			this.key = key;
			this.defaultWidth = defaultWidth;
			this.defaultHeight = defaultHeight;
			this.extraSizes = extraSizes;
		}

		abstract Shape createInstance(int id);

		public Shape place(int id, Figure plan, String definition, double x, double y) {
			// The world point is made local to the plan. A new shape starts at angle 0, unlocked
			// and unmirrored, without label, hatch, note, tag or custom name, and with
			// forgetLabelPosition false.
			Shape furniture = createInstance(id).initialize(plan, key, definition, defaultWidth, defaultHeight,
					x - plan.getOffsetX(), y - plan.getOffsetY(), 0, false, false, false, null, false, false, false, false, null, null, null, null, extraSizes);

			// Colour slots are created only for a positive type, each starting at 16777215; the
			// defaults, if any, are copied from slot 0 onward.
			if (furniture.getType() > 0) {
				furniture.colors = new int[furniture.getType()];
				Arrays.fill(furniture.colors, 16777215);

				int[] colors = furniture.getDefaultColors();
				if (colors != null)
					System.arraycopy(colors, 0, furniture.colors, 0, colors.length); 
			}

			return furniture;
		}

		public Shape placeAt(Figure plan, String definition, double x, double y) {
			// Takes the next id from IdGenerator.DEFAULT.
			return place(IdGenerator.DEFAULT.next(), plan, definition, x, y);
		}

		public static Shape parse(Figure plan, Map<String, String> attrs, IdGenerator id) {
			String shapeName = attrs.get("shape");

			// a parsed shape defined as general.box loads as a box
			if ("parsed".equals(shapeName) && "general.box".equals(attrs.get("definition"))) {
				attrs.remove("definition");
				shapeName = "general.box";
			}

			for (FurnitureType t : values()) {
				if (shapeName.equals(t.key)) {
					// Missing numbers read as 0, the angle goes through snapAngle, flags are true
					// only for "1", and forgetLabelPosition true makes the stored size win.
					Shape parsed = t.createInstance(Shape.readId(attrs, id)).initialize(plan, t.key, attrs.get("definition"),
							GeometryUtils.parseDoubleOrZero(attrs.get("width")), GeometryUtils.parseDoubleOrZero(attrs.get("height")),
							GeometryUtils.parseDoubleOrZero(attrs.get("x")), GeometryUtils.parseDoubleOrZero(attrs.get("y")),
							FurnitureRotateCommand.snapAngle(GeometryUtils.parseDoubleOrZero(attrs.get("angle"))), "1".equals(attrs.get("lockMove")),
							"1".equals(attrs.get("lockSize")), "1".equals(attrs.get("lockRotate")), attrs.get("label"), true,
							"1".equals(attrs.get("background")), "1".equals(attrs.get("mirrorx")), "1".equals(attrs.get("mirrory")),
							attrs.get("hatch"), attrs.get("note"), attrs.get("tag"), attrs.get("custName"), GeometryUtils.parseDoubles(attrs.get("coords")));
					
					// Subclass extras and the side colour are read before colours, transparency
					// and heights are set below.
					parsed.loadExtras(attrs);
					parsed.colors = new int[parsed.getType()];
					for (int i = 0; i < parsed.colors.length; i++)
						parsed.colors[i] = 16777215;
					
					int colorIdx = 0;
					int colors = (int) GeometryUtils.parseDoubleOrZero(attrs.get("colors"));
					// With more stored colours than slots, the last stored ones fill the slots
					// from the end: with 5 stored and 3 slots, c4, c3 and c2 go to slots 2, 1 and
					// 0. Otherwise c0 onward fill the first slots.
					if (parsed.colors.length < colors) {
						int i = colors - 1, j = parsed.colors.length - 1;
						for (; i >= 0 && j >= 0; i--, j--)
							parsed.colors[j] = GeometryUtils.parseHexOr(attrs.get("c" + i), 16777215);
					}
					else {
						for (; colorIdx < colors; colorIdx++)
							parsed.colors[colorIdx] = GeometryUtils.parseHexOr(attrs.get("c" + colorIdx), 16777215);
					}

					parsed.transparency = (float) GeometryUtils.parseDoubleOrZero(attrs.get("transp"));

					double top = GeometryUtils.parseDoubleOrZero(attrs.get("top"));
					// A near-zero top is replaced by computeTop only when Model.version is below
					// 101; the bottom below uses the same rule below 102.
					parsed.setDepth(top < 0.0001 && Model.version < 101 ? parsed.computeTop() : top);

					double bottom = GeometryUtils.parseDoubleOrZero(attrs.get("bottom"));
					parsed.setBottom(bottom < 0.0001 && Model.version < 102 ? parsed.computeBottom() : bottom);
					
					// When the top is not above the bottom, the bottom is moved to the top minus
					// the default span. With the defaults, a top of 50 and a bottom of 80 give a
					// bottom of −50.
					if (parsed.getDepth() <= parsed.getBottom()) {
						double defaultSpan = parsed.computeTop() - parsed.computeBottom();
						parsed.setBottom(parsed.getDepth() - defaultSpan);
					}

					return parsed;
				}
			}

			// Any key without a matching constant ends here.
			throw new IllegalArgumentException("Shape " + attrs.get("shape") + " not supported");
		}

		public static Shape create(String key, int id) {
			// Creates a bare instance with no plan; cloneOn runs initialize on it. Unknown keys
			// throw.
			for (FurnitureType t : values()) {
				if (t.key.equals(key))
					return t.createInstance(id);
			}

			throw new IllegalArgumentException("Unknown furniture: " + key);
		}
	}
}
