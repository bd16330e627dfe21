/*
 * Builds and caches the dimension lines drawn around one level's rooms. buildItems measures the
 * rooms, projects wall ends (or the inner room box) onto a horizontal and a vertical reference
 * segment through EdgeSet, and keeps one Dimension per side in items. The list is reused until
 * clearItems empties it; the font option and structure toggle clear every level's walls items so
 * they are rebuilt with the new settings. begin streams the cached items to a renderer, while the
 * toggle and option methods read and write the building's shared dimension settings; most other
 * interface methods return fixed values.
 */
package com.ml.planik.model;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.command.ToggleCommand;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.ViewSettings;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.primitives.ArrayDoubleList;

public final class DimensionLines implements ToggleCommand.Toggleable, Tool, Shape, Option {
	private final Level plan;
	/**
	 * Filled by buildItems with four entries (top, bottom, left, right) and kept as a cache; an
	 * empty list means either not built yet or no rooms.
	 */
	private final List<Dimension> items = new ArrayList<Dimension>(4);
	/**
	 * Union of the rooms' bounds; outerBounds uses outline points instead, except for balconies,
	 * so it can be larger.
	 */
	private final BoundingBox innerBounds = new BoundingBox();
	private final BoundingBox outerBounds = new BoundingBox();

	DimensionLines(Level plan) {
		this.plan = plan;
	}

	@Override
	public boolean isStructureHidden() {
		return plan.building.dimIgnoreStructure;
	}

