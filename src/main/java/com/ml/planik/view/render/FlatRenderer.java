/*
 * Draws a point list as white GL_LINES, where each pair of points is one segment; the points come
 * from a scene build running off the GL thread. start clears the list under its lock, and finish
 * raises the volatile pending flag. The next draw on the GL thread clears that flag and uploads
 * under the same lock, so a build and an upload never touch the list together. initGl must run on
 * the GL thread before draw, because draw uses the program and buffer it creates.
 */
package com.ml.planik.view.render;

import android.opengl.GLES20;

import com.ml.planik.platform.Platform;
import com.ml.planik.platform.Platform.VertexBuffer;

class FlatRenderer {
    /**
     * Holds the last uploaded points; draw points the position attribute through it, and only
     * after ready shows that an upload succeeded.
     */
    private VertexBuffer sink;
    private final org.apache.commons.collections.primitives.ArrayFloatList vertices = new org.apache.commons.collections.primitives.ArrayFloatList();
    private int program;
    private int vertexBuffer;
    private boolean ready;
    /**
     * Number of points, not segments, that is passed to glDrawArrays.
     */
    private int vertexCount;
    /**
     * Set by a finished scene build, which runs off the GL thread; the next draw uploads.
     */
    private volatile boolean pending;

    /**
     * Clearing ready stops draw from drawing until another upload succeeds.
     */
    void release() {
        ready = false;
        vertices.clear();
    }

    void initGl(SceneRenderer r) {
        int vertexShader = r.updater.findIndex(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "}");
        int fragmentShader = r.updater.findIndex(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;" +
                        "void main() {" +
                        "  gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);" +
                        "}");
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] buffer = new int[1];
        GLES20.glGenBuffers(1, buffer, 0);
        vertexBuffer = buffer[0];
    }

    /**
     * A scene build begins: points left from an earlier build are dropped.
     */
    void start() {
        synchronized (vertices) {
            vertices.clear();
        }
    }

    /**
     * A scene build has ended; its points are sent by the next draw, on the GL thread.
     */
    void finish() {
        pending = true;
    }

    void draw(float[] modelViewProjectionMatrix, SceneRenderer r) {
        // The flag is cleared before the upload, so a finish that lands during the upload raises
        // it again for the next frame.
        if (pending) {
            pending = false;
            synchronized (vertices) {
                upload();
            }
        }
        if (!ready) {
            return;
        }
        GLES20.glUseProgram(program);
        r.checkGlError("glGetAttribLocation");

        // Prepare the line coordinate data
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        int mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Three floats per point with a 12-byte stride, matching the x, y, z triples that upload
        // writes.
        sink.setAttribPointer(mPositionHandle, 3, 4 * 3);
        r.checkGlError("glGetAttribLocation");

        // get handle to shape's transformation matrix
        int mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, modelViewProjectionMatrix, 0);
        r.checkGlError("glGetAttribLocation");

        // Draw the lines
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
        r.checkGlError("glGetAttribLocation");

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        r.checkGlError("glGetAttribLocation");
        r.checkGlError("glGetAttribLocation");
    }

    void upload() {
        if (sink != null) {
            sink.setLimit(0);
        }
        // An empty list returns before a new buffer is made, so the count and the ready flag from
        // the previous upload stay as they were.
        if (vertices.isEmpty()) {
            return;
        }
        sink = Platform.bufferFactory.createBuffer(vertices.size());
        // Each float is divided by 100, so 250 becomes 2.5.
        for (int i = 0; i < vertices.size(); i++) {
            // Note: scaling to meters
            sink.put(vertices.get(i) / 100.0F);
        }
        sink.setPosition(0);
        // 12 floats give 4 points, which GL_LINES draws as 2 segments.
        vertexCount = vertices.size() / 3;
        vertices.clear();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        sink.upload();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        ready = true;
    }
}
