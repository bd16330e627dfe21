package com.bosch.mtprotocol.service.message.command;

import com.bosch.mtprotocol.Envelope;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the service command message. The app only registers it; it sends and reads none, so it has no fields.
 */
public class CommandMessage implements Envelope {
}
