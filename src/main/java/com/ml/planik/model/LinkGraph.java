/*
 * Wraps a Clipper instance that registers itself as the Z-fill callback, so each intersection
 * point created by a clip gets two ints in its 64-bit Z value, one for each crossing edge. The
 * static helpers pack int pairs into the high and low halves of Z, link each path point to its
 * predecessor, and later recover the int that two adjacent points share. Paths go in through
 * insertLinks or insertGraph before unionWith or the export and import calls run the clip.
 */
package com.ml.planik.model;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;

import com.ml.planik.PolygonUtil;

public class LinkGraph implements Clipper.ZFillCallback {
	private final DefaultClipper graph;

	public LinkGraph() {
		graph = new DefaultClipper(4);
		graph.zFillFunction = this;
	}

	/**
	 * Returns half of whichever of a's two packed ints also appears in b: the low int if b shares
	 * it, otherwise the high int, even when b does not share that one either.
	 */
	public static int endpointIndex(Point.LongPoint a, Point.LongPoint b) {
		int first = (int) a.getZ();
		int second = (int) (a.getZ() >> 32);
		int ep = (first == (int) b.getZ() || first == (int) (b.getZ() >> 32)) ? first : second;
		return ep / 2;
	}

	// Stores the previous point's low Z bits in the high Z bits of each point
	public static void linkCyclic(Path path) {
		// Starting at the last point makes the first point's predecessor wrap around. Later points
		// read a predecessor that was already rewritten, but the shift by 32 drops its new high
		// half, so only its untouched low int is copied. For example, low ints 5, 7, 9 give high
		// ints 9, 5, 7.
		int pi = path.size() - 1;
		for (int i = 0; i < path.size(); ++i) {
			Point.LongPoint vint = path.get(i);
			long v = (path.get(pi).getZ() << 32) | (vint.getZ() & 0xFFFFFFFFL);
			vint.setZ(v);
			pi = i;
		}
	}

	public static void setScaledPosition(Point.LongPoint vint, int p1, int p2) {
		// Doubling keeps both values even, so ep / 2 recovers p1 or p2 and ep % 2 is 0.
		packPosition(vint, p1 * 2, p2 * 2);
	}

	public static void fillEdgeInfo(Point.LongPoint a, Point.LongPoint b, int[] info) {
		int first = (int) a.getZ();
		int second = (int) (a.getZ() >> 32);
		int ep = (first == (int) b.getZ() || first == (int) (b.getZ() >> 32)) ? first : second;
		info[0] = ep / 2;
		// Bit 0 is the parity of ep and bit 1 is set for a negative ep; ep = -3 gives info {-1, 3,
		// -3}, because Java division and remainder truncate toward zero.
		info[1] = ((ep % 2 == 0) ? 0 : 1) + ((ep < 0) ? 2 : 0);
		info[2] = ep;
	}

	private static int pickEndpoint(Point.LongPoint out, Point.LongPoint branchside) {
		int outLong = (int) out.getZ();
		int outShort = (int) (out.getZ() >> 32);
		return (outLong == (int) branchside.getZ() || outLong == (int) (branchside.getZ() >> 32)) ? outLong : outShort;
	}

	private static void packPosition(Point.LongPoint mutable, int p1, int p2) {
		long v = ((long) p1 << 32) | (p2 & 0xFFFFFFFFL);
		mutable.setZ(v);
	}

	public Paths exportGraph() {
		return PolygonUtil.emptyUnion(graph);
	}

	/**
	 * Adds a path to a graph.
	 */
	public void insertLinks(Path layout, Clipper.PolyType pathType) {
		graph.addPath(layout, pathType, true);
	}

	public void unionWith(Paths link) {
		graph.execute(Clipper.ClipType.UNION, link, Clipper.PolyFillType.POSITIVE, Clipper.PolyFillType.POSITIVE);
	}

	/**
	 * Adds paths to a graph.
	 */
	public void insertGraph(Paths link, Clipper.PolyType pathType) {
		graph.addPaths(link, pathType, true);
	}

	@Override
	public void zFill(Point.LongPoint e1bot, Point.LongPoint e1top, Point.LongPoint e2bot, Point.LongPoint e2top, Point.LongPoint pt) {
		// For each crossing edge, the int its bottom point shares with its top point is kept; the
		// first edge's int goes into the high half of the new point's Z and the second edge's into
		// the low half.
		int p1 = pickEndpoint(e1bot, e1top);
		int p2 = pickEndpoint(e2bot, e2top);
		packPosition(pt, p1, p2);
	}

	public Paths importGraph() {
		return PolygonUtil.emptyDifference(graph);
	}
}
