package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the sync message a device sends, as reply or after a measurement: its mode, whether the
 * laser is on, and the last result in metres.
 */
public class SyncInputMessage implements Envelope {
    private final int mode;
    private final int laserOn;
    private final float result;

    public SyncInputMessage(int mode, int laserOn, float result) {
        this.mode = mode;
        this.laserOn = laserOn;
        this.result = result;
    }

    public int getMode() {
        return mode;
    }

    public int getLaserOn() {
        return laserOn;
    }

    public float getResult() {
        return result;
    }
}
