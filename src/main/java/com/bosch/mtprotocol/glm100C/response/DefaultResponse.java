/*
 * Protocol.Codec declaring no fields or behaviour beyond an empty constructor.
 */
package com.bosch.mtprotocol.glm100C.response;

import com.bosch.mtprotocol.Protocol;

public class DefaultResponse implements Protocol.Codec {


    public DefaultResponse() {
    }


}
