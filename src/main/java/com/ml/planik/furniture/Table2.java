/*
 * Defines a resizable table whose contour is four points: three corner anchors plus anchorM,
 * placed at the handle-controlled beam length and width. setHandle clamps a handle's input before
 * storing it. rebuild and applyLayout both read the two values from sizes, gather the contour
 * points through trimEnds, and round them with SplineSmoother at an offset of 5 or 6 whose sign
 * follows the mirror state. They then trace the result from the middle of its longest edge.
 * createEditAction snaps to two edges taken from corner10, and drawOverlay labels the two beam
 * values on connectors 1 and 2.
 */
package com.ml.planik.furniture;

import com.ml.planik.GeometryUtils;
import com.ml.planik.attach.Snapper;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Position;
import com.ml.planik.furniture.Component.Anchor;
import com.ml.planik.furniture.ResizableFurniture.Handle;
import com.ml.planik.measure.SplineSmoother;
import com.ml.planik.view.OpeningView;
import com.ml.planik.view.render.MatrixStack;
import com.ml.planik.view.render.RenderContext;
import com.ml.planik.view.render.WallMesh;
import com.ml.planik.view.render.WallMesh.WallPath;
import org.apache.commons.collections.primitives.ArrayDoubleList;

import java.util.Arrays;

public class Table2 extends ScalableShape {

	/** The beam length and width, kept as the handle values. */
	private final Values sizes = coords2;

	/** Scratch anchors of the symbol. */
	final Anchor anchorM = new Anchor(), anchorO = new Anchor(), anchorP = new Anchor();

	/**
	 * ORIGIN receives the result of hitsSegmentMargin in setHandle; being static, it is one object
	 * shared by every Table2.
	 */
	private static final Position ORIGIN = new Position(0, 0);

	/**
	 * Appends the anchor's position unless it repeats the last point or, when requested, the first point.
	 */
	private static void trimEnds(Anchor anchor, ArrayDoubleList packedXZ, boolean allowSmallEdge) {
		// A squared distance below 0.01 means the points are within 0.1 of each other. The
		// comparison with the last stored pair runs only when packedXZ.isEmpty() is false.
		final Position position = anchor.getPosition();
		if (!packedXZ.isEmpty() && GeometryUtils.squaredDistance(position.x, position.y, packedXZ.get(packedXZ.size() - 2), packedXZ.get(packedXZ.size() - 1)) < 0.01) {
			return;
		}
		// This check reads the first stored pair, so the list must be non-empty when
		// allowSmallEdge is true; callers pass true only for the fourth point. A fourth point
		// within 0.1 of the first is dropped, which leaves a three-point contour.
		if (allowSmallEdge && (GeometryUtils.squaredDistance(position.x, position.y, packedXZ.get(0), packedXZ.get(1)) < 0.01)) {
			return;
		}
		packedXZ.add(position.x);
		packedXZ.add(position.y);
	}

	/**
	 * Adds the contour of the points, offset by the given distance, starting at the middle of its longest edge.
	 * 
	 * @param points
	 *            contour points as packed x, y pairs
	 * @param distance
	 *            offset of the contour, mirrored with the shape
	 * @param bend
	 *            bend passed to each curve segment
	 */
	private void drawOutline(ArrayDoubleList points, double distance, double bend, WallPath root, double lx, double lz) {
		ArrayDoubleList fixed = SplineSmoother.smoothCurve(points, isMirrorX() ? -distance : distance);
		// count is the number of points, since fixed holds x, z pairs.
		int count = fixed.size() / 2;

		// find base edge
		int index1, index0;
		index0 = findLongestEdge(fixed);
		index1 = index0 + 1;
		// If the longest edge is the closing edge from the last point back to point 0, index1
		// wraps to 0.
		if (index1 >= count) {
			index1 = 0;
		}

		// start at longest edge
		double[] midLeft = toLocal((fixed.get(index0 * 2) + fixed.get(index1 * 2)) / 2, (fixed.get(index0 * 2 + 1) + fixed.get(index1 * 2 + 1)) / 2);
		root.moveTo(midLeft[0] - lx, midLeft[1] - lz, null);
		// The loop draws each of the count edges once, starting after the longest one. With count
		// 4 and index0 2, it draws 3→0, 0→1, 1→2 and finally 2→3.
		for (int i = 0; i < count; i++) {
			// p0 is copied so its values hold whatever the next toLocal call returns.
			double[] p0 = toLocal(fixed.get(index1 * 2), fixed.get(index1 * 2 + 1)).clone();
			if (++index1 >= count) {
				index1 = 0;
			}
			double[] p1 = toLocal(fixed.get(index1 * 2), fixed.get(index1 * 2 + 1));
			root.curveTo(p0[0] - lx, p0[1] - lz,
					p1[0] - lx, p1[1] - lz, bend, 0.3, null);
		}
		root.closeLoop();
	}

