package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the EDC (external device control) message a device sends, as reply or after a measurement: its mode, whether the
 * laser is on, and the last result in metres.
 */
public class EDCInputMessage implements Envelope {
    private final int mode;
    private final int laserOn;
    private final float result;

    public EDCInputMessage(int mode, int laserOn, float result) {
        this.mode = mode;
        this.laserOn = laserOn;
        this.result = result;
    }

    public int getMode() {
        return mode;
    }

    public float getResult() {
        return result;
    }
}
