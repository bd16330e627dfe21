/*
 * Encodes frames with FrameEncoder and feeds them byte by byte into a FrameParser, checking that
 * tag and payload come back unchanged and that a corrupted frame is rejected. encodeHandshake
 * builds a mode-1 sync message through FrameFactoryImpl, and parse decodes it; the second test
 * encodes a RequestFrame filled by hand instead.
 */
package com.bosch.mtprotocol.glm100C.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bosch.mtprotocol.glm100C.message.sync.SyncFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message2.FrameFactoryImpl;

import org.junit.Test;

public class FrameRoundTripTest {

    /**
     * The encoder writes into a 64-byte scratch buffer and returns the count of bytes written;
     * only those n bytes are copied out, so the parser sees no trailing zeros.
     */
    private static byte[] encodeHandshake() {
        SyncOutputMessage out = new SyncOutputMessage();
        out.setMode(1);
        byte[] buffer = new byte[64];
        int n = new FrameEncoder(new FrameFactoryImpl().createFrame(out)).encode(buffer);
        byte[] frame = new byte[n];
        System.arraycopy(buffer, 0, frame, 0, n);
        return frame;
    }

    /**
     * A new parser per call means a rejected frame leaves no state behind for the next parse.
     */
    private static FrameParser parse(byte[] frame) {
        FrameParser parser = new FrameParser(new byte[64], 64);
        for (byte b : frame) {
            parser.feed(b);
        }
        return parser;
    }

    @Test
    public void encodedRequestDecodesBackAndBadChecksumIsRejected() {
        byte[] frame = encodeHandshake();

        FrameParser parser = parse(frame);
        assertTrue(parser.isComplete());
        RequestFrame decoded = (RequestFrame) parser.getMessage();
        assertEquals(SyncFrameFactory.COMMAND, decoded.getTag());
        assertArrayEquals(new byte[]{1, 0}, decoded.getData());

        // One bit of byte 3 is flipped after encoding; as the test name says, this must fail the
        // checksum, giving no message and error code 3.
        frame[3] ^= 0x10;
        parser = parse(frame);
        assertFalse(parser.isComplete());
        assertNull(parser.getMessage());
        assertEquals(3, parser.getError());
    }

    @Test
    public void requestWithTwoByteLengthDecodesBack() {
        RequestFrame out = new RequestFrame(64);
        out.setSize(0xC8); // request, sent with a two-byte length
        out.setTag((byte) 7);
        out.put((byte) 1);
        out.put((byte) 2);
        byte[] buffer = new byte[64];
        // The frame array is sized by the encoder's returned byte count.
        byte[] frame = new byte[new FrameEncoder(out).encode(buffer)];
        System.arraycopy(buffer, 0, frame, 0, frame.length);

        FrameParser parser = parse(frame);
        assertTrue(parser.isComplete());
        RequestFrame decoded = (RequestFrame) parser.getMessage();
        assertEquals(7, decoded.getTag());
        assertArrayEquals(new byte[]{1, 2}, decoded.getData());
    }
}
