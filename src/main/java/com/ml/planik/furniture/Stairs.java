/*
 * Models a flight of stairs as a plan shape whose run lies along the shape's `height`. The run is
 * a straight part cut into treads of `tread` length, with optional turned winders: windStart at
 * the y = height end and windEnd at the y = 0 end. setLowerLink and setUpperLink set each winder
 * together with the prev or next flight it joins. buildOutline yields plan lines as flat x0, y0,
 * x1, y1 quadruples; rebuild draws all of them as the symbol, while getPolyline caches a copy
 * clipped by getWindWidth. applyLayout builds the 3D steps from one reused CuboidMesh, then
 * handrails and cross stringers whose balusters come from a lazily made RulerLayout. Settings pass
 * through collectPieces/setPieces for the panel and saveAttributes/loadAttributes for storage,
 * where neighbours are kept as ids until readExtras resolves them. The cached mesh and symbolView
 * are built once, so invalidate, setWidth and setDepth must drop them whenever geometry changes.
 */
package com.ml.planik.furniture;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.Preferences;
import com.ml.planik.attach.strategy.AnchorStrategy;
import com.ml.planik.attach.strategy.ShapeDragger;
import com.ml.planik.attach.strategy.WallAligner;
import com.ml.planik.platform.Canvas2.DrawLayer;
import com.ml.planik.model.Level;
import com.ml.planik.model.LinkGraph;
import com.ml.planik.model.Model;
import com.ml.planik.model.Tool.ToolAction;
import com.ml.planik.model.Position;
import com.ml.planik.layout.RulerLayout;
import com.ml.planik.c.measure.Property;
import com.ml.planik.c.measure.ValueType;
import com.ml.planik.c.measure.ValueCodec.DoubleRangeCodec;
import com.ml.planik.c.measure.ValueCodec.IntPairCodec;
import com.ml.planik.c.measure.ValueCodec.NullCodec;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.CachedLayer;
import com.ml.planik.view.dxf.Polyline;
import com.ml.planik.view.render.CuboidMesh;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;

