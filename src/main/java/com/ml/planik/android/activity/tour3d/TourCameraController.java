package com.ml.planik.android.activity.tour3d;

import android.opengl.GLSurfaceView;

import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.view.render.SceneRenderer;

import java.util.Arrays;

/**
 * Mediates between touch events and the {@link TourCamera}.
 */
final class TourCameraController {
	/**
	 * True only while the GL view renders continuously; read and written under this object's lock.
	 */
	private boolean continuous = false;
	private final GLSurfaceView glView;

	/** how friction reduces the velocity */
	private final static float AIR_FRICTION = 6;

	/** current velocity of each motion dimension */
	private final float[] velocity = new float[5];

	/** last timestamp of each motion direction */
	private final long[] lastUpdateTimes = new long[5];

	/** unsmoothed input values */
	private final float[] input = new float[5];

	/** smoothed input values */
	private final float[] smoothed = new float[5];
	private final MarkingEditor scene;

	/** output camera */
	final TourCamera callback;
	private SceneRenderer view;

	/**
	 * Applies smoothing to input and records the resulting, limited velocity.
	 */
	private float integrate(float d, float smoothing, int index, float maxVelocityRatio, long time) {
		input[index] += d;
		// Exponential smoothing: smoothed moves a fraction of the way toward the accumulated
		// input, e.g. input 10, smoothed 0, smoothing 0.4 gives d = 4.
		d = (input[index] - smoothed[index]) * smoothing;
		smoothed[index] += d;
		// Units per second from the smoothed step; the first sample after idle has no previous
		// time and gets 0. E.g. d = 4 after 20 ms gives 200.
		velocity[index] = (lastUpdateTimes[index] > 0) ? (d / (time - lastUpdateTimes[index]) * 1000) : 0;
		// The limit has the sign of d, so velocity is capped at maxVelocityRatio times this step;
		// with ratio 100 and d = 4 the cap is 400.
		float maxDelta = maxVelocityRatio * d;
		if (velocity[index] > 0 && velocity[index] > maxDelta) {
			velocity[index] = maxDelta;
		} else if (velocity[index] < 0 && velocity[index] < maxDelta) {
			velocity[index] = maxDelta;
		}
		lastUpdateTimes[index] = time;
		return d;
	}

	/**
	 * Applies friction to a velocity to produce a new position.
	 */
	private float decay(int index, long now) {
		if (lastUpdateTimes[index] == 0) {
			return 0;
		}
		float dt = (now - lastUpdateTimes[index]) / 1000f;
		// Friction proportional to speed: at 6 per second, a 16 ms frame removes about 9.6 % of
		// the velocity.
		velocity[index] -= (AIR_FRICTION * velocity[index]) * dt;
		// Once the velocity is negligible the component goes idle, and later calls return 0 until
		// new input arrives.
		lastUpdateTimes[index] = isNearZero(velocity[index]) ? 0 : now;
		return velocity[index] * dt;
	}

	private static boolean isNearZero(final float value) {
		return Math.abs(value) < 0.02;
	}

	/**
	 * Stops continuous rendering and resets the motion timestamps.
	 */
	synchronized void stopRendering() {
		if (continuous) {
			continuous = false;
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			Arrays.fill(lastUpdateTimes, 0);
		}
	}

	TourCameraController(final TourCamera callback, final GLSurfaceView glView, final MarkingEditor scene) {
		this.callback = callback;
		this.glView = glView;
		this.scene = scene;
	}

	/**
	 * Called when the user zooms.
	 */
	synchronized void zoom(float ratio) {
		// Keeps 1 + ratio / 10 at 0.05 or more, so the logarithm stays finite.
		if (ratio < -9.5f) {
			ratio = -9.5f;
		}
		// E.g. ratio 10 gives 25 * ln 2, about 17.3; negative ratios give negative deltas.
		float delta = 25f * (float) Math.log(1 + ratio / 10f);
		// Motion is damped to 40 % while the camera position lies inside the view's bounds.
		float f = view.containsPoint(callback.posX, callback.posY, callback.posZ) ? 0.4f : 1f;
		velocity[2] += f * delta;
		lastUpdateTimes[2] = System.currentTimeMillis();
		if (!continuous) {
			updateRenderMode();
			glView.requestRender();
		}
	}

