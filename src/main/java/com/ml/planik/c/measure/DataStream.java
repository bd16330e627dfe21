/*
 * Abstracts sequential reads and writes of ints, bytes, longs, doubles and strings; Property,
 * ValueType and ValueCodec serialize through it.
 */
package com.ml.planik.c.measure;

public interface DataStream {

    void writeInt(int value);

    void writeByte(byte b);

    void writeString(String string);

    String readString();

    void writeDouble(double value);

    double readDouble();

    byte readByte();

    int readInt();

    long readLong();

    void writeLong(long value);

}
