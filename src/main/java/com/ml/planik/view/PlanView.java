package com.ml.planik.view;

import com.ml.planik.command.AcceptCommand;
import com.ml.planik.command.PlanController;
import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.model.PointSource;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Vector;
import com.ml.planik.model.Wall2;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.Selectable;
import com.ml.planik.platform.Canvas2;
import com.ml.planik.view.draw.AnimatedView;
import com.ml.planik.view.draw.DimensionView;
import com.ml.planik.view.draw.PlanCamera;
import com.ml.planik.view.filter.ElementFilter;
import com.ml.planik.view.filter.HitResult;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;

/**
 * Draws the current level of a {@link Model} on a {@link Canvas2} and keeps
 * the camera state of the plan view.
 */
public final class PlanView implements Selectable {

	public final Model model; // model of the plan.

	public Level plan = null; // the current level of the plan.
	public BoundingBox bounds = new BoundingBox(); // reset before each paint
	/** The model region the surface showed at the last paint (the same box as bounds). */
	public final BoundingBox viewBounds = bounds;
	/** Whether symbols are shown, as set by setShapesVisible. */
	public boolean showFurniture = true;
	public final Canvas2.ActivityListener surface; // the surface showing the
													// plan.
	public AnimatedView camera; // animated api to alter the camera panel
								// (translation, scale).
	public OpeningView[] layers = null;
	public Level.Outline mapStyle;
	public boolean cacheable = true;
	public int frameCount = 0; // frame number of the last paint.
	public final ElementFilter renderSettings = new ElementFilter(); // Which
																		// parts to
																		// render.
	public PlanController controller;
	public boolean gridVisible = true;

	private Tool hoverTarget = null; // link to the entity that should be drawn
										// highlighted
	private Position overlay; // the set of lines that should be drawn in the
								// background (for guidance)
	private Tool markedItem = null; // a single marked object (used for temporary
									// locations).
	private boolean viewportDirty = true; // need to refresh/recenter the
											// render camera
	private BoundingBox lastBounds; // last known bounds of the level
	private int padding = 10; // in pixels
	private Unit unit = Unit.CM; // the display unit.
	private PointHolder pointer = null; // a point drawn as a small square
	private boolean cutoutsVisible = true;
	private boolean suspended = false; // while set, no picking is done.
	private final AnimatedView defaultCamera; // used when no other camera is
												// set.
	private boolean labelsEnabled = true;
	private boolean shapesVisible = true;
	private Tool selection = null; // the selected item.
	private RenderMode renderMode = RenderMode.QUICK;

	private final Ruler overlayRenderer; // the optional ruler to draw.
	private final DisplayMode displayMode;
	// flat list of coordinates filled by the items drawn as overlays
	private final static ArrayDoubleList scratchPath = new ArrayDoubleList(20);
	private BoundingBox overlayBounds; // Used to override render camera when
										// bounds are specified.

	private final Runnable afterRefresh = new Runnable() {
		@Override
		public void run() {
			// Run after the camera animation only when moveCamera asks for a refresh without
			// fitting the plan.
			refresh(true);
			controller.setTool(new AcceptCommand());
		}
	};
	private final boolean readOnly;

	public PlanView(Canvas2.ActivityListener surface, Model model,
			DisplayMode displayMode) {
		this.surface = surface;
		this.displayMode = displayMode;
		this.model = model;
		readOnly = displayMode.isReadOnly();
		overlayRenderer = null;
		defaultCamera = new PlanCamera(this, model, displayMode);
		setCamera(defaultCamera);
	}

	public static void renderAll(ItemGroup group, Canvas2 renderer,
			DisplayMode displayMode, Unit unit, Level level) {
		for (StyledLabel label : group.getLabels()) {
			// Only labels with text are drawn here.
			if (!label.isBlank())
				label.drawLabel(renderer,
						displayMode,
						true, unit, level);
		}
	}

	private static void drawDashedLine(Canvas2 renderer, double l, double t,
			double w, double h) {
		// A wide accent stroke goes underneath, then a black 5 on, 5 off dash on top of it.
		renderer.setColor(ViewSettings.accentColor);
		renderer.setStroke(3, true);
		renderer.drawLine(l, t, w, h);
		renderer.setColor(0);
		renderer.setStroke(1, true, new float[] { 5, 5 });
		renderer.drawLine(l, t, w, h);
	}

