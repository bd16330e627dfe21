/*
 * Places two connectors on the fixed line from a start point to an end point, or one connector
 * when the other is null, so that their separation matches a requested value. The constructor
 * attaches each connector present and records the endpoints, the midpoint and the unit direction.
 * update moves the connectors according to mode. When the subclass's getPosition still differs
 * from the request, moveHandle moves the other connector again. Every update ends by recording
 * through owner, and render lays out each connector present.
 */
package com.ml.planik.attach;

import com.ml.planik.GeometryUtils;
import com.ml.planik.command.Preferences;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Shape;
import com.ml.planik.view.OpeningView;

/**
 * Moves one or both connectors along the line between two points so that they lie the given distance apart.
 */
public abstract class AbstractDragConstraint implements Shape.Renderer {
	private final Connector startHandle, endHandle;
	private final Connector.MoveHistory owner;
	/**
	 * 0 keeps the midpoint, 1 keeps the end connector in place, 2 keeps the start connector in
	 * place; other values move nothing but still record.
	 */
	private final int mode;
	private final double midX;
	private final double midY;
	private final double startX, startY, endX, endY;
	private final double unitX, unitY;

	/**
	 * Current measured value, which moveHandle compares with the requested offset.
	 */
	protected abstract double getPosition();

	public AbstractDragConstraint(Connector.MoveHistory owner, Model model, Connector startHandle, Connector endHandle,
			double startX, double startY, double endX, double endY, int mode, Preferences prefs) {
		this.owner = owner;
		this.startHandle = startHandle;
		this.endHandle = endHandle;
		if (startHandle != null) {
			startHandle.attach(model, owner, prefs);
			startHandle.setFlags(10, false);
		}
		if (endHandle != null) {
			endHandle.attach(model, owner, prefs);
			endHandle.setFlags(10, false);
		}
		this.mode = mode;
		midX = (startX + endX) / 2;
		midY = (startY + endY) / 2;
		final double length = GeometryUtils.distance(startX, startY, endX, endY);
		// Unit direction from start to end, scaled by offset to place the connectors.
		unitX = (endX - startX) / length;
		unitY = (endY - startY) / length;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	private void moveHandle(boolean end, double offset) {
		// Does nothing when the measured value is already within near-zero of the request.
		if (GeometryUtils.isNearZero(getPosition() - offset)) {
			return;
		}
		final Connector ref = end ? endHandle : startHandle;
		final Connector drag = end ? startHandle : endHandle;
		double[] refPos = ref.getPoints();
		// With end true, the start connector goes offset before the end connector; otherwise the
		// end connector goes offset past the start connector.
		drag.dragTo(refPos[0] + (end ? -1 : 1) * unitX * offset, refPos[1] + (end ? -1 : 1) * unitY * offset, null);
	}

	/**
	 * Called when the value being constrained should change.
	 * 
	 * @param offset Proposed value.
	 */
	@Override
	public final void update(double offset, Model sketch, Level level) {
		if (startHandle != null && endHandle != null) {
			switch (mode) {
			case 0: // keep the midpoint
				// Example: start (0,0), end (4,0), offset 6 gives midpoint (2,0) and unit (1,0),
				// so the connectors go to (-1,0) and (5,0).
				startHandle.dragTo(midX - unitX * offset / 2, midY - unitY * offset / 2, null);
				endHandle.dragTo(midX + unitX * offset / 2, midY + unitY * offset / 2, null);
				moveHandle(false, offset);
				moveHandle(true, offset);
				break;
			case 1: // pin endHandle
				// Example with the same points: start goes to 4 - 6 = -2 on the line, six units
				// before the recorded end.
				startHandle.dragTo(endX - unitX * offset, endY - unitY * offset, null);
				moveHandle(false, offset);
				break;
			case 2: // pin startHandle
				endHandle.dragTo(startX + unitX * offset, startY + unitY * offset, null);
				moveHandle(true, offset);
				break;
			}
		} else if (startHandle != null) {
			// With one connector, it is placed offset away from the recorded position of the
			// missing one.
			startHandle.dragTo(endX - unitX * offset, endY - unitY * offset, null);
		} else if (endHandle != null) {
			endHandle.dragTo(startX + unitX * offset, startY + unitY * offset, null);
		}
		// Runs on every call, including unknown modes and when both connectors are null.
		owner.record(sketch, level);
	}

	@Override
	public void render(Level view) {
		if (startHandle != null) {
			startHandle.applyLayout(view);
		}
		if (endHandle != null) {
			endHandle.applyLayout(view);
		}
	}

	@Override
	public OpeningView getOverlay() {
		return null;
	}
}
