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

	/** Marks this part as dirty. */
	void markDirty();

	/** @return direction vector. */
	Vector getDirection();

	/** @return direction and thickness corrected position. */
	Position offsetPoint(Position pos, boolean end);

	/** @return door/window index. */
	SortedItemIndex getItemIndex();

	/** @return start and end of the face the openings are measured along. */
	double getStartX();

	double getStartY();

	double getEndX();

	double getEndY();

	/** @return true if the part cannot be trimmed by openings of other parts. */
	boolean isFixed();

	boolean isHidden();

	boolean isLocked();

	/** Writes the point the given distance from the start into out. */
	void pointAlong(double distance, Position out);

	boolean isActive();

	/** Drops the cached outline, so the openings are cut again. */
	void clearCache();
}
