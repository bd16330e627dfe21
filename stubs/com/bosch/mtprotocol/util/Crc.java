package com.bosch.mtprotocol.util;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the frame checksums. Each is a plain (not reflected) CRC without a final XOR, so running
 * it over a frame followed by its checksum, most significant byte first, gives zero: CRC-8
 * (polynomial 0x07) and CRC-32 (0x04C11DB7), all starting from INITIAL_VALUE.
 */
public final class Crc {
    public static final int INITIAL_VALUE = 0xAA;

    private Crc() {
    }

    /** One step of the CRC-8. */
    public static byte update(byte data, byte crc) {
        int c = (crc ^ data) & 0xff;
        for (int i = 0; i < 8; i++) {
            c = (c & 0x80) != 0 ? ((c << 1) ^ 0x07) & 0xff : (c << 1) & 0xff;
        }
        return (byte) c;
    }

    /** One step of the CRC-32. */
    public static int update(byte data, int crc) {
        crc ^= (data & 0xff) << 24;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    public static byte byteChecksum(byte[] data) {
        byte crc = (byte) INITIAL_VALUE;
        for (byte b : data) {
            crc = update(b, crc);
        }
        return crc;
    }

    public static int intChecksum(byte[] data) {
        int crc = INITIAL_VALUE;
        for (byte b : data) {
            crc = update(b, crc);
        }
        return crc;
    }
}
