package com.bosch.mtprotocol;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): reads a message out of a received frame.
 */
public interface MessageFactory {
    Envelope createMessage(Packet frame);
}
