/*
 * Records where a room's edges, walls, furniture, labels and markings are, or a level's furniture,
 * labels and dimensions, and later moves them to rotated or shifted copies of those recorded
 * positions. setPivot sets the pivot and a base rotation. dragTo turns the mouse position into an
 * angle and passes it to applyAngle. applyAngle can snap the angle, moves the room's edges itself
 * and leaves everything else to applyPose. Level-built instances go through applyAngleTo or
 * translate instead. Every move starts from the recorded values, so each call replaces the
 * previous one rather than adding to it.
 */
package com.ml.planik.a.fold;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.FurnitureRotateCommand;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.dimension.WallSegment;
import com.ml.planik.furniture.Shape;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Room;
import com.ml.planik.model.Tool;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.XmlElement;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.primitives.ArrayDoubleList;
import org.apache.commons.collections.primitives.ArrayLongList;

/**
 * Rotates the contents of a room around a pivot point. When built from a
 * level, only its furniture, labels and dimensions are captured.
 */
public class JointChain implements Tool {
	/**
	 * One entry per room edge, holding its base, tip and direction at capture; findSnapAngle tests
	 * these directions and applyAngle rotates the ends.
	 */
	private final List<HingeBinding> hinges = new ArrayList<>();
	private final List<RodBinding> rods = new ArrayList<>();
	private final List<EdgeBinding> edges = new ArrayList<>();
	// labels captured as x, y, tx, ty, angle
	private final List<double[]> snapshots = new ArrayList<>();
	/**
	 * Markings from collectPieces(false), each with the coordinate list it had at capture.
	 */
	private final List<WallBinding> wallBindings = new ArrayList<>();
	/**
	 * Filled only by the level constructor; the room constructor leaves it empty.
	 */
	private final List<StrutEnds> portals = new ArrayList<>();
	/**
	 * Shared two-element point buffer: each point is loaded, rotated in place by rotateAround, and
	 * read back before the next point is loaded.
	 */
	private static final double[] scratch = new double[2];
	private final Room model;
	private final boolean snapEnabled;
	/**
	 * originX, originY and rotation are set by setPivot; wrappedAngle is rewritten at the end of
	 * every applyPose.
	 */
	private double originX;
	private double originY;
	private double rotation;
	private double wrappedAngle;

	/**
	 * Endpoints of a dimension, captured before it is moved.
	 */
	private static final class StrutEnds {
		final Dimension strut;
		/**
		 * Built from sideA at capture and passed to both setEndpoint calls when the dimension is
		 * moved.
		 */
		final WallSegment.EdgeIntersections state;
		final double startX;
		final double startY;
		final double endX;
		final double endY;

		StrutEnds(Dimension strut) {
			this.strut = strut;
			this.startX = strut.sideA.getX();
			this.startY = strut.sideA.getY();
			this.endX = strut.sideB.getX();
			this.endY = strut.sideB.getY();
			this.state = new WallSegment.EdgeIntersections(strut.sideA);
		}
	}

	private static final class HingeBinding {
		final Wall2 hinge;
		final double baseX;
		final double baseY;
		final double tipX;
		final double tipY;
		final double angle;

		HingeBinding(Wall2 hinge) {
			this.hinge = hinge;
			this.baseX = hinge.getOriginX();
			this.baseY = hinge.getOriginY();
			// The tip is stored as an absolute point, so rotating base and tip and taking their
			// difference gives the new dx and dy.
			this.tipX = baseX + hinge.dx;
			this.tipY = baseY + hinge.dy;
			this.angle = GeometryUtils.angleOf(hinge.dx, hinge.dy);
		}
	}
	
	private static final class RodBinding {
		final Shape joint;
		final double startX;
		final double startY;
		final double length;
		final List<double[]> samples;

		private RodBinding(Shape joint) {
			this.joint = joint;
			this.startX = joint.getX();
			this.startY = joint.getY();
			// Holds the shape's angle at capture; applyPose sets the angle to the rotation plus
			// this value.
			this.length = joint.getAngle();
			// The outline captured here is handed back to fillPoints after each move.
			this.samples = joint.getOutline();
		}
	}
	
	
	private static final class WallBinding {
		final Marking wall;
		final ArrayLongList hatch;

