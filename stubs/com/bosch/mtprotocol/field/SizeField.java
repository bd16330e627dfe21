package com.bosch.mtprotocol.field;

import com.bosch.mtprotocol.field.bits.ByteField;
import com.bosch.mtprotocol.util.Bytes;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a frame's payload length, least significant byte first.
 */
public class SizeField {
    public final ByteField lsb = new ByteField();
    public final ByteField msb = new ByteField();

    public void setValue(int value) {
        lsb.setByte((byte) value);
        msb.setByte((byte) (value >> 8));
    }

    public int getValue() {
        return Bytes.toUnsigned(msb.getByte()) << 8 | Bytes.toUnsigned(lsb.getByte());
    }
}
