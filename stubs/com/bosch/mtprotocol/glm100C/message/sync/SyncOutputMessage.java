package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the sync request that starts a session: the measuring mode (1 takes single
 * measurements) and whether the laser stays on.
 */
public class SyncOutputMessage implements Envelope {
    private int mode;
    private int laserOn;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getLaserOn() {
        return laserOn;
    }
}
