package com.bosch.mtprotocol.general.message.info;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the device information message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class InfoMessage implements Envelope {
}
