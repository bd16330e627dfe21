package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the sync request that starts a session: the measuring mode (1 takes single
 * measurements) and whether the laser stays on; its payload is the EDC request's.
 */
public class SyncOutputMessage extends EDCOutputMessage {
}
