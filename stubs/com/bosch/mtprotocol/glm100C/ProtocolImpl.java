package com.bosch.mtprotocol.glm100C;

import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.MessageFactory;
import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.Protocol;
import com.bosch.mtprotocol.glm100C.frame.FrameBase;
import com.bosch.mtprotocol.glm100C.frame.FrameEncoder;
import com.bosch.mtprotocol.glm100C.frame.FrameParser;
import com.bosch.mtprotocol.glm100C.frame.RequestFrame;
import com.bosch.mtprotocol.glm100C.frame.ResponseFrame;
import com.bosch.mtprotocol.glm100C.message.edc.EDCFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCMessageFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncMessageFactory;
import com.bosch.mtprotocol.glm100C.message2.FrameFactoryImpl;
import com.bosch.mtprotocol.glm100C.message2.SimpleMessageFactory;
import com.bosch.mtprotocol.glm100C.message2.SimpleResponse;
import com.bosch.mtprotocol.glm100C.response.DefaultResponse;
import com.bosch.mtprotocol.glm100C.response.NullResponse;
import com.bosch.mtprotocol.glm100C.response.PayloadResponse;
import com.bosch.mtprotocol.glm100C.state.ProtocolStateMachine;
import com.bosch.mtprotocol.util.statemachine.exception.StateMachineException;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a session over the
 * app's byte connection, built on the project's frame encoder, parser, frame factories and state
 * machine. Messages go out as request frames. A reader thread parses what comes back: a response
 * to the last request, or a request the device starts (a new measurement), which is acknowledged
 * with a simple response. Observers hear a PayloadResponse with the message, a DefaultResponse
 * when the device reports an error, a NullResponse when no reply came in time, or LinkEnded when
 * the link ends. A frame that goes wrong (a bad mode, status, size or checksum) is dropped.
 */
public class ProtocolImpl implements Protocol {
    private static final int CAPACITY = 1024;

    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final ProtocolStateMachine stateMachine = new ProtocolStateMachine();
    private final byte[] parserBuffer = new byte[CAPACITY];
    private Connection connection;
    private Thread reader;
    private Timer timer;
    private TimerTask pending;
    private int timeoutMs = 5000;
    private FrameParser parser;
    /** The command of the last request, which a response frame does not repeat. */
    private byte lastCommand;

    @Override
    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    @Override
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public synchronized void initialize(final Connection connection) {
        this.connection = connection;
        perform("INITIALIZE_MASTER");
        parser = new FrameParser(parserBuffer, CAPACITY);
        timer = new Timer("mt-timeout", true);
        reader = new Thread("mt-reader") {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    int n;
                    while (!isInterrupted() && (n = connection.read(buffer)) >= 0) {
                        for (int i = 0; i < n; i++) {
                            feed(buffer[i]);
                        }
                    }
                } catch (IOException e) {
                    // the link closed
                }
                notifyObservers(new Protocol.LinkEnded());
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public synchronized void sendMessage(Envelope message) {
        Packet frame = new FrameFactoryImpl().createFrame(message);
        if (frame instanceof FrameBase) {
            lastCommand = ((FrameBase) frame).getTag();
        }
        perform("SEND_START");
        if (write(frame)) {
            perform("SEND_FINISH");
            startTimeout();
        } else {
            perform("SET_TIMEOUT");
            notifyObservers(new NullResponse());
        }
    }

    @Override
    public synchronized void reset() {
        cancelTimeout();
        parser = new FrameParser(parserBuffer, CAPACITY);
        String state = stateMachine.getCurrentState();
        if ("MASTER_SENDING".equals(state) || "MASTER_RECEIVING".equals(state)) {
            perform("SET_TIMEOUT");
        }
    }

    @Override
    public synchronized void destroy() {
        cancelTimeout();
        if (timer != null) {
            timer.cancel();
        }
        if (reader != null) {
            reader.interrupt();
        }
        observers.clear();
        connection = null;
    }

    private boolean write(Packet frame) {
        byte[] out = new byte[CAPACITY + 8];
        int n = new FrameEncoder(frame).encode(out);
        byte[] bytes = new byte[n];
        System.arraycopy(out, 0, bytes, 0, n);
        try {
            if (connection == null) {
                return false;
            }
            connection.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void feed(byte b) {
        if (parser == null) {
            return;
        }
        parser.feed(b);
        if (parser.isComplete()) {
            Packet frame = parser.getMessage();
            parser = new FrameParser(parserBuffer, CAPACITY);
            handle(frame);
        } else if (parser.isError()) {
            // a bad mode, status, size or checksum: drop the frame
            parser = new FrameParser(parserBuffer, CAPACITY);
        }
    }

    private void handle(Packet frame) {
        Protocol.Codec event;
        if (frame instanceof ResponseFrame) {
            cancelTimeout();
            perform("RECEIVE_FINISH");
            ResponseFrame response = (ResponseFrame) frame;
            response.setTag(lastCommand);
            event = response.getInfo().error.getValue() != 0 ? new DefaultResponse() : decode(response);
        } else if (frame instanceof RequestFrame) {
            // the device starts: answer as slave, then back to master
            perform("SWITCH_TO_SLAVE");
            perform("RECEIVE_START");
            write(new FrameFactoryImpl().createFrame(new SimpleResponse()));
            perform("RECEIVE_FINISH");
            perform("SWITCH_TO_MASTER");
            event = decode((RequestFrame) frame);
        } else {
            return;
        }
        notifyObservers(event);
    }

    private static Protocol.Codec decode(FrameBase frame) {
        MessageFactory factory;
        if (frame.getTag() == SyncFrameFactory.COMMAND) {
            factory = new SyncMessageFactory();
        } else if (frame.getTag() == EDCFrameFactory.COMMAND) {
            factory = new EDCMessageFactory();
        } else {
            factory = new SimpleMessageFactory();
        }
        try {
            return new PayloadResponse(factory.createMessage(frame));
        } catch (IllegalArgumentException e) {
            return new DefaultResponse();
        }
    }

    private void notifyObservers(Protocol.Codec event) {
        for (Observer o : observers) {
            o.onEvent(event);
        }
    }

    private void startTimeout() {
        cancelTimeout();
        if (timer == null) {
            return;
        }
        pending = new TimerTask() {
            @Override
            public void run() {
                synchronized (ProtocolImpl.this) {
                    if (pending != this) {
                        return;
                    }
                    pending = null;
                    perform("SET_TIMEOUT");
                    parser = new FrameParser(parserBuffer, CAPACITY);
                }
                notifyObservers(new NullResponse());
            }
        };
        timer.schedule(pending, timeoutMs);
    }

    private void cancelTimeout() {
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    /**
     * Follows the project's state machine; an action it does not allow here is skipped.
     */
    private void perform(String action) {
        try {
            stateMachine.performAction(action);
        } catch (StateMachineException ignored) {
            // e.g. a device message that arrives while a request is pending
        }
    }
}
