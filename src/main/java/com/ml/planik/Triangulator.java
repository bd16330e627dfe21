package com.ml.planik;

import org.apache.commons.collections.primitives.ArrayIntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a polygon with holes into triangles by ear clipping. Each hole is first joined to the
 * outline by a bridge to a vertex it can see, which gives one simple ring.
 */
public class Triangulator {

    private double[] coords;
    private int stride;

    /**
     * coords holds the vertices, stride values each with x and y first. ringStarts holds the index
     * of the first vertex of every ring: the first ring is the outline and the others are its holes;
     * a ring ends where the next begins. Returns the vertex indices, three per triangle, all
     * counter-clockwise.
     */
    public ArrayIntList triangulate(double[] coords, int[] ringStarts, int stride) {
        this.coords = coords;
        this.stride = stride;
        ArrayIntList result = new ArrayIntList();
        int vertexCount = coords.length / stride;
        if (ringStarts.length == 0 || vertexCount - ringStarts[0] < 3) {
            return result;
        }
        List<Integer> ring = ring(ringStarts, 0, vertexCount, true);
        List<List<Integer>> holes = new ArrayList<>();
        for (int i = 1; i < ringStarts.length; i++) {
            List<Integer> hole = ring(ringStarts, i, vertexCount, false);
            if (hole.size() >= 3) {
                holes.add(hole);
            }
        }
        // holes further right are bridged first, so later bridges can't cross earlier ones
        Collections.sort(holes, (a, b) -> Double.compare(x(b.get(rightmost(b))), x(a.get(rightmost(a)))));
        for (List<Integer> hole : holes) {
            bridge(ring, hole);
        }
        clipEars(ring, result);
        return result;
    }

    private List<Integer> ring(int[] starts, int i, int vertexCount, boolean ccw) {
        int end = i + 1 < starts.length ? starts[i + 1] : vertexCount;
        List<Integer> ring = new ArrayList<>();
        for (int v = starts[i]; v < end; v++) {
            // repeated points give empty triangles
            if (ring.isEmpty() || !samePoint(ring.get(ring.size() - 1), v)) {
                ring.add(v);
            }
        }
        if (ring.size() > 1 && samePoint(ring.get(0), ring.get(ring.size() - 1))) {
            ring.remove(ring.size() - 1);
        }
        if ((area(ring) > 0) != ccw) {
            Collections.reverse(ring);
        }
        return ring;
    }

    private double x(int v) {
        return coords[v * stride];
    }

    private double y(int v) {
        return coords[v * stride + 1];
    }

    private boolean samePoint(int a, int b) {
        return x(a) == x(b) && y(a) == y(b);
    }

    private double area(List<Integer> ring) {
        double sum = 0;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            sum += x(ring.get(j)) * y(ring.get(i)) - x(ring.get(i)) * y(ring.get(j));
        }
        return sum / 2;
    }

    private int rightmost(List<Integer> ring) {
        int best = 0;
        for (int i = 1; i < ring.size(); i++) {
            if (x(ring.get(i)) > x(ring.get(best))) {
                best = i;
            }
        }
        return best;
    }

    private double cross(int a, int b, int c) {
        return (x(b) - x(a)) * (y(c) - y(a)) - (y(b) - y(a)) * (x(c) - x(a));
    }

    /**
     * Whether segments a-b and c-d cross at a point inside both (touching ends don't count).
     */
    private boolean crosses(int a, int b, int c, int d) {
        if (samePoint(a, c) || samePoint(a, d) || samePoint(b, c) || samePoint(b, d)) {
            return false;
        }
        double d1 = cross(a, b, c), d2 = cross(a, b, d), d3 = cross(c, d, a), d4 = cross(c, d, b);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private boolean crossesRing(int a, int b, List<Integer> ring) {
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            if (crosses(a, b, ring.get(j), ring.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the hole into the ring through the nearest ring vertex that the hole's rightmost vertex
     * sees without crossing an edge.
     */
    private void bridge(List<Integer> ring, List<Integer> hole) {
        int start = rightmost(hole);
        int m = hole.get(start);
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < ring.size(); i++) {
            int p = ring.get(i);
            double dx = x(p) - x(m), dy = y(p) - y(m);
            double distance = dx * dx + dy * dy;
            // prefer vertices to the right, which the rightmost hole vertex sees best
            if (dx < 0) {
                distance += 1e12;
            }
            if (distance < bestDistance && !crossesRing(m, p, ring) && !crossesRing(m, p, hole)) {
                best = i;
                bestDistance = distance;
            }
        }
        if (best == -1) {
            best = 0;
        }
        List<Integer> merged = new ArrayList<>(ring.size() + hole.size() + 2);
        merged.addAll(ring.subList(0, best + 1));
        for (int k = 0; k <= hole.size(); k++) {
            merged.add(hole.get((start + k) % hole.size()));
        }
        merged.addAll(ring.subList(best, ring.size()));
        ring.clear();
        ring.addAll(merged);
    }

    private boolean inside(int p, int a, int b, int c) {
        return cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0;
    }

    private boolean isEar(List<Integer> ring, int i) {
        int n = ring.size();
        int a = ring.get((i + n - 1) % n), b = ring.get(i), c = ring.get((i + 1) % n);
        if (cross(a, b, c) <= 0) {
            return false;
        }
        for (int k = 0; k < n; k++) {
            int p = ring.get(k);
            if (samePoint(p, a) || samePoint(p, b) || samePoint(p, c)) {
                continue;
            }
            if (inside(p, a, b, c)) {
                return false;
            }
        }
        return true;
    }

    private void clipEars(List<Integer> ring, ArrayIntList result) {
        int i = 0;
        int misses = 0;
        while (ring.size() > 3) {
            int n = ring.size();
            if (isEar(ring, i % n)) {
                emit(ring, i % n, result);
                misses = 0;
            } else if (++misses > n) {
                // no ear left (rounding or a self-touching ring): cut the flattest corner
                emit(ring, flattest(ring), result);
                misses = 0;
            } else {
                i++;
            }
        }
        if (ring.size() == 3 && cross(ring.get(0), ring.get(1), ring.get(2)) > 0) {
            result.add(ring.get(0));
            result.add(ring.get(1));
            result.add(ring.get(2));
        }
    }

    private int flattest(List<Integer> ring) {
        int n = ring.size();
        int best = 0;
        double bestCross = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double c = cross(ring.get((i + n - 1) % n), ring.get(i), ring.get((i + 1) % n));
            if (c > bestCross) {
                bestCross = c;
                best = i;
            }
        }
        return best;
    }

    private void emit(List<Integer> ring, int i, ArrayIntList result) {
        int n = ring.size();
        int a = ring.get((i + n - 1) % n), b = ring.get(i), c = ring.get((i + 1) % n);
        if (cross(a, b, c) > 0) {
            result.add(a);
            result.add(b);
            result.add(c);
        }
        ring.remove(i);
    }
}
