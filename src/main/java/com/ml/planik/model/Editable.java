package com.ml.planik.model;

/**
 * A room edge as the editor handles it: an element with markings and an origin (see
 * {@link Boundable}) that can be locked, selected and reset after its room changed.
 */
public interface Editable extends Boundable {

	/** Drops the measures and wall layer cached for the edge's room. */
	void reset();

	/** @return true when the edge has no extent. */
	boolean isDegenerate();

	void setSelected(boolean selected);

	void setLocked(boolean locked);

	boolean isLocked();

	boolean isCurved();

	/** @return the number of wall faces: 1 for a balcony edge, else 2. */
	int getSideCount();
}
