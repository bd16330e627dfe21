/*
 * Immutable pair of a connect mode and an optional device that tells a notification what
 * connecting should do.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;

class ConnectTarget {
	enum ConnectMode {
		NONE,
		RECONNECT, // attempt to connect to a specific device
		BLUETOOTH
	};
	
	/**
	 * NONE comes with a null device; RECONNECT names its device.
	 */
	final ConnectMode mode;
	final BluetoothDevice device;

	private ConnectTarget(ConnectMode mode, BluetoothDevice device) {
		this.mode = mode;
		this.device = device;
	}

	static ConnectTarget createNone() {
		return new ConnectTarget(ConnectMode.NONE, null);
	}

	static ConnectTarget createReconnect(BluetoothDevice device) {
		return new ConnectTarget(ConnectMode.RECONNECT, device);
	}

}
