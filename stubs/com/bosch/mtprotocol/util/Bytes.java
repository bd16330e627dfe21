package com.bosch.mtprotocol.util;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): byte helpers.
 */
public final class Bytes {
    private Bytes() {
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }
}
