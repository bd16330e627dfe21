/*
 * Holds a frame's tag and a fixed-capacity byte buffer that is written with put calls and read
 * back with rewind followed by get and read calls. Writes and reads share one position, so a
 * caller must rewind after filling the buffer before reading from it. getData copies everything
 * from index 0 up to the current position and leaves the position where it was, so later puts
 * still append. FrameParser fills frames this way, and FrameEncoder takes their bytes through
 * getData.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.field.BitFloatReader;
import com.bosch.mtprotocol.field.BitIntReader;
import com.bosch.mtprotocol.field.bits.ByteField;
import com.bosch.mtprotocol.util.Bytes;

import java.nio.ByteBuffer;

/**
 * Common features of request and response frames
 *
 */
public abstract class FrameBase implements Packet {


    private ByteBuffer buffer;

    private byte tag;

    private byte[] data;

    public FrameBase(int cap) {
        buffer = ByteBuffer.allocate(cap);
    }

    public byte getTag() {
        return tag;
    }

    public void setTag(byte tag) {
        this.tag = tag;
    }

    public void putInt(int i) {
        buffer.putInt(i);
    }

    public void putShort(short s) {
        buffer.putShort(s);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Adds byte to frame buffer.
     *
     * @param b byte to add
     */
    public void put(byte b) {
        buffer.put(b);
    }

    public byte[] getData() {
        byte[] data = new byte[buffer.position()];

        buffer.position(0); // Reset to beginning of data stored in buffer

        buffer.get(data, 0, data.length);

        return data;
    }

    public void rewind() {
        buffer.position(0);
    }

    public byte get() {
        return buffer.get();
    }


   public float readFloat() {
        BitFloatReader reader = new BitFloatReader();
        for (ByteField b : reader) {
            byte s = buffer.get();
            b.setByte(s);
        }
        return reader.toFloat();
    }


    public int readInt() {
        BitIntReader reader = new BitIntReader();
        for (ByteField b : reader) {
            byte s = buffer.get();
            b.setByte(s);
        }
        return reader.toInt();
    }

    /**
     * Reads two bytes, low byte first, both as unsigned, so the result is never negative: bytes
     * 0x34 then 0x12 give 0x1234, which is 4660.
     */
    public int readShort() {
        byte lsb = buffer.get();
        byte msb = buffer.get();
        int s = Bytes.toUnsigned(msb);
        s <<= 8;
        return s | Bytes.toUnsigned(lsb);
    }
}
