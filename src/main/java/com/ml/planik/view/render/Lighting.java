package com.ml.planik.view.render;

import android.opengl.Matrix;

import org.apache.commons.collections.primitives.ArrayFloatList;

/**
 * Vertex and normal maths of the scene meshes, on android.opengl.Matrix: transforms points and
 * directions by a model matrix, computes face normals, adds vertices to meshes and intersects rays
 * with triangles. Each instance owns scratch vectors, so one instance must not be shared between
 * threads; the returned arrays are new on every call.
 */
public class Lighting {
    private final float[] vecIn = new float[4];
    private final float[] vecOut = new float[4];

    /**
     * Returns m * (x, y, z, 1) as x, y, z.
     */
    public float[] transform(float[] m, double x, double y, double z) {
        vecIn[0] = (float) x;
        vecIn[1] = (float) y;
        vecIn[2] = (float) z;
        vecIn[3] = 1;
        Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);
        return new float[]{vecOut[0], vecOut[1], vecOut[2]};
    }

    /**
     * A box corner at x, y, z transformed by m, as transform does.
     */
    public float[] transformCorner(float[] m, double x, double y, double z) {
        return transform(m, x, y, z);
    }

    /**
     * The point the matrix moves the origin to.
     */
    public float[] transformOrigin(float[] m) {
        return transform(m, 0, 0, 0);
    }

    /**
     * Transforms the point at offset (x, y, z) from the origin; with normalize the offset is first
     * scaled to length 1. Subtracting transformOrigin gives the transformed direction.
     */
    public float[] transformOffset(float[] m, double x, double y, double z, boolean normalize) {
        if (normalize) {
            double length = Math.sqrt(x * x + y * y + z * z);
            if (length > 0) {
                x /= length;
                y /= length;
                z /= length;
            }
        }
        return transform(m, x, y, z);
    }

    /**
     * Unit normal of the triangle 1, 2, 3, taken as (p2 - p1) x (p3 - p1) so that a counter-clockwise
     * triangle faces the viewer, then turned by m as a direction. A mirroring matrix thus keeps the
     * normal on the outside while the caller reverses the winding. A degenerate triangle gives 0, 0, 0.
     */
    public float[] computeNormal(float x1, float y1, float z1, float x2, float y2, float z2,
                                 float x3, float y3, float z3, float[] m) {
        float ax = x2 - x1, ay = y2 - y1, az = z2 - z1;
        float bx = x3 - x1, by = y3 - y1, bz = z3 - z1;
        vecIn[0] = ay * bz - az * by;
        vecIn[1] = az * bx - ax * bz;
        vecIn[2] = ax * by - ay * bx;
        vecIn[3] = 0;
        Matrix.multiplyMV(vecOut, 0, m, 0, vecIn, 0);
        float length = Matrix.length(vecOut[0], vecOut[1], vecOut[2]);
        if (length == 0) {
            return new float[3];
        }
        return new float[]{vecOut[0] / length, vecOut[1] / length, vecOut[2] / length};
    }

    /**
     * Adds one vertex to the mesh: the normal (already in scene space) starts a run of that
     * direction, then the position transformed by m is added.
     */
    public void addVertex(float x, float y, float z, float nx, float ny, float nz, SceneBuilder.Mesh target, float[] m) {
        target.addVertex(nx, ny, nz);
        addPosition(x, y, z, target, m);
    }

    /**
     * Adds the position transformed by m to the mesh, in the current run of its direction.
     */
    public void addPosition(float x, float y, float z, SceneBuilder.Mesh target, float[] m) {
        target.addPoint(transform(m, x, y, z));
    }

    /**
     * A copy of the matrix, for a part that keeps it while the caller reuses its array.
     */
    public float[] getView(float[] m) {
        float[] view = new float[16];
        System.arraycopy(m, 0, view, 0, 16);
        return view;
    }

    /**
     * Length of the segment after both ends are transformed by m.
     */
    public static float segmentDistance(double x1, double y1, double z1, double x2, double y2, double z2, float[] m) {
        float[] in = new float[]{(float) (x2 - x1), (float) (y2 - y1), (float) (z2 - z1), 0};
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m, 0, in, 0);
        return Matrix.length(out[0], out[1], out[2]);
    }

    /**
     * Sets m to the frame of a plan edge from (x1, y1) to (x2, y2) at the given elevation: local x
     * runs along the edge, local y is up and local z is their cross product. Plan y is the scene z.
     * Returns m.
     */
    public static float[] edgeTransform(double x1, double y1, double x2, double y2, float[] m, double elevation) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, (float) x1, (float) elevation, (float) y1);
        // rotating by -angle about y turns local x into (dx, 0, dy)
        Matrix.rotateM(m, 0, -angle, 0, 1, 0);
        return m;
    }

    /**
     * Sets m to the frame of the horizontal cut through a wall at the given height: local x runs
     * from (x1, y1) to (x2, y2), local y across the wall in the plan, local z down. Returns m.
     */
    public static float[] horizontalPlane(double x1, double y1, double x2, double y2, float[] m, double height) {
        edgeTransform(x1, y1, x2, y2, m, height);
        // the plan plane of the cut: local y turns into the wall's cross direction
        Matrix.rotateM(m, 0, 90, 1, 0, 0);
        return m;
    }

    /**
     * Sets m to the frame of the vertical cut across a wall end from (x1, y1) to (x2, y2), with its
     * bottom at the given elevation: local x runs along the cut and local y is up. Returns m.
     */
    public static float[] verticalPlane(double x1, double y1, double x2, double y2, float[] m, double elevation) {
        return edgeTransform(x1, y1, x2, y2, m, elevation);
    }

    /**
     * Intersects the line from p0 through p1 with the triangle of the 9 floats starting at offset
     * in vertices. With segment set, only hits between p0 and p1 count, else any hit at or beyond p0.
     * Returns 1 and writes the hit point to out (x, y, z) on a hit, 0 on a miss, 2 when the line is
     * parallel to the triangle's plane and -1 for a degenerate triangle.
     */
    public static int intersectTriangle(float[] p0, float[] p1, ArrayFloatList vertices, int offset, float[] out, boolean segment) {
        float vx = vertices.get(offset), vy = vertices.get(offset + 1), vz = vertices.get(offset + 2);
        float ux = vertices.get(offset + 3) - vx, uy = vertices.get(offset + 4) - vy, uz = vertices.get(offset + 5) - vz;
        float wx = vertices.get(offset + 6) - vx, wy = vertices.get(offset + 7) - vy, wz = vertices.get(offset + 8) - vz;
        // plane normal
        float nx = uy * wz - uz * wy;
        float ny = uz * wx - ux * wz;
        float nz = ux * wy - uy * wx;
        if (nx == 0 && ny == 0 && nz == 0) {
            return -1;
        }
        float dx = p1[0] - p0[0], dy = p1[1] - p0[1], dz = p1[2] - p0[2];
        float a = -(nx * (p0[0] - vx) + ny * (p0[1] - vy) + nz * (p0[2] - vz));
        float b = nx * dx + ny * dy + nz * dz;
        if (Math.abs(b) < 1e-8f) {
            return a == 0 ? 2 : 0;
        }
        float r = a / b;
        if (r < 0 || (segment && r > 1)) {
            return 0;
        }
        float ix = p0[0] + r * dx, iy = p0[1] + r * dy, iz = p0[2] + r * dz;
        // barycentric test
        float uu = ux * ux + uy * uy + uz * uz;
        float uv = ux * wx + uy * wy + uz * wz;
        float vv = wx * wx + wy * wy + wz * wz;
        float qx = ix - vx, qy = iy - vy, qz = iz - vz;
        float qu = qx * ux + qy * uy + qz * uz;
        float qv = qx * wx + qy * wy + qz * wz;
        float d = uv * uv - uu * vv;
        float s = (uv * qv - vv * qu) / d;
        if (s < 0 || s > 1) {
            return 0;
        }
        float t = (uv * qu - uu * qv) / d;
        if (t < 0 || s + t > 1) {
            return 0;
        }
        out[0] = ix;
        out[1] = iy;
        out[2] = iz;
        return 1;
    }
}
