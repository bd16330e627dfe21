package com.ml.planik.attach;

import com.ml.planik.command.Preferences;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallPiece;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Position;
import com.ml.planik.model.Room;
import com.ml.planik.model.Vector;
import com.ml.planik.model.ViewFactory;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.XmlElement;
import com.ml.planik.drawing.snap.SnapTarget;
import com.ml.planik.view.BoundingBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Drags one element of the plan with snapping. A connector is made by {@link SnapMode}, attached once to the model
 * and a {@link MoveHistory}, moved with {@link #dragTo} for every pointer position, and finished with
 * {@link #applyLayout}.
 */
public abstract class Connector {
	/**
	 * Shared by all connectors: getPointsAt fills and returns this array, so each call overwrites the previous result.
	 */
	private static final double[] point = new double[2];

	/**
	 * Prepares the drag: registers what the drag changes with the history and builds the position finder. Must run
	 * before dragTo.
	 *
	 * @return this connector
	 */
	public abstract Connector attach(Model model, MoveHistory history, Preferences preferences);

	/**
	 * Moves the element towards the pointer, snapping it.
	 *
	 * @return the snapped position to show, or null
	 */
	public abstract Position dragTo(double x, double y, BoundingBox bounds);

	/**
	 * Sets the search's iteration limit and whether snapping is enabled.
	 */
	public abstract void setFlags(int iterationLimit, boolean enabled);

	/**
	 * Finishes the drag on the level.
	 */
	public void applyLayout(Level level) {
	}

	/**
	 * @return true when this connector takes the given snap target
	 */
	public abstract boolean handleEvent(SnapTarget target, Model model, Level level);

	/**
	 * Variant for connectors whose element sits at the given height: none of the connectors here takes targets.
	 */
	protected boolean handleEvent(double height, SnapTarget target, Model model, Level level) {
		return false;
	}

	/**
	 * A connector set active no longer reports its position as constrained.
	 */
	public void setActive(boolean active) {
	}

	/**
	 * @return the current point of the dragged element as {x, y}
	 */
	public abstract double[] getPoints();

	/**
	 * @return the point where the dragged element now stands, as {x, y}: where the end of a dimension it holds goes
	 */
	public double[] getTarget() {
		return getPoints();
	}

	protected double[] getPointsAt(double x, double y) {
		point[0] = x;
		point[1] = y;
		return point;
	}

	/**
	 * @return the point at the given distance from the origin along the unit direction, where a dimension set to that
	 * length puts this connector
	 */
	public double[] solve(double originX, double originY, double unitX, double unitY, double length) {
		return new double[] { originX + unitX * length, originY + unitY * length };
	}

	/**
	 * Called after a dimension between the two pieces was set to a new length and this connector moved: the span
	 * takes the point where this connector ended up.
	 */
	public void updateWith(Dimension dimension, WallPiece start, WallPiece end, Span ref) {
		double[] p = getTarget();
		if (p != null) {
			ref.minOffset = p[0];
			ref.maxOffset = p[1];
		}
	}

	/**
	 * The two ends of a dimension being resized: (x, y) is the point of the end piece, which stays, (minOffset,
	 * maxOffset) where the moved end ended up (first the start piece); an end whose piece no element holds is fixed.
	 */
	public static final class Span {
		public double x, y;
		public double minOffset, maxOffset;
		public boolean fixedStart, fixedEnd;

		public Span(WallPiece start, WallPiece end) {
			x = end.originX;
			y = end.originY;
			minOffset = start.originX;
			maxOffset = start.originY;
			fixedStart = start.getActiveSources().isEmpty();
			fixedEnd = end.getActiveSources().isEmpty();
		}
	}

	/**
	 * Keeps what a drag changes, and brings it up to date after every step ({@link #record(Model, Level)}).
	 */
	public static final class MoveHistory {
		private final List<ConnectorListener> listeners = new ArrayList<ConnectorListener>();
		private final List<CursorHelper> cursors = new ArrayList<CursorHelper>();
		private final Set<XmlElement> changed = new LinkedHashSet<XmlElement>();

		public void register(ConnectorListener listener) {
			listeners.add(listener);
		}

		public void register(CursorHelper cursor) {
			cursors.add(cursor);
		}

		/**
		 * Registers walls that a transform moves together.
		 */
		public void register(Transform transform, Collection<Wall2> walls) {
			transform.walls.addAll(walls);
			changed.addAll(transform.walls);
		}

		/**
		 * Records elements whose geometry the drag changes.
		 */
		public void record(XmlElement... elements) {
			for (XmlElement element : elements) {
				changed.add(element);
			}
		}

		/**
		 * After a step of the drag: the changed elements, their rooms and the cursors' walls drop their cached
		 * geometry, and the dimensions at those rooms and at the changed elements take their points anew, so the level
		 * shows and measures the new positions.
		 */
		public void record(Model model, Level level) {
			for (XmlElement element : changed) {
				element.markDirty();
			}
			for (ConnectorListener listener : listeners) {
				listener.reset();
				if (listener.room != null) {
					level.drawDimensions(listener.room, listener.room.edges);
				}
			}
			for (CursorHelper cursor : cursors) {
				cursor.reset();
			}
			for (XmlElement element : changed) {
				if (element instanceof ViewFactory && element instanceof Dimension.Anchor) {
					level.drawDimensions((ViewFactory) element, (Dimension.Anchor) element);
				}
			}
		}
	}

	/**
	 * Walls moved together by one drag step.
	 */
	public static final class Transform {
		private final Set<Wall2> walls = new LinkedHashSet<Wall2>();

		public Transform(Collection<Wall2> walls) {
			this.walls.addAll(walls);
		}
	}

	/**
	 * Follows the walls under the cursor: reset drops their cached geometry before a new search.
	 */
	public static final class CursorHelper {
		private final List<Wall2> walls = new ArrayList<Wall2>();

		/**
		 * @param model the model the wall belongs to
		 */
		public CursorHelper(Model model, Wall2 wall) {
			walls.add(wall);
		}

		public CursorHelper(Model model, Collection<Wall2> walls) {
			this.walls.addAll(walls);
		}

		public void reset() {
			for (Wall2 wall : walls) {
				wall.markDirty();
			}
		}
	}

	/**
	 * Follows a room whose walls a drag moves: reset drops the room's cached outline and measures, and the drawing and
	 * hit areas of the doors and windows on its walls.
	 */
	public static final class ConnectorListener {
		private final Room room;

		public ConnectorListener(Room room) {
			this.room = room;
		}

		public void reset() {
			if (room != null) {
				room.markDirty();
				for (Wall2 wall : room.edges) {
					XmlElement.resetAll(wall.getItemIndex().items());
				}
			}
		}
	}

	/**
	 * Projects the pointer onto the line of a plan part, for dragging along it (a door's sash along its wall).
	 */
	public static final class Drag {
		private final PlanPart part;
		private final double[] result = new double[2];

		public Drag(PlanPart part) {
			this.part = part;
		}

		/**
		 * @return {distance along the part from its start point, distance to the right of it}, or null when the part has
		 * no direction. The array is reused by the next call.
		 */
		public double[] projectPoint(double x, double y) {
			Position origin = part.getPoint();
			Vector dir = part.getDirection();
			if (dir.x == 0 && dir.y == 0) {
				return null;
			}
			double dx = x - origin.x;
			double dy = y - origin.y;
			result[0] = dx * dir.x + dy * dir.y;
			result[1] = dx * dir.y - dy * dir.x;
			return result;
		}
	}
}