import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Stairs extends Shape implements Fixture {

	/** Scratch anchors of the symbol. */
	final Anchor startAnchor = new Anchor(), endAnchor = new Anchor();

	/**
	 * When set, setHeight and setPieces round the run length down to whole treads plus the winder
	 * lengths through snapToTread.
	 */
	private boolean fixedTread;
	/**
	 * Length of one tread along the run; step counts are this length divided into another and
	 * truncated, so it must stay above zero (the panel range starts at 5). onNeighborChanged
	 * overwrites it from preferences.
	 */
	private double tread = 25;
	/**
	 * Clear height above the steps; only getWindWidth uses it, subtracting it from the level
	 * height to find where the upper-floor cut ends.
	 */
	private double headroom = 204;
	/**
	 * A landing has no steps: countSteps returns 0, applyLayout draws one flat run and
	 * collectPieces hides the tread settings.
	 */
	private boolean landing;
	/**
	 * Run length taken by the winder at the y = height end, zero for none; changed only by
	 * setLowerLink and loadAttributes.
	 */
	private double windStart;
	/**
	 * Run length taken by the winder at the y = 0 end, zero for none; changed only by setUpperLink
	 * and loadAttributes.
	 */
	private double windEnd;
	/**
	 * These flags pick the side the winder turns about, x = 0 when true and x = width otherwise;
	 * radial tread lines fan out from that side.
	 */
	private boolean windStartLeft;
	private boolean windEndLeft;
	/**
	 * Extra colours reached through colour ids 10 to 13 in setColor and getColor; entries still at
	 * the default are not written by saveAttributes.
	 */
	private int[] sideColors = { 0xDEE5C3, 0xDEE5C3, 0xDEE5C3, 0xDEE5C3 };
	/**
	 * The panel shows this inverted as "show on upper"; when true, hasVolume returns false.
	 */
	private boolean hideOnUpper = false;
	/**
	 * Created on the first railing or stringer draw and reconfigured at the start of every such
	 * call.
	 */
	private RulerLayout railing;
	/** The level the stairs stand on; its height is the rise. */
	private Level floor;

	/**
	 * New flights get both rails; reset swaps the two flags.
	 */
	private boolean railLeft = true;
	private boolean railRight = true;
	private double railingHeight = 100;
	/**
	 * With 0, applyLayout adds one step rise to railingHeight.
	 */
	private int railBase = 0;
	private int railColor = 0x888888;
	private int balustersColor = 0xDDDDDD;

	/**
	 * Filled by loadAttributes; readExtras looks them up in the object map to set prev and next.
	 */
	private int prevId;
	private int nextId;
	/**
	 * prev meets this flight at its start and next at its end; attachTo drops a link when those
	 * heights stop matching.
	 */
	public Stairs prev;
	public Stairs next;

	public Stairs(int id) {
		super(id);
	}

	/**
	 * Steps one link in the chosen direction; null in gives null out, which lets isLoopClosed
	 * advance the fast pointer twice without checks.
	 */
	private static Stairs ng(Stairs s, boolean next) {
		if (s == null) {
			return null;
		}
		return next ? s.next : s.prev;
	}

	/**
	 * Lines use local coordinates, x across the width and y along the run. Lines reaching maxY are
	 * left out, though the tests differ: treads need y < maxY, start winder parts need maxY >= h.
	 * So maxY = h keeps everything. upper adds joining edges to neighbouring flights for the
	 * clipped polyline.
	 */
	private ArrayDoubleList buildOutline(double maxY, boolean upper) {
		final ArrayDoubleList p = new ArrayDoubleList();
		final double w = getWidth(), h = getHeight();

		final int sc = getStepCount();
		if (sc > 0) {
			// The straight length is shared equally by the sc steps: with height 100, no winders
			// and tread 25, sc is 4 and the loop below draws treads at 25, 50 and 75.
			final double sTreadTot = (height - windStart - windEnd);
			final double sTreadEa = sTreadTot / sc;
			// Boundary between the end winder and the straight run.
			if (windEnd > 0 && windEnd <= maxY) {
				p.add(0.0); p.add(windEnd); p.add(w); p.add(windEnd);
			}
			// Boundary between the straight run and the start winder.
			if (windStart > 0 && maxY >= h) {
				p.add(0.0); p.add(h - windStart); p.add(w); p.add(h - windStart);
			}
			if (sTreadEa > 0) {
				// The 0.001 margin keeps rounding error from adding a tread line on the start
				// boundary itself.
				for (double y = windEnd + sTreadEa; y < height - windStart - 0.001; y += sTreadEa) {
					if (y < maxY) {
						p.add(0.0); p.add(y); p.add(w); p.add(y);
					}
				}
			}
		}
		if (upper) {
			// Closes the top where the previous flight ends in a winder and this one starts
			// straight, unless the previous flight's clip already covers its whole length.
			if (prev != null && windStart == 0 && prev.windEnd > 0 && maxY >= h
					&& prev.getWindWidth() < prev.getHeight()) {
				p.add(0.0); p.add(h);
				p.add(w); p.add(h);
			}
			// Closes the bottom when the next flight continues without an end winder here.
			if (next != null && windEnd == 0 && maxY > 0) {
				p.add(0.0); p.add(0.0); p.add(w); p.add(0.0);
			}
		}
		// Draws the winder's walking line from its centre to the pivot side, then tread lines from
		// the pivot end of the winder boundary to each mark; marks are computed in a width by
		// windStart box and flipped in y into place.
		if (windStart > 0 && maxY >= h) {
			p.add(w / 2); p.add(h - windStart / 2); p.add(windStartLeft ? 0.0 : w); p.add(h - windStart / 2);
			ArrayDoubleList c = new ArrayDoubleList(6);
			addStepMarks(width, windStart, c, !windStartLeft, true);
			for (int j = 0; j < c.size();) {
				final double x = c.get(j++);
				final double y = c.get(j++);
				p.add(windStartLeft ? 0.0 : w); p.add(h - windStart); p.add(x); p.add(h - y);
			}
		}
		// Same for the end winder, except the x mirroring is done here rather than inside
		// addStepMarks.
		if (windEnd > 0 && windEnd <= maxY) {
			p.add(w / 2); p.add(windEnd / 2); p.add(windEndLeft ? 0.0 : w); p.add(windEnd / 2);
			ArrayDoubleList c = new ArrayDoubleList(6);
			addStepMarks(width, windEnd, c, false, false);
			for (int j = 0; j < c.size();) {
				final double x = c.get(j++);
				final double y = c.get(j++);
				p.add(windEndLeft ? 0.0 : w); p.add(windEnd); p.add(windEndLeft ? x : w - x); p.add(windEnd - y);
			}
		}
		// Straight walking line between the two winder midpoints, each end clipped to maxY; it is
		// skipped when clipping collapses it.
		final double ys = Math.min(maxY, h - windStart / 2), ye = Math.min(maxY, windEnd / 2);
		if (ys != ye) {
			p.add(w / 2); p.add(ys); p.add(w / 2); p.add(ye);
		}
		// Arrowhead of two strokes from y = 15, 10 units either side of centre, to the walking
		// line's end; drawn only when no next flight follows.
		if (next == null && maxY > 0) {
			p.add(w / 2 - 10); p.add(15.0); p.add(w / 2); p.add(ye);
			p.add(w / 2 + 10); p.add(15.0); p.add(w / 2); p.add(ye);
		}
		return p;
	}

	/**
	 * Places the inner tread marks of a winder filling a lenO by h box. Its walking length stw is
	 * a quarter ellipse with half axes lenO/2 and h/2, plus any leftover straight length, split
	 * into sc equal steps. At each step length along the arc, a ray from the origin through that
	 * arc point is cut with the box edge, giving a tread end; mX and mY mirror it. With lenO = h =
	 * 100, no leftover and tread 25: stw 78.54, sc 3, step 26.18.
	 */
	private void addStepMarks(double lenO, double h, ArrayDoubleList c, boolean mX, boolean mY) {
		final double stw = getTreadSpan(lenO, h);
		final int sc = countSteps(stw);
		// With fewer than two steps there is nothing to divide, so c stays empty.
		if (sc < 2) {
			return;
		}
		final double hwRatio = h / lenO;
		final double step = stw / sc;
		final double[] xxy = new double[2];
		double x0 = 0, y0 = 0;
		double l = 0;
		int j = 1;
		// walk along a quarter ellipse and project a mark every step length onto the outer edges
		for (int i = 90; i >= 0; i -= 5) {
			final double ra = Math.toRadians(i);
			double x = Math.cos(ra) * lenO * 0.5, y = Math.sin(ra) * h * 0.5;
			if (i < 90) {
				final double dx = x - x0, dy = y - y0;
				final double ld = Math.sqrt(dx * dx + dy * dy);
				l += ld;
				// Backs up along the last 5-degree chord to the exact point where the sum reached
				// one step; the next chord is then measured from that point.
				if (l >= step) {
					final double back = (l - step) / ld;
					x -= dx * back;
					y -= dy * back;
					// The ray leaves the box through the far side x = lenO when its slope is below
					// h / lenO, otherwise through the top y = h.
					if (y / x < hwRatio) {
						GeometryUtils.segmentIntersection(xxy, 0, 0, x, y, lenO, 0, lenO, h, false, 0);
					} else {
						GeometryUtils.segmentIntersection(xxy, 0, 0, x, y, 0, h, lenO, h, false, 0);
					}
					c.add(mX ? lenO - xxy[0] : xxy[0]);
					c.add(mY ? h - xxy[1] : xxy[1]);
					j++;
					// j counts from 1, so at most sc - 1 marks are added; fewer result if the arc
					// ends first.
					if (j >= sc) {
						return;
					}
					l = 0;
				}
			}
			x0 = x;
			y0 = y;
		}
	}

	/**
	 * Trims the mesh footprint, corners (0,0), (spanX,0), (spanX,spanZ), (0,spanZ), into a winder
	 * step. Starting at the corner equal to (x0, y0), it walks corners in the direction leftDir
	 * picks. Each corner passed is moved onto its predecessor's place, until the edge holding (x1,
	 * y1) is met; the corner starting that edge moves to (x1, y1) and the walk stops.
	 */
	private static void addBalusterCut(CuboidMesh r, double x0, double y0, double x1, double y1, boolean leftDir) {
		final double[] xa = new double[] { 0, r.getSpanX(), r.getSpanX(), 0 };
		final double[] ya = new double[] { 0, 0, r.getSpanZ(), r.getSpanZ() };
		// which of 4 corners is matching x0,y0?
		int i0 = 0;
		for (; i0 < xa.length; i0++) {
			if (GeometryUtils.isNearZero(x0 - xa[i0]) && GeometryUtils.isNearZero(y0 - ya[i0])) {
				break;
			}
		}
		// p is the corner visited before k; the first pass only steps away from the start corner.
		int p = 0, k = i0;
		for (int i = 0; i < 4; i++) {
			final int np;
			if (leftDir) {
				np = k - 1 < 0 ? xa.length - 1 : k - 1;
			} else {
				np = k + 1 >= xa.length ? 0 : k + 1;
			}
			if (i > 0) {
				boolean isCutOnEdge = GeometryUtils.isNearZero(
						GeometryUtils.distanceToSegmentClamped(x1, y1, xa[k], ya[k], xa[np], ya[np]));
				// xa and ya never change, so a collapsed corner lands on its neighbour's original
				// place.
				final double px = isCutOnEdge ? x1 : xa[p];
				final double py = isCutOnEdge ? y1 : ya[p];
				// STEP_ORDER gives two mesh corners per footprint corner, at 2k and 2k + 1, and
				// both get the same offset.
				r.setCorner(px - xa[k], 0, py - ya[k], STEP_ORDER[k * 2]);
				r.setCorner(px - xa[k], 0, py - ya[k], STEP_ORDER[k * 2 + 1]);
				if (isCutOnEdge) {
					break;
				}
			}
			p = k;
			k = np;
		}
	}

	/**
	 * Draws one handrail as a 4 by 2 box of length windowSize, then its balusters. A nonzero
	 * stairsYS lifts corners 4 to 7 by that much, so the box slopes by that rise. above sets its
	 * height, below its place along the run and x the side. Balusters get 3-unit end margins when
	 * isAtEnd or r2on is set. The far-margin baluster is drawn only when isAtEnd is set or r2on is
	 * not.
	 */
	private void drawRailing(RenderContext r, final MatrixStack mt0, boolean x, double stairsYS, double above,
			double below, double windowSize, double stairsZS, boolean isAtEnd, boolean r2on, double r1x, double r2x) {
		((RenderContext.DrawState) r.baseStack).fillColor(railColor);
		r.baseStack.clearCorners();
		r.baseStack.setSizeX(4);
		r.baseStack.setSizeY(2);
		r.baseStack.setSizeZ(windowSize);
		r.baseStack.setSideVisibility(true, true, true);
		if (stairsYS != 0) {
			r.baseStack.setCorner(0, stairsYS, 0, 6);
			r.baseStack.setCorner(0, stairsYS, 0, 7);
			r.baseStack.setCorner(0, stairsYS, 0, 5);
			r.baseStack.setCorner(0, stairsYS, 0, 4);
		}
		mt0.duplicate().alignTop(below).alignBack(above);
		if (x) {
			mt0.alignLeft(0);
		} else {
			mt0.alignRight(0);
		}
		r.baseStack.render(mt0);
		// balusters
		if (windowSize < 3) {
			return;
		}
		if (railing == null) {
			railing = new RulerLayout(this);
		}
		railing.configure(windowSize, 3, 1, isAtEnd || r2on ? 3 : 0, stairsYS, false, r2x);
		((RenderContext.DrawState) r.baseStack).fillColor(balustersColor);
		railing.drawMarks(r.baseStack, false, true);
		// Each tick supplies its own position, height and offset, placed relative to below, above
		// and the run rise.
		for (int i = railing.getLastIndex() - 1; i >= 0; i--) {
			final double c1 = below + railing.tickPosition(i);
			final double c2 = above + railing.tickCoordinate(i);
			railing.drawRuler(1.0, r, mt0, x, true, 1.5, c1, c2, stairsZS - r1x + railing.tickOffset(i));
		}
		railing.drawMarks(r.baseStack, true, true);

		if (railing.hasLeftMargin()) {
			railing.drawRuler(3.0, r, mt0, x, true, 0.5, below + railing.leftMarginCenter(),
					above + railing.startTickPosition(), railing.startTickOffset() + (stairsZS - r1x));
		}
		if (isAtEnd || !r2on) {
			if (railing.hasRightMargin()) {
				railing.drawRuler(3.0, r, mt0, x, true, 0.5, below + railing.rightMarginCenter(),
						above + railing.endTickPosition(), stairsZS - r1x + railing.endTickOffset());
			}
		}
	}

	/**
	 * Draws the rail piece across a winder's width as a width by 2 by 4 box. Its slope lifts
	 * corners 0, 2, 4, 6 or 1, 3, 5, 7 depending on x. stairsYT sets it at the top or bottom end
	 * of the run. Balusters are laid across the width with the same RulerLayout scheme as
	 * drawRailing, margins and far baluster governed by r1on and r2on.
	 */
	private void drawStringer(RenderContext r, final MatrixStack mt0, boolean x, boolean stairsYT, double stairsYS,
			double above, double below, boolean r1on, boolean r2on) {
		((RenderContext.DrawState) r.baseStack).fillColor(railColor);
		r.baseStack.clearCorners();
		r.baseStack.setSizeX(getWidth());
		r.baseStack.setSizeY(2);
		r.baseStack.setSizeZ(4);
		r.baseStack.setSideVisibility(true, true, true);
		if (x && stairsYS != 0) {
			r.baseStack.setCorner(0, stairsYS, 0, 2);
			r.baseStack.setCorner(0, stairsYS, 0, 0);
			r.baseStack.setCorner(0, stairsYS, 0, 6);
			r.baseStack.setCorner(0, stairsYS, 0, 4);
		}
		if (!x && stairsYS != 0) {
			r.baseStack.setCorner(0, stairsYS, 0, 3);
			r.baseStack.setCorner(0, stairsYS, 0, 1);
			r.baseStack.setCorner(0, stairsYS, 0, 7);
			r.baseStack.setCorner(0, stairsYS, 0, 5);
		}
		mt0.duplicate().alignLeft(0).alignBack(above);
		if (stairsYT) {
			mt0.alignTop(0);
		} else {
			mt0.alignBottom(0);
		}
		r.baseStack.render(mt0);
		// balusters
		if (getWidth() < 3) {
			return;
		}
		if (railing == null) {
			railing = new RulerLayout(this);
		}
		railing.configure(getWidth(), 3, 1, r1on || r2on ? 3 : 0, stairsYS, true, 0);
		((RenderContext.DrawState) r.baseStack).fillColor(balustersColor);
		railing.drawMarks(r.baseStack, false, false);
		for (int i = railing.getLastIndex() - 1; i >= 0; i--) {
			final double c1 = railing.tickPosition(i);
			final double c2 = railing.tickCoordinate(i);
			railing.drawRuler(1.0, r, mt0, x, stairsYT, c1, 1.5, c2 + above, above - below + railing.tickOffset(i));
		}
		railing.drawMarks(r.baseStack, true, false);
		if (railing.hasLeftMargin()) {
			railing.drawRuler(3.0, r, mt0, x, stairsYT, railing.leftMarginCenter(), 0.5,
					railing.startTickPosition() + above, above - below + railing.startTickOffset());
		}
		if (r1on || !r2on) {
			if (railing.hasRightMargin()) {
				railing.drawRuler(3.0, r, mt0, x, stairsYT, railing.rightMarginCenter(), 0.5,
						railing.endTickPosition() + above, above - below + railing.endTickOffset());
			}
		}
	}

	/**
	 * Length of run, from the start end, that the clipped polyline and the symbol cut-out leave
	 * out. floor must be set first, by attachTo, onNeighborChanged or readExtras. Each step rises
	 * tot, the flight's rise over all steps, winders included. The start winder counts in full if
	 * it ends below level height minus headroom. tot is then added per straight step below that
	 * limit, rounded, capped at the straight count. Example: level 250, headroom 204, flight 0 to
	 * 250, ten straight steps: tot 25, limit 46, result 50.
	 */
	private double getWindWidth() {
		final double h = floor.getHeight();
		final double lim = h - headroom;
		// The whole length is returned when the flight ends below the limit or starts above the
		// level.
		if (getEndY() < lim) {
			return getHeight();
		} else if (getStartY() > h) {
			return getHeight();
		}
		final int indent = windStart > 0 ? countSteps(getTreadSpan(width, windStart)) : 0;
		final int indent2 = windEnd > 0 ? countSteps(getTreadSpan(width, windEnd)) : 0;
		final int fin = getStepCount();
		final double tot = (getEndY() - getStartY()) / (fin + indent + indent2);
		final double indY = getStartY() + (indent) * tot;
		double txl = indY < lim ? windStart : 0;
		if (indY < lim) {
			txl += Math.min(fin, (int) Math.round((lim - indY) / tot)) * tot;
		}
		return txl;
	}

	private boolean hasWindows() {
		return windStart > 0 && windEnd > 0;
	}

	private double getFreeLength() {
		return height - windStart - windEnd;
	}

	/**
	 * The straight part is leftover only when it holds no full step, e.g. 20 with tread 25 between
	 * two winders; getTreadSpan adds it to a winder.
	 */
	private double getRemainder() {
		return getStepCount() == 0 ? (height - windStart - windEnd) : 0;
	}

	/**
	 * The straight length is divided by tread, but a flight without winders gets at least one step
	 * so it still draws as a run.
	 */
	private int getStepCount() {
		final int sc = countSteps(height - windStart - windEnd);
		return sc < 1 && GeometryUtils.isNearZero(windStart) && GeometryUtils.isNearZero(windEnd) ? 1 : sc;
	}

	/**
	 * Walking length across a lenO by h winder: a quarter of the ellipse perimeter plus any
	 * leftover. If both ends wind around a straight part shorter than a tread, each winder takes
	 * half of it plus half a tread.
	 */
	private double getTreadSpan(double lenO, double h) {
		double remainder = getRemainder();
		if (hasWindows() && getFreeLength() < tread) {
			remainder = (getFreeLength() + tread) / 2;
		}
		return remainder + GeometryUtils.perimeterEllipse(lenO / 2, h / 2) / 4;
	}

	/**
	 * The cast truncates toward zero, so 60 with tread 25 gives 2 and a negative length gives zero
	 * or less.
	 */
	private int countSteps(double diff) {
		return landing ? 0 : (int) (diff / tread);
	}

	/**
	 * Floyd's cycle check along next (forward) or prev links: l2 moves two links per round and l1
	 * one, so they can meet only inside a cycle, while reaching null means the chain ends.
	 */
	private boolean isLoopClosed(boolean forward) {
		Stairs l1 = this, l2 = this;
		do {
			l1 = ng(l1, forward);
			l2 = ng(ng(l2, forward), forward);
			if (l1 == null || l2 == null) {
				return false;
			}
			if (l1 == l2) {
				return true; // means loop found
			}
		} while (true);
	}

	private double snapToTread(double l) {
		// With at least one full step, 110 with tread 25 and no winders becomes 100; otherwise l
		// is returned unchanged.
		if (fixedTread) {
			final int sc = countSteps(l - windStart - windEnd);
			if (sc != 0) {
				// snap total length to a whole number of treads
				l = sc * tread + windStart + windEnd;
			}
		}
		return l;
	}

	public int getNameResource() {
		return landing ? R.string.command_stuff_stairs_landing : R.string.command_stuff_stairs;
	}

	/** The selection panel's title (PropertyPanel), as Bookcase and CrackSymbol give theirs. */
	@Override
	public int getTitleRes() {
		return getNameResource();
	}

	/**
	 * Fixed vertical values, independent of the flight's own data.
	 */
	@Override
	public double computeTop() {
		return 250;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 5;
	}

	@Override
	protected double getMinWidth() {
		return 40;
	}

	@Override
	public Placement getAction() {
		return Placement.CEILING;
	}

	private Polyline mesh;

	/**
	 * Built on first use from the lines short of getHeight() minus getWindWidth(), joining edges
	 * included, each quadruple turned into one segment through the two scratch anchors.
	 */
	@Override
	public Polyline getPolyline() {
		if (mesh == null) {
			mesh = new Polyline(0);
			ArrayDoubleList rf = buildOutline(getHeight() - getWindWidth(), true);
			for (int ri = 0; ri < rf.size(); ) {
				anchorAt(startAnchor, rf.get(ri++), 0, 0, rf.get(ri++), 0, 0);
				anchorAt(endAnchor, rf.get(ri++), 0, 0, rf.get(ri++), 0, 0);
				mesh.addSegment(startAnchor, endAnchor);
			}
		}
		return mesh;
	}

	@Override
	public de.lighti.clipper.Path getPolygon() {
		return null;
	}

	@Override
	protected double getMaxWidth() {
		return 1000;
	}

	@Override
	public CachedLayer getCachedLayer() {
		return symbolView;
	}

	/**
	 * After the base reset, the left and right rail flags trade places.
	 */
	@Override
	public void reset() {
		super.reset();
		boolean r = railLeft;
		railLeft = railRight;
		railRight = r;
	}

	/**
	 * Symbol-layer cut-out: four points spanning the wind width, tagged with this shape's id and
	 * flags 0 to 3, then linked into a closed loop; nothing is added when the cut covers the whole
	 * length.
	 */
	private final CachedLayer symbolView = new CachedLayer(DrawLayer.SYMBOLS) {
		@Override
		protected void buildPath(de.lighti.clipper.Path path) {
			final double ww = getWindWidth();
			if (ww >= getHeight()) {
				return;
			}
			final int ps = getId();
			Position p = anchorAt(startAnchor, -0.005, 0, 0, -0.005, 0, 0).getPosition();
			path.add(PolygonUtil.toPointWithFlags(p.x, p.y, ps, 0));
			p = anchorAt(startAnchor, +0.005, 0, +1, -0.005, 0, 0).getPosition();
			path.add(PolygonUtil.toPointWithFlags(p.x, p.y, ps, 1));
			final double neg = -ww + 0.005;
			anchorAt(startAnchor, +0.005, 0, +1, neg, 0, +1);
			p = startAnchor.getPosition();
			path.add(PolygonUtil.toPointWithFlags(p.x, p.y, ps, 2));
			anchorAt(startAnchor, -0.005, 0, 0, neg, 0, +1);
			p = startAnchor.getPosition();
			path.add(PolygonUtil.toPointWithFlags(p.x, p.y, ps, 3));
			LinkGraph.linkCyclic(path);
		}
	};

	/**
	 * After each move the geometry is recomputed before wall alignment, so the aligner sees the
	 * flight's current shape.
	 */
	@Override
	public ShapeDragger createRenderer() {
		final WallAligner aligner = new WallAligner(this);
		return new ShapeDragger(this) {
			@Override
			public Position resolvePosition(double x, double y, Level level, Model model, BoundingBox clip) {
				final Position r = super.resolvePosition(x, y, level, model, clip);
				Stairs.this.updateGeometry();
				aligner.align(level, clip, false);
				return r;
			}
		};
	}

	/**
	 * Mesh corner index pairs for footprint corners 0 to 3, read by addBalusterCut.
	 */
	private static final int[] STEP_ORDER = { 4, 6, 5, 7, 1, 3, 0, 2 };

	@Override
	public boolean hasVolume() {
		return !hideOnUpper;
	}

	/**
	 * Ids below 10 go to the base shape; ids 10 to 13 select sideColors and larger ids fall
	 * outside the array.
	 */
	@Override
	public void setColor(int id, int d) {
		if (id < 10) {
			super.setColor(id, d);
		} else {
			sideColors[id - 10] = d;
		}
	}

	/**
	 * Takes the level and the stored defaults for tread and upper-floor hiding, replacing this
	 * flight's own tread.
	 */
	@Override
	public void onNeighborChanged(Preferences prefs, Level level) {
		floor = level;
		tread = prefs.getFloat("defTreadWidth:", 25.0F);
		hideOnUpper = prefs.getBoolean("defStairsHiddenOnUpperFloor", false);
	}

	/**
	 * For property edits, each link is dropped from both sides with winder length zero when the
	 * two meeting heights differ by more than 0.001. For deletion, the neighbours are asked to
	 * drop their link here. Any other action only aligns the flight to nearby walls.
	 */
	@Override
	public void attachTo(Level level, ToolAction change) {
		floor = level;
		if (change == ToolAction.PROPERTIES) {
			if (prev != null && Math.abs(prev.getEndY() - getStartY()) > 0.001) {
				prev.setUpperLink(0, false, null);
				setLowerLink(0, false, null);
			}
			if (next != null && Math.abs(next.getStartY() - getEndY()) > 0.001) {
				next.setLowerLink(0, false, null);
				setUpperLink(0, false, null);
			}
			return;
		} else if (change == ToolAction.DELETE_FURNITURE) {
			if (prev != null) {
				prev.setUpperLink(0, false, null);
			}
			if (next != null) {
				next.setLowerLink(0, false, null);
			}
			return;
		}
		new WallAligner(this).align(level, null, true);
	}

	/**
	 * Ids that are absent or name another kind of object leave the link unchanged.
	 */
	@Override
	public void readExtras(Level level, Map<Integer, Object> objectMap) {
		floor = level;
		if (objectMap.get(prevId) instanceof Stairs) {
			prev = (Stairs) objectMap.get(prevId);
		}
		if (objectMap.get(nextId) instanceof Stairs) {
			next = (Stairs) objectMap.get(nextId);
		}
	}

	/**
	 * Builds the 3D flight. lenH, the total rise, is spread evenly over straight steps plus c1 and
	 * c2 winder steps. One CuboidMesh is reused for every piece, with its size, corners, faces and
	 * flags set and cleared between renders, so the order of calls matters. The order is start
	 * winder, straight steps, block below, end winder, rails. A landing, or a flight holding at
	 * most one tread, skips winders and draws as one run.
	 */
	@Override
	public void applyLayout(RenderContext r, final MatrixStack mt0, double lenH) {
		final int stc = getStepCount();
		final boolean oneRun = landing || countSteps(height) <= 1;
		final double z1 = oneRun ? 0 : windStart;
		final double z2 = oneRun ? 0 : windEnd;
		final int stci = oneRun ? 1 : stc;
		final double ftl = getRemainder();

		ArrayDoubleList t1 = null, t2 = null;
		int c1 = 0, c2 = 0;
		if (z1 > 0) {
			t1 = new ArrayDoubleList(6);
			addStepMarks(width, z1, t1, !windStartLeft, false);
			// A winder with m marks has m + 1 steps.
			c1 = t1.size() / 2 + 1;
		}
		if (z2 > 0) {
			t2 = new ArrayDoubleList(6);
			addStepMarks(width, z2, t2, !windEndLeft, true);
			c2 = t2.size() / 2 + 1;
			// When both winders share a straight part shorter than a tread, one end winder step is
			// dropped from the count.
			if (hasWindows() && getFreeLength() < tread) {
				c2--;
			}
		}
		// Ten straight steps and winders of 3 and 2 steps with a rise of 270 give stepY = 270 / 15
		// = 18.
		final double stepY = lenH / (stci + c1 + c2);
		final double h = getHeight();
		// Straight length of each tread.
		final double zbase = (h - z1 - z2) / stci;

		CuboidMesh corner = r.baseStack;
		corner.setSizeX(getWidth());
		corner.setSizeY(stepY);
		double base = 0;
		if (t1 != null) {
			// winder steps at the start
			corner.setSizeZ(z1);
			corner.render(mt0.duplicate().alignBack(0).alignTop(0));
			base = stepY;
			for (int j = 0; j < t1.size();) {
				// The last start winder step is stretched by the leftover straight length through
				// corners 4 to 7, and flag 1 is cleared when more steps follow.
				if (j == t1.size() - 2) {
					corner.setCorner(0, 0, -ftl, 4);
					corner.setCorner(0, 0, -ftl, 5);
					corner.setCorner(0, 0, -ftl, 6);
					corner.setCorner(0, 0, -ftl, 7);
					if (stci > 0 || c2 > 0) {
						corner.setFlag(false, 1);
					}
				}
				// Each winder step is the footprint trimmed from the pivot corner to its mark;
				// clearing corners after rendering restores a full rectangle for the next cut.
				addBalusterCut(corner, windStartLeft ? 0 : getWidth(), 0, t1.get(j++), t1.get(j++), windStartLeft);
				corner.render(mt0.duplicate().alignBack(base).alignTop(0));
				base += stepY;
				corner.clearCorners();
			}
		}
		corner.setSizeZ(zbase);
		corner.setSizeY(stepY);
		// if straight wall cut, don't treat as regular stair
		if (stci == 0 && hasWindows()) {
			base -= stepY;
		}
		final double z1m = z1;
		double mid = z1m;
		// Each straight step is rendered twice: first only its first face uncut, then three other
		// faces with the front corners lowered by one rise, except a first step without start
		// winder, which keeps its full front.
		for (int i = 0; i < stci; i++, base += stepY) {
			corner.setFaceVisibility(true, false, false, false, false, false);
			corner.clearCorners();
			corner.render(mt0.duplicate().alignBack(base).alignTop(mid));
			corner.setFaceVisibility(false, false, true, false, true, true);
			corner.setFlag(i == stci - 1 && t2 == null, 1);
			corner.setFlag(i == 0 && t1 == null && !GeometryUtils.isNearZero(getStartY()), 5);
			final boolean frontFull = i <= 0 && t1 == null;
			final double capSize = frontFull ? 0 : -stepY;
			corner.setCorner(0, capSize, 0, 0);
			corner.setCorner(0, capSize, 0, 1);
			corner.render(mt0.duplicate().alignBack(base).alignTop(mid));
			mid += corner.getSpanZ();
		}
		corner.setFaceVisibility(false, false, false, true, false, false);
		corner.clearCorners();
		// solid block below the straight steps
		final int midCount = t1 == null ? stci - 1 : stci;
		// The block covers every straight step but the first when there is no start winder, and
		// its corners 4 and 5 are raised by its height.
		corner.setSizeZ(zbase * midCount);
		final double midY = midCount * stepY;
		corner.setSizeY(midY);
		corner.setCorner(0, midY, 0, 4);
		corner.setCorner(0, midY, 0, 5);
		corner.render(mt0.duplicate()
				.alignTop(t1 == null ? zbase : z1m)
				.alignBack(base - (midCount + 1) * stepY));
		corner.clearCorners();
		if (t2 != null) {
			// winder steps at the end
			double holeLen = ftl;
			if (hasWindows() && getFreeLength() < tread) {
				// remainder in the middle
				holeLen = getFreeLength();
			}
			// The first end winder piece is cut back by holeLen at corners 0 to 3, with corners 0
			// and 1 also lowered by one rise.
			corner.setCorner(0, -stepY, holeLen, 0);
			corner.setCorner(0, -stepY, holeLen, 1);
			corner.setCorner(0, 0, holeLen, 2);
			corner.setCorner(0, 0, holeLen, 3);
			// Its first face is hidden only when there are no straight steps and a start winder
			// exists.
			corner.setFaceVisibility(stci != 0 || c1 <= 0, true, true, true, true, true);
			corner.setSizeY(stepY);
			corner.setSizeZ(z2);
			corner.render(mt0.duplicate().alignBack(base).alignBottom(0));

			corner.setFlag(false, 5);
			corner.setFlag(true, 0);
			corner.clearCorners();
			base += stepY;
			// End winder steps use the marks in reverse order.
			for (int j = t2.size() - 2; j >= 0; j -= 2) {
				addBalusterCut(corner, windEndLeft ? 0 : getWidth(), z2, t2.get(j), t2.get(j + 1), windEndLeft);
				corner.render(mt0.duplicate().alignBack(base).alignBottom(0));
				base += stepY;
				corner.clearCorners();
			}
		}
		// stairsYS is the part of a winder's rise along its width leg, taking width + z as the
		// whole path: width 100, z1 100 and stairsZ1 54 give 27.
		final double stairsZ1 = stepY * c1;
		final double stairsZ2 = stepY * c2;
		final double stairsYS1 = getWidth() * stairsZ1 / (getWidth() + z1);
		final double stairsYS2 = getWidth() * stairsZ2 / (getWidth() + z2);
		final double stairsZS = oneRun ? 0 : lenH - stairsZ1 - stairsZ2;

		// railingHeight 100 with railBase 0 and stepY 18 gives 116.
		final double r1offset = railingHeight - 2 + (railBase == 0 ? stepY : 0);

		r.baseStack.reset();
		// The start winder gets a stringer and sloped rail only on the side away from its pivot.
		if ((railLeft && !windStartLeft) || (railRight && windStartLeft)) {
			if (windStart != 0) {
				drawStringer(r, mt0, !windStartLeft, true, stairsYS1, r1offset, 0, false, true);
				drawRailing(r, mt0, !windStartLeft, stairsZ1 - stairsYS1, stairsYS1 + r1offset, 0,
						z1, r1offset, false, false, 0, 0);
			}
		}
		// For a single run the rail on the side away from a winder's pivot starts at that end;
		// otherwise it starts after the start winder and stops before the end winder.
		if (railLeft) {
			final double start = !windStartLeft && oneRun ? 0 : windStart;
			final double size = height - start - (!windEndLeft && oneRun ? 0 : windEnd);
			final double rise = landing ? 0 : lenH - stairsZ1 - stairsZ2;
			drawRailing(r, mt0, true, rise, stairsZ1 + r1offset, start, size, r1offset,
					next == null || !next.railLeft && windEnd == 0,
					!windEndLeft && windEnd != 0,
					0, rise);
		}
		if (railRight) {
			final double start = windStartLeft && oneRun ? 0 : windStart;
			final double size = height - start - (windEndLeft && oneRun ? 0 : windEnd);
			final double rise = landing ? 0 : lenH - stairsZ1 - stairsZ2;
			drawRailing(r, mt0, false, rise, stairsZ1 + r1offset, start, size, r1offset,
					next == null || !next.railRight && windEnd == 0,
					windEndLeft && windEnd != 0,
					0, rise);
		}
		if ((railLeft && !windEndLeft) || (railRight && windEndLeft)) {
			if (windEnd != 0) {
				final double endBase = stairsZ1 + stairsZS;
				// next is read here; setUpperLink is where windEnd is set together with next.
				drawStringer(r, mt0, windEndLeft, false, stairsYS2,
						endBase + stairsZ2 - stairsYS2 + r1offset, endBase,
						windEndLeft && !next.railRight || !windEndLeft && !next.railLeft, false);
				drawRailing(r, mt0, !windEndLeft, stairsZ2 - stairsYS2, endBase + r1offset,
						getHeight() - z2, z2, r1offset, false, true, 0, 0);
			}
		}
	}

	/**
	 * Tread settings are offered only when the flight is not a landing; hideOnUpper is offered
	 * inverted.
	 */
	@Override
	public void collectPieces(ArrayList<Property> list) {
		if (!landing) {
			list.add(new Property(ValueType.LENGTH, "tread", tread, R.string.command_stuff_stairs_tread,
					new DoubleRangeCodec(5.0, 5000.0)));
			list.add(new Property(ValueType.BOOL, "fixed", fixedTread, R.string.command_stuff_stairs_tread_fixed, new NullCodec()));
		}
		list.add(new Property(ValueType.LENGTH, "headroom", headroom, R.string.command_stuff_stairs_headroom,
				new DoubleRangeCodec(5.0, 1000.0)));
		list.add(new Property(ValueType.BOOL, "hideOnUpper", !hideOnUpper, R.string.command_stuff_stairs_showonupper,
				new NullCodec()));
		list.add(new Property(ValueType.BOOL, "railLeft", railLeft, R.string.command_stuff_stairs_railing_left,
				new NullCodec()));
		list.add(new Property(ValueType.BOOL, "railRight", railRight, R.string.command_stuff_stairs_railing_right,
				new NullCodec()));
		list.add(new Property(ValueType.LENGTH, "railingHeight", railingHeight,
				R.string.command_stuff_stairs_railing_height, new DoubleRangeCodec(4.0, 4000.0)));
		list.add(new Property(ValueType.SELECT_ONE, "railBase", railBase, R.string.command_stuff_stairs_railing_height_from,
				new IntPairCodec(R.array.stairsBaseLabels, R.array.stairsBaseValues)));
		list.add(new Property(ValueType.COLOR, "railColor", railColor, R.string.command_stuff_stairs_railing_color_handrail,
				new NullCodec()));
		list.add(new Property(ValueType.COLOR, "balustersColor", balustersColor, R.string.command_stuff_stairs_railing_color_balusters,
				new NullCodec()));
	}

	/**
	 * Applies panel values, invalidating only for changes that alter the outline. Then the length
	 * is snapped to whole treads; if that would change a locked shape, fixed treads are switched
	 * off and an error is shown instead.
	 */
	@Override
	public void setPieces(List<Property> list, Level level, PlanController controller) {
		for (Property p : list) {
			if ("tread".equals(p.name)) {
				final double newTread = (Double) p.value;
				if (newTread != tread) {
					invalidate();
				}
				tread = newTread;
				// Stored under the same key onNeighborChanged reads as its default.
				controller.document.setFloat("defTreadWidth:", (float) tread);
			} else if ("fixed".equals(p.name)) {
				fixedTread = (Boolean) p.value;
			} else if ("headroom".equals(p.name)) {
				headroom = (Double) p.value;
			} else if ("hideOnUpper".equals(p.name)) {
				// The panel value means "show", so it is inverted back.
				hideOnUpper = !(Boolean) p.value;
				controller.document.setBoolean("defStairsHiddenOnUpperFloor", hideOnUpper);
			} else if ("railLeft".equals(p.name)) {
				boolean nv = (Boolean) p.value;
				if (nv != railLeft) {
					invalidate();
				}
				railLeft = nv;
			} else if ("railRight".equals(p.name)) {
				boolean nv = (Boolean) p.value;
				if (nv != railRight) {
					invalidate();
				}
				railRight = nv;
			} else if ("railingHeight".equals(p.name)) {
				railingHeight = (Double) p.value;
			} else if ("railBase".equals(p.name)) {
				railBase = (Integer) p.value;
			} else if ("railColor".equals(p.name)) {
				railColor = (Integer) p.value;
			} else if ("balustersColor".equals(p.name)) {
				balustersColor = (Integer) p.value;
			}
		}
		final double nv = snapToTread(height);
		if (!GeometryUtils.isNearZero(nv - height)) {
			if (isLocked()) {
				fixedTread = false;
				controller.showMessage(R.string.command_stuff_stairs_tread_fixed_error, true, new String[0]);
			} else {
				setHeight(nv);
			}
			invalidate();
		}
	}

	/**
	 * Booleans are written as "1" or an empty string, read back by comparing with "1"; neighbours
	 * are written by id, colours only when not at their defaults.
	 */
	@Override
	public void saveAttributes(Map<String, String> m) {
		super.saveAttributes(m);
		m.put("fixed", fixedTread ? "1" : "");
		m.put("tread", GeometryUtils.formatDefault(tread));
		m.put("headroom", GeometryUtils.formatDefault(headroom));
		m.put("landing", landing ? "1" : "");
		m.put("windStart", GeometryUtils.formatDefault(windStart));
		m.put("windStartLeft", windStartLeft ? "1" : "");
		m.put("windEnd", GeometryUtils.formatDefault(windEnd));
		m.put("windEndLeft", windEndLeft ? "1" : "");
		if (prev != null) {
			m.put("prevId", GeometryUtils.intToString(prev.getId()));
		}
		if (next != null) {
			m.put("nextId", GeometryUtils.intToString(next.getId()));
		}
		for (int i = 0; i < sideColors.length; i++) {
			if (sideColors[i] != 0xDEE5C3) {
				m.put("sc" + i, GeometryUtils.toHex(sideColors[i]));
			}
		}
		m.put("hou", hideOnUpper ? "1" : "");
		m.put("rLeft", railLeft ? "1" : "");
		m.put("rRight", railRight ? "1" : "");
		m.put("rHeight", GeometryUtils.formatDefault(railingHeight));
		m.put("rBase", GeometryUtils.intToString(railBase));
		if (railColor != 0x888888) {
			m.put("rCol", GeometryUtils.toHex(railColor));
		}
		if (balustersColor != 0xDDDDDD) {
			m.put("rColBal", GeometryUtils.toHex(balustersColor));
		}
	}

	/**
	 * Joins next to this flight's end with an end winder of the given length and side; 0, false
	 * and null unlink. It fails when the winder leaves a negative straight length, unless the
	 * flight is one run. It also fails, restoring the old next, when isLoopClosed finds a cycle
	 * along prev links.
	 */
	public boolean setUpperLink(double windEnd, boolean windEndLeft, Stairs next) {
		final boolean oneRun = landing || countSteps(height) <= 1;
		if (!oneRun && height - windEnd - windStart < 0) {
			return false;
		}
		Stairs n = this.next;
		this.next = next;
		if (isLoopClosed(false)) {
			this.next = n;
			return false;
		}
		this.windEnd = windEnd;
		this.windEndLeft = windEndLeft;
		invalidate();
		return true;
	}

	/**
	 * Winder lengths, sides and links are not copied.
	 */
	@Override
	protected void copyFrom(Shape shape) {
		if (shape instanceof Stairs) {
			Stairs as = (Stairs) shape;
			fixedTread = as.fixedTread;
			tread = as.tread;
			headroom = as.headroom;
			landing = as.landing;
			System.arraycopy(as.sideColors, 0, sideColors, 0, sideColors.length);
			hideOnUpper = as.hideOnUpper;
			railLeft = as.railLeft;
			railRight = as.railRight;
			railingHeight = as.railingHeight;
			railBase = as.railBase;
			railColor = as.railColor;
			balustersColor = as.balustersColor;
		}
	}

	/**
	 * Size changes drop both outline caches.
	 */
	@Override
	public void setDepth(double d) {
		super.setDepth(d);
		symbolView.invalidate();
		mesh = null;
	}

	/**
	 * Start-end counterpart of setUpperLink: sets prev with the start winder's length and side,
	 * and checks for a cycle along next links.
	 */
	public boolean setLowerLink(double windStart, boolean windStartLeft, Stairs prev) {
		final boolean oneRun = landing || countSteps(height) <= 1;
		if (!oneRun && height - windStart - windEnd < 0) {
			return false;
		}
		Stairs p = this.prev;
		this.prev = prev;
		if (isLoopClosed(true)) {
			this.prev = p;
			return false;
		}
		this.windStart = windStart;
		this.windStartLeft = windStartLeft;
		invalidate();
		return true;
	}

	@Override
	public void setWidth(double d) {
		super.setWidth(d);
		symbolView.invalidate();
		mesh = null;
	}

	/**
	 * Missing or zero values fall back: tread 30, headroom 204, railing height 100 when at most 2.
	 * Rails are off when their keys are missing.
	 */
	@Override
	protected void loadAttributes(Map<String, String> m) {
		fixedTread = "1".equals(m.get("fixed"));
		tread = GeometryUtils.parseDoubleOrZero(m.get("tread"));
		if (tread == 0) {
			tread = 30;
		}
		headroom = GeometryUtils.parseDoubleOrZero(m.get("headroom"));
		if (headroom == 0) {
			headroom = 204;
		}
		landing = "1".equals(m.get("landing"));
		windStart = GeometryUtils.parseDoubleOrZero(m.get("windStart"));
		windStartLeft = "1".equals(m.get("windStartLeft"));
		windEnd = GeometryUtils.parseDoubleOrZero(m.get("windEnd"));
		windEndLeft = "1".equals(m.get("windEndLeft"));
		prevId = GeometryUtils.parseIntOrZero(m.get("prevId"));
		nextId = GeometryUtils.parseIntOrZero(m.get("nextId"));
		for (int i = 0; i < sideColors.length; i++) {
			sideColors[i] = GeometryUtils.parseHexOr(m.get("sc" + i), 0xDEE5C3);
		}
		hideOnUpper = "1".equals(m.get("hou"));
		railLeft = "1".equals(m.get("rLeft"));
		railRight = "1".equals(m.get("rRight"));
		railingHeight = GeometryUtils.parseDoubleOrZero(m.get("rHeight"));
		if (railingHeight <= 2) {
			railingHeight = 100;
		}
		railBase = GeometryUtils.parseIntOrZero(m.get("rBase"));
		railColor = GeometryUtils.parseHexOr(m.get("rCol"), 0x888888);
		balustersColor = GeometryUtils.parseHexOr(m.get("rColBal"), 0xDDDDDD);
	}

	@Override
	public int getColor(int id) {
		return id < 10 ? super.getColor(id) : sideColors[id - 10];
	}

	public void setLanding(boolean b) {
		this.landing = b;
	}

	/**
	 * Every length change passes through snapToTread.
	 */
	@Override
	protected void setHeight(double h) {
		h = snapToTread(h);
		super.setHeight(h);
	}

	/**
	 * Rebuilds the plan symbol: corners, then the full unclipped outline as separate lines. Each
	 * enabled side then gets one railing polyline, set 4 units in from its edge like the handrail
	 * box width in drawRailing. Its course at each end depends on whether a winder exists and
	 * which side it turns about.
	 */
	@Override
	protected void rebuild() {
		attachCorners(corner01, corner11, corner10, corner00, 0, true);
		attachCorners(corner01, corner11, corner10, corner00, 0, false);

		resetAnchors();
		ArrayDoubleList pathNormal = buildOutline(getHeight(), false);
		for (int i = 0; i < pathNormal.size();) {
			connect(
					anchorAt(startAnchor, pathNormal.get(i++), 0, 0, pathNormal.get(i++), 0, 0),
					anchorAt(endAnchor, pathNormal.get(i++), 0, 0, pathNormal.get(i++), 0, 0));
		}

		if (railLeft) {
			if (windStart > 0) {
				if (windStartLeft) {
					attachLeft(anchorAt(startAnchor, 0, 0, 0, -windStart + 4, 0, 1));
					attachRight(anchorAt(startAnchor, 4, 0, 0, -windStart + 4, 0, 1));
				} else {
					attachLeft(anchorAt(startAnchor, 0, 0, 1, -4, 0, 1));
					attachRight(anchorAt(startAnchor, 4, 0, 0, -4, 0, 1));
				}
			} else {
				attachLeft(anchorAt(startAnchor, 4, 0, 0, 0, 0, 1));
			}

			if (windEnd > 0) {
				if (windEndLeft) {
					attachRight(anchorAt(startAnchor, 4, 0, 0, windEnd - 4, 0, 0));
					attachRight(anchorAt(startAnchor, 0, 0, 0, windEnd - 4, 0, 0));
				} else {
					attachRight(anchorAt(startAnchor, 4, 0, 0, 4, 0, 0));
					attachRight(anchorAt(startAnchor, 0, 0, 1, 4, 0, 0));
				}
			} else {
				attachRight(anchorAt(startAnchor, 4, 0, 0, 0, 0, 0));
			}
		}

		if (railRight) {
			if (windStart > 0) {
				if (!windStartLeft) {
					attachLeft(anchorAt(startAnchor, 0, 0, 1, -windStart + 4, 0, 1));
					attachRight(anchorAt(startAnchor, -4, 0, 1, -windStart + 4, 0, 1));
				} else {
					attachLeft(anchorAt(startAnchor, 0, 0, 0, -4, 0, 1));
					attachRight(anchorAt(startAnchor, -4, 0, 1, -4, 0, 1));
				}
			} else {
				attachLeft(anchorAt(startAnchor, -4, 0, 1, 0, 0, 1));
			}

			if (windEnd > 0) {
				if (!windEndLeft) {
					attachRight(anchorAt(startAnchor, -4, 0, 1, windEnd - 4, 0, 0));
					attachRight(anchorAt(startAnchor, 0, 0, 1, windEnd - 4, 0, 0));
				} else {
					attachRight(anchorAt(startAnchor, -4, 0, 1, 4, 0, 0));
					attachRight(anchorAt(startAnchor, 0, 0, 0, 4, 0, 0));
				}
			} else {
				attachRight(anchorAt(startAnchor, -4, 0, 1, 0, 0, 0));
			}
		}
	}

	/**
	 * Also drops both outline caches so they rebuild on next use.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		symbolView.invalidate();
		mesh = null;
	}

	@Override
	protected double getMinHeight() {
		return 30;
	}

	@Override
	protected double getMaxHeight() {
		return 900;
	}


	/** @return the height the run starts at */
	private double getStartY() {
		return getBottom();
	}

	/** @return the height the run ends at */
	private double getEndY() {
		return getTop();
	}

	/** Ends the outline, so that the railings start their own. */
	private void resetAnchors() {
		commitSymbol();
	}

	/** A tread edge, drawn with the outline. */
	private void connect(Anchor from, Anchor to) {
		addPlainSide(from, to);
	}

	/** Starts a railing line. */
	private void attachLeft(Anchor a) {
		setUnfilledSymbol(a);
	}

	/** Continues a railing line. */
	private void attachRight(Anchor a) {
		lineSymbolTo(a);
	}

	/** @return the height the run starts at, as {@link #getStartY()} */
	public double getStart() {
		return getStartY();
	}

	/** @return the height the run ends at, as {@link #getEndY()} */
	public double getEnd() {
		return getEndY();
	}

	/** @return the length of the run, along the shape's depth */
	@Override
	public double getLength() {
		return height;
	}
}
