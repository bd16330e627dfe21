package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.glm100C.message.edc.EDCFrameFactory;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): puts a {@link SyncOutputMessage} into a
 * request frame: command 85, payload mode and laser byte, as the EDC request's.
 */
public class SyncFrameFactory extends EDCFrameFactory {
    public static final byte COMMAND = 85;

    public SyncFrameFactory() {
        super(COMMAND);
    }
}