	/**
	 * Draws the given item of the plan level as an overlay.
	 */
	private void drawOverlay(Canvas2 renderer, Level aPlan, Tool paintable) {
		Viewport vp = getProjection();
		// scratchPath is static and shared by all views, so it is cleared before each item fills
		// it.
		scratchPath.clear();
		paintable.begin(model, aPlan, vp, scratchPath);
		drawPath(renderer, vp, scratchPath);

	}

	/**
	 * Draws a dashed marker along an edge segment.
	 */
	static private void drawMarker(Canvas2 renderer,
			EdgeSegment itemCenter, int ch) {
		renderer.setColor(ViewSettings.accentColor);
		renderer.setStroke(3, true);
		renderer.drawArc(itemCenter, ch);
		renderer.setColor(0);
		renderer.setStroke(1, true, new float[] { 5, 5 });
		renderer.drawArc(itemCenter, ch);
	}

	/**
	 * Base rendering unit of the drawing.
	 */
	@Override
	public Unit getUnit() {
		return unit;
	}

	public HitResult pick(int screenX, int screenY,
			HitResult.PointerAction pointerAction, Tool currentSnappedItem) {
		// No picking while suspended
		if (suspended || controller == null)
			return null;

		return camera.pick(screenX, screenY, pointerAction,
				controller, currentSnappedItem);
	}

	/**
	 * Set the center on screen of a model position.
	 */
	public void centerOn(double x, double y) {
		updateViewport();

		Position screenTarget = getProjection().toScreenScratch(x, y);
		// Shifts the pan by the distance from the target's screen position to the surface center;
		// e.g. width 800 and target at screen x 500 move the pan by -100.
		camera.setPan(
				camera.getPanX()
						- (screenTarget.x - (surface.getWidth() / 2)),
				camera.getPanY()
						- (screenTarget.y - (surface.getHeight() / 2)));
	}

	/**
	 * Execute a zoom operation keeping a position in screen reference.
	 */
	public void zoomAround(float scaleFactor, float centerX, float centerY,
			float panX, float panY) {
		Viewport aProjection = getProjection();
		if (aProjection == null)
			return;
		Position modelCenter = aProjection.toModel(centerX, centerY);
		camera.setScale(camera.getScale() * scaleFactor);
		// The viewport must be rebuilt at the new scale before screenCenter is computed; modelCenter
		// is the model point that was under the zoom center.
		updateViewport();
		Position screenCenter = aProjection.toScreen(modelCenter);
		camera.setPan(camera.getPanX() + panX - screenCenter.x,
				camera.getPanY() + panY - screenCenter.y);
		updateViewport();
	}

	/**
	 * Does nothing if the camera already reports the given level; a negative
	 * level restores the default camera.
	 */
	public void setHighlightLevel(int level) {
		if (getLevel() == level)
			return;
		setCamera(level < 0 ? null : new DimensionView(
				null, this, null, model));
	}

	public void setModel(PlanController c) {
		controller = c;
		if (model.getCurrentLevel().rooms.isEmpty()) {
			// An empty level gets a preview of its default bounds with no enlargement.
			showPreview(model.getCurrentLevel().computeBounds(
					true, true, true, unit), 0);
		}
	}

	public void setUnit(Unit unit, boolean invalidate) {
		this.unit = unit;
		surface.setUnit(unit);
		if (invalidate) {
			refresh(false);
		}
	}

	/**
	 * Sets the item drawn highlighted; the selected item itself is ignored.
	 */
	public void setHoverTarget(Tool hoverTarget) {
		// The selected item is never held as the hover target.
		if (hoverTarget == selection)
			hoverTarget = null;
		boolean invalidate = (this.hoverTarget != hoverTarget);
		this.hoverTarget = hoverTarget;
		if (invalidate) {
			// Redraws once in QUICK mode, then CACHE mode triggers a forced invalidation.
			setRenderMode(RenderMode.QUICK);
			refresh(true);
			setRenderMode(RenderMode.CACHE);
		}
	}

	/**
	 * Guide overlay drawn with the plan; cleared by a forced refresh.
	 */
	public void setOverlay(Position overlay) {
		this.overlay = overlay;
	}

