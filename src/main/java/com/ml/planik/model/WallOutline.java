/*
 * Keeps a copy of a wall's line shifted sideways by the building's interior snap distance and
 * serves it as a snap segment. Its points change only when updateCorners runs.
 */
package com.ml.planik.model;

import com.ml.planik.attach.Snapper;

public final class WallOutline implements Snapper.Segment {
	private double x1, y1, x2, y2;

	/**
	 * Scales the direction to the snap length and turns it a quarter turn. A wall from (0,0) to
	 * (100,0) with snap 5 gives d = 20, then dx = 5, moving both ends to y = -5.
	 */
	public void updateCorners(Wall2 wall) {
		double interiorSnap = wall.getFloor().getPlan().building.getInteriorSnap();
		double d = wall.getLength() / interiorSnap;
		double dx = (wall.end.posX - wall.start.posX) / d;
		double dy = (wall.end.posY - wall.start.posY) / d;

		x1 = wall.start.posX + dy;
		y1 = wall.start.posY - dx;
		x2 = wall.end.posX + dy;
		y2 = wall.end.posY - dx;
	}

	@Override
	public boolean isStartEnabled(int mode) {
		return true;
	}

	@Override
	public boolean isEndEnabled(int mode) {
		return mode != 3;
	}

	@Override
	public int getType2() {
		return 9;
	}

	@Override
	public boolean isFixed() {
		return false;
	}

	@Override
	public double getX1() {
		return x1;
	}

	@Override
	public double getY1() {
		return y1;
	}

	@Override
	public double getX2() {
		return x2;
	}

	@Override
	public double getY2() {
		return y2;
	}
}
