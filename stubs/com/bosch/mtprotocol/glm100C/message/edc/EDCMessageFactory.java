package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.MessageFactory;
import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.glm100C.frame.FrameBase;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): reads a {@link EDCInputMessage} from a frame's payload: mode byte, laser byte, then the
 * result as a little-endian float.
 */
public class EDCMessageFactory implements MessageFactory {
    @Override
    public Envelope createMessage(Packet packet) {
        if (!(packet instanceof FrameBase) || ((FrameBase) packet).getData().length < 6) {
            throw new IllegalArgumentException("Can't create EDCInputMessage from " + packet);
        }
        FrameBase frame = (FrameBase) packet;
        frame.rewind();
        int mode = frame.get();
        int laserOn = frame.get();
        return new EDCInputMessage(mode, laserOn, frame.readFloat());
    }
}
