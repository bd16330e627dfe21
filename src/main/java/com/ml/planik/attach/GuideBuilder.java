/*
 * Collects snap segments that start at the two far corners of the walls reached from a given
 * corner. Each segment points along a set of directions: horizontal, vertical, and directions
 * measured from the wall: perpendicular, 45 degrees, and 30 degrees off the perpendicular or the
 * reversed wall. Results are gathered in the public shapes list during construction.
 */
package com.ml.planik.attach;

import com.ml.planik.model.Corner;
import com.ml.planik.model.Wall2;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds guide lines at some common angles for the walls meeting at a corner.
 */
public final class GuideBuilder {
	/**
	 * Filled only by the constructor; each addGrid call adds nine segments.
	 */
	public final List<Snapper.Segment> shapes = new ArrayList<>();

	private void addShape(Corner corner, double dx, double dy) {
		shapes.add(Snapper.createSegment(corner.posX, corner.posY, dx,dy, true, 1));
	}

	private void addGrid(Wall2 wall, boolean atStart) {
		Corner corner = atStart ? wall.start : wall.end;
		// horizontal and vertical lines
		addShape(corner, 1, 0);
		addShape(corner, 0, 1);
		// Wall direction d = (dx, dy); the guides below are built from d and its perpendicular p =
		// (dy, -dx).
		double dx = wall.end.posX - wall.start.posX;
		double dy = wall.end.posY - wall.start.posY;
		// perpendicular and 45 degree lines
		addShape(corner, dy, -dx);
		// p + d and p - d lie 45 degrees either side of the perpendicular.
		addShape(corner, dy + dx, -dx + dy);
		addShape(corner, dy - dx, -dx - dy);
		// 30/60 degree lines
		final double tan30 = 0.577350269;
		final double oneMinusTan30 = 0.42264973100000003;
		// These expand to p + tan30*d and p - tan30*d, which lie 30 degrees either side of the
		// perpendicular.
		addShape(corner, dy * oneMinusTan30 + (dy + dx) * tan30, -dx * oneMinusTan30 + (dy - dx) * tan30);
		addShape(corner, dy * oneMinusTan30 + (dy - dx) * tan30, -dx * oneMinusTan30 + (-dx - dy) * tan30);
		// 120/150 degree lines
		addShape(corner, -dx * oneMinusTan30 + (dy - dx) * tan30, -dy * oneMinusTan30 - (dy + dx) * tan30);
		addShape(corner, -dx * oneMinusTan30 + (-dx - dy) * tan30, -dy * oneMinusTan30 - (dy - dx) * tan30);
	}

	public GuideBuilder(Corner corner) {
		// Guides go at the end corner of the wall reached through getPrevious().start and at the
		// start corner of the wall reached through getNext().end.
		addGrid(corner.getPrevious().start, false);
		addGrid(corner.getNext().end, true);
	}
}
