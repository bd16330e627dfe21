/*
 * Triangulates polygons that are appended to one flat coordinate list and exposes the result as
 * indexed triangles. build records where each polygon starts, passes the combined array and these
 * start indices to Triangulator, and wraps the returned index list in TriangleArray. Callers loop
 * from 0 to count() and read each triangle through triangle(idx). That method fills one shared 3×3
 * buffer, so a returned array holds its values only until the next call.
 */
package com.ml.planik.view.render;

import com.ml.planik.Triangulator;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Builds triangle meshes from polygons.
 */
public final class MeshBuilder2 {
    public interface TriangleSource {
        int count();

        /**
         * Returns coordinates of a triangle in a shared x,y (and optionally z) coordinate array.
         */
        double[][] triangle(int idx);

        /**
         * Interface fields are implicitly static and final, so every TriangleSource shares this
         * one array and each triangle() call overwrites it.
         */
        double[][] buffer = createBuffer();
        static double[][] createBuffer() {
            return (double[][]) Array.newInstance(double.class, new int[] { 3, 3 });
        }
    }

    /**
     * Each tris entry is vertices.size() divided by stride, read before polygon i is added, so the
     * order of the two calls matters.
     */
    public static TriangleSource build(org.apache.commons.collections.primitives.ArrayDoubleList vertices, List<org.apache.commons.collections.primitives.ArrayDoubleList> polygons, int stride) {
        // Example with stride 2: if vertices already holds 4 values and polygon 0 holds 6, tris[0]
        // is 2 and tris[1] is 5.
        int[] tris = new int[polygons.size()];
        for (int i = 0; i < polygons.size(); i++) {
            tris[i] = vertices.size() / stride;
            // Appends to the caller's list, so vertices grows by every polygon.
            vertices.addAll(polygons.get(i));
        }
        double[] v = vertices.toArray();
        return new TriangleArray(v, new Triangulator().triangulate(v, tris, stride), stride);
    }

    private final static class TriangleArray implements TriangleSource {
        private final double[] vertices;
        private final int[] indices;
        private final int stride;

        private TriangleArray(double[] vertices, org.apache.commons.collections.primitives.ArrayIntList result, int stride) {
            this.vertices = vertices;
            this.indices = result.toArray();
            this.stride = stride;
        }

        @Override public int count() {
            // Integer division drops a trailing group of fewer than three indices.
            return indices.length / 3;
        }

        @Override public double[][] triangle(int idx) {
            idx *= 3;
            buffer[0][0] = vertices[indices[idx] * stride];
            buffer[0][1] = vertices[indices[idx] * stride + 1];
            buffer[1][0] = vertices[indices[idx + 1] * stride];
            buffer[1][1] = vertices[indices[idx + 1] * stride + 1];
            buffer[2][0] = vertices[indices[idx + 2] * stride];
            buffer[2][1] = vertices[indices[idx + 2] * stride + 1];
            // With stride 2 the z entries keep whatever an earlier call left there.
            if (stride >= 3) {
                buffer[0][2] = vertices[indices[idx] * stride + 2];
                buffer[1][2] = vertices[indices[idx + 1] * stride + 2];
                buffer[2][2] = vertices[indices[idx + 2] * stride + 2];
            }
            return buffer;
        }
    }
}
