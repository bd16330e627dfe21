package com.ml.planik.model;

import a.a.a.d;
import a.a.a.g;
import a.a.a.h;
import a.a.a.i.b_2;

import com.ml.planik.PolygonUtil;

public class LinkGraph implements a.a.a.a_2.g {
	private final d graph;

	public LinkGraph() {
		graph = new d(4);
		graph.h = this;
	}

	/**
	 * The low and high 32 bits of c() each hold an endpoint id. The id in a that also appears in b
	 * is chosen, falling back to a's high half.
	 */
	public static int endpointIndex(b_2 a, b_2 b) {
		int first = (int) a.c();
		int second = (int) (a.c() >> 32);
		int ep = (first == (int) b.c() || first == (int) (b.c() >> 32)) ? first : second;
		return ep / 2;
	}

	// Stores the previous point's low Z bits in the high Z bits of each point
	public static void linkCyclic(g path) {
		// Starting pi at the last index links the first point to the last, closing the cycle. An
		// empty path is left unchanged.
		int pi = path.size() - 1;
		for (int i = 0; i < path.size(); ++i) {
			b_2 vint = path.get(i);
			long v = ((long) path.get(pi).c() << 32) | (vint.c() & 0xFFFFFFFFL);
			vint.c(v);
			pi = i;
		}
	}

	public static void setScaledPosition(b_2 vint, int p1, int p2) {
		// Stored ids are doubled, so they are even and give ep % 2 == 0 in fillEdgeInfo. Inputs
		// beyond about ±2^30 overflow.
		packPosition(vint, p1 * 2, p2 * 2);
	}

	public static void fillEdgeInfo(b_2 a, b_2 b, int[] info) {
		int first = (int) a.c();
		int second = (int) (a.c() >> 32);
		int ep = (first == (int) b.c() || first == (int) (b.c() >> 32)) ? first : second;
		info[0] = ep / 2;
		// Example: ep = 7 gives {3, 1, 7}, and ep = -3 gives {-1, 3, -3}.
		info[1] = ((ep % 2 == 0) ? 0 : 1) + ((ep < 0) ? 2 : 0);
		info[2] = ep;
	}

	private static int pickEndpoint(b_2 out, b_2 branchside) {
		int outLong = (int) out.c();
		int outShort = (int) (out.c() >> 32);
		return (outLong == (int) branchside.c() || outLong == (int) (branchside.c() >> 32)) ? outLong : outShort;
	}

	private static void packPosition(b_2 mutable, int p1, int p2) {
		// The mask stops a negative p2 from sign-extending into the high half.
		long v = ((long) p1 << 32) | (p2 & 0xFFFFFFFFL);
		mutable.c(v);
	}

	public h exportGraph() {
		return PolygonUtil.emptyUnion(graph);
	}

	/**
	 * Adds a path to a graph.
	 */
	public void insertLinks(g layout, a.a.a.a_2.f pathType) {
		graph.a(layout, pathType, true);
	}

	public void unionWith(h link) {
		graph.a(a.a.a.a_2.a_3.UNION, link, a.a.a.a_2.e.POSITIVE, a.a.a.a_2.e.POSITIVE);
	}

	/**
	 * Adds paths to a graph.
	 */
	public void insertGraph(h link, a.a.a.a_2.f pathType) {
		graph.a(link, pathType, true);
	}

	@Override
	public void a(b_2 e1bot, b_2 e1top, b_2 e2bot, b_2 e2top, b_2 pt) {
		int p1 = pickEndpoint(e1bot, e1top);
		int p2 = pickEndpoint(e2bot, e2top);
		packPosition(pt, p1, p2);
	}

	public h importGraph() {
		return PolygonUtil.emptyDifference(graph);
	}
}
