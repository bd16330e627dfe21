package com.bosch.mtprotocol;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): turns a message into the frame that carries it.
 */
public interface FrameFactory {
    Packet createFrame(Envelope message);
}
