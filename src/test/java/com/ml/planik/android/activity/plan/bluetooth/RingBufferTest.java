/*
 * Checks the byte ring buffer. Three scenarios are covered: wrapping around with overflow refused,
 * skipping to a marker, then reading up to a delimiter, and finding a byte when the buffer is
 * completely full. Each test builds its own buffer, so no state is shared between them.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RingBufferTest {
    @Test
    public void wrapsAroundAndRefusesOverflow() {
        RingBuffer buffer = new RingBuffer(3);
        // Fills all 3 slots, so the later writes must wrap around to the start of the storage.
        buffer.putAll(new byte[]{1, 2, 3}, 3);
        assertEquals(1, buffer.get());
        assertEquals(2, buffer.get());
        // Two reads freed two slots, so 4 and 5 wrap into them and the buffer is full again,
        // holding 3, 4, 5.
        buffer.putAll(new byte[]{4, 5}, 2);
        // A fourth byte in a 3-slot buffer must throw rather than overwrite the oldest byte, 3.
        try {
            buffer.put((byte) 6);
            fail("overflow accepted");
        } catch (RuntimeException expected) {
        }
        assertEquals(3, buffer.get());
        assertEquals(4, buffer.get());
        assertEquals(5, buffer.get());
        assertTrue(buffer.isEmpty());
    }

    @Test
    public void readsUntilDelimiterAndSkipsToMarker() {
        RingBuffer buffer = new RingBuffer(8);
        buffer.putAll(new byte[]{9, 9, 'A', 'b', '\n', 'c'}, 6);
        // Both calls report 1, and the later reads show that the two leading 9s were dropped and
        // 'A' is now at the front.
        assertEquals(1, buffer.skipUntilAnyOf(new byte[]{'B', 'A'}));
        assertEquals(1, buffer.skipUntilAnyOf(new byte[]{'B', 'A'}));
        byte[] out = new byte[4];
        // The count 2 covers 'A' and 'b', yet the delimiter is copied into out as well, and the
        // fourth slot stays 0.
        assertEquals(2, buffer.readUntil(out, (byte) '\n'));
        assertArrayEquals(new byte[]{'A', 'b', '\n', 0}, out);
        assertTrue(buffer.contains((byte) 'c'));
        // 'A' was consumed by the read, so only 'c' is left.
        assertFalse(buffer.contains((byte) 'A'));
    }

    @Test
    public void findsTheDelimiterInAFullBuffer() {
        RingBuffer buffer = new RingBuffer(3);
        // A full buffer whose write position has come back round to its read position must still
        // be searched in all 3 slots.
        buffer.putAll(new byte[]{'1', '\r', '2'}, 3);
        assertTrue(buffer.contains((byte) '\r'));
    }
}
