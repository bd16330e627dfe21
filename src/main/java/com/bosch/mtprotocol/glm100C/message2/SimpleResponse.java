package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.field.StatusField;
import com.bosch.mtprotocol.Envelope;

/**
 * Simple response message.
 * 
 */
public class SimpleResponse implements Envelope {

	private StatusField frame;

	/**
	 * Status, mode and error all start at zero, and callers adjust them through getFrame.
	 */
	public SimpleResponse() {
		frame = new StatusField();
		frame.status.setValue(0);
		frame.mode.setValue(0);
		frame.error.setValue(0);
	}

	public StatusField getFrame() {
		return frame;
	}
}
