/*
 * Serialises one request or response frame into a caller-supplied array. The byte layout is chosen
 * from the frame's length-field width, and each layout closes with a checksum over every byte
 * written before it. encode dispatches on the frame's runtime type, and toBytes snapshots the
 * bytes written so far so a checksum can be computed mid-write. The layouts match what FrameParser
 * reads back.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.field.SizeField;
import com.bosch.mtprotocol.util.Crc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameEncoder {

    private Packet message;

    public FrameEncoder(Packet m) {
        message = m;
    }

    /**
     * Request layout: header, tag, then by width: 0 has length, data and 8-bit checksum; 1 has
     * checksum only; 2 has 16-bit length, data and 32-bit checksum, both little-endian.
     */
    private void writeRequest(ByteBuffer b) {
        RequestFrame p = (RequestFrame)message;
        b.put(p.getHeader().toByte());
        b.put(p.getTag());

        // width of the length field
        int x = p.getHeader().sentWidth.getValue();

        switch (x) {
            case 0:
                b.put((byte) p.getData().length);
                b.put(p.getData());
                b.put(Crc.byteChecksum(toBytes(b)));
                break;
            case 1:
                // Width 1 carries no length or data, so the checksum covers only the header and
                // tag.
                b.put(Crc.byteChecksum(toBytes(b)));
                break;
            case 2:
                SizeField s = new SizeField();
                s.setValue(p.getData().length);
                b.put(s.lsb.getByte());
                b.put(s.msb.getByte());
                b.put(p.getData());
                // Four checksum bytes, least significant first, as the parser reads them.
                b.order(ByteOrder.LITTLE_ENDIAN).putInt(Crc.intChecksum(toBytes(b)));
                break;
            default:
                break;
        }
    }

    /**
     * Responses start with the status byte and send the tag only in the width-2 layout. The width
     * comes from the frame's own field, not from the status byte.
     */
    private void writeResponse(ByteBuffer b) {

        ResponseFrame p = (ResponseFrame)message;
        b.put(p.getInfo().toByte());

        switch (p.getLengthWidth()) {
            case 0:
                b.put((byte) p.getData().length);
                b.put(p.getData());
                b.put(Crc.byteChecksum(toBytes(b)));
                break;
            case 1:
                b.put(Crc.byteChecksum(toBytes(b)));
                break;
            case 2:
                b.put(p.getTag());
                SizeField s = new SizeField();
                s.setValue(p.getData().length);
                b.put(s.lsb.getByte());
                b.put(s.msb.getByte());
                b.put(p.getData());
                b.order(ByteOrder.LITTLE_ENDIAN).putInt(Crc.intChecksum(toBytes(b)));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the number of bytes written, or 0 when the message is neither frame type. data must
     * hold the whole frame, or ByteBuffer throws BufferOverflowException.
     */
    public int encode(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if (message instanceof RequestFrame) {
            writeRequest(b);
        } else if (message instanceof ResponseFrame) {
            writeResponse(b);
        }
        return b.position();
    }

    /**
     * Copies bytes 0 up to the position; after the read the position is back where it was, so
     * writing continues after them.
     */
    public byte[] toBytes(ByteBuffer b) {
        byte[] d = new byte[b.position()];
        b.position(0);
        b.get(d, 0, d.length);
        return d;
    }
}
