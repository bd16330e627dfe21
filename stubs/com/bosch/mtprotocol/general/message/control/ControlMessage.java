package com.bosch.mtprotocol.general.message.control;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the control message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class ControlMessage implements Envelope {
}
