/*
 * Draws a box as a plain CuboidMesh unless it has no corner offsets, is not tilted and overlaps at
 * least one opening outline. In that case the four y+ corners are projected to a top-view
 * rectangle and the overlapping outlines are subtracted from it. The resulting shape goes to
 * MeshBuilder with a matrix placed the full y size below the top, and wall quads are added along
 * each outer contour. setOpenings must be called before render, because the openings list is
 * iterated without a null check.
 */
package com.ml.planik.view.render;

import com.ml.planik.GeometryUtils;
import com.ml.planik.PolygonUtil;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.render.SceneBuilder.Mesh;

import java.util.List;

public class CuboidWithOpenings extends CuboidMesh {

    /**
     * Set by setOpenings; render tests each entry against this box's top-view projection.
     */
    private List<Outline> openings;

    /**
     * Subtracted from the top height before each overlap test.
     */
    private double offset;

    /**
     * Reused across calls. It is reset at the start of each render and then grown to cover the
     * four y+ corners in top view.
     */
    private final BoundingBox projection = new BoundingBox();

    CuboidWithOpenings(Mesh targetA, Mesh targetB, Lighting lighting) {
        super(targetA, targetB, lighting);
    }

    @Override
    public void render(MatrixStack transform) {
        // Moved corners are not handled by the cut-out path.
        if (hasExtent()) {
            // corner offsets set: render as plain cuboid
            super.render(transform);
            return;
        }

        float[] modelMatrix = transform.currentMatrix();
        float length = (float) sizeX[depth] / 2;
        float width = (float) sizeY[depth] / 2;
        float height = (float) sizeZ[depth] / 2;

        // top corners not at the same height mean the cuboid is tilted
        boolean transformations = false;
        projection.reset();
        de.lighti.clipper.Path path = new de.lighti.clipper.Path(4);
        // transformCorner returns x, y and z in slots 0, 1 and 2. Slots 0 and 2 form the top-view
        // outline, and slot 1 is the y value compared between corners.
        float[] topCor = lighting.transformCorner(modelMatrix, length, width, height);
        float bottomY = topCor[1];
        path.add(PolygonUtil.toPoint(topCor[0], topCor[2]));
        projection.includePoint(topCor[0], topCor[2]);
        topCor = lighting.transformCorner(modelMatrix, length, width, -height);
        // A corner whose y differs from the first corner's y by more than isNearZero tolerates
        // marks the box as tilted.
        transformations |= !GeometryUtils.isNearZero(bottomY - topCor[1]);
        path.add(PolygonUtil.toPoint(topCor[0], topCor[2]));
        projection.includePoint(topCor[0], topCor[2]);
        topCor = lighting.transformCorner(modelMatrix, -length, width, -height);
        transformations |= !GeometryUtils.isNearZero(bottomY - topCor[1]);
        path.add(PolygonUtil.toPoint(topCor[0], topCor[2]));
        projection.includePoint(topCor[0], topCor[2]);
        topCor = lighting.transformCorner(modelMatrix, -length, width, height);
        transformations |= !GeometryUtils.isNearZero(bottomY - topCor[1]);
        path.add(PolygonUtil.toPoint(topCor[0], topCor[2]));
        projection.includePoint(topCor[0], topCor[2]);
        if (transformations) {
            // tilted, render as plain cuboid
            super.render(transform);
            return;
        }

        // find overlapping rectangles in top view
        de.lighti.clipper.Paths list = new de.lighti.clipper.Paths();
        for (Outline o : openings) {
            if (o.overlaps(topCor[1] - offset, projection)) {
                list.add(o.getPoints());
            }
        }
        // No overlapping outline means nothing is cut, so the box is drawn whole.
        if (list.isEmpty()) {
            super.render(transform);
            return;
        }
        float[] matrix = new float[16];
        android.opengl.Matrix.setIdentityM(matrix, 0);
        // The cap part sits at bottomY - 2 * width, the full y size below the top corners. The 90
        // degree turn about x maps the part's x-y plane onto world x-z.
        android.opengl.Matrix.translateM(matrix, 0, 0, bottomY - width * 2, 0);
        android.opengl.Matrix.rotateM(matrix, 0, 90, 1, 0, 0);
        // top of the walls use color 4
        setTargetIndex(packedColors[depth][4]);
        de.lighti.clipper.PolyTree tree = PolygonUtil.subtractPath(path, list);
        MeshBuilder.buildPart(primary, primary, tree, width * 2, matrix, false, lighting, 0d);
        android.opengl.Matrix.setIdentityM(matrix, 0);
        android.opengl.Matrix.translateM(matrix, 0, 0, bottomY, 0);
        double[] p0 = new double[2];
        double[] p1 = new double[2];
        // Holes are skipped, so walls are drawn only along outer contours.
        for (de.lighti.clipper.PolyNode n : tree.getAllPolys()) {
            if (n.isHole()) {
                continue;
            }
            List<de.lighti.clipper.Point.LongPoint> c = n.getContour();
            // ptr starts at the last point, so the closing edge from the last point back to the
            // first is walled too.
            int ptr = c.size() - 1;
            for (int i = 0; i < c.size(); i++) {
                PolygonUtil.pointToArray(c.get(i), p0);
                PolygonUtil.pointToArray(c.get(ptr), p1);
                ptr = i;
                // Each edge becomes a quad from y 0 down to -2 * width, in a frame translated to
                // bottomY, drawn as two triangles.
                vertexX[depth][0] = (float) p0[0];
                vertexY[depth][0] = 0;
                vertexZ[depth][0] = (float) p0[1];
                vertexX[depth][1] = (float) p0[0];
                vertexY[depth][1] = -width * 2;
                vertexZ[depth][1] = (float) p0[1];
                vertexX[depth][2] = (float) p1[0];
                vertexY[depth][2] = 0;
                vertexZ[depth][2] = (float) p1[1];
                renderFaces(matrix, true, false);
                vertexX[depth][0] = (float) p0[0];
                vertexY[depth][0] = -width * 2;
                vertexZ[depth][0] = (float) p0[1];
                vertexX[depth][1] = (float) p1[0];
                vertexY[depth][1] = -width * 2;
                vertexZ[depth][1] = (float) p1[1];
                vertexX[depth][2] = (float) p1[0];
                vertexY[depth][2] = 0;
                vertexZ[depth][2] = (float) p1[1];
                renderFaces(matrix, false, false);
            }
        }
    }

    /**
     * The list is kept by reference, so later changes to it affect the next render.
     */
    void setOpenings(List<Outline> clips, double offset) {
        this.openings = clips;
        this.offset = offset;
    }
}
