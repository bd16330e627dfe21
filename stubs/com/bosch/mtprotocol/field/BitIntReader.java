package com.bosch.mtprotocol.field;

import com.bosch.mtprotocol.field.bits.ByteField;
import com.bosch.mtprotocol.util.Bytes;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a 32-bit integer read one byte at a time, least significant first.
 */
public class BitIntReader implements Iterable<ByteField> {
    final ByteField[] bytes = {new ByteField(), new ByteField(), new ByteField(), new ByteField()};

    @Override
    public Iterator<ByteField> iterator() {
        return Arrays.asList(bytes).iterator();
    }

    public int toInt() {
        int v = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            v = v << 8 | Bytes.toUnsigned(bytes[i].getByte());
        }
        return v;
    }
}
