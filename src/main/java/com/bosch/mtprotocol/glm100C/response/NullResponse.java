package com.bosch.mtprotocol.glm100C.response;

import com.bosch.mtprotocol.Protocol;

/**
 * Representing empty response
 */
public class  NullResponse implements Protocol.Codec {
}
