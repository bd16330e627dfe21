package com.bosch.mtprotocol;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): one frame on the wire, a request or a response.
 */
public interface Packet {
}
