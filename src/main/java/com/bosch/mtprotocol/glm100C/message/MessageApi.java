package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.Envelope;

/**
 * Marker type for messages of this protocol; adds nothing to Envelope.
 */
public interface MessageApi extends Envelope {
}
