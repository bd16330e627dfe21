package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.field.StatusField;
import com.bosch.mtprotocol.Envelope;

/**
 * Simple response message.
 * 
 */
public class SimpleResponse implements Envelope {

	private StatusField status;

	/**
	 * Status, mode and error all start at zero, and callers adjust them through getStatus.
	 */
	public SimpleResponse() {
		status = new StatusField();
		status.status.setValue(0);
		status.mode.setValue(0);
		status.error.setValue(0);
	}

	public StatusField getStatus() {
		return status;
	}
}
