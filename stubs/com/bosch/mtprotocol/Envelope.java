package com.bosch.mtprotocol;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): one message, carried in a frame.
 */
public interface Envelope {
}
