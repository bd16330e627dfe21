/*
 * Holds one byte, fixed at construction, which frame factories use as a tag.
 */
package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.Envelope;

/**
 * One byte message.
 * 
 */
public class SimpleMessage implements Envelope {
	private byte value;

	public SimpleMessage(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