	@Override
	public boolean isOpeningsHidden() {
		return false;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int getOptionTitleRes() {
		return R.string.property_custom_setHeight;
	}

	@Override
	public String[] getOptionLabels() {
		return OptionKind.FONT_SIZE.getLabels();
	}

	@Override
	public int getValueIndex() {
		// Picks the option whose font size is closest to the stored one, so a stored value not in
		// the list still selects an entry.
		return GeometryUtils.nearestIndexInt(OptionKind.FONT_SIZE.values, plan.building.dimFont);
	}

	@Override
	public void setValue(int i, Preferences p) {
		final int fontSize = OptionKind.FONT_SIZE.values[i];
		// Only a real change clears the cached items, on every level, since the font belongs to
		// the building; an equal value keeps them.
		if (plan.building.dimFont != fontSize) {
			for (Level level : plan.building.getLevels()) {
				level.walls.clearItems();
			}
		}
		plan.building.dimFont = fontSize;
		p.setInt("defDimText", fontSize);
	}

	@Override
	public double getValueAt(int i) {
		return 0;
	}

	@Override
	public void begin(Model model, Level plan, Viewport viewport, ArrayDoubleList renderer) {
		// Writes Double.MAX_VALUE between consecutive items, never before the first or after the
		// last, so three items yield two separators.
		boolean first = true;
		for (Dimension item : items) {
			if (!first) {
				renderer.add(Double.MAX_VALUE);
			}
			first = false;
			item.begin(model, plan, viewport, renderer);
		}
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public com.ml.planik.view.filter.HitResult getStyle2() {
		return null;
	}

	@Override
	public Shape.Renderer createView(Model model, Preferences preferences, int viewAngle) {
		return null;
	}

	@Override
	public List<Overlay> listHandles(Model model, Level plan, double scale) {
		return null;
	}

	@Override
	public int countItems() {
		return -1;
	}

	@Override
	public ColorPalette getHandle(int i) {
		return ColorPalette.NONE;
	}

	@Override
	public com.ml.planik.command.Tool getEditTool(Shape referenceShape, int referenceAngle) {
		return null;
	}

	@Override
	public void dragTo(double dx, double dy) {
	}

	@Override
	public void put(int x, int y) {
	}

	public void expandBounds(BoundingBox box) {
		for (Dimension item : items) {
			item.expandBounds(box);
		}
	}

	@Override
	public void setStructureHidden(boolean hidden, Preferences preferences) {
		plan.building.dimIgnoreStructure = hidden;
		// Cached items on every level are dropped without checking for a change, since which edges
		// are measured depends on this flag.
		for (Level level : plan.building.getLevels()) {
			level.walls.clearItems();
		}
		preferences.setInt("defLevelDimIgnoreStructure", hidden ? 1 : 0);
	}

	@Override
	public void setOpeningsHidden(boolean hidden, Preferences preferences) {
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public Model.Unit getDimensionUnit(int index) {
		return null;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public void attachTo(Level target, ToolAction action) {
	}

	/**
	 * Collects endpoints projected onto one reference segment and turns the visible ones into
	 * points of a Dimension drawn along that segment.
	 */
	private static final class EdgeSet {
		private boolean sorted;
		List<Edge> edges = new ArrayList<>();
		private final double originX, originY;
		private final double deltaX, deltaY;
		private final double length;

		EdgeSet(double fromX, double fromY, double toX, double toY) {
			this.originX = fromX;
			this.originY = fromY;
			this.deltaX = toX - fromX;
			this.deltaY = toY - fromY;
			// Squared length, the divisor in projectPoint, so the factor is a fraction of the
			// segment: a point at its far end gives 1.
			this.length = GeometryUtils.squaredLength(deltaX, deltaY);
		}

		private Edge projectPoint(double pointX, double pointY, boolean outer) {
			// factor is the dot product over the squared length; the Edge gets the projected
			// offset and a cross product, the signed perpendicular distance scaled by the segment
			// length. Example: origin (0,0), delta (10,0), point (4,-3) gives factor 0.4, offset
			// (4,0) and intercept 30.
			final double factor = ((pointX - originX) * deltaX + (pointY - originY)
					* deltaY) / length;
			return new Edge(originX, originY, factor * deltaX, factor * deltaY, (originY - pointY)
					* deltaX - (originX - pointX) * deltaY, outer);
		}

		private Edge projectPoint(Corner to) {
			return projectPoint(to.posX, to.posY, true);
		}

		// sweeps the sorted edges and adds a point for every edge end not covered by an active edge
		private void addItemEdges(double interceptSign, Dimension dimension, double dimDx, double dimDy) {
			// Sorting is lazy and redone only after addEdge or addWallEdge reset the flag, so
			// several items built from one set sort once.
			if (!sorted) {
				Collections.sort(edges, ORDER);
				sorted = true;
			}
			// Holds the forward end of each edge whose span the sweep is inside; entries match by
			// identity because Edge keeps the default equals.
			Set<Edge> active = new HashSet<>();
			Edge lower = null;
			for (Edge cur : edges) {
				final double curIntercept = cur.intercept * interceptSign;
				boolean skip = false;
				for (Edge other : active) {
					// An endpoint is hidden when an open edge, evaluated at this position, has a
					// signed intercept more than 1e-9 greater; interceptSign flips which side
					// counts as nearer, for the opposite dimension.
					boolean above = (other.yAt(cur.x) * interceptSign) - curIntercept > 1e-09;
					skip = above;
					if (above) {
						break;
					}
				}
				// A point closer than 0.5 along the axis to the last added one is dropped, so
				// coinciding wall corners give a single tick.
				if (!skip && (lower == null || cur.x - lower.x >= 0.5)) {
					dimension.addPointAt(cur.endX + dimDx, cur.endY + dimDy);
					lower = cur;
				}
				// Activation comes after the test, so an edge never hides its own start; a
				// backward end removes its forward partner, which ORDER placed earlier.
				if (cur.isForward()) {
					active.add(cur);
				} else {
					active.remove(cur.next);
				}
			}
		}

		void addEdge(double fromX, double fromY, double toX, double toY) {
			Edge from = projectPoint(fromX, fromY, true);
			Edge to = projectPoint(toX, toY, true);
			from.link(to);
			to.link(from);
			edges.add(from);
			edges.add(to);
			sorted = false;
		}

		void addItem(double interceptSign, List<Dimension> table, double offsetSign, double offsetLength, double dimDx, double dimDy, int fontSize) {
			// The dimension spans the whole reference segment shifted by (dimDx, dimDy), and every
			// endpoint point added by the sweep is shifted the same way.
			final Dimension item = new Dimension(originX + dimDx, originY + dimDy, originX + deltaX + dimDx, originY
					+ deltaY + dimDy, offsetSign, offsetLength, fontSize);
			addItemEdges(interceptSign, item, dimDx, dimDy);
			table.add(item);
		}

		void addWallEdge(Wall2 wall, Level level) {
			final Edge from = projectPoint(wall.start);
			final Edge to = projectPoint(wall.end);
			// A wall across the axis projects to one position; skipping it keeps link from
			// dividing by a near-zero run.
			if (!GeometryUtils.isNearZero(from.x - to.x)) {
				from.link(to);
				to.link(from);
				edges.add(from);
				edges.add(to);
				sorted = false;
			}
		}

		private static final class Edge {
			Edge next;
			private double slope;
			final double x, endX, endY;
			final double intercept;
			final boolean outer;

			public Edge(double originX, double originY, double deltaX, double deltaY, double intercept, boolean outer) {
				// x is the signed position along the axis when one component is near zero, as for
				// the horizontal and vertical sets; otherwise it is the unsigned length.
				this.x = distance(deltaX, deltaY);
				this.intercept = intercept;
				endX = originX + deltaX;
				endY = originY + deltaY;
				this.outer = outer;
			}

			private double distance(double x, double y) {
				if (GeometryUtils.isNearZero(x)) {
					return y;
				}
				if (GeometryUtils.isNearZero(y)) {
					return x;
				}
				return Math.sqrt(x * x + y * y);
			}

			double yAt(double fromX) {
				// Linear interpolation of the intercept from this end towards next, valid only
				// once link has set slope.
				return (fromX - x) * slope + intercept;
			}

			void link(Edge to) {
				next = to;
				// Both ends are linked to each other, so they share the same slope and form a pair
				// through next.
				this.slope = (to.intercept - intercept) / (to.x - x);
			}

			boolean isForward() {
				return x < next.x;
			}
		}

		/**
		 * Sorts by position and, at equal position, puts forward ends first, so an edge starting
		 * at x 5 opens before one ending at x 5 closes.
		 */
		private static final Comparator<Edge> ORDER = new Comparator<EdgeSet.Edge>() {
			@Override
			public int compare(Edge lhs, Edge rhs) {
				if (lhs.x < rhs.x) {
					return -1;
				}
				if (lhs.x > rhs.x) {
					return 1;
				}
				if (lhs.isForward() && !rhs.isForward()) {
					return -1;
				}
				if (!lhs.isForward() && rhs.isForward()) {
					return 1;
				}
				return 0;
			}
		};
	}

	@Override
	public boolean isMergeableWith(Tool t) {
		// Merges only with this same instance.
		return t == this;
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	@Override
	public int getDimensionCount() {
		return 0;
	}

	@Override
	public LockState getState(int i) {
		return null;
	}

	@Override
	public boolean allowsZero(int i) {
		return false;
	}

	@Override
	public int get(int i) {
		return 0;
	}

	public void clearItems() {
		items.clear();
	}

	public List<Dimension> buildItems() {
		// Returns the cached list as is; callers hold the live list, which clearItems later
		// empties.
		if (!items.isEmpty()) {
			return items;
		}
		innerBounds.reset();
		outerBounds.reset();
		for (Room room : plan.rooms) {
			final BoundingBox bbox = room.getBounds(plan.building, plan);
			innerBounds.includeBox(bbox);
			outerBounds.includeBox(room.isBalcony() ? bbox : room.getOutlinePoints());
		}
		// With no rooms nothing is built and the empty list is returned, so the next call tries
		// again.
		if (innerBounds.isEmpty()) {
			return items;
		}
		BoundingBox third;
		{
			// The reference box is the outer one when areas are shown, else the inner one; both
			// EdgeSets start at its top-left corner.
			final BoundingBox fromBounds = ViewSettings.showAreas ? outerBounds : innerBounds;
			third = fromBounds;
		}

		final EdgeSet toRight = new EdgeSet(third.getMinX(), third.getMinY(), third.getMinX() + third.getWidth(), third.getMinY());
		final EdgeSet toDown = new EdgeSet(third.getMinX(), third.getMinY(), third.getMinX(), third.getMinY() + third.getHeight());

		// With structure ignored only the inner box is measured, and only when areas are shown;
		// otherwise the sweep adds no endpoint points.
		if (plan.building.dimIgnoreStructure) {
			if (ViewSettings.showAreas) {
				toRight.addEdge(innerBounds.getMinX(), innerBounds.getMinY(), innerBounds.getMinX() + innerBounds.getWidth(), innerBounds.getMinY());
				toDown.addEdge(innerBounds.getMinX(), innerBounds.getMinY(), innerBounds.getMinX(), innerBounds.getMinY() + innerBounds.getHeight());
			}
		} else {
			for (Wall2 wall : plan.iterateWalls()) {
				// Walls with zero offset or zero length add no edges.
				if (wall.hasZeroOffset()) {
					continue;
				}
				if (wall.hasZeroLength()) {
					continue;
				}
				toRight.addWallEdge(wall, plan);
				toDown.addWallEdge(wall, plan);
			}
		}

		final int font = plan.building.dimFont;
		// Example: font 10 gives a gap of 9 beyond the outer box and an offset length of 20 for
		// each dimension.
		final double gap = font * 0.9;

		// top and bottom
		toRight.addItem(+1, items, 0, -2 * font, 0, outerBounds.getMinY() - third.getMinY() - gap, font);
		// The top row sits gap above outerBounds and the bottom row gap below it, both offsets
		// taken relative to the reference box origin; their interceptSign values are opposite so
		// each row sees the edges nearest its own side.
		toRight.addItem(-1, items, 0, +2 * font, 0, outerBounds.getMinY() - third.getMinY() + outerBounds.getHeight()
				+ gap, font);

		// left and right
		toDown.addItem(-1, items, -2 * font, 0, outerBounds.getMinX() - third.getMinX() - gap, 0, font);
		// Left and right mirror the top and bottom scheme along x, again with opposite
		// interceptSign values.
		toDown.addItem(+1, items, +2 * font, 0, outerBounds.getMinX() - third.getMinX() + outerBounds.getWidth()
				+ gap, 0, font);

		return items;
	}
}
