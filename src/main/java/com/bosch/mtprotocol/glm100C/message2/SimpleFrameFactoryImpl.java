/*
 * Turns a SimpleMessage into a request frame that carries the message's byte as its tag.
 */
package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.FrameFactory;
import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.glm100C.frame.RequestFrame;

/**
 * Frame factory for simple messages.
 * 
 */
public class SimpleFrameFactoryImpl implements FrameFactory {

	@Override
	public Packet createFrame(Envelope message) {
		// instanceof is false for null, so a null message is rejected here too.
		if (!(message instanceof SimpleMessage)) {
			throw new IllegalArgumentException("Can't create MtFrame from "
					+ message);
		}
		SimpleMessage simpleMessage = (SimpleMessage) message;
		RequestFrame frame = new RequestFrame(0);
		// The size is the same fixed value for every simple message, whatever its byte.
		frame.setSize(192);
		frame.setTag(simpleMessage.getValue());
		return frame;
	}
}
