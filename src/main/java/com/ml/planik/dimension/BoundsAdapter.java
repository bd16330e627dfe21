/*
 * Presents a Dimension's line from (x0, y0) to (x1, y1) as a Snapper.Segment. Each getter reads
 * the owner's fields on every call, so the segment follows the dimension as it moves. Both ends
 * are always enabled and the segment is never fixed.
 */
package com.ml.planik.dimension;

import com.ml.planik.attach.Snapper;

/**
 * Adapt dimension bounds to Snapper attachment
 */
public class BoundsAdapter implements Snapper.Segment {

	private final Dimension owner;

	BoundsAdapter(Dimension owner) {
		this.owner = owner;
	}

	@Override
	public double getX1() {
		return owner.x0;
	}

	@Override
	public double getY1() {
		return owner.y0;
	}

	@Override
	public double getX2() {
		return owner.x1;
	}

	@Override
	public double getY2() {
		return owner.y1;
	}

	@Override
	public boolean isStartEnabled(int i) {
		return true;
	}

	@Override
	public boolean isEndEnabled(int i) {
		return true;
	}

	@Override
	public boolean isFixed() {
		return false;
	}

	@Override
	public int getType2() {
		return 4;
	}
}
