package com.bosch.mtprotocol.device.message.mode;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the measuring mode message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class ModeMessage implements Envelope {
}
