package com.ml.planik.view.draw;

import org.apache.commons.collections.primitives.ArrayDoubleList;
import org.apache.commons.collections.primitives.ArrayIntList;

/**
 * Collects the outline of a door or window preview icon of the given size: points placed by an
 * offset plus a fraction of the width or height, the segments joining them and the dots on them.
 * Point indices are returned by the add methods and passed to the draw methods.
 */
public class PointRing {
	private final double width, height;
	/** x, y of each point */
	final ArrayDoubleList points = new ArrayDoubleList();
	/** point index pairs of the segments */
	final ArrayIntList segments = new ArrayIntList();
	/** point index and radius of each dot */
	final ArrayDoubleList dots = new ArrayDoubleList();

	public PointRing(double width, double height) {
		this.width = width;
		this.height = height;
	}

	/** Adds the point (offsetX + fractionX * width, offsetY + fractionY * height). */
	public int addSegment(double offsetX, double fractionX, double offsetY, double fractionY) {
		points.add(offsetX + fractionX * width);
		points.add(offsetY + fractionY * height);
		return points.size() / 2 - 1;
	}

	/** Adds a point on the start side: x is the offset, y the fraction of the height. */
	public int addPoint(double offsetX, double fractionY) {
		return addSegment(offsetX, 0, 0, fractionY);
	}

	/** Adds a point on the end side: x is the width plus the offset, y the fraction of the height. */
	public int addEnd(double offsetX, double fractionY) {
		return addSegment(offsetX, 1, 0, fractionY);
	}

	public void drawSegment(int from, int to) {
		segments.add(from);
		segments.add(to);
	}

	public void drawPoint(int index, double radius) {
		dots.add(index);
		dots.add(radius);
	}
}
