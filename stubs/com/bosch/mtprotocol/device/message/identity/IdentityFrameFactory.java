package com.bosch.mtprotocol.device.message.identity;

import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.FrameFactory;
import com.bosch.mtprotocol.Packet;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the frame factory of {@link IdentityMessage}. The app sends no such message, and this stand-in does
 * not know its layout, so it refuses to make a frame.
 */
public class IdentityFrameFactory implements FrameFactory {
    @Override
    public Packet createFrame(Envelope message) {
        throw new IllegalArgumentException("Can't create MtFrame from " + message);
    }
}
