/*
 * Draws the 3D tour with OpenGL ES 2. Each frame derives near and far clip planes from the camera,
 * builds a perspective matrix and lets TourCameraController write the inertial camera into the
 * view matrix. It then hands the combined matrix to SceneRenderer. As Platform.Renderer it also
 * serves SceneRenderer and MarkingEditor: it compiles shaders, registers pickables, draws overlay
 * lines and maps screen points to world points. Picking unprojects a screen point at depths 0 and
 * 1 and asks the scene which mesh that segment hits. invalidate arms a one-shot pixel capture
 * taken on the next frame the scene reports visible.
 */
package com.ml.planik.android.activity.tour3d;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;

import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.render.LineRenderer;
import com.ml.planik.view.render.SceneBuilder;
import com.ml.planik.view.render.SceneRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps a {@link SceneRenderer} with 3D projection code.
 */
public class TourRenderer implements GLSurfaceView.Renderer, Platform.Renderer {
	interface TourRenderCallback {
		boolean shouldPick(SceneBuilder.Mesh mesh);

		void onBitmap(final Bitmap bitmap);

		void onCaptureFailed();
	}

	/** the component doing the actual rendering work */
	private final SceneRenderer view;
	private final TourCameraController cameraController;
	private final TourRenderCallback callback;
	private final float[] mvpMatrix = new float[16];
	private float aspect;
	private int width;
	private int height;
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] clipRange = new float[2];
	/**
	 * Set by invalidate and cleared after one capture attempt in onDrawFrame.
	 */
	private boolean captureRequested;

	/**
	 * Draws the outline path as lines onto a LineRenderer; a Float.MAX_VALUE entry closes the current polygon.
	 */
	private static void emitTriangles(final LineRenderer lr, float[] path) {
		// Index in path of the first coordinate of the current polygon, used to skip its first
		// point and to close it.
		int c = 0;
		for (int i = 0; i < path.length;) {
			float x = path[i++];
			// A single Float.MAX_VALUE entry, not a triple, ends a polygon; the next triple starts
			// a new one.
			if (x == Float.MAX_VALUE) {
				// connect the first point of the polygon with its last one
				lr.addLine(path[c], path[c + 1], path[c + 2], path[i - 4], path[i - 3], path[i - 2]);
				c = i;
				continue;
			}

			// The first point of a polygon has no predecessor, so only later points draw a line
			// back to the previous triple; for p0, p1, p2 then the marker, the lines are p1-p0,
			// p2-p1 and the closing p0-p2.
			if (i - c >= 3) {
				float y = path[i++];
				float z = path[i++];
				lr.addLine(x, y, z, path[i - 6], path[i - 5], path[i - 4]);
			} else {
				i += 2;
			}
		}
	}

	/**
	 * Creates a perspective projection matrix
	 */
	private static void perspective(float[] result, final float fovy, final float aspect, final float near, final float far) {
		// Fills a column-major OpenGL projection matrix; for fovy 80 the focal factor s is
		// 1/tan(40 degrees), about 1.19, and x is further divided by aspect.
		final double fov = fovy;
		// half the field of view, converted from degrees to radians
		final float s = 1f / (float) Math.tan(fov * 0.008726646259971648);
		// Negative whenever near is less than far, which gives the depth terms in slots 10 and 14
		// their sign.
		final float f = 1f / (near - far);
		result[0] = s / aspect;
		result[1] = 0;
		result[2] = 0;
		result[3] = 0;

		result[4] = 0;
		result[5] = s;
		result[6] = 0;
		result[7] = 0;

		result[8] = 0;
		result[9] = 0;
		result[10] = (far + near) * f;
		result[11] = -1;

		result[12] = 0;
		result[13] = 0;
		result[14] = 2 * far * near * f;
		result[15] = 0;
	}

	TourRenderer(final Model model, final TourCameraController cameraController, final SceneRenderer.RenderListener listener,
			final TourRenderCallback callback, final MarkingEditor scene, final String projectId) {
		this.cameraController = cameraController;
		// The SceneRenderer is given this object as its platform renderer, and the controller and
		// scene are then pointed back at it, so all three share one view.
		this.view = new SceneRenderer(model, listener, this, scene, projectId);
		this.callback = callback;
		cameraController.setView(view);
		scene.setView(this);
	}

	@Override
	public int findIndex(final int type, final String code) {
		// Compiles a shader of the given type and returns its GL handle; the compile status is not
		// read here.
		final int i = GLES20.glCreateShader(type);
		GLES20.glShaderSource(i, code);
		GLES20.glCompileShader(i);
		return i;
	}

	/**
	 * Selects whatever was under the mouse, also draws the selection.
	 */
	SceneBuilder.Mesh pick(float px, float py) {
		// Depth 0 lies on the near plane and depth 1 on the far plane, so the two points span the
		// pick ray through the touch.
		final float[] p1 = mapPoint(px, py, 0);
		final float[] p2 = mapPoint(px, py, 1);

		final SceneBuilder.Mesh result = view.pick(p1, p2);
		// The old highlight is dropped even when nothing is hit; a new outline is drawn only when
		// the callback accepts the result and the outline has more than one entry.
		view.overlay.clear();
		if (callback.shouldPick(result)) {
			if (result != null && result.outline != null && result.outline.length > 1) {
				emitTriangles(view.overlay, result.outline);
			}
			clear();
		}
		return result;
	}

	@Override
	public void clear() {
		// Only requests a redraw; the buffers are cleared in onDrawFrame.
		cameraController.requestRedraw();
	}

	@Override
	public void drawItem(final Level level, final SceneBuilder.Mesh item) {
		view.addPickable(level, item);
	}

	@Override
	public void drawLayer(final SceneBuilder.Mesh mesh) {
		if (mesh.outline != null) {
			view.overlay.clear();
			emitTriangles(view.overlay, mesh.outline);
			clear();
		}
	}

	@Override
	public void transformPoints(final float[] start, final float end[]) {
		// The two points become one overlay line segment.
		view.overlay.addLine(start[0], start[1], start[2], end[0], end[1], end[2]);
	}

	/**
	 * Called from particular 2D coordinates, returns 3D coordinates.
	 */
	@Override
	public float[] mapPoint(final float px, final float py, final float pz) {
		final float[] result = new float[4];
		// GL window coordinates start at the bottom, so the touch y is flipped against the surface
		// height.
		GLU.gluUnProject(px, height - py, pz, viewMatrix, 0, projectionMatrix, 0, new int[]{0, 0, width, height}, 0, result, 0);
		// x, y and z are divided by the homogeneous w and scaled by 100; result[3] is left
		// unchanged.
		final double ratio = (100 / result[3]);
		result[0] *= ratio;
		result[1] *= ratio;
		result[2] *= ratio;
		return result;
	}

	SceneRenderer getView() {
		return view;
	}

	@Override
	public void drawItemOverlay(final Level level, final SceneBuilder.Mesh pickable) {
		view.removePickable(level, pickable);
	}

	/**
	 * Request the next renderer frame to generate a bitmap.
	 */
	void invalidate() {
		captureRequested = true;
		clear();
	}

	public void stopCameraMotion() {
		cameraController.stopRendering();
	}

	@Override
	public void flush() {
		view.overlay.clear();
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		float fov;
		// A wide surface gets a 40 degree vertical field of view; a tall one gets 80 degrees.
		if (aspect > 1) {
			// landscape
			fov = 40;
		} else {
			// portrait
			fov = 80;
		}

		// Fills clipRange with the near and far distances for the current camera position and
		// forward direction before the projection is built.
		view.computeBounds(clipRange, cameraController.callback.posX, cameraController.callback.posY, cameraController.callback.posZ,
				cameraController.callback.forward);
		perspective(projectionMatrix, fov, aspect, clipRange[0], clipRange[1]);

		// Redraw background color
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Set the camera position (View matrix)
		cameraController.applyMotion(viewMatrix);

		// Calculate the projection and view transformation
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

		// The capture waits for a frame the scene reports visible; until then the request stays
		// armed.
		final boolean visible = view.draw(mvpMatrix, viewMatrix);

		// create the bitmap
		if (captureRequested && visible) {
			try {
				final int pixelCount = width * height;
				// read and convert to ARGB
				final ByteBuffer bb = ByteBuffer.allocateDirect(pixelCount * 4);
				bb.order(ByteOrder.nativeOrder());
				GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);

				final int[] pixelsBuffer = new int[pixelCount];
				// On a little-endian device each int then reads as 0xAABBGGRR; swapping the low
				// and third bytes gives the 0xAARRGGBB layout ARGB_8888 expects.
				bb.asIntBuffer().get(pixelsBuffer);
				// swap the red and blue channels
				for (int i = 0; i < pixelCount; i++) {
					pixelsBuffer[i] = pixelsBuffer[i] & 0xFF00FF00 | (pixelsBuffer[i] & 0x000000FF) << 16 | (pixelsBuffer[i] & 0x00FF0000) >> 16;
				}

				final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// flip upside down
				bitmap.setPixels(pixelsBuffer, pixelCount - width, -width, 0, 0, width, height);
				callback.onBitmap(bitmap);
			} catch (final Throwable t) {
				callback.onCaptureFailed();
			}
			// Cleared after success or failure, so one request yields one attempt.
			captureRequested = false;
		}
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int w, final int h) {
		GLES20.glViewport(0, 0, w, h);
		width = w;
		height = h;
		// Width, height and aspect are stored for the projection in onDrawFrame and for the
		// unprojection in mapPoint.
		aspect = w / (float) h;
	}

	@Override
	public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
		GLES20.glClearColor(.75f, .92f, 1, 1);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// The scene is initialised here, after the clear colour and the culling and depth state
		// are set.
		view.init();
	}
}