	/**
	 * @param refresh
	 *            To indicate that the plan was literally replaced by another
	 *            one.
	 */
	public void setPlan(Level aPlan, boolean refresh) {
		plan = aPlan;
		if (refresh) {
			selectWithRefresh(null, false);
			layers = null;
			model.setFurnitureItems((Dimension[]) null);
		}
		if (aPlan == null) {
			mapStyle = null;
		} else {
			BoundingBox b = aPlan.getRoomViews();
			// Null bounds keep the previous lastBounds, which updateViewport uses as a fallback.
			if (b != null)
				lastBounds = b;
			mapStyle = aPlan.getOutline();
		}
	}

	public void paint(Canvas2 renderer) {
		// Clipping is on only when cutouts are visible and the controller reports no changes.
		renderer.setClip(cutoutsVisible && !controller.hasChanges());
		frameCount = renderer.getFrame();

		Level level = model.getCurrentLevel();
		// frameCount and the clip are updated even when there is no level to draw.
		if (level == null)
			return; // no plan to draw

		updateViewport();

		Viewport vp = getProjection();

		// The pixel dimension in the model.
		int epsilon = renderer.toPixels(1);

		// Snap distance is stored squared: the model length of a tenth of the renderer scale,
		// squared.
		Model.snapDistance = Math.pow(
				vp.toModelLength(renderer.getDotsPerInch() / 10), 2);

		renderer.save();
		vp.applyTo(renderer);

		bounds.reset();
		displayMode.includeBounds(bounds, surface, vp);

		Model.Unit c = unit;
		// The camera is told whether the unit differs from the one recorded for this level on the
		// previous paint.
		camera.paint(renderer, c, c != level.viewport);
		level.viewport = unit;
		renderer.setAlpha(1f);
		{
			Position overlay = this.overlay;
			// Guide lines from the overlay anchor through each child point,
			// extended to the screen edges.
			if (overlay != null && overlay.children != null) {
				int pWidth = surface.getWidth();
				int pHeight = surface.getHeight();
				Position ae = vp.toScreenScratch(overlay.x,
						overlay.y);
				double anchorX = ae.x;
				double anchorY = ae.y;
				for (PointSource child : overlay.children) {
					if (child == null)
						continue;
					ae = vp.toScreenScratch(child.getX(),
							child.getY());
					double dx = ae.x - anchorX;
					double dy = ae.y - anchorY;

					// A vertical line has no finite slope, so it is drawn straight across the full
					// height instead.
					if (GeometryUtils.isNearZero(dx)) {
						drawDashedLine(renderer, anchorX, 0, anchorX, pHeight);
						continue;
					}
					// A horizontal line would make the divisions by tan below fail, so it is drawn
					// across the full width instead.
					if (GeometryUtils.isNearZero(dy)) {
						drawDashedLine(renderer, 0, anchorY, pWidth, anchorY);
						continue;
					}
					// Holds up to two screen-edge crossings as x, y pairs; the checks below stop
					// once both are found.
					double[] ff = new double[4];
					int count = 0;

					// The line in pixel reference is y = off + tan * x
					double tan = dy / dx;
					// E.g. anchor at (100, 100) and child at (200, 150) give tan 0.5 and off 50;
					// on an 800x600 surface the line runs from (0, 50) to (800, 450).
					double off = anchorY - (tan * anchorX);

					// Intersection with x == 0?
					double y = off;
					if (y >= 0 && y < pHeight) {
						ff[count++] = 0;
						ff[count++] = y;
					}

					// Intersection with x == pWidth?
					y = off + (tan * pWidth);
					if (y >= 0 && y < pHeight) {
						ff[count++] = pWidth;
						ff[count++] = y;
					}

					// Intersection with y == 0?
					if (count < 4) {
						double x = -off / tan;
						if (x >= 0 && x < pWidth) {
							ff[count++] = x;
							ff[count++] = 0;
						}
					}

					// Intersection with y == pHeight?
					if (count < 4) {
						// Same as (pHeight - off) / tan, the x where the line meets the bottom
						// edge.
						double x = (pHeight) / tan - off / tan;
						if (x >= 0 && x < pWidth) {
							ff[count++] = x;
							ff[count++] = pHeight;
						}
					}
					// Lines that cross the surface at fewer than two points are not drawn.
					if (count == 4)
						drawDashedLine(renderer, ff[0], ff[1],
								ff[2], ff[3]);
				}
			}
		}
		renderer.setStroke(1, true);

		renderer.save();
		{
			vp.applyTo(renderer);

			Position ae = overlay;
			if (ae != null && ae.shapes != null) {
				// Marker length is half an inch of the renderer in model units, truncated to an int.
				int aLength = (int) vp.toModelLength(0.5 * renderer.getDotsPerInch());
				for (EdgeSegment circuit : ae.shapes) {
					drawMarker(renderer, circuit, aLength);
				}
			}

			boolean selectionRendered = controller.acceptsTouch(renderer,
					vp, displayMode);
			// The save made above is restored here only when acceptsTouch returns true.
			if (selectionRendered)
				renderer.restore();

			Tool selected = camera.getSelection();
			if (selected != null || hoverTarget != null || markedItem != null) {
				renderer.save();

				vp.applyTo(renderer);
				renderer.setColor(ViewSettings.greenColor);
				renderer.setAlpha(0.5f);

				if (selected != null)
					drawOverlay(renderer, level, selected);

				if (pointer != null) {
					double[] p = pointer.getPoint();
					// A 20 pixel square centered on the point, sized in model units through
					// vp.scale.
					renderer.drawRect(p[0] - 10d / vp.scale, p[1]
							- 10d / vp.scale, 20d / vp.scale,
							20d / vp.scale,
							false);
				}
				if (hoverTarget != null) {
					drawOverlay(renderer, level, hoverTarget);
				}
				if (markedItem != null) {
					renderer.setColor(0xFF4CB4DD);
					drawOverlay(renderer, level, markedItem);
				}
				renderer.setAlpha(1f);
				renderer.restore();

				if (selected != null) {
					if (camera.acceptsItem(controller)) {
						List<Overlay> overlays = camera.getHints();
						if (overlays != null)
							for (Overlay o : overlays) {
								o.draw(renderer, this);
							}
					}
				}
			}
		}
		controller.onFocus(false);

		Ruler outerDisplay = overlayRenderer;
		if (outerDisplay != null) {
			outerDisplay.draw(renderer, surface.getWidth(), surface.getHeight(),
					vp, unit);
		}

		if (ViewSettings.isDimensionVisible(displayMode)) {
			Position origin = vp.toScreenScratch(0,
					0);
			origin.translate(displayMode.getOriginX(), displayMode.getOriginY());

			// The grid scale is the distance in pixels between two grid lines
			// in pixels (depending on the current zoom).
			double gridScale = vp.toScreenLength(ViewSettings.defaultZoom);

			double maxDim = Math.max(surface.getWidth(), surface.getHeight());
			if (maxDim > 0 && gridScale > 0) {
				// Doubles the spacing until the surface spans at most epsilon cells; e.g. maxDim
				// 1000, gridScale 20, epsilon 10 gives 40, 80, 160 and stops at 160 (1000 / 160 =
				// 6.25).
				while (maxDim / gridScale > epsilon)
					gridScale *= 2;

				// origin is now in a nice position to initiate grid drawing
				double x = origin.x % gridScale;
				if (x < 0)
					x += gridScale;
				double y = origin.y % gridScale;
				if (y < 0)
					y += gridScale;

				// In view mode 2, halve the spacing until at least four cells
				// fit and keep the offsets aligned.
				if (ViewSettings.viewMode == 2) {
					// Each halving also pulls the offsets back below the new spacing so lines stay
					// aligned with the origin; the final spacing is kept in model units as
					// customZoom.
					while (maxDim / gridScale < 4) {
						gridScale /= 2;
						if (x > gridScale)
							x -= gridScale;
						if (y > gridScale)
							y -= gridScale;
					}
					ViewSettings.customZoom = vp.toModelLength(gridScale);
				}

				renderer.setAlpha(0.25f);
				renderer.setColor(0x444444);
				renderer.setStroke(1, false);

				renderer.drawGrid(surface.getWidth(), surface.getHeight(), x, y, gridScale, displayMode.getOriginX(), displayMode.getOriginY());
				renderer.setAlpha(1f);
			}
			// The grid spacing is reported in model units, or 0 when dimensions are hidden.
			displayMode.setGridSpacing(vp.toModelLength(gridScale));
		} else {
			displayMode.setGridSpacing(0);
		}
		displayMode.drawGridInfo(renderer, c, this);

		if (displayMode.isDirty()) {
			boolean showWindows = ViewSettings.showWindows;
		}
	}

