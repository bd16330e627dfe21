/*
 * Adapts an Android Parcel to the DataStream interface, so code that reads and writes through
 * DataStream can store into a parcel. Each method forwards straight to the matching Parcel call.
 * Reads must follow the same order and types as the earlier writes, because a Parcel tracks only a
 * position and keeps no field names.
 */
package com.ml.planik.android.properties;

import android.os.Parcel;

import com.ml.planik.c.measure.DataStream;

/**
 * Implementation of Parcel based {@link DataStream}
 */
public class ParcelValues implements DataStream {
    /**
     * The read/write position of this parcel advances with every call, and any other code holding
     * the same Parcel shares that position.
     */
    private final Parcel parcel;

    public ParcelValues(Parcel in) {
        parcel = in;
    }

    @Override
    public void writeDouble(double value) {
        parcel.writeDouble(value);
    }

    @Override
    public void writeLong(long value) {
        parcel.writeLong(value);
    }

    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }

    @Override
    public double readDouble() {
        return parcel.readDouble();
    }

    @Override
    public long readLong() {
        return parcel.readLong();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public byte readByte() {
        return parcel.readByte();
    }

    @Override
    public void writeByte(byte value) {
        parcel.writeByte(value);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }
}
