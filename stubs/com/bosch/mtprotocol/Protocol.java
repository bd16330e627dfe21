package com.bosch.mtprotocol;

import java.io.IOException;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a session with one device over a byte connection. Observers hear each reply or
 * device message, an error, or a timeout.
 */
public interface Protocol {

    /** What an observer is told: a message, an error, a timeout or the end of the link. */
    interface Codec {
    }

    /** The link ended: the end of the stream or a read error. */
    class LinkEnded implements Codec {
    }

    interface Observer {
        void onEvent(Codec event);
    }

    /** The byte link to the device, supplied by the app. */
    interface Connection {
        /** Blocks until bytes arrive; returns how many, or -1 at the end of the stream. */
        int read(byte[] buffer) throws IOException;

        void write(byte[] buffer) throws IOException;
    }

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    /** How long to wait for a reply, in ms. */
    void setTimeout(int timeoutMs);

    /** Starts the session on the connection. */
    void initialize(Connection connection);

    void sendMessage(Envelope message);

    /** Drops a half-received frame and waits for the next. */
    void reset();

    /** Ends the session; the connection is left to its owner. */
    void destroy();
}
