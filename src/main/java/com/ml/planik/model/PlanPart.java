package com.ml.planik.model;

import com.ml.planik.SortedItemIndex;

/**
 * Part of a plan, such as a wall.
 */
public interface PlanPart {
	/** @return point of wall that defines it. */
	Position getPoint();

	/** @return length of wall. */
	double getLength();

	/** @return thickness of wall. */
	double getThickness();

	/** @return length adjustment. */
	double getLengthDelta();

	/** @return true if linked at start. */
	boolean isLinkedBack();

	/** @return true if linked at end. */
	boolean isLinkedForward();

	/** @return true if closed. */
	boolean isClosed();

	/** Marks this part as dirty. */
	void markDirty();

	/** Refreshes this part. */
	void refresh();

	/** @return direction vector. */
	Vector getDirection();

	/** @return side offset. */
	double getSideOffset();

	/** @return offset to starting point. */
	public double getInnerOffset();

	/** @return offset to ending point. */
	public double getOuterOffset();

	/** @return direction and thickness corrected position. */
	Position offsetPoint(Position pos, boolean end);

	/** Shifts the start of a wall to another position. */
	void shiftTo(double netLength, Position newRef);

	/** @return door/window index. */
	SortedItemIndex getItemIndex();
}
