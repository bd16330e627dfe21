package com.bosch.mtprotocol.device.message.data;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the data request message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class DataOutputMessage implements Envelope {
}
