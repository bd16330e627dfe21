/*
 * Shows the 3D tour in an OpenGL ES 2 surface that redraws only on request, and turns touch, mouse
 * and scroll input into camera moves through TourCameraController. setUp must run before any input
 * or lifecycle call, because it creates the controller and renderer those calls use. setUp
 * restores the camera from a saved Bundle first, then from an Intent "camera" array, and otherwise
 * from the first level. saveState and saveToIntent write the same pose and visible-level values
 * that setUp reads back. On each touch event the pinch rotation is updated first and taps are
 * checked, then the centroid shift drives a two-finger or secondary-button move or a one-finger
 * drag, with lastCenter keeping the previous event's centroid.
 */
package com.ml.planik.android.activity.tour3d;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.marking.MarkingEditor;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.render.SceneRenderer;

/**
 * 3d views surface view.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Finger distance in pixels at which two-finger rotation reaches full strength.
     */
    private final int rotationThreshold;
    private TourCameraController controller;
    private GestureDetector gestureDetector;
    private TourRenderer renderer;
    /**
     * After a zoom or a multi-pointer move, this many later one-pointer move events are ignored
     * before dragging resumes, so lifting one finger does not at once start a drag.
     */
    private int skipFrames;
    /**
     * Float.MAX_VALUE marks that no earlier two-finger angle is known.
     */
    private float lastPinchAngle = Float.MAX_VALUE;
    private float pinchScale;
    /**
     * Holds the pointer centroid x and y, plus the average spread of the pointers around it.
     */
    protected final float[] lastCenter = new float[3];
    protected final float[] center = new float[3];

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        rotationThreshold = context.getResources().getDimensionPixelSize(R.dimen.rotation_threshold);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                // A tap counts as handled only when the renderer picks something under it.
                return renderer.pick(e.getX(), e.getY()) != null;
            }
        });
    }

    private void zoom(final float speed) {
        controller.zoom(speed);
        skipFrames = 5;
    }

    private void moveCamera(float dragX, float dragY, float dragScale) {
        final float speed = 10f;
        // Converts to fractions of the view size times 10, so a drag across the full width gives
        // 10.
        dragX = dragX / getWidth() * speed;
        dragY = dragY / getHeight() * speed;
        controller.onFling(dragX, dragY, dragScale, pinchScale);
        skipFrames = 5;
    }

    private static void computeCentroid(MotionEvent event, float[] output) {
        output[0] = output[1] = output[2] = 0;
        int pointers = event.getPointerCount();
        if (pointers == 0) {
            return;
        }
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so it is left out and
        // the centroid matches the pointers that remain.
        int ignorePointer = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int pointersUsed = pointers - (ignorePointer >= 0 ? 1 : 0);
        for (int i = 0; i < pointers; i++) {
            if (i == ignorePointer) {
                continue;
            }
            output[0] += event.getX(i);
            output[1] += event.getY(i);
        }
        output[0] /= pointersUsed;
        output[1] /= pointersUsed;
        float deviationX = 0;
        float deviationY = 0;
        for (int i = 0; i < pointers; i++) {
            if (i == ignorePointer) {
                continue;
            }
            deviationX += Math.abs(event.getX(i) - output[0]);
            deviationY += Math.abs(event.getY(i) - output[1]);
        }
        deviationX /= pointersUsed;
        deviationY /= pointersUsed;
        // Example: two fingers at x 100 and 300 on the same y give centroid 200, deviationX 100
        // and deviationY 0, so the spread is 100.
        output[2] = (float) Math.sqrt(deviationX * deviationX + deviationY * deviationY);
    }

    private boolean isSecondaryButtonDown(MotionEvent event) {
        // getButtonState needs API level 14, so older devices never report the secondary button.
        return Build.VERSION.SDK_INT >= 14 && event.getButtonState() == MotionEvent.BUTTON_SECONDARY;
    }

    private void updatePinchAngle(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE &&
                event.getPointerCount() == 2) {
            float dy = event.getY(0) - event.getY(1);
            float dx = event.getX(0) - event.getX(1);
            // Distance between the two fingers as a fraction of rotationThreshold.
            double length = Math.sqrt(dx * dx + dy * dy) / rotationThreshold;
            // Rotation fades in between 50% and 100% of the threshold distance
            length = (length - 0.5) * 2;
            if (length < 0) {
                length = 0;
            }
            if (length > 1) {
                length = 1;
            }
            // pinchScale is the fade factor times the change in angle since the last move; it is 0
            // on the first two-finger move. Example: fingers 0.75 of the threshold apart give
            // length (0.75 - 0.5) * 2 = 0.5, so half of the angle change is used.
            float angle = (float) Math.atan2(dy, dx);
            pinchScale = (float) length * (lastPinchAngle < Float.MAX_VALUE ? (float) GeometryUtils.angleDifference(angle, lastPinchAngle) : 0);
            lastPinchAngle = angle;
        } else {
            // Any event that is not a two-pointer move clears the rotation and forgets the earlier
            // angle.
            pinchScale = 0;
            lastPinchAngle = Float.MAX_VALUE;
        }
    }

    /**
     * Initialize model specific parts.
     */
    SceneRenderer setUp(Model plan, Intent in, Bundle bIn, SceneRenderer.RenderListener listener, TourRenderer.TourRenderCallback onModelChange, MarkingEditor notations) {
        // Saved Bundle state takes priority over the Intent.
        boolean stored = bIn != null && bIn.getBoolean("stored", false);
        TourCamera camera;
        if (stored) {
            float x = bIn.getFloat("x");
            float y = bIn.getFloat("y");
            float z = bIn.getFloat("z");
            float pitch = bIn.getFloat("pitch");
            float yaw = bIn.getFloat("yaw");
            camera = new TourCamera(x, y, z, pitch, yaw);
        } else {
            float[] pos = null;
            if (in != null) {
                // pos stays null when there is no Intent or it has no "camera" extra.
                pos = in.getFloatArrayExtra("camera");
            }
            Level firstLevel = plan.getLevels().get(0);
            camera = new TourCamera(pos, firstLevel);
        }
        controller = new TourCameraController(camera, this, notations);
        String visibleLevelString = null;
        if (stored) {
            visibleLevelString = bIn.getString("visible");
        } else if (in != null) {
            visibleLevelString = in.getStringExtra("visible");
        }
        renderer = new TourRenderer(plan, controller, listener, onModelChange, notations, visibleLevelString);
        setRenderer(renderer);
        // Frames are drawn only after requestRender or a change the renderer asks for.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        return renderer.getView();
    }

    /**
     * Invalidates the renderer.
     */
    void resume() {
        renderer.invalidate();
    }

    /**
     * Store camera and model level data into intent.
     */
    void saveToIntent(Intent out) {
        // The order posX, posY, posZ, pitch, yaw must match how the "camera" array is read back in
        // setUp.
        out.putExtra("camera", new float[]{controller.callback.posX, controller.callback.posY, controller.callback.posZ,
                controller.callback.pitch, controller.callback.yaw});
        out.putExtra("visible", renderer.getView().visibleSectionIds());
    }

    /**
     * Save camera and model level data
     */
    void saveState(Bundle b) {
        b.putFloat("x", controller.callback.posX);
        b.putFloat("y", controller.callback.posY);
        b.putFloat("z", controller.callback.posZ);
        b.putFloat("pitch", controller.callback.pitch);
        b.putFloat("yaw", controller.callback.yaw);
        b.putString("visible", renderer.getView().visibleSectionIds());
        // Marks the Bundle so setUp restores from it instead of from the Intent.
        b.putBoolean("stored", true);
    }

    /**
     * Apply camera pose from the given level; re-renders if it changed.
     */
    boolean applyPose(Level firstLevel) {
        boolean update = controller.callback.initFromModel(firstLevel);
        if (update) {
            requestRender();
        }
        return update;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class sources, such as a mouse, get handled; the vertical scroll amount
        // becomes the zoom speed.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    zoom(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                    return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        renderer.stopCameraMotion();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        updatePinchAngle(e);
        gestureDetector.onTouchEvent(e);
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                computeCentroid(e, center);
                if (e.getPointerCount() > 1 || isSecondaryButtonDown(e)) {
                    // The scale is the ratio of pointer spreads, e.g. 100 to 150 gives 1.5; when
                    // the last spread was 0 (one pointer before), 1 is used to avoid dividing by
                    // zero.
                    moveCamera(center[0] - lastCenter[0], center[1] - lastCenter[1], lastCenter[2] == 0 ? 1 : center[2] / lastCenter[2]);
                } else if (skipFrames > 0) {
                    skipFrames--;
                } else {
                    float size = Math.max(getWidth(), getHeight());
                    // Deltas are divided by the larger view side, e.g. a 540 px move on a 1080 px
                    // view gives 0.5.
                    controller.onDrag((center[0] - lastCenter[0]) / size, (center[1] - lastCenter[1]) / size, center[0], center[1]);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With two pointers, this event means going from two fingers down to one.
                if (e.getPointerCount() == 2) {
                    controller.reset();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (e.getPointerCount() < 2) {
                    controller.updateRenderMode();
                }
                break;
        }
        // Updated after every event, including pointer-up events, so the next move measures its
        // delta from the current pointers.
        computeCentroid(e, lastCenter);
        return true;
    }
}