	public void drawPath(Canvas2 renderer, Viewport vp, ArrayDoubleList path) {
		if (path.isEmpty())
			return;
		else if (path.size() <= 2) {
			renderer.drawRect(path.get(0) - 5d / vp.scale, path.get(1) - 5d
					/ vp.scale, 10d / vp.scale, 10d / vp.scale, true);
		} else if (path.size() <= 4) {
			renderer.setStroke(10, true);
			renderer.drawLine(path.get(0),
					path.get(1), path.get(2),
					path.get(3));
		} else {
			int p = 0;
			Canvas2.Path2 drawPath = renderer
					.newPath();
			// Build the outline path; Double.MAX_VALUE starts a new sub path,
			// -Double.MAX_VALUE leaves the current one open.
			boolean pathOpen = true;
			boolean start = true;
			while (p < path.size()) {
				double px = path.get(p++);
				// After Double.MAX_VALUE the next two values are the start of the new sub path;
				// the previous one is closed unless -Double.MAX_VALUE marked it open.
				if (px == Double.MAX_VALUE) {
					if (pathOpen)
						drawPath.close();
					else
						pathOpen = true;
					drawPath.moveTo(path.get(p++), path.get(p++));
				} else if (px == -Double.MAX_VALUE) {
					pathOpen = false;
				} else if (start) {
					drawPath.moveTo(px, path.get(p++));
					start = false;
				} else {
					drawPath.lineTo(px, path.get(p++));
				}
			}
			if (pathOpen)
				drawPath.close();
			renderer.setStroke(10, true);
			renderer.drawPath(drawPath);
		}
	}

