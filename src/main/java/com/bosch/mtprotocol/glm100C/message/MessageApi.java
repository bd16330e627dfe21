package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.Message2;

/**
 * Marker type for messages of this protocol; adds nothing to Message2.
 */
public interface MessageApi extends Message2 {
}
