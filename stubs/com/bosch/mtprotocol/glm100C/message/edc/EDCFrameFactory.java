package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.FrameFactory;
import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.glm100C.frame.RequestFrame;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): puts a {@link EDCOutputMessage} into a request frame: command 86, payload mode and
 * laser byte.
 */
public class EDCFrameFactory implements FrameFactory {
    public static final byte COMMAND = 86;

    private final byte command;

    public EDCFrameFactory() {
        this(COMMAND);
    }

    /** For the sync request, which has the same payload under its own command. */
    protected EDCFrameFactory(byte command) {
        this.command = command;
    }

    @Override
    public Packet createFrame(Envelope message) {
        if (!(message instanceof EDCOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }
        EDCOutputMessage m = (EDCOutputMessage) message;
        RequestFrame frame = new RequestFrame(2);
        // request, one-byte length both ways
        frame.setSize(192);
        frame.setTag(command);
        frame.put((byte) m.getMode());
        frame.put((byte) m.getLaserOn());
        return frame;
    }
}
