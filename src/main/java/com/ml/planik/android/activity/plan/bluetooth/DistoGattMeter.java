/*
 * Connects to an LE distance meter over GATT as soon as it is constructed and forwards its
 * readings to the Listener. The callback drives the setup: a successful connection starts service
 * discovery, discovery enables indications on the measurement characteristic by writing its
 * configuration descriptor, and only a successful descriptor write reports onConnected. Each
 * indication is decoded as a little-endian float and passed on scaled by 100. The gatt field is
 * set by connect and read by trigger, disconnect and closeGatt. The connected flag makes a drop
 * after a successful connection show up as a disconnect, while a drop before it is closed without
 * that message.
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
import android.util.Log;

import com.baas.tg302.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Distance meter connected over Bluetooth LE, reporting measurements as indications.
 */
public class DistoGattMeter implements DistanceMeter {
	public static final UUID SERVICE_UUID = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94");
	public static final UUID MEASUREMENT_UUID = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94");
	/**
	 * The standard client characteristic configuration descriptor, whose value switches
	 * notifications or indications on for a characteristic.
	 */
	public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID COMMAND_UUID = UUID.fromString("3ab10109-f831-4395-b29d-570977d5bf94");
	private final BluetoothDevice device;
	private final Context context;
	private final Listener listener;
	/**
	 * Passed back unchanged as the reconnect argument of onConnected.
	 */
	private final boolean reconnect;
	/**
	 * Set on the first successful connection, and decides whether a later disconnect is reported.
	 */
	private boolean connected = false;
	private BluetoothGatt gatt;

	public DistoGattMeter(BluetoothDevice device, Context context, final Listener listener, boolean reconnect) {
		this.device = device;
		this.reconnect = reconnect;
		this.context = context;
		this.listener = listener;
		// Connecting starts here, so listener calls may come before the caller holds a reference
		// to this object.
		connect();
	}

	/**
	 * Returns a display name when the device looks like a supported meter, or null.
	 */
	static String matchDeviceName(BluetoothDevice device, byte[] scanRecord) {
		if (device != null) {
			String deviceName = device.getName();
			if (deviceName != null) {
				String deviceNameLc = deviceName.toLowerCase(Locale.ROOT);

				// Substring match on the lowercased name, but the original name is what gets
				// returned. A name that exists yet matches nothing still falls through to the scan
				// record check.
				if (deviceNameLc.contains("disto") || deviceNameLc.contains("stabila") || deviceNameLc.contains("wdm")
						|| deviceNameLc.contains("dewalt") || deviceNameLc.contains("stanley")
						|| deviceNameLc.contains("hilti") || deviceNameLc.contains("pd-i")) {
					return device.getName();
				}
			} else {
				Log.e("", "null found");
			}
		}
		if (scanRecord == null) {
			return null;
		}
		// The whole raw advertisement is decoded with the platform charset, only to test it for
		// the same substrings. A null device or a null name also ends up here.
		String deviceName = new String(scanRecord).toLowerCase(Locale.ENGLISH);
		if (!deviceName.contains("disto") && !deviceName.contains("stabila") && !deviceName.contains("wdm")
				&& !deviceName.contains("dewalt") && !deviceName.contains("stanley") && !deviceName.contains("hilti")
				&& !deviceName.contains("pd-i")) {
			return null;
		}
		// take the part of the scan record between the first 0x18 and the first 0x11 byte
		int serviceIndex = 0, completeIndex = 0;
		// serviceIndex stops at the position of the first 0x11 byte, or at the record length if
		// there is none; completeIndex does the same for 0x18 below.
		for (byte c : scanRecord) {
			if (c == 0x11)
				break;
			serviceIndex++;
		}
		for (byte c : scanRecord) {
			if (c == 0x18)
				break;
			completeIndex++;
		}
		// The slice is taken only when 0x18 comes first. With 0x18 at index 3 and 0x11 at index 9,
		// bytes 3 to 8 are decoded again without lowercasing; otherwise the lowercased whole
		// record is kept.
		if (completeIndex < serviceIndex) {
			deviceName = new String(Arrays.copyOfRange(scanRecord, completeIndex, serviceIndex));
		}
		StringBuilder sb = new StringBuilder(deviceName);
		for (int i = deviceName.length() - 1; i >= 0; i--) {
			if (deviceName.charAt(i) != ' ' && (deviceName.charAt(i) < '0' || deviceName.charAt(i) > 'z'))
				sb.deleteCharAt(i);
		}
		return sb.toString().trim();
	}

	private synchronized void connect() {
		// autoConnect false makes one direct connection attempt, and all results arrive through
		// callback.
		gatt = device.connectGatt(context, false, callback);
	}