	/**
	 * Sets a single layer and no items.
	 */
	public void setLayerAt(OpeningView value) {
		setLayersAndCells(new OpeningView[] { value }, null);
	}

	/**
	 * Request a refresh of the operational view.
	 * 
	 * @param force
	 *            Also clears the overlay and is passed on to the surface.
	 */
	public void refresh(boolean force) {
		if (force)
			overlay = null;
		// While the camera animates no invalidation is sent, but a forced refresh still clears the
		// overlay.
		if (camera.isAnimating())
			return;
		surface.refreshCanvas(force);
	}

	public void setCamera(AnimatedView value) {
		// A null camera restores the default one; switching always clears the selection.
		this.camera = value == null ? defaultCamera : value;
		camera.bind(this);
		selectWithRefresh(null, false);
	}

	/**
	 * Fits the view to the given bounds, enlarged by a fraction of their
	 * smaller side, on the next viewport update.
	 */
	public void showPreview(BoundingBox overlayBounds,
			double additionalScale) {
		resetViewport();
		this.overlayBounds = new BoundingBox(overlayBounds);
		// Enlarges by a fraction of the smaller side; e.g. a 400x200 box with additionalScale 0.1
		// grows by 20.
		this.overlayBounds.expand(additionalScale
				* Math.min(overlayBounds.getWidth(), overlayBounds.getHeight()));
		// centerOn runs updateViewport, which fits to these bounds and clears them.
		centerOn(overlayBounds.getCenterX(), overlayBounds.getCenterY());
	}

	public void setRenderMode(RenderMode quick) {
		surface.invalidate();
		renderMode = quick;
		// CACHE mode adds a forced invalidation on top of the plain one.
		if (quick == RenderMode.CACHE)
			surface.refreshCanvas(true);
	}

	public void setLayers(OpeningView[] layerSet) {
		setLayersAndCells(layerSet, null);
	}

	/**
	 * Sets the layers and hands the items to the model.
	 */
	public void setLayersAndCells(OpeningView[] layerSet, Dimension[] items) {
		layers = layerSet;
		model.setFurnitureItems(items);
	}

	/**
	 * Selects the given item.
	 * 
	 * @param refresh
	 *            Forces a refresh even if the item is not accepted.
	 * @return <code>true</code> if the item is accepted for editing.
	 */
	public boolean select(Tool toBeSelected, PointHolder focused,
			boolean refresh) {
		boolean accepted = camera.acceptsPlan(toBeSelected);
		this.selection = toBeSelected;
		this.pointer = focused;
		// Any selection change drops the hover target and the marked item, whether or not it is
		// accepted.
		this.hoverTarget = null;
		markedItem = null;
		if (accepted || refresh)
			refresh(true);
		return accepted;
	}