		WallBinding(Marking wall) {
			this.wall = wall;
			// Source coordinates as built at construction; applyPose passes them to
			// transformCoords, so every rotation starts from the captured shape.
			this.hatch = new ArrayLongList(wall.coords);
		}
	}

	private static final class EdgeBinding {
		final Wall beam;
		final double startX;
		final double startY;
		final double endX;
		final double endY;

		EdgeBinding(Wall beam, Room plan) {
			this.beam = beam;
			// The room offset is added so the ends are in the pivot's coordinate space; applyPose
			// subtracts the offset again when writing the wall back.
			this.startX = beam.originX + plan.getOffsetX();
			this.startY = beam.originY + plan.getOffsetY();
			this.endX = startX + beam.getSizeX();
			this.endY = startY + beam.getSizeY();
		}
	}

	public JointChain(Room model, boolean snapEnabled) {
		this.model = model;
		this.snapEnabled = snapEnabled;
		for (Wall2 hinge : model.edges) {
			hinges.add(new HingeBinding(hinge));
		}
		for (Shape shape : model.furniture) {
			rods.add(new RodBinding(shape));
		}
		for (Wall beam : model.walls) {
			edges.add(new EdgeBinding(beam, model));
		}
		for (StyledLabel label : model.getLabels()) {
			snapshots.add(captureSnapshot(label));
		}
		List<Marking> blocks = model.collectPieces(false);
		// A null result means there are no markings, and none are bound.
		if (blocks != null) {
			for (Marking block : blocks) {
				wallBindings.add(new WallBinding(block));
			}
		}
	}

	/**
	 * Captures the furniture, labels and dimensions of a level.
	 */
	public JointChain(Level level) {
		// model stays null and snapping is off here; applyAngle and begin read model, whereas
		// translate and applyAngleTo work from the level passed in.
		this.model = null;
		this.snapEnabled = false;
		for (Shape shape : level.furniture.items) {
			rods.add(new RodBinding(shape));
		}
		for (StyledLabel label : level.labels.getLabels()) {
			snapshots.add(captureSnapshot(label));
		}
		for (Dimension strut : level.dimensions) {
			portals.add(new StrutEnds(strut));
		}
	}

	private static double[] captureSnapshot(StyledLabel label) {
		// Layout: label position x and y, handle x and y, then label angle.
		double[] data = new double[5];
		double[] position = label.getPosition();
		data[0] = position[0];
		data[1] = position[1];
		double[] tip = label.getHandlePosition();
		data[2] = tip[0];
		data[3] = tip[1];
		data[4] = label.getAngle();
		return data;
	}

	private double wrapAngle(double angle) {
		// Java's % keeps the dividend's sign, so a negative remainder is shifted up one turn; for
		// example -PI/2 becomes 3*PI/2, giving a result in [0, 2*PI).
		double wrapped = angle % (2 * Math.PI);
		if (wrapped < 0) {
			wrapped += 2 * Math.PI;
		}
		return wrapped;
	}

	public double getWrappedAngle() {
		return wrappedAngle;
	}

