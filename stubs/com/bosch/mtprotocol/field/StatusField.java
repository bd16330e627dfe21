package com.bosch.mtprotocol.field;

import com.bosch.mtprotocol.field.bits.BitField;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the first byte of a response frame: mode (bits 7-6, 0 for a response), a reserved bit
 * (5, always 0), the device status (bits 4-3) and an error code (bits 2-0; 0 is none).
 */
public class StatusField {
    public final BitField mode = new BitField(6, 2);
    public final BitField reserved = new BitField(5, 1);
    public final BitField status = new BitField(3, 2);
    public final BitField error = new BitField(0, 3);

    public void setValue(byte value) {
        BitField.unpack(value, mode, reserved, status, error);
    }

    public byte toByte() {
        return (byte) BitField.pack(mode, reserved, status, error);
    }
}