	/**
	 * Called when the user drags.
	 */
	synchronized void onDrag(float dx, float dy, float x, float y) {
		if (scene.dragTo(x, y)) {
			return;
		}

		stopRendering();
		// A drag cancels any remaining movement and zoom inertia; only the rotation components
		// keep being integrated.
		velocity[0] = velocity[1] = velocity[2] = 0;

		long time = System.currentTimeMillis();
		dx = integrate(dx, 0.4f, 3, 100, time);
		dy = integrate(dy, 0.4f, 4, 100, time);

		callback.rotate(dx, dy);
		glView.requestRender();
	}

	public void setView(final SceneRenderer view) {
		this.view = view;
	}

	/**
	 * Called during each renderer frame, to update the matrices based on inertia.
	 */
	synchronized void applyMotion(float[] pMatrix) {
		// decide whether to stop rendering (does not stop when dragging)
		boolean stop = true;
		// Any component with a live timestamp keeps continuous rendering on.
		for (int i = velocity.length - 1; i >= 0; --i) {
			if (lastUpdateTimes[i] > 0) {
				stop = false;
				break;
			}
		}
		if (stop) {
			stopRendering();
		}

		// apply motion on all components
		if (continuous) {
			long now = System.currentTimeMillis();
			// components 3 and 4 rotate the camera, components 0 to 2 move it
			callback.rotate(
					decay(3, now),
					decay(4, now));
			callback.move(
					decay(0, now),
					decay(1, now),
					decay(2, now),
					0);
		}
		callback.toLookAtMatrix(pMatrix);
	}

	/**
	 * Called by the renderer to decide the rendering mode.
	 */
	synchronized void updateRenderMode() {
		if (scene.finishDrag()) {
			return;
		}
		long now = System.currentTimeMillis();
		// if movement at any component was recently registered
		for (int i = velocity.length - 1; i >= 0; --i) {
			// Only motion seen in the last 200 ms with non-negligible velocity switches to
			// continuous rendering.
			if (now - lastUpdateTimes[i] < 200 && !isNearZero(velocity[i])) {
				continuous = true;
				glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				return;
			}
		}
		// no movement detected
		continuous = false;
		// Cleared timestamps make the next integrate treat its sample as the first, so stale gaps
		// never produce velocity.
		Arrays.fill(lastUpdateTimes, 0);
	}

	/**
	 * Apply forces when the user performs a fling gesture (drag then release)
	 */
	synchronized void onFling(float vx, float vy, float zoom, float headingVelocity) {
		stopRendering();

		final float maxZoom = 1.5f;
		if (zoom > maxZoom) {
			zoom = maxZoom;
		}
		final float minZoom = 0.5f;
		if (zoom < minZoom) {
			zoom = minZoom;
		}

		// scale zoom velocity
		zoom = (float) Math.log(zoom) * 4f;

		float f = view.containsPoint(callback.posX, callback.posY, callback.posZ) ? 0.4f : 1f;

		long now = System.currentTimeMillis();
		vx = integrate(vx * f, 0.4f, 0, 100, now);
		vy = integrate(vy * f, 0.4f, 1, 100, now);
		float vz = integrate(zoom * f, 0.4f, 2, 100, now);
		headingVelocity = integrate(headingVelocity * 2, 0.2f, 3, 20, now);
		// The vertical rotation axis gets no inertia from a fling.
		lastUpdateTimes[4] = 0; // no inertia on the vertical rotation axis

		callback.move(vx,  vy,  vz,  headingVelocity);
		glView.requestRender();
	}

	/**
	 * Resets the state.
	 */
	synchronized void reset() {
		Arrays.fill(input, 0);
		Arrays.fill(smoothed, 0);
	}

	void requestRedraw() {
		this.glView.requestRender();
	}
}
