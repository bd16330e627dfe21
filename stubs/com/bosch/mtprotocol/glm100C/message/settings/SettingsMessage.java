package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the device settings message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class SettingsMessage implements Envelope {
}