	private void closeGatt() {
		// Reads the field once so the null check and the close act on the same object.
		BluetoothGatt gatt = this.gatt;
		if (gatt != null) {
			gatt.close();
		}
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
			// Without a connection or without the service nothing is written, yet true is
			// returned; false comes only when the service lacks the command characteristic.
			BluetoothGattService srv = gatt.getService(SERVICE_UUID);
			if (srv != null) {
				BluetoothGattCharacteristic ch = srv.getCharacteristic(COMMAND_UUID);
				if (ch == null) {
					// not supported
					return false;
				}
				ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE); // 1
				// A one-byte command written without response, so onCharacteristicWrite has
				// nothing to handle.
				ch.setValue(new byte[] { 0x67 });
				this.gatt.writeCharacteristic(ch);
			}
		}
		return true;
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connected = true;
					// Discovery continues the setup in onServicesDiscovered.
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Only a link that had been up is reported as disconnected; a drop while
					// connecting is closed silently.
					if (connected) {
						listener.onStatusChanged(DistoGattMeter.this,
								R.drawable.ic_stat_device_access_bluetooth,
								R.string.bt_leica_disconnect,
								R.string.bt_leica_disconnect, gatt.getDevice());
					}
					closeGatt();
				}

			} else {
				// A failed status always closes the GATT, and reports only when an established
				// link went down.
				if (connected && newState == BluetoothProfile.STATE_DISCONNECTED) {
					listener.onStatusChanged(DistoGattMeter.this,
							R.drawable.ic_stat_device_access_bluetooth, R.string.bt_leica_disconnect,
							R.string.bt_leica_disconnect, gatt.getDevice());
				}
				closeGatt();
			}
		}

		// Takes two steps: enabling the characteristic in the local stack, then writing
		// ENABLE_INDICATION_VALUE to its configuration descriptor, whose outcome arrives in
		// onDescriptorWrite. Each failed step returns false.
		private boolean enableIndications(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			if (ch == null)
				return false;
			if (!gatt.setCharacteristicNotification(ch, true)) {
				return false;
			}
			BluetoothGattDescriptor descriptor2 = ch.getDescriptor(CCC_DESCRIPTOR_UUID);
			if (descriptor2 == null) {
				return false;
			}
			descriptor2.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			return gatt.writeDescriptor(descriptor2);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService srv : gatt.getServices()) {
					if (srv.getUuid().equals(SERVICE_UUID)) {
						BluetoothGattCharacteristic ch = srv.getCharacteristic(MEASUREMENT_UUID);
						// When no service matches, no descriptor write happens and onConnected is
						// never called.
						enableIndications(gatt, ch);
					}
				}
			} else {
				// Failed discovery is reported as a connect error with a hint to check pairing,
				// then the GATT is closed.
				listener.onStatusChanged(DistoGattMeter.this,
						R.drawable.ic_stat_alerts_and_states_error, R.string.bt_leica_connect_error,
						R.string.bt_leica_check_paired, gatt.getDevice());
				closeGatt();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (ch != null) {
					UUID chUuid = ch.getUuid();
					byte[] value = ch.getValue();
					if (value != null) {
						// The first four bytes are read as a little-endian float; a decoded 2.5 is
						// passed on as 250.
						float f = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
						listener.onMeasurement(f * 100.f);
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chUuid, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// An indication carries the same value as a read, so it goes through the read handler
			// with a success status.
			onCharacteristicRead(gatt, ch, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only here, after the descriptor write succeeded, is the meter reported as connected.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				listener.onConnected(DistoGattMeter.this, device.getName(), reconnect);
			} else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				listener.onStatusChanged(DistoGattMeter.this,
						R.drawable.ic_stat_alerts_and_states_error, R.string.bt_leica_connect_error,
						R.string.bt_leica_auth, gatt.getDevice());
				closeGatt();
			} else if (status == 0x0f) {
				// Status 0x0f shows the connecting icon and a hint to check pairing instead of the
				// error icon.
				listener.onStatusChanged(DistoGattMeter.this,
						R.drawable.ic_stat_device_access_bluetooth,
						R.string.bt_leica_connecting,
						R.string.bt_leica_check_paired, gatt.getDevice());
				closeGatt();
			} else {
				// Every other status is reported as a generic connect error.
				listener.onStatusChanged(DistoGattMeter.this,
						R.drawable.ic_stat_alerts_and_states_error,
						R.string.bt_leica_connect_error,
						R.string.bt_leica_connect_error, gatt.getDevice());
				closeGatt();
			}
		}
	};
}
