/*
 * Rebuilds a SimpleMessage from a received frame using only the frame's tag, the reverse of
 * SimpleFrameFactoryImpl.
 */
package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.MessageFactory;
import com.bosch.mtprotocol.glm100C.frame.FrameBase;

/**
 * Builds simple messages.
 * 
 */
public class SimpleMessageFactory implements MessageFactory {

	@Override
	public Envelope createMessage(Packet message) {
		// Rejects null and any packet that is not a FrameBase; all other frame fields are ignored.
		if (!(message instanceof FrameBase)) {
			throw new IllegalArgumentException(
					"Can't create SimpleMessage from " + message);
		}
		FrameBase frame = (FrameBase) message;
		return new SimpleMessage(frame.getTag());
	}

}
