package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper standing in for a laser meter at the far end of a serial (SPP) link. Robolectric
 * does not shadow createInsecureRfcommSocketToServiceRecord, so this shadow hands out a socket over
 * piped streams and keeps it; the test then reads what the app sends and answers as the meter.
 */
@Implements(BluetoothDevice.class)
public class MeterStandIn extends ShadowBluetoothDevice {
    private static volatile BluetoothSocket socket;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        return socket;
    }

    /** The next n bytes the app wrote to the meter; waits up to 10 s for them. */
    static byte[] receive(int n) throws IOException, InterruptedException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        long deadline = System.currentTimeMillis() + 10000;
        while (sink.available() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        byte[] bytes = new byte[Math.min(n, sink.available())];
        sink.read(bytes);
        return bytes;
    }

    /** Sends bytes from the meter to the app and waits up to 10 s until the app has read them. */
    static void send(byte[] bytes) throws IOException, InterruptedException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
        long deadline = System.currentTimeMillis() + 10000;
        while (socket.getInputStream().available() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /** The meter hangs up, so a reader still waiting on the link ends. */
    static void hangUp() throws IOException {
        if (socket != null) {
            shadowOf(socket).getInputStreamFeeder().close();
            socket = null;
        }
    }
}