	public boolean selectWithRefresh(Tool item, boolean reselect) {
		return select(item, null, reselect);
	}

	/**
	 * Padding in pixels, see {@link #getModelPadding()}.
	 */
	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setHighlight(Tool value, boolean mark) {
		surface.onToolChanged(value, mark);
	}

	public void setSuspended(boolean value) {
		suspended = value;
	}

	@Override
	public boolean isEnabled() {
		return shapesVisible;
	}

	/**
	 * Zooms onto the middle of the longest wall stretch free of doors and
	 * marks that wall.
	 * 
	 * @param verticalOffset
	 *            Offset in pixels; half of it is subtracted from the target's
	 *            y.
	 */
	public void focusLongestEdge(int verticalOffset) {
		// Starts below any length so the first gap found always wins.
		double maxLength = -Double.MAX_VALUE;
		Wall2 longestEdge = null;
		double position = 0;
		selection = null;
		pointer = null;
		for (Room aRoom : model.getCurrentLevel().rooms) {
			for (Wall2 wall : aRoom.edges) {
				double l = 0d;
				for (Door hole : wall.getItemIndex().items()) {
					// Measures the free stretch before each door, l being the right end of the
					// previous door; e.g. a 500 long wall with one door from 100 to 180 has gaps
					// 100 and 320, so the target is 340.
					double el = hole.getOffset() - l;
					if (el > maxLength) {
						maxLength = el;
						longestEdge = wall;
						position = (hole.getOffset() + l) / 2;
					}
					l = hole.getRight();
				}
				double el = wall.getLength() - l;
				if (el > maxLength) {
					maxLength = el;
					longestEdge = wall;
					position = l + el / 2;
				}
			}
		}

		if (longestEdge == null)
			return;

		Vector aDirection = longestEdge.getDirection();
		double ox = longestEdge.start.posX + aDirection.x * position;
		double oy = longestEdge.start.posY + position * aDirection.y;
		markedItem = longestEdge;
		camera.setScale(2);
		updateViewport();
		// Half the pixel offset, converted to model units, shifts the target upward in y.
		centerOn(ox, oy - getProjection().toModelLength(verticalOffset)
				/ 2);
	}

	/** Enables or disables labels, refreshing the view when refresh is set. */
	public void setLabelsEnabled(boolean value, boolean refresh) {
		setLabelsEnabled(value);
		if (refresh)
			refresh(false);
	}

	/** A fixed picture, or a plan set read-only in its settings. */
	public boolean isReadOnly() {
		return readOnly || model.isReadonly();
	}

	/** Takes over the flags and types of another view's filter, e.g. the screen's for an export. */
	public void setRenderSettings(ElementFilter other) {
		renderSettings.copyFrom(other);
	}

	/** The selected item. */
	public Tool getSelectedTool() {
		return selection;
	}

	/** Shows the marker as the only layer; same as {@link #setLayerAt(OpeningView)}. */
	public void setMarker(AngleMarker marker) {
		setLayerAt(marker);
	}

	/** Marks a candidate item, e.g. an opening a dimension snaps to; null clears the mark. */
	public void showCandidate(Tool candidate, boolean refresh) {
		markedItem = candidate;
		if (refresh)
			refresh(false);
	}

	public void setLabelsEnabled(boolean value) {
		labelsEnabled = value;
	}

	@Override
	public boolean isHovered() {
		return gridVisible;
	}

	public void setShapesVisible(boolean value) {
		showFurniture = value;
		shapesVisible = value;
		renderSettings.setLabelsVisible(value);
		// Hiding labels deselects a selected label.
		if (!value)
			if (selection != null && selection instanceof StyledLabel)
				controller.applyTarget((HitResult) null, false);
	}

	@Override
	public boolean isSelected() {
		return labelsEnabled;
	}

	/**
	 * The layer index reported by the camera.
	 */
	public int getLevel() {
		return camera.getLayer();
	}

