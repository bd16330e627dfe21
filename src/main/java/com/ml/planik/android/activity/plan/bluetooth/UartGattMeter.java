/*
 * Connects to an LE distance meter over GATT as soon as it is constructed and forwards the text it
 * sends as measurements. A successful connection starts service discovery, with one retry after a
 * short pause if the request is refused. Discovery enables notifications on one characteristic of
 * the expected service, and only a successful descriptor write reports onConnected. Each
 * notification is decoded as text and parsed by LengthParser with Model.Unit.CM as the unit;
 * values that fail to parse are dropped. The connected flag makes later drops visible to the
 * listener, and trigger writes a text command to the same characteristic that notifies.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.baas.tg302.R;
import com.ml.planik.LengthParser;
import com.ml.planik.model.Model;

import java.text.ParseException;
import java.util.Locale;
import java.util.UUID;

/**
 * Distance meter connected over Bluetooth LE, sending measurements as text notifications.
 */
public class UartGattMeter implements DistanceMeter {

	private static final UUID SERVICE_UUID = UUID
			.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY_UUID = UUID
			.fromString("0000FFB2-0000-1000-8000-00805f9b34fb");
	private final Listener listener;
	/**
	 * Returned unchanged as the reconnect argument of onConnected.
	 */
	private final boolean reconnect;
	private final BluetoothDevice device;
	private final Context context;
	private boolean connected = false;
	private BluetoothGatt gatt;

	UartGattMeter(BluetoothDevice device2, Context context,
			final Listener listener, boolean reconnect) {
		this.device = device2;
		this.context = context;
		this.reconnect = reconnect;
		this.listener = listener;
		// Connecting starts in the constructor, so listener calls may come before the caller holds
		// this object.
		connect();
	}

	/**
	 * Matching is by name prefix only, case-insensitive independent of the locale. A device without
	 * a name never matches.
	 */
	static String matchDeviceName(BluetoothDevice device) {
		if (device == null)
			return null;
		String name = device.getName();
		if (name == null)
			return null;
		String lc = name.toLowerCase(Locale.ROOT);
		// For example "LASER 40" lowercases to "laser 40", matches the "laser" prefix and is
		// returned as "LASER 40".
		if (lc.startsWith("mileseey") || lc.startsWith("suaoki") || lc.startsWith("laser") || lc.startsWith("ut ldm"))
			return name;

		return null;
	}

	private void closeGatt() {
		BluetoothGatt gatt = this.gatt;
		if (gatt != null) {
			gatt.close();
		}
	}

	private synchronized void connect() {
		gatt = device.connectGatt(context, false, callback);
	}

	@Override
	public void disconnect() {
		listener.onDisconnected(this);
		closeGatt();
	}

	@Override
	public boolean trigger() {
		BluetoothGatt gatt = this.gatt;
		if (gatt != null) {
			BluetoothGattService srv = gatt.getService(SERVICE_UUID);
			if (srv != null) {
				BluetoothGattCharacteristic ch = srv
						.getCharacteristic(NOTIFY_UUID);
				if (ch != null) {
					// The text command is written without response to the notifying characteristic
					// itself.
					ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					ch.setValue("dt\r\n");
					this.gatt.writeCharacteristic(ch);
				}
			}
		}
		// true is returned even when nothing was written because the link, service or
		// characteristic is missing.
		return true;
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {

		private void parseCharacteristic(BluetoothGattCharacteristic ch) {
			// Values from any other characteristic are ignored.
			if (NOTIFY_UUID.equals(ch.getUuid())) {
				byte[] bytes = ch.getValue();
				// Bytes are decoded with the platform charset and trimmed, so surrounding spaces
				// or line endings do not reach the parser.
				String s = new String(bytes).trim();
				try {
					double d = LengthParser.parse(s, Model.Unit.CM);
					listener.onMeasurement(d);
				} catch (ParseException e) {
					// measurement invalid
				}
			}
		}


		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connected = true;
					// If the discovery request is refused, the callback thread sleeps 300 ms and
					// asks once more; a second refusal is not reported.
					if (!gatt.discoverServices()) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							// Ignore
						}
						gatt.discoverServices();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Only a link that had been up is reported as lost, but the GATT is closed on
					// every disconnect.
					if (connected) {
						listener.onStatusChanged(UartGattMeter.this,
								R.drawable.ic_stat_device_access_bluetooth,
								R.string.bt_leica_disconnect,
								R.string.bt_leica_disconnect, gatt.getDevice());
					}
					closeGatt();
				}

			} else {
				if (connected && newState == BluetoothProfile.STATE_DISCONNECTED) {
					listener.onStatusChanged(UartGattMeter.this,
							R.drawable.ic_stat_device_access_bluetooth,
							R.string.bt_leica_disconnect,
							R.string.bt_leica_disconnect, gatt.getDevice());
				}
				closeGatt();
			}
		}

		// The same two-step setup as for indications, but it writes ENABLE_NOTIFICATION_VALUE; any
		// failed step returns false.
		private boolean enableNotifications(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch) {
			if (ch == null)
				return false;
			if (!gatt.setCharacteristicNotification(ch, true)) {
				return false;
			}
			BluetoothGattDescriptor descriptor2 = ch
					.getDescriptor(CCC_DESCRIPTOR_UUID);
			if (descriptor2 == null) {
				return false;
			}
			descriptor2
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(descriptor2);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			boolean ok = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService srv : gatt.getServices()) {
					if (srv.getUuid().equals(SERVICE_UUID)) {
						BluetoothGattCharacteristic ch = srv
								.getCharacteristic(NOTIFY_UUID);
						// ok turns true if any matching service could be set up. A failed status,
						// no matching service, or a failed setup leaves it false, and the meter
						// reports a connect error.
						ok |= enableNotifications(gatt, ch);
					}
				}
			}
			if (!ok) {
				listener.onStatusChanged(UartGattMeter.this,
						R.drawable.ic_stat_alerts_and_states_error,
						R.string.bt_leica_connect_error,
						R.string.bt_leica_check_paired, gatt.getDevice());
				closeGatt();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch, int status) {
			super.onCharacteristicRead(gatt, ch, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (ch != null) {
					parseCharacteristic(ch);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch) {
			super.onCharacteristicChanged(gatt, ch);
			// A notification carries the same value as a read, so it goes through the read handler
			// with a success status.
			onCharacteristicRead(gatt, ch, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				listener.onConnected(UartGattMeter.this, device.getName(),
						reconnect);
			} else {
				// A failed descriptor write closes the GATT without telling the listener.
				closeGatt();
			}
		}
	};

}
