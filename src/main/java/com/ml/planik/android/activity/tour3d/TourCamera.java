package com.ml.planik.android.activity.tour3d;

import android.opengl.Matrix;

import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.BoundingBox;

/**
 * Camera for the 3D tour.
 *
 */
final class TourCamera {
    /**
     * Largest allowed absolute pitch [radians].
     */
    private static final float VIEW_DIRECTION_BOUNDARY = 1.4137167F;

    /**
     * X-position of the camera [m].
     */
    float posX;
    /**
     * Y-position of the camera [m].
     */
    float posY;
    /**
     * Z-position of the camera [m].
     */
    float posZ;
    /**
     * Pitch angle [radians].
     */
    float pitch;
    /**
     * Yaw angle [radians].
     */
    float yaw;
    /**
     * Basis vectors are filled only by updateBasis; they stay zero until toLookAtMatrix or a
     * successful initFromModel runs, so an earlier move does not shift the position.
     */
    private float[] right = new float[3];
    private float[] up = new float[3];
    float[] forward = new float[3];

    TourCamera(float posX, float posY, float posZ, float pitch, float yaw) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    /**
     * state holds at least five floats in the order x, y, z, pitch, yaw. If initFromModel finds no
     * bounds, the camera stays at the origin with zero angles.
     */
    TourCamera(float[] state, Level initialLevel) {
        if (state != null) {
            posX = state[0];
            posY = state[1];
            posZ = state[2];
            pitch = state[3];
            yaw = state[4];
        } else {
            initFromModel(initialLevel);
        }
    }

    /**
     * Updates the basis.
     */
    private void updateBasis() {
        // sines and cosines of the current angles
        float sinpitch = (float) Math.sin(pitch);
        float cospitch = (float) Math.cos(pitch);
        float sinyaw = (float) Math.sin(yaw);
        float cosyaw = (float) Math.cos(yaw);
        computeBasis(right, 1, 0, 0, sinpitch, cospitch, sinyaw, cosyaw);
        computeBasis(up, 0, 1, 0, sinpitch, cospitch, sinyaw, cosyaw);
        computeBasis(forward, 0, 0, 1, sinpitch, cospitch, sinyaw, cosyaw);
    }

    /**
     * Rotates the unit vector (x, y, z) by pitch about X, then by yaw about Y. For forward with
     * yaw = PI and pitch = PI/5 this gives (0, -0.59, -0.81): looking down toward negative Z.
     */
    private static void computeBasis(float[] out, float x, float y, float z, float sinx, float cosx, float siny, float cosy) {
        out[0] = (float) ((double) siny * (y * sinx + z * cosx) + x * cosy);
        out[1] = y * cosx - z * sinx;
        out[2] = (float) ((double) cosy * (y * sinx + z * cosx) - x * siny);
    }

    /**
     * Rotate the view
     *
     * @param deltaYaw   yaw difference in multiples of pi radians
     * @param deltaPitch pitch difference in multiples of pi radians
     */
    void rotate(float deltaYaw, float deltaPitch) {
        // deltaYaw 0.5 turns by PI/2. Yaw is never wrapped; pitch is clamped to 0.45 PI, about 81
        // degrees, each way.
        this.yaw += deltaYaw * Math.PI;
        this.pitch -= deltaPitch * Math.PI;

        if (pitch > VIEW_DIRECTION_BOUNDARY) {
            pitch = VIEW_DIRECTION_BOUNDARY;
        }
        if (pitch < -VIEW_DIRECTION_BOUNDARY) {
            pitch = -VIEW_DIRECTION_BOUNDARY;
        }
    }

    /**
     * Move the view
     *
     * @param deltaRight   [m] positive is to the right of the direction the view is looking
     * @param deltaUp      [m] positive is up
     * @param deltaForward [m] positive is the direction the view is looking
     * @param deltaYaw     [radians]
     */
    void move(float deltaRight, float deltaUp, float deltaForward, float deltaYaw) {
        posX += deltaRight * this.right[0] + deltaUp * this.up[0] + deltaForward * this.forward[0];
        posY += deltaRight * this.right[1] + deltaUp * this.up[1] + deltaForward * this.forward[1];
        posZ += deltaRight * this.right[2] + deltaUp * this.up[2] + deltaForward * this.forward[2];
        // Unlike rotate, deltaYaw here is already in radians.
        this.yaw += deltaYaw;

        // do not allow the view to go below the minimum height of 10cm
        if (posY < 0.1) {
            posY = 0.1f;
        }
    }

    void toLookAtMatrix(float[] result) {
        updateBasis();
        // The up vector is fixed to world Y, which stays usable only because pitch never reaches
        // 90 degrees.
        Matrix.setLookAtM(result, 0,
                posX,
                posY,
                posZ,

                posX + forward[0],
                posY + forward[1],
                posZ + forward[2],

                0.0f, 1.0f, 0.0f);
    }

    /**
     * Initializes the camera based on the given level.
     *
     * @param initialLevel the level which to show first
     * @return {@code true} if initialized, {@code false} otherwise
     */
    boolean initFromModel(Level initialLevel) {
        BoundingBox roomBounds = initialLevel.getRoomViews();
        if (roomBounds == null) {
            roomBounds = initialLevel.computeBounds(false, false, false, Model.Unit.CM);
        }
        if (roomBounds.isEmpty()) {
            return false;
        }

        // Bounds and level sizes are in cm; 0.01 converts them to metres. For elevation 0 and
        // height 250, posY is (0 + 250 + 500) * 0.01 = 7.5 m.
        posX = (float) roomBounds.getCenterX() * 0.01f;
        posY = (float) (initialLevel.getElevation()
                + initialLevel.getHeight()
                + 500.0) * 0.01f;
        // Places the camera 5 m beyond the far edge of the room bounds. A center of 300 and a
        // bounds height of 400 give (300 + 200 + 500) * 0.01 = 10 m.
        posZ = (float) (roomBounds.getCenterY()
                + roomBounds.getHeight() / 2.0
                + 500.0) * 0.01f;
        // With yaw PI and pitch PI/5 (36 degrees) the camera looks back toward the rooms from
        // above.
        yaw = (float) Math.PI;
        pitch = 0.62831855f;

        updateBasis();

        return true;
    }
}
