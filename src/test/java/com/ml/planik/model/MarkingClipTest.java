/*
 * Builds paint markings from square paths and checks how Marking.clipTo and
 * Marking.collectSegments shape them. One test cuts a 100 square out of a 200 square marking by
 * DIFFERENCE, expecting the area to drop from 40000 to 30000 and the cut to be a hole nested
 * inside. It then intersects the marking with a far-off square, which leaves it empty. The other
 * test puts two squares in one marking and expects a single segment from 0 to 200. Both tests give
 * the marking PLAN, a stub Boundable with no offset.
 */
package com.ml.planik.model;

import static com.ml.planik.TestPlans.squarePath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ml.planik.PolygonUtil;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** A paint marking clipped the way the 3D tour's painting and the room cut clip it. */
public class MarkingClipTest {

    private static final Boundable PLAN = new Boundable() {
        public int getId() { return 0; }
        public double getOffsetX() { return 0; }
        public double getOffsetY() { return 0; }
        public void setPieces(List<Marking> pieces, boolean arc) { }
        public List<Marking> collectPieces(boolean fromSelection) { return null; }
        public boolean isSolved() { return true; }
        public boolean hasOffset() { return false; }
    };

    /**
     * Adds up every polygon in the marking's tree, counting holes as negative, then turns the sum
     * from Clipper's scaled integer units back to plan units.
     */
    private static double area(Marking marking) {
        double sum = 0;
        for (PolyNode node : marking.getPath().getAllPolys()) {
            double a = Math.abs(node.getPolygon().area());
            sum += node.isHole() ? -a : a;
        }
        return PolygonUtil.fromScaledArea(sum);
    }

    @Test
    public void cuttingAHoleAndClippingAwayEverything() {
        Clipper clipper = new DefaultClipper();
        Paths paint = new Paths();
        paint.add(squarePath(0, 0, 200));
        Marking marking = new Marking(paint, 0xff0000, clipper, PLAN, 0);
        assertEquals(40000, area(marking), 1);

        marking.clipTo(squarePath(50, 50, 100), clipper, Clipper.ClipType.DIFFERENCE, (Path) null);
        assertEquals(30000, area(marking), 1);
        boolean hole = false;
        for (PolyNode node : marking.getPath().getAllPolys()) {
            // A hole whose parent is not the root lies inside an outer polygon rather than
            // standing alone.
            hole |= node.isHole() && node.getParent() != marking.getPath();
        }
        assertTrue("the cut is a hole inside the marking", hole);

        marking.clipTo(squarePath(500, 500, 10), clipper, Clipper.ClipType.INTERSECTION, (Path) null);
        assertTrue(marking.isEmpty2());
    }

    @Test
    public void pathWithinAnEarlierPathsExtentKeepsTheWholeExtent() {
        Paths paint = new Paths();
        paint.add(squarePath(0, 0, 200));
        paint.add(squarePath(50, 300, 50));
        Marking marking = new Marking(paint, 0xff0000, new DefaultClipper(), PLAN, 0);
        List<Marking.Segment> segments = Marking.collectSegments(Collections.singletonList(marking));
        assertEquals(1, segments.size());
        assertEquals(0, segments.get(0).start, 1);
        assertEquals(200, segments.get(0).end, 1);
    }
}
