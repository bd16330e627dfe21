/*
 * Builds the cut faces of a wall: a vertical section at each end and a horizontal one at the top.
 * For each section, Lighting is given the corners and the shared matrix, and door openings
 * crossing the plane are collected as start/end pairs. MeshBuilder.intersect then combines the
 * outline, the section extent and these openings into a PolyTree, which is appended to a mesh.
 * Because matrix is reused for every plane, each section must finish before the next plane is set
 * up.
 */
package com.ml.planik.view.render;

import com.ml.planik.GeometryUtils;
import com.ml.planik.model.Door;
import com.ml.planik.model.Level;
import com.ml.planik.model.Wall;
import de.lighti.clipper.PolyTree;

public class SectionBuilder {
    private final SceneBuilder sink;
    private final Level storey;
    private final double offset;
    private final MeshBuilder intersector;
    /**
     * Scratch matrix of 16 values, passed from the Lighting call on to intersect and
     * appendOutlinePath.
     */
    private final float[] matrix = new float[16];

    SectionBuilder(SceneBuilder sink, Level storey, double wallOffset, MeshBuilder intersector) {
        this.sink = sink;
        this.storey = storey;
        this.offset = wallOffset;
        this.intersector = intersector;
    }
    
    private void addTopSections(Wall wall, double length, SceneBuilder.Mesh topMesh) {
        // A wall with near-zero height, or with the storey's height, counts as full-height, so its
        // top is cut at storey height into the caller's topMesh.
        boolean topPart = GeometryUtils.isNearZero(wall.getHeight()) || 
              GeometryUtils.isNearZero(wall.getHeight() - storey.getHeight());
        double projectionHeight = topPart ? storey.getHeight() : wall.getHeight();
        
        // Only a lower wall gets its own part with index 4 and is added to the sink; topMesh is
        // never added here.
        SceneBuilder.Mesh part = topPart ? topMesh : new SceneBuilder.InteriorWallPart(wall, 4);
        Lighting.horizontalPlane(
                wall.corners[0].getX(), wall.corners[0].getY(),
                wall.corners[1].getX(), wall.corners[1].getY(),
                matrix, offset + projectionHeight);
        
        org.apache.commons.collections.primitives.ArrayDoubleList section = new org.apache.commons.collections.primitives.ArrayDoubleList();
        // Each kept door adds one start/end pair along the wall, so section holds an even number
        // of values.
        for (Door d : wall.getItemIndex().items()) {
            // Skip doors that do not intersect the projection plane
            if (d.getBottom() > projectionHeight + 0.001 ||
                d.getTop() < projectionHeight - 0.001) {
                continue;
            }
            double doorLeft = d.getOffset();
            if (doorLeft > length + 0.001) {
                continue;
            }
            double doorRight = d.getRight();
            if (doorRight < -0.001) {
                continue;
            }
            // The clamp keeps the span within [0, length]; the checks above allow 0.001 of slack,
            // so a door just touching an end still counts.
            if (doorLeft < 0) {
                doorLeft = 0;
            }
            if (doorRight > length) {
                doorRight = length;
            }
            
            double lengthAtDoor = doorRight - doorLeft;
            double doorHeightAtProjection  = projectionHeight - d.getBottom();
            double doorWidthInSection = d.getClearance(lengthAtDoor, doorHeightAtProjection);
            if (!GeometryUtils.isNearZero(doorWidthInSection)) {
                // The opening is centred in the span: a span from 1.0 to 2.0 with clearance 0.8
                // gives reduction 0.1 and the pair 1.1, 1.9.
                double widthReduction = (lengthAtDoor - doorWidthInSection) / 2;
                // cut it out of the interior plane (project on it)
                section.add(doorLeft + widthReduction);
                section.add(doorRight - widthReduction);
            }
        }
        PolyTree path = intersector.intersect(wall.getOutline(), length, section, part, matrix);
        // A null PolyTree leaves the part unfilled and not added.
        if (path != null) {
            part.appendOutlinePath(path, matrix, 0);
            if (!topPart) {
                sink.addPart(part);
            }
        }
    }
    
    /**
     * Slices part of the interior wall on its left/right side.
     * 
     * @param left if true, add left part of wall, else right part.
     */
    private void addSideSections(Wall wall, double length, boolean left) {
        SceneBuilder.InteriorWallPart part = new SceneBuilder.InteriorWallPart(wall,
                left ? 3 : 1 /* left : right part of interior wall*/);
        // Left uses corners 0 and 3 at wall position 0; right uses corners 2 and 1 at position
        // length.
        int corner1 = left ? 0 : 2;
        int corner2 = left ? 3 : 1;
        double wallOffset = left ? 0 : length;
        Lighting.verticalPlane(
                wall.corners[corner1].getX(), wall.corners[corner1].getY(),
                wall.corners[corner2].getX(), wall.corners[corner2].getY(),
                matrix, offset);
        
        // now cut doors into region.
        org.apache.commons.collections.primitives.ArrayDoubleList facade = new org.apache.commons.collections.primitives.ArrayDoubleList();
        
        // Only doors reaching this end are kept: on the right side of a wall of length 5, a door
        // from 4.2 to 5.0 passes and one from 1 to 2 is skipped.
        for (Door d : wall.getItemIndex().items()) {
            double doorLeft = d.getOffset();
            if (doorLeft > wallOffset + 0.001) {
                continue;
            }
            double doorRight = d.getRight();
            if (doorRight < wallOffset - 0.001) {
                continue;
            }
            if (doorLeft < 0) {
                doorLeft = 0;
            }
            if (doorRight > length) {
                doorRight = length;
            }
            
            double lengthAtDoor = doorRight - doorLeft;
            double doorHeightAtProjection  = d.getHeightAbove(lengthAtDoor);

            // cut it out of the interior plane (project on it)
            facade.add(d.getBottom());
            // Side openings are vertical intervals, from the door bottom up by getHeightAbove of
            // the clamped span.
            facade.add(d.getBottom() + doorHeightAtProjection);
        }

        double projectionHeight = wall.getHeight();
        // a wall without own height reaches the storey height
        if (GeometryUtils.isNearZero(projectionHeight)) {
            projectionHeight = storey.getHeight();
        }
        // The extent given to intersect is the height here, not the length used for the top
        // section.
        PolyTree path = intersector.intersect(wall.getOutline(), projectionHeight, facade, part, matrix);
        if (path != null) {
            part.appendOutlinePath(path, matrix, 0);
            sink.addPart(part);
        }
    }

    /**
     * Renders the side and top sections of a wall.
     */
    public void buildSections(Wall w, SceneBuilder.Mesh topMesh) {
        double length = w.getLength();
        addSideSections(w, length, true);
        addSideSections(w, length, false);
        addTopSections(w, length, topMesh);
    }
}
