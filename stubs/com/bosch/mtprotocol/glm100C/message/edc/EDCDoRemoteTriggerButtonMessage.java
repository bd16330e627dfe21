package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the remote trigger button message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class EDCDoRemoteTriggerButtonMessage implements Envelope {
}
