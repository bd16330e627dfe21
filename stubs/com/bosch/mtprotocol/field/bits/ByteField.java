package com.bosch.mtprotocol.field.bits;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): one byte of a multi-byte field.
 */
public class ByteField {
    private byte value;

    public byte getByte() {
        return value;
    }

    public void setByte(byte value) {
        this.value = value;
    }
}
