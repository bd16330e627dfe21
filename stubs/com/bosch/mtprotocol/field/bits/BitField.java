package com.bosch.mtprotocol.field.bits;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a group of bits inside a header or status byte.
 */
public class BitField {
    private final int shift;
    private final int mask;
    private int value;

    public BitField(int shift, int width) {
        this.shift = shift;
        this.mask = (1 << width) - 1;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value & mask;
    }

    int get(int b) {
        return (b >>> shift) & mask;
    }

    int put() {
        return value << shift;
    }

    /** Reads every field out of one byte. */
    public static void unpack(int b, BitField... fields) {
        for (BitField f : fields) {
            f.value = f.get(b & 0xff);
        }
    }

    /** Puts every field into one byte. */
    public static int pack(BitField... fields) {
        int b = 0;
        for (BitField f : fields) {
            b |= f.put();
        }
        return b;
    }
}
