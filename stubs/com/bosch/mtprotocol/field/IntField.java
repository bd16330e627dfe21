package com.bosch.mtprotocol.field;

import com.bosch.mtprotocol.field.bits.BitField;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the header byte of a request frame: mode (bits 7-6, 3 for a request), the width of the
 * length field the receiver answers with (bits 5-4) and of the one it is sent with (bits 3-2).
 * Width 0 is a one-byte length, 1 no length, 2 a two-byte length.
 */
public class IntField {
    public final BitField mode = new BitField(6, 2);
    public final BitField receivedWidth = new BitField(4, 2);
    public final BitField sentWidth = new BitField(2, 2);

    public void setValue(int value) {
        BitField.unpack(value, mode, receivedWidth, sentWidth);
    }

    public int getValue() {
        return BitField.pack(mode, receivedWidth, sentWidth);
    }

    public byte toByte() {
        return (byte) getValue();
    }
}
