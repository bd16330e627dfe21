/*
 * Builds a wall surface from a list of point paths, each WallPath being a chain (or, after
 * closeLoop, a ring) of WallPoints at one height. build stitches every path to the next one into
 * triangles. Ring pairs are stitched point by point, while open pairs are zipped greedily, always
 * taking the shorter diagonal. Each WallPoint records the triangles touching it, so vertex normals
 * are averaged over neighbouring faces before the triangles are written through renderTriangle.
 * Size queries use extents cached with -1 as the stale marker, which adding a point or clearing a
 * path sets.
 */
package com.ml.planik.view.render;

import com.ml.planik.PathBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WallMesh extends RenderContext.DrawState {

    public static class WallPath extends PathBuilder {

        /**
         * Ends of a singly linked chain built by addPoint; closeLoop joins them into a ring.
         */
        private WallPoint head;
        private WallPoint tail;
        private final double height;
        /**
         * Copied into each new point, layerFrom as its pathIndex and layerTo as its layer, so
         * incrementFrom and incrementTo only affect points added afterwards.
         */
        private int layerFrom;
        private int layerTo;
        private final WallMesh owner;

        WallPath(WallMesh owner, double height, int layerFrom, int layerTo) {
            this.owner = owner;
            this.height = height;
            this.layerFrom = layerFrom;
            this.layerTo = layerTo;
        }

        /**
         * Walks the chain or ring from head and returns the point with the least squared XZ
         * distance; on a tie the earlier point wins. The path needs at least one point, since head
         * is read unconditionally.
         */
        private WallPoint findNearest(double x, double z) {
            WallPoint ret = null;
            double bestDistance = Double.MAX_VALUE;
            WallPoint c = head;
            do {
                double xDist = c.x - x;
                double zDist = c.z - z;
                double distance = (xDist * xDist) + (zDist * zDist);
                if (distance < bestDistance) {
                    ret = c;
                    bestDistance = distance;
                }
                c = c.next;
            } while ((c != null) && (c != head));
            return ret;
        }

        /**
         * Clears visited on every point so a new stitching pass can walk the path again, because
         * Triangle marks points visited as it uses them.
         */
        private WallMesh.WallPath close() {
            WallPoint p = head;
            do {
                p.visited = false;
                p = p.next;
            } while ((p != null) && (p != head));
            return this;
        }

        @Override
        protected double getTailX() {
            return tail.x;
        }

        @Override
        protected void addPoint(double x, double z) {
            // prev is the old tail, so prev links are set here, while the next link is set on the
            // old tail below.
            WallPoint wallPoint = new WallPoint(x, height, z, layerFrom, layerTo, tail);
            if (head == null) {
                head = wallPoint;
                tail = head;
            } else {
                tail.next = wallPoint;
                tail = wallPoint;
            }
            // Any new point makes the cached extents stale.
            owner.resetExtents();
        }

        @Override
        protected double getTailZ() {
            return tail.z;
        }

        public void incrementFrom() {
            layerFrom++;
        }

        public void incrementTo() {
            layerTo++;
        }

        @Override
        protected void resetPoints() {
            head = tail = null;
            owner.resetExtents();
        }

        /**
         * Links both directions, so walks that stop on returning to head, and prev lookups from
         * head, see a ring.
         */
        public void closeLoop() {
            head.prev = tail;
            tail.next = head;
        }
    }

    /**
     * Stitched in list order: path i with path i + 1.
     */
    private final List<WallPath> paths = new ArrayList<>();
    private boolean closedLoop;
    private boolean smoothNormals;
    private boolean invertNormals;
    /**
     * Cached extents; -1 means stale and makes computeExtents recompute them.
     */
    private double spanX, spanY, spanZ;

    WallMesh(SceneBuilder.Mesh primary, SceneBuilder.Mesh secondary, Lighting lighting) {
        super(primary, secondary, 1, lighting);
        resetExtents();
    }

    public WallPath addPath(double height, int layerFrom, int layerTo) {
        WallPath ret = new WallPath(this, height, layerFrom, layerTo);
        paths.add(ret);
        return ret;
    }

    public void build(MatrixStack transform) {
        computeExtents();
        float matrix[] = transform.currentMatrix();
        boolean matrixFlipped = transform.isMirrored();

        float sizeX = (float) spanX / 2;
        float sizeY = (float) spanY / 2;
        float sizeZ = (float) spanZ / 2;

        // Example: two paths at heights 0 and 2.5 give spanY 2.5, so sizeY is 1.25 and building
        // goes on; a single path has spanY 0, and nothing is built.
        if ((sizeY <= 0) || ((sizeX <= 0) && (sizeZ <= 0))) {
            return;
        }

        List<Triangle> triangles = new ArrayList<>();

        for (int i = 0; i < paths.size() - 1; i++) {
            // Ring mode starts from both heads and advances one point on each ring per step, so
            // points pair by their position in the ring.
            if (closedLoop) {
                WallPoint pointFrom = paths.get(i).head;
                WallPoint pointTo = paths.get(i + 1).head;
                // A path whose head has no next is a single point; the other ring is then fanned
                // around it until the fan wraps back to that ring's head.
                boolean isFirst = pointFrom.next == null;
                boolean isSecond = pointTo.next == null;
                WallPoint f = pointFrom;
                WallPoint t = pointTo;
                do {
                    WallPoint fNext = f.next;
                    WallPoint tNext = t.next;
                    if (isFirst) {
                        triangles.add(new Triangle(f, t, tNext, matrix, i, false, lighting));
                        if (tNext == pointTo) {
                            break;
                        }
                        t = tNext;
                    } else if (isSecond) {
                        triangles.add(new Triangle(f, t, fNext, matrix, i, true, lighting));
                        if (fNext == pointFrom) {
                            break;
                        }
                        f = fNext;
                    } else {
                        // Two triangles per quad between matching points; the walk stops when the
                        // first ring wraps or either chain ends.
                        triangles.add(new Triangle(f, t, fNext, matrix, i, true, lighting));
                        triangles.add(new Triangle(fNext, t, tNext, matrix, i, false, lighting));
                        if ((fNext == pointFrom) || (fNext.next == null) || (tNext.next == null)) {
                            break;
                        }
                        f = fNext;
                        t = tNext;
                    }
                } while (true);
                continue;
            }

            // close resets visited on both paths. The second path starts at its point nearest the
            // first path's head, so the zip begins at the closest pair.
            WallPoint last1 = paths.get(i).close().head;
            WallPoint last2 = paths.get(i + 1).close().findNearest(last1.x, last1.z);

            boolean wasBehind1 = last1.order < last1.getPrevOrder();
            boolean wasAfter1 = last1.order < last1.getNextOrder();
            boolean wasBehind2 = last2.order < last2.getPrevOrder();
            boolean wasAfter2 = last2.order < last2.getNextOrder();

            if (wasBehind1 && wasAfter2 && !wasAfter1 && !wasBehind2) {
                // shift
                last1 = last1.getUnvisitedPrev();
                last2 = last2.getUnvisitedNext();
            }

            if (wasAfter1 && wasBehind2 && !wasBehind1 && !wasAfter2) {
                // other shift
                last1 = last1.getUnvisitedNext();
                last2 = last2.getUnvisitedPrev();
            }

            // Each step adds the triangle with the shorter new diagonal and advances that path.
            // Example: last1-next2 squared 4 and last2-next1 squared 9 add triangle (last1, last2,
            // next2) and move along path 2. A -1 distance means that side is used up, so the other
            // side is taken. The new third point is marked visited, so a ring is not walked twice.
            do {
                WallPoint next1 = last1.getUnvisitedNext();
                WallPoint next2 = last2.getUnvisitedNext();
                if ((next1 == null) && (next2 == null)) {
                    break;
                }

                double distance1 = distanceBetween(last1, next2);
                double distance2 = distanceBetween(last2, next1);

                if ((distance2 < 0) || ((distance1 <= distance2) && (distance1 >= 0))) {
                    triangles.add(new Triangle(last1, last2, next2, matrix, i, false, lighting));
                    last2 = next2;
                } else if ((distance1 < 0) || ((distance2 < distance1) && (distance2 >= 0))) {
                    triangles.add(new Triangle(last1, last2, next1, matrix, i, true, lighting));
                    last1 = next1;
                }
            } while (true);
        }

        // The first color slot is passed as the mesh index; -1 leaves the meshes' index as is.
        setTargetIndex(packedColors[depth][0]);

        // Flips every smoothed normal when invertNormals is set.
        float smoothCoefficient = invertNormals ? -1 : 1;
        // write triangles to the mesh
        for (Triangle t : triangles) {
            // Normals are computed only now, after all triangles exist, so each point's face list
            // is complete. Corners are written into the current level's arrays, overwriting what
            // was there.
            t.computeNormals();
            for (int ti = 0; ti < 3; ti++) {
                vertexX[depth][ti] = (float) t.p[ti].x;
                vertexY[depth][ti] = (float) t.p[ti].y;
                vertexZ[depth][ti] = (float) t.p[ti].z;
                normalX[depth][ti] = t.x[ti] * smoothCoefficient;
                normalY[depth][ti] = t.y[ti] * smoothCoefficient;
                normalZ[depth][ti] = t.z[ti] * smoothCoefficient;
            }
            // A mirrored transform flips the winding and the normal order together; when
            // smoothNormals is set, the triangles go to the secondary mesh.
            renderTriangle(matrix, matrixFlipped, matrixFlipped, smoothNormals);
        }
    }

    @Override
    public void reset() {
        super.reset();
        paths.clear();
        // Spans become 0, not -1, so size queries answer 0 until a point is added.
        spanX = spanY = spanZ = 0;
        smoothNormals = invertNormals = closedLoop = false;
    }

    public void setClosedLoop(boolean closedLoop) {
        this.closedLoop = closedLoop;
    }

    public void setSmoothNormals(boolean smoothNormals) {
        this.smoothNormals = smoothNormals;
    }

    @Override
    public double getSpanX() {
        computeExtents();
        return spanX;
    }

    public void setInvertNormals(boolean invertNormals) {
        this.invertNormals = invertNormals;
    }

    @Override
    public double getSpanY() {
        computeExtents();
        return spanY;
    }

    @Override
    public double getSpanZ() {
        computeExtents();
        return spanZ;
    }

    private void resetExtents() {
        spanX = spanY = spanZ = -1;
    }

    /**
     * Example: heights 0 and 3 with x from 1 to 5 give spanX 4 and spanY 3; with one path spanY is
     * 0. Every path must have a head point.
     */
    private void computeExtents() {
        if (spanX >= 0) {
            return;
        }
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (WallPath wallPath : paths) {
            if (wallPath.height < minY) {
                minY = wallPath.height;
            }
            if (wallPath.height > maxY) {
                maxY = wallPath.height;
            }
            WallPoint pointFrom = wallPath.head;
            do {
                if (pointFrom.x < minX) {
                    minX = pointFrom.x;
                }
                if (pointFrom.x > maxX) {
                    maxX = pointFrom.x;
                }
                if (pointFrom.z < minZ) {
                    minZ = pointFrom.z;
                }
                if (pointFrom.z > maxZ) {
                    maxZ = pointFrom.z;
                }
                pointFrom = pointFrom.next;
            } while ((pointFrom != null) && (pointFrom != wallPath.head));
        }
        spanX = maxX - minX;
        spanY = paths.size() > 1 ? (maxY - minY) : 0;
        spanZ = maxZ - minZ;
    }

    /**
     * -1 marks a missing point; real squared distances are never negative, so build can tell the
     * two apart.
     */
    private static double distanceBetween(WallPoint p1, WallPoint p2) {
        if ((p1 == null) || (p2 == null)) {
            return -1;
        }
        return p1.squaredDistanceTo(p2);
    }

    /**
     * A vertex of one path, holding prev and next links, the visited mark used by stitching, and
     * the triangles it belongs to for normal averaging.
     */
    private static final class WallPoint {

        private final double x;
        private final double y;
        private final double z;
        private final int pathIndex;
        private final int layer;
        private boolean visited;
        private WallPoint prev;
        private int order;
        private WallPoint next;
        private final List<Triangle> faces = new ArrayList<>();

        private WallPoint(double x, double y, double z, int pathIndex, int layer, WallPoint prev) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.pathIndex = pathIndex;
            this.layer = layer;
            this.prev = prev;
        }


        /**
         * Returns null for a missing or already visited neighbour, which build treats as the end
         * of that side.
         */
        private WallPoint getUnvisitedPrev() {
            return (prev == null) || prev.visited ? null : prev;
        }

        private WallPoint getUnvisitedNext() {
            return (next == null) || next.visited ? null : next;
        }

        /**
         * -1 stands for a missing or visited neighbour.
         */
        private double getPrevOrder() {
            return (prev == null) || prev.visited ? -1 : prev.order;
        }

        private double getNextOrder() {
            return (next == null) || next.visited ? -1 : next.order;
        }

        private double squaredDistanceTo(WallPoint other) {
            double xd = x - other.x;
            double zd = z - other.z;
            return xd * xd + zd * zd;
        }
    }

    private static class Triangle {
        private final float[] faceNormal = new float[3];
        private final float[] x = new float[3];
        private final float[] y = new float[3];
        private final float[] z = new float[3];
        private final WallPoint[] p = new WallPoint[3];
        private final int pathIndex;
        private final int layer;

        /**
         * The face normal comes from lighting.computeNormal with the transform and is copied into
         * faceNormal. Only p3 is marked visited, since it is the point build has just advanced to.
         * layer is taken from p1's layer when invert is set, else from p2's pathIndex.
         */
        private Triangle(WallPoint p1, WallPoint p2, WallPoint p3, float[] matrix, int pathIndex, boolean invert, Lighting lighting) {
            p[0] = p1;
            p[1] = p2;
            p[2] = p3;
            this.pathIndex = pathIndex;
            float[] coords = lighting.computeNormal((float) p1.x, (float) p1.y, (float) p1.z,
                    (float) p2.x, (float) p2.y, (float) p2.z,
                    (float) p3.x, (float) p3.y, (float) p3.z, matrix);
            System.arraycopy(coords, 0, faceNormal, 0, faceNormal.length);
            p3.visited = true;
            for (WallPoint item : p) {
                item.faces.add(this);
            }
            layer = invert ? p1.layer : p2.pathIndex;
        }

        // Smoothed normals
        private static final float[] sumX = new float[3];
        private static final float[] sumY = new float[3];
        private static final float[] sumZ = new float[3];

        /**
         * Each corner averages the face normals of the triangles at that point with the same
         * layer. Those with the same pathIndex count fully, while the others are averaged
         * separately and blended in at half weight. The triangle is always in its own corners'
         * face lists, so facesTotal is at least 1. The static sums are shared by all triangles and
         * are cleared here on each call.
         */
        private void computeNormals() {
            Arrays.fill(x, 0);
            Arrays.fill(y, 0);
            Arrays.fill(z, 0);
            Arrays.fill(sumX, 0);
            Arrays.fill(sumY, 0);
            Arrays.fill(sumZ, 0);
            for (int pi = 0; pi < p.length; pi++) {
                int facesTotal = 0;
                int otherFacesTotal = 0;
                for (Triangle other : p[pi].faces) {
                    if (other.layer != layer) {
                        continue;
                    }
                    if (other.pathIndex == pathIndex) {
                        facesTotal++;
                        x[pi] += other.faceNormal[0];
                        y[pi] += other.faceNormal[1];
                        z[pi] += other.faceNormal[2];
                    } else {
                        otherFacesTotal++;
                        sumX[pi] += other.faceNormal[0];
                        sumY[pi] += other.faceNormal[1];
                        sumZ[pi] += other.faceNormal[2];
                    }
                }
                x[pi] /= facesTotal;
                y[pi] /= facesTotal;
                z[pi] /= facesTotal;
                if (otherFacesTotal > 0) {
                    // blend with other paths with less impact (1/2)
                    x[pi] = x[pi] / 2 + sumX[pi] / otherFacesTotal / 2;
                    y[pi] = y[pi] / 2 + sumY[pi] / otherFacesTotal / 2;
                    z[pi] = z[pi] / 2 + sumZ[pi] / otherFacesTotal / 2;
                }
                // Example: same-path faces (0,0,1) and (1,0,0) average to (0.5,0,0.5), whose
                // length is about 0.707, so the normal becomes about (0.707,0,0.707).
                double normalLength = Math.sqrt(x[pi] * x[pi] + y[pi] * y[pi] + z[pi] * z[pi]);
                if (normalLength != 1) {
                    x[pi] /= normalLength;
                    y[pi] /= normalLength;
                    z[pi] /= normalLength;
                }
            }
        }
    }
}