	/**
	 * Rotates the captured furniture, walls, labels, markings and dimensions
	 * by the given angle around the pivot and shifts them by the given
	 * offsets.
	 */
	private void applyPose(double angle, double zeroX, double zeroY, List<StyledLabel> labels, double centerX, double centerY) {
		for (RodBinding binding : rods) {
			scratch[0] = binding.startX;
			scratch[1] = binding.startY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			// Rotated capture position minus the room offset (zero for a level); the shape's angle
			// becomes the rotation plus its captured angle.
			binding.joint.dragTo(scratch[0] - zeroX, scratch[1] - zeroY);
			binding.joint.setAngle(angle + binding.length);
			binding.joint.fillPoints(binding.samples);
		}
		for (EdgeBinding binding : edges) {
			scratch[0] = binding.startX;
			scratch[1] = binding.startY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			double newStartX = scratch[0];
			double newStartY = scratch[1];
			scratch[0] = binding.endX;
			scratch[1] = binding.endY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			// Both ends are rotated, and the size is the rotated end minus the rotated start, so
			// the wall keeps its length and turns with the rest.
			binding.beam.setPositionAndSize(newStartX - zeroX, newStartY - zeroY, scratch[0] - newStartX, scratch[1] - newStartY);
		}
		// Labels are paired with snapshots by position, so the list must be in capture order and
		// no longer than the snapshots, or get throws.
		int index = 0;
		for (StyledLabel label : labels) {
			double[] data = snapshots.get(index++);
			scratch[0] = data[0];
			scratch[1] = data[1];
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			label.dragTo(scratch[0] - centerX, scratch[1] - centerY);
			scratch[0] = data[2];
			scratch[1] = data[3];
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			double[] position = label.getPosition();
			// The handle is set relative to the label's position after the drag, which keeps the
			// rotated handle point absolute.
			label.handle.setPosition(scratch[0] - position[0], scratch[1] - position[1]);
			// Labels with a locked angle keep their current angle and only move.
			if (!label.isAngleLocked()) {
				label.setAngle(angle + data[4]);
			}
		}
		for (WallBinding binding : wallBindings) {
			binding.wall.transformCoords(binding.hatch, angle, originX, originY, scratch);
		}
		for (StrutEnds portal : portals) {
			scratch[0] = portal.startX;
			scratch[1] = portal.startY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			portal.strut.sideA.setEndpoint(portal.state, scratch[0], scratch[1], false);
			scratch[0] = portal.endX;
			scratch[1] = portal.endY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			portal.strut.sideB.setEndpoint(portal.state, scratch[0], scratch[1], true);
		}
		// Stores the negated angle in (-PI, PI]: for angle PI/2, 2*PI - PI/2 = 3*PI/2 is above PI,
		// so it becomes -PI/2.
		double wrapped = 2 * Math.PI - angle;
		if (wrapped > Math.PI) {
			wrapped -= 2 * Math.PI;
		}
		this.wrappedAngle = wrapped;
	}

	/**
	 * Snaps the angle so that an edge lines up with a multiple of 90 degrees
	 * when one is close enough and nearer than the rounded angle; otherwise
	 * returns the rounded angle.
	 */
	public double findSnapAngle(double angle) {
		double best = 0;
		double diffMin = Double.MAX_VALUE;
		// For each edge, the rotated direction is compared with 0, 90, 180, 270 and 360 degrees;
		// the last lets targets just below 2*PI match.
		for (HingeBinding binding : hinges) {
			double target = wrapAngle(binding.angle + angle);
			for (int index = 0; index <= 4; index++) {
				double quarter = ((double) index) * (Math.PI / 2);
				double diff = Math.abs(target - quarter);
				// A quarter counts only within 0.09 radians, and the closest match over all edges
				// wins.
				if (diff < 0.09 && diff < diffMin) {
					// Rotation that puts this edge exactly on the quarter: with an edge angle of
					// 0.3 and a drag of 1.25, the target is 1.55, PI/2 is 0.021 away, and best =
					// 1.5708 - 0.3 = 1.2708.
					best = quarter - binding.angle;
					diffMin = diff;
				}
			}
		}
		double cont = FurnitureRotateCommand.roundToStep(angle);
		// best is used only when some edge matched and normalizeAngle ranks it below the rounded
		// step angle against the raw angle; otherwise the rounded step wins.
		if (diffMin != Double.MAX_VALUE && !(GeometryUtils.normalizeAngle(angle, best) >= GeometryUtils.normalizeAngle(angle, cont))) {
			return best;
		}
		return cont;
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
	}

