package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.FrameFactory;
import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.glm100C.frame.RequestFrame;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): puts a {@link SyncOutputMessage} into a request frame: command 85, payload mode and
 * laser byte.
 */
public class SyncFrameFactory implements FrameFactory {
    public static final byte COMMAND = 85;

    @Override
    public Packet createFrame(Envelope message) {
        if (!(message instanceof SyncOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }
        SyncOutputMessage m = (SyncOutputMessage) message;
        RequestFrame frame = new RequestFrame(2);
        // request, one-byte length both ways
        frame.setSize(192);
        frame.setTag(COMMAND);
        frame.put((byte) m.getMode());
        frame.put((byte) m.getLaserOn());
        return frame;
    }
}
