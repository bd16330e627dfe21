/*
 * Checks PolygonUtil's Clipper helpers on squares from TestPlans.squarePath, which are in the
 * clipper's scaled coordinates. Areas are converted back to plan units with fromScaledArea, so
 * expected values are plain numbers.
 */
package com.ml.planik;

import static com.ml.planik.TestPlans.squarePath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;

import org.junit.Test;

public class PolygonUtilTest {

    /**
     * Signed areas are summed, so a hole, whose contour runs the other way, subtracts from the
     * total.
     */
    private static double area(Paths paths) {
        double sum = 0;
        for (Path p : paths) {
            sum += p.area();
        }
        return PolygonUtil.fromScaledArea(sum);
    }

    @Test
    public void unionMergesOverlappingSquares() {
        Clipper clipper = new DefaultClipper(0);
        assertTrue(clipper.addPath(squarePath(0, 0, 2), Clipper.PolyType.SUBJECT, true));
        assertTrue(clipper.addPath(squarePath(1, 1, 2), Clipper.PolyType.SUBJECT, true));
        Paths union = PolygonUtil.emptyUnion(clipper);
        assertEquals(1, union.size());
        // Squares of side 2 at (0, 0) and (1, 1) overlap in a 1 x 1 square: 4 + 4 - 1 = 7, as one
        // outline with 8 corners.
        assertEquals(8, union.get(0).size());
        assertEquals(7.0, area(union), 1e-9);
    }

    @Test
    public void differenceLeavesTheCutOutAsAHole() {
        Paths hole = new Paths();
        hole.add(squarePath(1, 1, 1));
        // The 1 x 1 square at (1, 1) lies wholly inside the 3 x 3 square, so it stays as a child
        // hole of one outer contour.
        PolyTree tree = PolygonUtil.subtractPath(squarePath(0, 0, 3), hole);
        assertEquals(1, tree.getChildCount());
        PolyNode outer = tree.getChilds().get(0);
        assertFalse(outer.isHole());
        assertEquals(9.0, PolygonUtil.fromScaledArea(outer.getContour().area()), 1e-9);
        assertEquals(1, outer.getChildCount());
        PolyNode inner = outer.getChilds().get(0);
        assertTrue(inner.isHole());
        // The hole's contour is oriented opposite to the outer one, so its area is -1, not 1.
        assertEquals(-1.0, PolygonUtil.fromScaledArea(inner.getContour().area()), 1e-9);
        double[] corner = new double[2];
        PolygonUtil.pointToArray(inner.getContour().get(0), corner);
        // The hole's first point is one of its corners, whose x is 1 or 2.
        assertTrue(corner[0] == 1 || corner[0] == 2);
    }

    @Test
    public void mitreOffsetKeepsSquareCorners() {
        Paths room = new Paths();
        room.add(squarePath(0, 0, 2));
        // Growing the 2 x 2 square by 0.5 on every side gives 3 x 3 = 9; mitred joins keep 4
        // corners instead of rounding them.
        Paths grown = PolygonUtil.offsetPolygon(room, 0.5);
        assertEquals(1, grown.size());
        assertEquals(4, grown.get(0).size());
        assertEquals(9.0, area(grown), 1e-9);
        // Shrinking by 1.5 is more than the half-width of 1, so nothing remains.
        assertTrue(PolygonUtil.offsetPolygon(room, -1.5).isEmpty());
    }
}