	/**
	 * Returns the index of the point that starts the longest edge of the closed contour.
	 */
	private int findLongestEdge(ArrayDoubleList points) {
		// prev starts at the last pair, so the first edge measured is the closing edge into point
		// 0. Take the points (0,0), (10,0), (10,5) and (0,5): the closing edge has squared length
		// 25, and edge 0→1 has 100. Since the comparison is strict, a later tie does not replace
		// it, and the method returns 0. An empty list also returns 0.
		int prev = points.size() - 2;
		int best = 0;
		double maxLength = 0;
		for (int i = 0; i < points.size(); i += 2) {
			double length = GeometryUtils.squaredLength(points.get(i) - points.get(prev), points.get(i + 1) - points.get(prev + 1));
			if (length > maxLength) {
				best = prev;
				maxLength = length;
			}
			prev = i;
		}
		return best / 2;
	}

	public Table2(int nameIdx) {
		super(nameIdx, true);
	}

	@Override
	public double computeTop() {
		return 50;
	}

	@Override
	public double computeBottom() {
		return 0;
	}

	@Override
	public double computeHeight() {
		return 30;
	}

	@Override
	protected double getMinWidth() {
		return 40;
	}

	@Override
	public boolean canMirrorX() {
		return true;
	}

	@Override
	protected double getMaxWidth() {
		return 500;
	};

	@Override
	public Snapper createEditAction(Model plan, Level layer, Handle selectedHandle) {
		// The initializer runs once when the snapper is created, so the two edges keep the corner
		// positions of that moment. Both start at corner10: one runs toward corner00 and one
		// toward corner11.
		return new Snapper() {

			Segment[] edges = new Segment[2];
			{
				final Position position10 = corner10.getPosition();
				final double _x = position10.x;
				final double _z = position10.y;
				Position positionX = corner00.getPosition();
				Position positionZ = corner11.getPosition();
				edges[0] = createSegment(_x, _z, positionX.x - _x, positionX.y - _z, true, 0);
				edges[1] = createSegment(_x, _z, positionZ.x - _x, positionZ.y - _z, true, 0);
			}

			@Override
			public void onSegment(SegmentVisitor visitor) {
				for (Segment e : edges) {
					visitor.visit(e);
				}
			}
		};
	}

	@Override
	protected void setHandle(int index, final double tx, final double tz) {
		// tx is clamped into z and tz into x, and they are passed on in the same order. z is kept
		// to [10, width] and x to [0, height - 10]. With width 100 and height 80, the input (5,
		// 75) becomes (10, 70).
		double z, x;
		z = tx;
		if (z < 10) {
			z = 10;
		}
		x = tz;
		if (x < 0) {
			x = 0;
		}
		if (z > width) {
			z = width;
		}
		if (x + 10 > height) {
			x = height - 10;
		}
		// If the clamped point lies to the right of the diagonal from (10, 0) to (width, height -
		// 10), it is replaced by the position hitsSegmentMargin writes into ORIGIN.
		if (GeometryUtils.isRightOf(10, 0, width, height - 10, z, x)) {
			GeometryUtils.hitsSegmentMargin(z, x, 10, 0, width, height - 10, 0, false, ORIGIN);
			z = ORIGIN.x;
			x = ORIGIN.y;
		}
		super.setHandle(index, z, x);
	}

