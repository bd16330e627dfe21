package com.bosch.mtprotocol.field;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): an IEEE 754 single-precision number read one byte at a time, least significant first.
 */
public class BitFloatReader extends BitIntReader {
    public float toFloat() {
        return Float.intBitsToFloat(toInt());
    }
}
