/*
 * Fixed-size first-in, first-out byte queue stored in a circular array. put writes at writePos and
 * get reads at readPos, and each index wraps modulo the array length. count records how many bytes
 * are stored, so a full buffer can be told from an empty one. put throws when the buffer is full
 * and get throws when it is empty; readUntil and skipUntilAnyOf catch the get exception to stop
 * once the data runs out.
 */
package com.ml.planik.android.activity.plan.bluetooth;

public class RingBuffer {
    private byte[] buffer;
    /**
     * Needed because readPos equals writePos both when the buffer is empty and when it is full.
     */
    private int count = 0;
    private int readPos = 0;
    private int writePos = 0;

    public RingBuffer(int size) {
        buffer = new byte[size];
    }

    public void put(byte input) {
        if (count == buffer.length) {
            throw new RuntimeException("Ring buffer overflow");
        } else {
            buffer[writePos] = input;
            // Wraps to the start, e.g. size 4 with writePos 3 gives (3 + 1) % 4 = 0.
            writePos = (writePos + 1) % buffer.length;
            count++;
        }
    }

    public void putAll(byte[] values, int count) {
        for (int i = 0; i < count; i++) {
            put(values[i]);
        }
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public byte get() {
        if (isEmpty()) {
            throw new RuntimeException("Ring buffer underflow");
        } else {
            byte result = buffer[readPos];
            count--;
            readPos = (readPos + 1) % buffer.length;
            return result;
        }
    }

    public byte peek() {
        if (isEmpty()) {
            // An empty buffer gives 0 instead of throwing, so a caller cannot tell it from a
            // stored zero byte.
            return 0;
        }
        return buffer[readPos];
    }

    public boolean contains(byte search) {
        if (isEmpty()) {
            return false;
        }
        int pos = readPos;
        for (int n = 0; n < count; n++) {
            if (buffer[pos] == search) {
                return true;
            }
            pos = (pos + 1) % buffer.length;
        }
        return false;
    }

    /**
     * Reads bytes into out until bytValUntil is read; returns its index, or the number of bytes read otherwise.
     */
    public int readUntil(byte[] out, byte bytValUntil) {
        int i = 0;
        try {
            // When the delimiter is found, the returned index is one less than the number of bytes
            // consumed; a full out with no delimiter returns out.length.
            for (i = 0; i < out.length; i++) {
                out[i] = get();
                if (out[i] == bytValUntil) {
                    return i;
                }
            }
            return i;
        } catch (RuntimeException e) {
            // On underflow, i equals the number of bytes already copied into out.
            return i;
        }
    }

    /**
     * Drops bytes until the next one matches an entry of search; returns the index of that entry.
     */
    public int skipUntilAnyOf(byte[] search) {
        int i = 0;
        try {
            boolean found = false;
            do {
                byte b = peek();
                for (i = 0; i < search.length; i++) {
                    if (search[i] == b) {
                        found = true;
                        break;
                    }
                }
                // Only bytes that match nothing in search are consumed; the matching byte stays at
                // the head for the next get.
                if (! found) {
                    get();
                }
            } while (!found);
            return i;
        } catch (RuntimeException e) {
            // On an empty buffer, peek gives 0; if 0 is not in search, get throws and i is
            // search.length, so callers get a value past the last index.
            return i;
        }
    }
}