	@Override
	public void applyLayout(RenderContext renderer, MatrixStack edgeModel, double thickness) {
		final double beamLength = sizes.getValueAt(0);
		final double beamWidth = sizes.getValueAt(1);

		double w = getScaledWidth() / 2;
		double l = getScaledDepth() / 2;
		final WallMesh dr2 = renderer.wallMesh;
		WallPath root = dr2.addPath(-thickness / 2, 0, 0);
		root.moveTo(w / 2, l / 2, null);
		root = dr2.addPath(-thickness / 2, 0, 10);
		root.moveTo(-w, -l, null);
		root.closePath();
		// The inner corner sits at (beamLength - w, beamWidth - l). With w = 60, l = 40, length 40
		// and width 30, that is (-20, -10).
		root.moveTo(beamLength - w, beamWidth - l, null);
		root.closePath();

		root.moveTo(w, l, null);
		root.closePath();

		root.moveTo(-w, l, null);
		root.closeLoop();

		// The same four points are added at +thickness / 2, ending each with closeCurve instead of
		// the closePath used at -thickness / 2.
		root = dr2.addPath(thickness / 2, 10, 20);
		root.moveTo(-w, -l, null);
		root.closeCurve();
		root.moveTo(beamLength - w, beamWidth - l, null);
		root.closeCurve();

		root.moveTo(w, l, null);
		root.closeCurve();

		root.moveTo(-w, l, null);
		root.closeLoop();

		// move the inner corner anchor before collecting the outline
		makeComponent(anchorM, sizes.getValueAt(0), 0, 0, sizes.getValueAt(1), 0, 0);
		// The points are gathered in the reverse of rebuild's order (corner00, anchorM, corner11,
		// corner01); only the fourth call passes true.
		ArrayDoubleList packedXZ = new ArrayDoubleList(8);
		trimEnds(corner00, packedXZ, false);
		trimEnds(anchorM, packedXZ, false);
		trimEnds(corner11, packedXZ, false);
		trimEnds(corner01, packedXZ, true);
		final double h = 5;
		
		// Three outlines are drawn: offset 5 at +thickness / 2, then offsets 5 and 6 at -thickness
		// / 2 + 10, all with bend 5.
		drawOutline(packedXZ, 5, h, dr2.addPath(thickness / 2, 20, 20), w, l);
		drawOutline(packedXZ, 5, h, dr2.addPath(-thickness / 2 + 10, 20, 20), w, l);
		drawOutline(packedXZ, 6, h, dr2.addPath(-thickness / 2 + 10, 20, 20), w, l);
		
		root = dr2.addPath(-thickness / 2 + 10, 0, 0);
		root.moveTo(w / 2, l / 2, null);
		dr2.build(edgeModel.duplicate());
	}

