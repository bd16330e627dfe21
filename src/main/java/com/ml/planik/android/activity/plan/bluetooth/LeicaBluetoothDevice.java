/*
 * Connects to a Bluetooth distance meter over an RFCOMM socket, polls it from a background thread
 * and turns its fixed-size replies into distances for a listener. Constructing the device starts
 * the thread at once. The thread connects, reports onConnected, then loops: it sends a command,
 * reads bytes into a buffer and hands each 25-byte frame to parseDistance. disconnect clears the
 * shared running flag and closes the socket, which ends the loop and keeps any resulting failure
 * from being reported.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.baas.tg302.R;
import com.ml.planik.HexCodec;
import com.ml.planik.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class LeicaBluetoothDevice implements DistanceMeter {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BluetoothDevice device;
	private final boolean flag;
	private final ConnectionThread connectionThread;
	private final Listener listener;

	public LeicaBluetoothDevice(BluetoothDevice device, Listener listener, boolean flag) {
		this.device = device;
		this.flag = flag;
		this.listener = listener;
		// connectionThread is built last because its constructor starts the thread, which reads
		// device, flag and listener.
		connectionThread = new ConnectionThread();
	}

	/**
	 * @param device
	 *            Bluetooth device
	 * @return name of supported distance meter if any
	 */
	static String getSupportedName(final BluetoothDevice device) {
		if (device == null) {
			return null;
		}
		final String name = device.getName();
		if (name == null) {
			return null;
		}
		// Matching ignores case under Locale.ROOT, yet the device's own spelling of the name is
		// returned.
		if (!name.toLowerCase(Locale.ROOT).contains("ildm-150")) {
			return null;
		}
		return name;
	}

	/**
	 * Parse distance.
	 * 
	 * @param data
	 *            distance measure data to parse
	 */
	public Double parseDistance(final byte[] data) {
		// A frame needs at least 25 bytes, must have byte 13 at index 24 and a zero at index 4;
		// anything else yields null.
		if (data.length < 25) {
			return null;
		}
		if (data[24] != 13) {
			return null;
		}
		if (data[4] != 0) {
			return null;
		}
		// Bytes 20 to 23 form a big-endian signed int, and each mask drops a byte's sign
		// extension. For example, 0x00 0x00 0x04 0xD2 gives 1234, which is returned as 123.4 after
		// the division by ten.
		final int v = 0xFF000000 & (data[20] << 24)
				| 0x00FF0000 & (data[21] << 16)
				| 0x0000FF00 & (data[22] << 8)
				| 0x000000FF & (data[23]);
		final float value = v;
		if (value <= -2.6843544E07F) { // this is an error code
			return null;
		}

		return ((double) value) / 10;
	}

	@Override
	public void disconnect() {
		connectionThread.closeSocket();
		listener.onDisconnected(this);
	}

	private class ConnectionThread extends Thread {
		private InputStream input;
		private OutputStream output;
		private boolean running = true;
		private final BluetoothSocket socket;

		/**
		 * Constructor. Prepare a new Bluetooth connection.
		 */
		public ConnectionThread() {
			BluetoothSocket tmp = null;
			try {
				tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (final IOException e) {}
			socket = tmp;
			// Starting here means the connection attempt begins as soon as the outer object is
			// constructed.
			start();
		}

		/**
		 * Will cancel an in-progress connection, and close the socket
		 */
		private void closeSocket() {
			// running is cleared before closing, so the read that then fails in run is taken as a
			// cancellation and not reported.
			running = false;
			try {
				socket.close();
			} catch (final IOException e) {}
		}

		protected void sendCommand(final String command, final OutputStream out, boolean writeAsBytes) throws IOException {
			if (writeAsBytes) {
				StreamUtils.writeBytes(HexCodec.hexToBytes("D5F0E00D"), out);
			} else {
				StreamUtils.writeString(command, out);
			}
		}

		private void pause(final int ms) {
			try {
				Thread.sleep(ms);
			} catch (final InterruptedException e) {}
		}

		@Override
		public void run() {
			if (socket == null) {
				listener.onError(LeicaBluetoothDevice.this, R.string.bt_leica_connect_error);
				return;
			}

			// Make a connection to the socket
			boolean connected = false;
			try {
				socket.connect();
				connected = true;

				pause(50);

				input = socket.getInputStream();
				output = socket.getOutputStream();

				listener.onConnected(LeicaBluetoothDevice.this, device.getName(), flag);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int size;
				while (running) {
					try {
						sendCommand("D5F0E00D", output, false);
					} catch (IOException e) {
						closeSocket();
					}
					size = input.read(buffer);
					if (size < 0) {
						throw new IOException("end of stream");
					}
					// Chunks accumulate until at least 25 bytes are held. The whole buffer is then
					// parsed from its start and discarded, so bytes beyond the first frame in a
					// read are dropped.
					if (size > 0 || bos.size() > 0) {
						bos.write(buffer, 0, size);
						if (bos.size() < 25) {
							continue;
						}
						byte[] data = bos.toByteArray();
						Double distance = parseDistance(data);
						if (distance != null) {
							listener.onMeasurement(distance.doubleValue());
						}
						bos.reset();
						Arrays.fill(buffer, (byte) 0);
					}
					pause(20);
				}
				input.close();
				output.close();
			} catch (final IOException e) {
				// A failed connect is reported only for an explicitly chosen device (flag is the
				// caller's reportErrors); a scan attempt or a cancelled one returns silently.
				if (!connected) {
					if (flag && running) {
						listener.onError(LeicaBluetoothDevice.this, R.string.bt_leica_connect_error);
					}
					return;
				}
				// Once connected, a failure while still running is reported as a status change
				// rather than as an error.
				if (running) {
					listener.onStatusChanged(LeicaBluetoothDevice.this, R.drawable.ic_stat_alerts_and_states_error,
							R.string.bt_leica_connect_error, R.string.bt_leica_connect_error, device);
				}
			}
		}
	}

	@Override
	public boolean trigger() {
		return false;
	}
}