	@Override
	public void begin(com.ml.planik.model.Model plan, Level level, Viewport viewport, ArrayDoubleList renderer) {
		model.begin(plan, level, viewport, renderer);
	}

	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}

	@Override
	public List<Overlay> listHandles(com.ml.planik.model.Model plan, Level level, double viewScale) {
		return null;
	}

	@Override
	public void dragTo(double mouseX, double mouseY) {
		// Angle from pivot to mouse, less the base rotation from setPivot, so setPivot must come
		// first; if that rotation is the mouse angle at drag start, the first drag gives 0.
		double angle = GeometryUtils.angleOf(mouseX - originX, mouseY - originY) - rotation;
		applyAngle(wrapAngle(angle));
	}

	/**
	 * Must be called before dragTo, applyAngle or applyAngleTo, which all rotate about this point.
	 */
	public void setPivot(double pivotX, double pivotY, double dragRotation) {
		this.originX = pivotX;
		this.originY = pivotY;
		this.rotation = dragRotation;
	}

	/**
	 * Shifts the captured furniture, labels and dimensions of a level by the
	 * given offset.
	 */
	public void translate(double deltaX, double deltaY, Level level) {
		// Each target is the captured start plus the delta, so a second call replaces the first
		// offset instead of adding to it.
		for (RodBinding binding : rods) {
			binding.joint.dragTo(binding.startX + deltaX, binding.startY + deltaY);
		}
		int index = 0;
		for (StyledLabel label : level.labels.getLabels()) {
			double[] data = snapshots.get(index++);
			label.dragTo(data[0] + deltaX, data[1] + deltaY);
			double[] position = label.getPosition();
			// The captured handle point, shifted by the delta, is stored relative to the label's
			// new position.
			label.handle.setPosition(data[2] - position[0] + deltaX, data[3] - position[1] + deltaY);
		}
		for (StrutEnds portal : portals) {
			portal.strut.sideA.setEndpoint(portal.state, portal.startX + deltaX, portal.startY + deltaY, false);
			portal.strut.sideB.setEndpoint(portal.state, portal.endX + deltaX, portal.endY + deltaY, true);
		}
	}

	/**
	 * Rotates the captured items of a level by the given angle.
	 */
	public void applyAngleTo(double angle, Level level) {
		// A level has no room offsets, so zeros are passed for both offset pairs.
		applyPose(angle, 0, 0, level.labels.getLabels(), 0, 0);
	}

	/**
	 * Rotates the room's edges by the given angle, optionally snapped, then
	 * moves the remaining captured items along.
	 */
	public void applyAngle(double angle) {
		// Snapping happens before anything moves, so edges and all other items share the snapped
		// angle.
		if (snapEnabled) {
			angle = findSnapAngle(angle);
		}
		for (HingeBinding binding : hinges) {
			scratch[0] = binding.baseX;
			scratch[1] = binding.baseY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			double newBaseX = scratch[0];
			double newBaseY = scratch[1];
			scratch[0] = binding.tipX;
			scratch[1] = binding.tipY;
			GeometryUtils.rotateAround(scratch, originX, originY, angle);
			// Base and tip are both rotated about the pivot; the new direction is their
			// difference.
			binding.hinge.setX(newBaseX);
			binding.hinge.setY(newBaseY);
			binding.hinge.dx = scratch[0] - newBaseX;
			binding.hinge.dy = scratch[1] - newBaseY;
		}
		// Refreshes run only after every edge has its new position, so anything updated here reads
		// the moved geometry of all edges.
		for (HingeBinding binding : hinges) {
			binding.hinge.markDirty();
			binding.hinge.handle.setSnapping(false);
			binding.hinge.start.updatePosition();
			XmlElement.resetAll(binding.hinge.getItemIndex().items());
		}
		model.markDirty();
		// Bounds are taken after markDirty, and their centre is the offset applyPose subtracts
		// from label positions.
		BoundingBox bbox = model.getBounds(null, null);
		applyPose(angle, model.getOffsetX(), model.getOffsetY(), model.getLabels(), bbox.getCenterX(), bbox.getCenterY());
	}

	/**
	 * The remaining Tool members return fixed values: type 0, no panels, count 0, no handle
	 * colour, no selection, and the tool cannot be cancelled.
	 */
	@Override
	public int getType() {
		return 0;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public int get(int count) {
		return 0;
	}

	@Override
	public ColorPalette getHandle(int count) {
		return ColorPalette.NONE;
	}

	@Override
	public void put(int count, int flags) {
	}

	@Override
	public Dimension[] getSelectedItems(com.ml.planik.model.Model plan, Level level) {
		return null;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}
}
