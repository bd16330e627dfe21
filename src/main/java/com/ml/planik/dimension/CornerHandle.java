/*
 * Turns one edge of a dimension's geometry into both a snap segment and a pointer tool. The edge
 * starts at pointsX/pointsY[index] and ends at that point shifted by the geometry's shared
 * deltaX/deltaY. Callers hit-test it with distanceToEndpoints or measureDistance. Pointer input
 * does not edit the geometry arrays; it writes the room's xs/ys at the same index and marks the
 * room dirty. Most other Tool hooks are no-ops, return null or return constants.
 */
package com.ml.planik.dimension;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.model.Tool;
import com.ml.planik.view.ColorPalette;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.Viewport;
import com.ml.planik.view.overlay.Overlay;

import java.util.List;

public final class CornerHandle implements Snapper.Segment, Tool.TypedTool<Void> {

	/**
	 * The owning dimension; index picks both the geometry point that starts the edge and the xs/ys
	 * slot that onPointer overwrites.
	 */
	public final Dimension room;
	public final int index;

	CornerHandle(Dimension dimension, int index) {
		this.room = dimension;
		this.index = index;
	}

	/**
	 * Returns the smaller squared distance to the two edge ends, so any threshold it is compared
	 * with must also be squared.
	 */
	public double distanceToEndpoints(Position position) {
		return Math.min(//
				GeometryUtils.squaredDistance(//
						room.geometry.pointsX[index], //
						room.geometry.pointsY[index], //
						position.x, position.y), //
				GeometryUtils.squaredDistance(//
						room.geometry.pointsX[index] + room.geometry.deltaX, //
						room.geometry.pointsY[index] + room.geometry.deltaY, //
						position.x, position.y) //
				);
	}

	/**
	 * Measures to the edge as a whole rather than to its ends, so a pointer near the middle of a
	 * long edge still scores low.
	 */
	public double measureDistance(Position position) {
		return GeometryUtils.distanceToSegmentClamped(position.x, position.y, //
				room.geometry.pointsX[index], //
				room.geometry.pointsY[index], //
				room.geometry.pointsX[index] + room.geometry.deltaX, //
				room.geometry.pointsY[index] + room.geometry.deltaY);
	}

	@Override
	public void attachTo(Level level, ToolAction action) {
		// NOP
	}
	@Override
	public ColorPalette getHandle(int i) {
		return ColorPalette.NONE;
	}

	/**
	 * Writes the editable xs/ys arrays rather than geometry.pointsX/Y; index must be in range for
	 * xs and ys.
	 */
	@Override
	public void onPointer(Void hint, double x, double y) {
		room.xs[index] = x;
		room.ys[index] = y;
		room.markDirty();
	}

	@Override
	public List<Overlay> listHandles(Model model, Level level, double dpm) {
		return null;
	}

	@Override
	public void dragTo(double x, double y) {
		// This handle cannot be dragged directly; it moves only through onPointer.
		throw new IllegalStateException();
	}

	@Override
	public void put(int dx, int dy) {
		// NOP
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public int get(int i) {
		return 0;
	}

	@Override
	public OpeningView[] getPanels() {
		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void begin(Model model, Level level, Viewport viewport, org.apache.commons.collections.primitives.ArrayDoubleList renderer) {
		// Appends four values in order: start x, start y, end x, end y.
		renderer.add(room.geometry.pointsX[index]);
		renderer.add(room.geometry.pointsY[index]);
		renderer.add(room.geometry.pointsX[index] + room.geometry.deltaX);
		renderer.add(room.geometry.pointsY[index] + room.geometry.deltaY);
	}

	@Override
	public double getX1() {
		return room.geometry.pointsX[index];
	}
	@Override
	public double getY1() {
		return room.geometry.pointsY[index];
	}
	@Override
	public double getX2() {
		return room.geometry.pointsX[index] + room.geometry.deltaX;
	}
	@Override
	public double getY2() {
		return room.geometry.pointsY[index] + room.geometry.deltaY;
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
		// Only handles built with index 0 or 3 have a type; index 0 gives 3, index 3 gives 4, and
		// any other index throws.
		switch (index) {
		case 0:
			return 3;
		case 3:
			return 4;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public Dimension[] getSelectedItems(Model model, Level level) {
		return null;
	}

	@Override
	public boolean isMergeableWith(Tool other) {
		return false;
	}
}
