/*
 * Decodes a frame one byte at a time through the state machine in feed. The first byte picks a
 * request layout (top bits 11) or a response layout (top bits 00). The length-field width then
 * decides which of tag, size, data and checksum follow. Every byte, checksum included, is folded
 * into a running checksum, and the frame is accepted when that reaches zero. Payload bytes go into
 * the caller's buffer. Once isComplete is true, getMessage builds and caches a RequestFrame or
 * ResponseFrame, while a bad frame leaves the parser in STATE_ERROR for good.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.field.IntField;
import com.bosch.mtprotocol.field.SizeField;
import com.bosch.mtprotocol.field.StatusField;
import com.bosch.mtprotocol.util.Bytes;
import com.bosch.mtprotocol.util.Crc;

public class FrameParser {

    /**
     * Width 0 means a one-byte size and an 8-bit checksum, 1 means no size or data, and 2 means a
     * two-byte size with a 32-bit checksum.
     */
    private int lengthWidth;

    /**
     * First three checksum bytes of a width-2 frame, held until the fourth arrives.
     */
    private byte crcByte1, crcByte2, crcByte3;

    private boolean complete;

    private StatusField status = new StatusField();

    private IntField header = new IntField();

    private SizeField sizeField = new SizeField();

    /**
     * Payload bytes stored so far, which is also the next index into dataBuffer.
     */
    private int count;

    private byte command;

    private final byte[] dataBuffer;

    /**
     * Running checksum over every byte fed; 8-bit layouts keep it within 0..255, while width 2
     * uses the full int.
     */
    private int crc;

    private ParserState state;

    private int mode;

    /**
     * Only capacity is checked against the payload size, so dataBuffer must be at least this long.
     */
    private final int capacity;

    /**
     * Built on the first getMessage call after completion, then returned on every later call.
     */
    private Packet message;

    enum ParserState {
        STATE_INIT,
        STATE_MODE,
        STATE_STATUS,
        STATE_CMD,
        STATE_SIZE_LSB,
        STATE_SIZE_MSB,
        STATE_DATA,
        STATE_CRC_LSB,
        STATE_CRC_BYTE2,
        STATE_CRC_BYTE3,
        STATE_CRC_MSB,
        STATE_ERROR
    }

    public FrameParser(byte[] buffer, int cap) {
        capacity = cap;
        dataBuffer = buffer;
        count = 0;
        command = 0;
        state = ParserState.STATE_INIT;
        crc = Crc.INITIAL_VALUE;
    }

    /**
     * Stores the whole header byte and takes the width from its receivedWidth for mode 0, or from
     * its sentWidth otherwise.
     */
    private void readSize(int u) {
        header.setValue(u);
        if (mode == 0) {
            lengthWidth = header.receivedWidth.getValue();
        } else {
            lengthWidth = header.sentWidth.getValue();
        }
    }

    public void feed(byte stream) {
        boolean exit = false;
        // The first byte is classified here and then handled by the switch below in the same call.
        // For example, 0xC5 >>> 6 = 3 gives a request, 0x25 gives 0 for a response, and 0x80 gives
        // 2, which is an error.
        if (state == ParserState.STATE_INIT) {
            mode = (stream & 0xff) >>> 6; // upper two bits
            if (mode == 3) {
                state = ParserState.STATE_MODE;
            } else if (mode == 0) {
                state = ParserState.STATE_STATUS;
            } else {
                state = ParserState.STATE_ERROR;
            }
        }

        switch (state) {
            case STATE_MODE:
                readSize(stream);
                // The header's own mode field must also read 3.
                if (header.mode.getValue() != 3) {
                    state = ParserState.STATE_ERROR;
                } else {
                    state = ParserState.STATE_CMD;
                }
                break;
            case STATE_STATUS:
                status.setValue(stream);
                // Either of the two low error bits forces the one-byte-size layout; otherwise
                // lengthWidth keeps its current value, which is 0 on a new parser.
                if ((status.error.getValue() & 0x03) > 0) {
                    lengthWidth = 0;
                }
                // Width 0 goes to the size byte, width 2 reads a tag first, and any other width
                // goes straight to the checksum.
                if (status.reserved.getValue() != 0) {
                    state = ParserState.STATE_ERROR;
                } else if ((lengthWidth == 0)) {
                    state = ParserState.STATE_SIZE_LSB;
                } else if (lengthWidth != 2) {
                    state = ParserState.STATE_CRC_LSB;
                } else {
                    state = ParserState.STATE_CMD;
                }
                break;
            case STATE_CMD:
                command = stream;
                if (lengthWidth == 1) {
                    state = ParserState.STATE_CRC_LSB;
                } else {
                    state = ParserState.STATE_SIZE_LSB;
                }
                break;
            case STATE_SIZE_LSB:
                sizeField.lsb.setByte(stream);
                // For widths other than 2 the size is a single byte, and a zero size skips the
                // data.
                if (lengthWidth == 2) {
                    state = ParserState.STATE_SIZE_MSB;
                } else if (sizeField.getValue() == 0) {
                    state = ParserState.STATE_CRC_LSB;
                } else {
                    state = ParserState.STATE_DATA;
                }
                break;
            case STATE_SIZE_MSB:
                sizeField.msb.setByte(stream);
                if (sizeField.getValue() == 0) {
                    state = ParserState.STATE_CRC_LSB;
                } else {
                    state = ParserState.STATE_DATA;
                }
                break;
            case STATE_DATA:
                // A size above capacity fails on the first byte that does not fit. With capacity 4
                // and size 6, bytes 1 to 4 are stored and byte 5 sets error 6.
                if (count < sizeField.getValue()) {
                    if (count < capacity) {
                        dataBuffer[count++] = stream;
                        if (count == sizeField.getValue()) {
                            state = ParserState.STATE_CRC_LSB;
                        }
                    } else {
                        status.error.setValue(6); // message size overflow
                        state = ParserState.STATE_ERROR;
                    }
                }
                break;
            case STATE_CRC_LSB:
                if (lengthWidth == 2) {
                    crcByte1 = stream;
                    state = ParserState.STATE_CRC_BYTE2;
                } else {
                    crc = Bytes.toUnsigned(Crc.update(stream, (byte) crc));
                    exit = true;
                }
                break;
            case STATE_CRC_BYTE2:
                crcByte2 = stream;
                state = ParserState.STATE_CRC_BYTE3;
                break;
            case STATE_CRC_BYTE3:
                crcByte3 = stream;
                state = ParserState.STATE_CRC_MSB;
                break;
            case STATE_CRC_MSB:
                // The bytes arrived least significant first and are folded in reverse, most
                // significant first.
                crc = Crc.update(stream, crc);
                crc = Crc.update(crcByte3, crc);
                crc = Crc.update(crcByte2, crc);
                crc = Crc.update(crcByte1, crc);
                exit = true;
                break;
            default:
                break;
        }

        // Reached only after the final checksum byte, which is already folded, so the update below
        // must not see it again.
        if (exit) {
            if (crc == 0) {
                complete = true;
                state = ParserState.STATE_INIT;
            } else {
                status.error.setValue(3); // checksum error
                state = ParserState.STATE_ERROR;
            }
        } else {
            if (lengthWidth == 2) {
                // the four checksum bytes are folded in once the last one has arrived
                if (!((state == ParserState.STATE_CRC_BYTE2) || (state == ParserState.STATE_CRC_BYTE3) || (state == ParserState.STATE_CRC_MSB))) {
                    crc = Crc.update(stream, crc);
                }
            } else {
                // Every non-final byte is folded, the mode or status byte included, and crc stays
                // within one unsigned byte.
                crc = Bytes.toUnsigned(Crc.update(stream, (byte) crc));
            }
        }
    }

    /**
     * Stays true after the first accepted frame, because nothing in this class clears it.
     */
    public synchronized boolean isComplete() {
        return complete;
    }

    public int getError() {
        return status.error.getValue();
    }

    /** True once the frame has gone wrong, with or without an error code; only a new parser reads on. */
    public boolean isError() {
        return state == ParserState.STATE_ERROR;
    }

    /**
     * Returns null until a frame completes. A request keeps the whole header byte as its size. A
     * response gets the parser's own StatusField object, so later feed calls change what it
     * reports.
     */
    public Packet getMessage() {
        if (message != null) {
            return message;
        }
        if (isComplete()) {
            if (mode == 3) {
                RequestFrame m = new RequestFrame(capacity);
                m.setTag(command);
                m.setSize(header.getValue());
                // The payload is added with put, so the frame's position ends after the data and
                // readers must rewind first.
                for (int l = 0; l < sizeField.getValue(); l++) {
                    m.put(dataBuffer[l]);
                }
                message = m;
            } else if (mode == 0) {
                ResponseFrame f = new ResponseFrame(capacity);
                f.setTag(command);
                f.setInfo(status);
                f.setLengthWidth(lengthWidth);
                for (int l = 0; l < sizeField.getValue(); l++) {
                    f.put(dataBuffer[l]);
                }
                message = f;
            }
        }
        return message;

    }

}
