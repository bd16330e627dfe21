package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.FrameFactory;
import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.glm100C.frame.ResponseFrame;

/**
 * Frame factory for simple responses.
 * 
 */
public class SimpleResponseFactoryImpl implements FrameFactory {

	@Override
	public Packet createFrame(Envelope message) {
		// Only SimpleResponse is accepted, and null fails this check too.
		if (!(message instanceof SimpleResponse)) {
			throw new IllegalArgumentException("Can't create MtFrame from "
					+ message);
		}
		SimpleResponse simpleMessage = (SimpleResponse) message;
		ResponseFrame frame = new ResponseFrame(0);
		frame.setLengthWidth(0);
		// The frame gets the response's own status field after its length width is set to zero.
		frame.setInfo(simpleMessage.getStatus());
		return frame;
	}
}