	@Override
	public OpeningView[] drawOverlay(Handle selectedHandle) {
		// Label 0 uses connector 1 and the mirror flag; label 1 uses connector 2 and the opposite
		// flag.
		return new OpeningView[] {
				new ValueLabels(connectors.get(1), isMirrorX(), 0),
				new ValueLabels(connectors.get(2), !isMirrorX(), 1)
		};
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void rebuild() {
		final double beamLength = sizes.getValueAt(0);
		final double beamWidth = sizes.getValueAt(1);

		// The contour is drawn twice, with the flag true and then false, each run ended by
		// clearLines.
		addSegment(corner01, true);
		addLine(corner11);
		addLine(makeComponent(anchorM, beamLength, 0, 0, beamWidth, 0, 0));
		addLine(corner00);
		clearLines();
		addSegment(corner01, false);
		addLine(corner11);
		addLine(makeComponent(anchorM, beamLength, 0, 0, beamWidth, 0, 0));
		addLine(corner00);
		clearLines();

		// Take beamLength 30 and beamWidth 40: the diagonal is 50, so centerAngle is 5, centerX =
		// 15 - 8 = 7 and centerZ = 20 + 6 = 26. Since 7 is not above 10, no rounded segment is
		// added. If both values are 0, the divisions give NaN, both tests are false, and nothing
		// is added.
		double centerAngle = GeometryUtils.length(beamLength, beamWidth) / 5 / 2;

		double centerX = beamLength / 2 - beamWidth / centerAngle;
		double centerZ = beamWidth / 2 + beamLength / centerAngle;
		if (centerX > 10 && centerZ < height - 5 - 5) {
			addRoundedSegment(makeComponent(anchorO, centerX, 0, 0, centerZ, 0, 0), 2.5, false);
		}

		ArrayDoubleList packedXZ = new ArrayDoubleList(8);
		trimEnds(corner01, packedXZ, false);
		trimEnds(corner11, packedXZ, false);
		trimEnds(anchorM, packedXZ, false);
		trimEnds(corner00, packedXZ, true);

		// The smoothing offset here has the opposite sign from drawOutline for the same mirror
		// state.
		ArrayDoubleList packedLocal = SplineSmoother.smoothCurve(packedXZ, isMirrorX() ? 5 : -5);

		boolean[] keep = new boolean[packedLocal.size() / 2];
		Arrays.fill(keep, true);
		// index0 trails index by one, starting at the last point, so maxIndex ends as the start of
		// the longest edge, by the same rule as findLongestEdge.
		int index0 = keep.length - 1;
		double maxDistSq = 0;
		int maxIndex = 0;

		for (int index = 0; index < keep.length; index++) {

			final double distSq = GeometryUtils.squaredLength(packedLocal.get(index * 2) - packedLocal.get(index0 * 2), packedLocal.get(index * 2 + 1) - packedLocal.get(index0 * 2 + 1));
			if (distSq < 100) {
				keep[index0] = false;
				keep[index] = false;
			}
			if (distSq > maxDistSq) {
				maxDistSq = distSq;
				maxIndex = index0;
			}
			index0 = index;
		}
		// only the first four edges are drawn as curves
		Arrays.fill(keep, false);
		// Setting indices 0 to 3 needs at least four points in packedLocal.
		keep[0] = true;
		keep[1] = true;
		keep[2] = true;
		keep[3] = true;

		// start in the middle of the longest edge
		int index1 = maxIndex + 1;
		if (index1 >= keep.length) {
			index1 = 0;
		}
		double[] mid = toLocal((packedLocal.get(maxIndex * 2) + packedLocal.get(index1 * 2)) / 2, (packedLocal.get(maxIndex * 2 + 1) + packedLocal.get(index1 * 2 + 1)) / 2);
		startLine(makeComponent(anchorM, mid[0], 0, 0, mid[1], 0, 0));
		// Each kept point adds a curve to its successor, and every other point adds a straight
		// line. No (w, l) shift is applied here, unlike in drawOutline.
		for (int i = 0; i < keep.length; i++) {
			double[] p0 = toLocal(packedLocal.get(index1 * 2), packedLocal.get(index1 * 2 + 1)).clone();
			if (keep[index1]) {
				int next = index1 + 1;
				if (next >= keep.length) {
					next = 0;
				}
				double[] p1 = toLocal(packedLocal.get(next * 2), packedLocal.get(next * 2 + 1));
				addCurve(makeComponent(anchorO, p0[0], 0, 0, p0[1], 0, 0), makeComponent(anchorP, p1[0], 0, 0, p1[1], 0, 0), 5);
			} else {
				addLine(makeComponent(anchorO, p0[0], 0, 0, p0[1], 0, 0));
			}
			++index1;
			if (index1 >= keep.length) {
				index1 = 0;
			}
		}
		clearLines();
	}

	@Override
	protected double getMinHeight() {
		return 40;
	}

	@Override
	protected double getMaxHeight() {
		return 500;
	}
}
