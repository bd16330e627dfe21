/*
 * Protocol.Codec that holds one Envelope given at construction and returns the same reference from
 * getPayload.
 */
package com.bosch.mtprotocol.glm100C.response;

import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.Protocol;

/**
 *
 * Representing Basic Response with payload
 */
public class PayloadResponse implements Protocol.Codec {

    private Envelope payload;


    public PayloadResponse(Envelope data) {
        payload = data;
    }


    public Envelope getPayload() {
        return payload;
    }
}
