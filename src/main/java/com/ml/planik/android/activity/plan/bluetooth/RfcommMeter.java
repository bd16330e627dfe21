package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.baas.tg302.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Distance meter connected through a Bluetooth RFCOMM socket.
 */
public class RfcommMeter implements DistanceMeter {
    /**
     * UUID used to identify the serial port service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final DistanceMeter.Listener listener;
    private final ReaderThread reader;
    private final boolean secure;
    private final BluetoothDevice device;

    /**
     * The reader thread starts as soon as the object is built. secure is the caller's reportErrors:
     * it is passed on to onConnected as its reconnect flag, and only with it is a failed connect
     * reported.
     */
    public RfcommMeter(BluetoothDevice device, DistanceMeter.Listener listener, boolean secure) {
        this.device = device;
        this.secure = secure;
        this.listener = listener;
        reader = new ReaderThread();
    }

    @Override
    public void disconnect() {
        reader.closeSocket();
        listener.onDisconnected(this);
    }

    @Override
    public boolean trigger() {
        // triggering is not supported over RFCOMM
        return false;
    }

    private class ReaderThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream input;
        private OutputStream output;
        private ResponseParser parser = new ResponseParser();
        private boolean running = true;

        public ReaderThread() {
            BluetoothSocket temp = null;
            try {
                // If creation fails, socket stays null, and run() reports that as a connect error.
                temp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
            }
            socket = temp;
            start();
        }

        private void closeSocket() {
            // Clearing running before closing lets the read loop end through the IOException
            // without reporting a lost connection.
            RfcommMeter.this.reader.running = false;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        private void sleep(int x) {
            try {
                Thread.sleep(x);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        /**
         * Commands the parser refuses are dropped silently. Each sent command is terminated with
         * CR LF.
         */
        private void sendCommand(int command) throws IOException {
            if (parser.canSend(command)) {
                output.write(parser.buildCommand(command).getBytes());
                output.write("\r\n".getBytes());
            }
        }

        public void run() {
            if (socket == null) {
                listener.onError(RfcommMeter.this, R.string.bt_leica_connect_error);
                return;
            }
            sleep(70); // Don't immediately open the connection

            boolean connected = false;
            try {
                socket.connect();
                connected = true;
                sleep(50); // Wait for initial messages to come in

                input = socket.getInputStream();
                output = socket.getOutputStream();

                byte[] buffer = new byte[4048];
                RingBuffer ringBuffer = new RingBuffer(8000);

                sendCommand(5);
                listener.onConnected(RfcommMeter.this, device.getName(), secure);
                while (running) {
                    ringBuffer.putAll(buffer, input.read(buffer));
                    while (ringBuffer.contains((byte) '\r')) {
                        // Bytes that cannot start a reply are skipped, so a partial leading
                        // message does not reach the parser.
                        ringBuffer.skipUntilAnyOf("@?!0135246789".getBytes("UTF8"));
                        int write = ringBuffer.readUntil(buffer, (byte) '\r');
                        // Splitting on single whitespace characters can yield empty strings, and
                        // those are passed to the parser too.
                        String[] lines = new String(buffer, 0, write).split("[ \t\n\r]");

                        for (String line : lines) {
                            parser.parse(line);
                            // result type 1 carries a distance
                            if (parser.resultType == 1) {
                                // The parser's distance is divided by 10 before reporting, e.g.
                                // 12345 becomes 1234.5.
                                listener.onMeasurement(parser.distance / 10.);
                            }
                        }
                        // While commands are pending and the last status is non-zero, command 9 is
                        // sent after each processed message.
                        if (parser.pending > 0)
                            if (parser.lastStatus != 0) {
                                sendCommand(9);
                            }
                    }
                }
                input.close();
                output.close();
            } catch (IOException connectException) {
                // connection failed or was lost
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // A connection that was established and then lost is reported as such, a failed connect
            // only for an explicitly chosen device (secure). A disconnect() call stays silent.
            if (connected && running) {
                listener.onStatusChanged(RfcommMeter.this, R.drawable.ic_stat_alerts_and_states_error, R.string.bt_leica_connect_error, R.string.bt_leica_connect_error, device);
            } else if (secure && running) {
                listener.onError(RfcommMeter.this, R.string.bt_leica_connect_error);
            }
        }
    }
}
