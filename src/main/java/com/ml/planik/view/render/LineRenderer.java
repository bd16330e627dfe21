package com.ml.planik.view.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ml.planik.platform.Platform;
import com.ml.planik.platform.Platform.VertexBuffer;

/**
 * Renders lines as thin bars. Coordinates are given in centimeters.
 */
public class LineRenderer {
	/**
	 * Six floats per line, start xyz then end xyz. This object also locks itself and dirty, since
	 * lines may be added on a different thread from draw.
	 */
	private final org.apache.commons.collections.primitives.ArrayFloatList vertices = new org.apache.commons.collections.primitives.ArrayFloatList();
	private int vertexBuffer;
	/**
	 * True once the GPU buffer matches the stored lines. clear and addLine reset it so the next
	 * draw rebuilds the buffer.
	 */
	private boolean dirty;
	private int uploadedCount;
	private int programId;
	private int positionLocation;
	private int matrixLocation;

	/**
	 * Clears the currently stored lines.
	 */
	public void clear() {
		synchronized (vertices) {
			vertices.clear();
			dirty = false;
		}
	}

	/**
	 * Adds a line described by two points in 3d-space to the renderer.
	 * The lines are only displayed on the next re-draw of the scene.
	 *
	 * @param x1 start point x
	 * @param y1 start point y
	 * @param z1 start point z
	 * @param x2 end point x
	 * @param y2 end point y
	 * @param z2 end point z
	 */
	public void addLine(float x1, float y1, float z1, float x2, float y2, float z2) {
		synchronized (vertices) {
			vertices.add(x1);
			vertices.add(y1);
			vertices.add(z1);
			vertices.add(x2);
			vertices.add(y2);
			vertices.add(z2);
			dirty = false;
		}
	}

	private final float[] modelMatrix = new float[16];
	/**
	 * w = 1 so the translation part of modelMatrix applies.
	 */
	private final float[] homogeneousPoint = {0, 0, 0, 1};
	private final float[] transformedPoint = new float[4];

	void emitVertex(VertexBuffer facets, float x, float y, float z) {
		homogeneousPoint[0] = x;
		homogeneousPoint[1] = y;
		homogeneousPoint[2] = z;
		Matrix.multiplyMV(transformedPoint, 0, modelMatrix, 0, homogeneousPoint, 0);
		// Centimeters to meters: 250 becomes 2.5.
		facets.put(0.01f * transformedPoint[0]);
		facets.put(0.01f * transformedPoint[1]);
		facets.put(0.01f * transformedPoint[2]);
	}

	void initGl(SceneRenderer r) {
		programId = ShaderProgram.linkProgram(r,
				"uniform mat4 uMVPMatrix;" +
						"attribute vec4 vPosition;" +
						"void main() {" +
						"  gl_Position = uMVPMatrix * vPosition;" +
						"}",
				"precision mediump float;" +
						"void main() {" +
						"  gl_FragColor = vec4(0.0, 1.0, 0.0, 1.0);" +
						"}",
				"lines");

		// Make the program current
		GLES20.glUseProgram(programId);
		// Get the link to the MVP matrix in the shader
		matrixLocation = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
		// Get the link to the position data in the shader
		positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
		int[] buffers = new int[1];
		GLES20.glGenBuffers(1, buffers, 0);
		vertexBuffer = buffers[0];
		// A fresh buffer holds nothing, so its capacity is zero and the next draw must upload in
		// full.
		uploadedCount = 0;
		dirty = false;
	}

	void draw(float[] modelViewProjectionMatrix, SceneRenderer r) {
		GLES20.glUseProgram(programId);
		r.checkGlError("l.d#1");

		GLES20.glUniformMatrix4fv(matrixLocation, 1, false, modelViewProjectionMatrix, 0);
		r.checkGlError("l.d#2");
		int linesCount;
		synchronized (vertices) {
			// With no lines nothing is drawn, though the program and matrix are already set.
			if (vertices.isEmpty()) {
				return;
			}
			linesCount = vertices.size() / 6;
			if (!dirty) {
				// Each line becomes 4 triangles of 3 vertices of 3 floats, which is 36 floats, so
				// 2 lines need 72.
				VertexBuffer facets = Platform.bufferFactory.createBuffer(linesCount * 3 * 4 * 3);
				for (int j = 0; j < vertices.size(); ) {
					float x1 = vertices.get(j++);
					float y1 = vertices.get(j++);
					float z1 = vertices.get(j++);
					float x2 = vertices.get(j++);
					float y2 = vertices.get(j++);
					float z2 = vertices.get(j++);
					// modelMatrix is handed to segmentDistance before any vertex of this line is
					// emitted. emitVertex applies whatever it then holds.
					float length = Lighting.segmentDistance(x1, y1, z1, x2, y2, z2, modelMatrix);

					// Two crossed quads along local x, one in the y = 0 plane and one in z = 0.
					// Each is 6 wide and reaches 3 past both ends, so the bar shows from any side.
					emitVertex(facets, -3, 0, 3);
					emitVertex(facets, length + 3, 0, 3);
					emitVertex(facets, -3, 0, -3);

					emitVertex(facets, -3, 0, -3);
					emitVertex(facets, length + 3, 0, 3);
					emitVertex(facets, length + 3, 0, -3);

					emitVertex(facets, -3, 3, 0);
					emitVertex(facets, length + 3, 3, 0);
					emitVertex(facets, -3, -3, 0);

					emitVertex(facets, -3, -3, 0);
					emitVertex(facets, length + 3, 3, 0);
					emitVertex(facets, length + 3, -3, 0);
				}
				facets.setPosition(0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
				// Reuse the allocation when the lines fit. A full upload reallocates, and
				// uploadedCount then records the new capacity, which never shrinks.
				if (linesCount <= uploadedCount) {
					facets.uploadSub(0);
				} else {
					facets.upload();
					uploadedCount = linesCount;
				}
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				facets.setLimit(0);
				dirty = true;
				r.checkGlErrorAt("l.d#3upload", vertexBuffer);
			}
		}

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		r.checkGlError("l.d#3");

		GLES20.glEnableVertexAttribArray(positionLocation);
		r.checkGlErrorAt("l.d#4", positionLocation);

		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
		r.checkGlError("l.d#5");
		// 12 vertices per line, matching the buffer filled above.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, linesCount * 3 * 4);
		r.checkGlErrorAt("l.d#6", linesCount);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glDisableVertexAttribArray(positionLocation);
	}
}