	public void setGridVisible(boolean value) {
		gridVisible = value;
		renderSettings.setFurnitureVisible(value);
		// Hiding the grid deselects a selected shape.
		if (!value)
			if (selection != null && selection instanceof Shape)
				controller.applyTarget((HitResult) null, false);
	}

	/**
	 * The projection used to translate model points/vectors to screen ones.
	 */
	public Viewport getProjection() {
		return camera.getPanel();
	}

	/** Same as {@link #getProjection()}. */
	public Viewport getViewport() {
		return getProjection();
	}

	/** Same as {@link #getProjection()}. */
	public Viewport getTransform() {
		return getProjection();
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	/** Radius in pixels around a touch within which items are hit. */
	public double getTouchRadius() {
		return padding;
	}

	/** Adds a painter to the default camera. */
	public void addLayer(com.ml.planik.view.draw.PlanView layer) {
		defaultCamera.addLayer(layer);
	}

	/**
	 * Enables clipping while painting when the controller has no changes.
	 */
	public void setCutoutsVisible(boolean value) {
		cutoutsVisible = value;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public RenderMode getRenderMode() {
		return renderMode;
	}

	// Refit the camera on the next viewport update.
	public void resetViewport() {
		viewportDirty = true;
	}

	// The padding converted to a model length.
	public double getModelPadding() {
		return getProjection().toModelLength(padding);
	}

	public double getPadding() {
		return padding;
	}

	// Clears the marked item.
	public void clearMarker() {
		markedItem = null;
	}

	public void clearSelection() {
		setLayersAndCells(null, null);
	}

	public BoundingBox getLastBounds() {
		return lastBounds;
	}

	// Ensures the camera is pointing to the right area.
	public void updateViewport() {
		// buildDrawing gets true only while a refit is pending, labels are enabled, the view is
		// editable and no preview bounds are set.
		BoundingBox drawingBounds = camera.buildDrawing(labelsEnabled
				&& viewportDirty && !readOnly && overlayBounds == null);
		// Empty or missing drawing bounds fall back to the last bounds seen by setPlan.
		if (drawingBounds == null || drawingBounds.isEmpty())
			drawingBounds = lastBounds;
		// The fit runs once per resetViewport; preview bounds take precedence over the drawing
		// bounds and are consumed by the fit.
		if (viewportDirty && (drawingBounds != null || overlayBounds != null)) {
			BoundingBox targetRender = overlayBounds == null ? drawingBounds : overlayBounds;
			camera.setScale(displayMode.computeScale(this, targetRender));
			viewportDirty = false;
			overlayBounds = null;
		}

		// With no bounds at all, a 0..400 box is used so configure always gets a drawing extent.
		if (drawingBounds == null) {
			drawingBounds = new BoundingBox();
			drawingBounds.includePoint(0, 0);
			drawingBounds.includePoint(400, 400);
		}

		displayMode.layout(
				getProjection(), surface.getWidth(), surface.getHeight(),
				camera.getPanX(), camera.getPanY() + camera.getAnimatedOffset(),
				controller.computeScale(drawingBounds),
				camera.getScale());
		// Copies back the scale the projection ended up with after configure.
		camera.setScale(getProjection().scale);
	}

	public void moveCamera(boolean fitPlan, boolean refresh) {
		camera.animate(fitPlan, this, refresh && !fitPlan ? afterRefresh
				: null);
	}

	/**
	 * Each role holds a stroke color, a stroke width and a fill color.
	 */
	public enum ColorRole {
		BACKGROUND(0xE8F0F3, 1, 0xFFFFFF), WALLFILL(0x7B7569, 1, 0xDDDDDD), WALLOUTLINE(
				0x111111, 2, 0x0), FLOORFILL(0x0, 1, 0xFFFFFF), WINDOWFILL(0xFFFFFF, 1, 0xFFFFFF), DOOROUTLINE(
				0x0, 2, 0x0), SHAPE(0x0, 1, 0x0), SHAPEFILL(0xFFFFFF, 1, 0xFFFFFF);
		public final int color;
		public final int width;
		public final int fill;

		private ColorRole(int color, int w, int fill) {
			this.color = color;
			this.width = w;
			this.fill = fill;
		}

		/** Same as the field {@link #color}. */
		public int getColor() {
			return color;
		}
	}

	public enum RenderMode {
		QUICK, CACHE, SCRIBBLE
		;
	}

}
