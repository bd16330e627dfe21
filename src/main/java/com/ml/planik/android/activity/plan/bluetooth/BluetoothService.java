/*
 * Runs as a started and bound service that opens connections to nearby distance meters and passes
 * their readings to the rest of the app. A start intent or LocalBinder.connectTo picks one device;
 * otherwise every bonded supported device is tried at once. For each device, connect chooses a
 * meter class and keeps the meter in connections. The meters call back through listener, and
 * LaserMeterConnection does so from its own thread. The listener keeps current and connected up to
 * date and posts numbered messages to ServiceHandler, which does all UI work on the main looper:
 * the foreground notification, toasts, local broadcasts and opening the Bluetooth settings.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.android.activity.plan.ProjectSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An async distance reading service.
 */
public class BluetoothService extends Service {
	/**
	 * One action carries both the "connected" broadcast (device name) and the "value" broadcast
	 * (distance as a double), so receivers register with this filter.
	 */
	public static final IntentFilter broadcastFilter = new IntentFilter("bluetoothBroadcast");

	private ProjectSource planData;
	/**
	 * Holds every meter opened by connect and not yet dropped. It is synchronized because listener
	 * callbacks remove entries from connection threads while cancelConnections works on a copy.
	 */
	private final List<DistanceMeter> connections = Collections.synchronizedList(new ArrayList<DistanceMeter>());
	/**
	 * Bound to the main looper, because meters call listener off the UI thread and listener only
	 * posts messages here.
	 */
	private final ServiceHandler handler = new ServiceHandler(this);
	/**
	 * Volatile because listener callbacks on connection threads write it, while the binder and
	 * start commands read it.
	 */
	private volatile boolean connected;

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelConnections();
		if (current != null) {
			current.disconnect();
		}
		connected = false;
		Log.d("Plan", "onDestroy");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// On a sticky restart the intent is null, and handleStartIntent treats that as a request
		// to connect bonded devices.
		handleStartIntent(intent);
		// keep running
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// stop
		stopSelf();
	}

	public class LocalBinder extends Binder {
		public void disconnect() {
			if (current != null) {
				current.disconnect();
			}
			connected = false;
		}

		/**
		 * A user-chosen device replaces every pending attempt and connects with reportErrors set.
		 * A failing LaserMeterConnection then shows a toast and opens the Bluetooth settings.
		 */
		public void connectTo(final BluetoothDevice b) {
			cancelConnections();
			connect(b, true);
		}

		public boolean isConnected() {
			return BluetoothService.this.isConnected();
		}

		/**
		 * Reports the result of trigger() on the current meter. The initial no-op meter returns
		 * false.
		 */
		public boolean isBusy() {
			return current != null && current.trigger();
		}
	}

	/**
	 * Returns null when permissions are missing, the device has no adapter, or Bluetooth is off.
	 */
	public static BluetoothAdapter getEnabledAdapter(Context context) {
		if (!BluetoothPermissions.hasBluetoothPermissions(context)) {
			return null;
		}
		BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (localBluetoothAdapter == null) {
			// Device does not support Bluetooth
			return null;
		}

		if (!localBluetoothAdapter.isEnabled()) {
			// Bluetooth is off
			return null;
		}
		return localBluetoothAdapter;
	}

	/**
	 * Static throttle state for onMeasurement, shared across service instances.
	 */
	private static double lastValue;
	private static long lastUpdateTime; // don't spam UI too much

	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed service alive;
	 * messages that arrive after that are dropped.
	 */
	private static class ServiceHandler extends Handler {
		private final WeakReference<BluetoothService> serviceRef;
		
		ServiceHandler(BluetoothService service) {
			super(Looper.getMainLooper());
			serviceRef = new WeakReference<BluetoothService>(service);
		}

		public void handleMessage(final Message msg) {
			BluetoothService service = serviceRef.get();
			if (service == null) {
				return;
			}

			// Message codes: 1 connected (obj is the name), 2 disconnected, 3 reconnect notice
			// (obj is a NotificationBuilder), 4 toast (arg1 is a string resource, or obj is text),
			// 5 measurement (obj is a Double), 6 open the Bluetooth settings.
			switch (msg.what) {
			case 1:
				final String name = (String) msg.obj;
				// Uses the same id 99 as postNotification, so the reconnect notice and the
				// connected notice share one slot.
				service.startForeground(99, BluetoothPermissions.NotificationBuilder.build(service, service.planData, R.string.bt_leica_connected, R.string.bt_leica_connected_with, 0, name, R.drawable.ic_stat_device_access_bluetooth_connected, ConnectTarget.createNone()));

				Toast.makeText(service, "Connected to " + name, Toast.LENGTH_SHORT).show();
				BluetoothPermissions.ensureAccess(service);

				Intent intent = new Intent(broadcastFilter.getAction(0));
				intent.putExtra("connected", name);
				LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

				break;

			case 2:
				// disconnected
				service.stopForeground(true);
				break;

			case 3:
				// re-connect required
				service.stopForeground(true);
				BluetoothPermissions.NotificationBuilder msn = (BluetoothPermissions.NotificationBuilder) msg.obj;
				// A RECONNECT notice is suppressed when BluetoothPermissions disallows
				// connections; the foreground notification is removed either way.
				if (msn.mode.mode == ConnectTarget.ConnectMode.RECONNECT && !BluetoothPermissions.isConnectionAllowed()) {
					break;
				}
				service.postNotification(msn.build(service, service.planData));
				break;

			case 4:
				if (msg.arg1 != 0) {
					// arg1 is a string resource id, and 0 means none, in which case the text in
					// obj is shown.
					Toast.makeText(service, msg.arg1, Toast.LENGTH_SHORT).show();
				} else if (msg.obj != null) {
					Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;

			case 5:
				intent = new Intent(broadcastFilter.getAction(0));
				// Unboxes the Double posted by onMeasurement.
				intent.putExtra("value", (double) msg.obj);
				LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
				break;

			case 6:
				intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				service.startActivity(intent);
				break;
			}

		}
	}

	private void postNotification(final Notification n) {
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.notify(99, n);
		}
	}

	/**
	 * Starts as a no-op meter whose trigger returns false; onConnected replaces it with the first
	 * meter that connects.
	 */
	private volatile DistanceMeter current = new DistanceMeter() {
		@Override
		public void disconnect() {
		}

		@Override
		public boolean trigger() {
			return false;
		}
	};

	final DistanceMeter.Listener listener = new DistanceMeter.Listener() {

		@Override
		public void onConnected(final DistanceMeter con, final String deviceName, final boolean retry) {
			if (connected) {
				if (!retry) {
					con.disconnect();
					return;
				} else {
					current.disconnect();
				}
			}

			current = con;
			connected = true;
			BluetoothService.this.handler.obtainMessage(1, 0, 0, deviceName).sendToTarget();
		}

		@Override
		public void onError(final DistanceMeter con, int statusRes) {
			BluetoothService.this.handler.obtainMessage(4, statusRes, 0, null).sendToTarget();
			// Only a failure of the active meter clears connected, so a failing background attempt
			// leaves an existing link marked as up.
			if (current == con) {
				connected = false;
			}
			connections.remove(con);
		}

		@Override
		public void onStopped(final DistanceMeter con) {
			BluetoothService.this.handler.obtainMessage(6).sendToTarget();
		}

		@Override
		public void onStatusChanged(final DistanceMeter con, final int wait, final int noticeMsgId, final int reconnectRes, final BluetoothDevice device) {
			// The notice targets this device in RECONNECT mode, which ServiceHandler checks before
			// posting it.
			BluetoothService.this.handler.obtainMessage(3, 0, 0, new BluetoothPermissions.NotificationBuilder(noticeMsgId, R.string.bt_leica_reconnect, reconnectRes, wait, ConnectTarget.createReconnect(device))).sendToTarget();
			if (current == con) {
				connected = false;
			}
			connections.remove(con);
		}

		@Override
		public void onDisconnected(final DistanceMeter con) {
			BluetoothService.this.handler.obtainMessage(2, 1, 0, null).sendToTarget();
			if (current == con) {
				connected = false;
			}
			connections.remove(con);

		}

		@Override
		public void onMeasurement(double distance) {
			// don't update UI more than once per 200 ms if value doesn't change
			long t = System.currentTimeMillis();
			// Example: 1.25 at t=1000 ms is sent; 1.25 again at t=1150 is dropped (150 <= 200);
			// 1.25 at t=1250 is sent, and 1.30 is sent at any time.
			if (distance == lastValue && t - lastUpdateTime <= 200) {
				return;
			}
			lastUpdateTime = t;
			lastValue = distance;

			handler.obtainMessage(5, distance).sendToTarget();
		}
	};

	private void handleStartIntent(Intent intent) {
		// Replaced on every start, so notifications built later use the newest project.
		planData = ProjectSource.fromIntent(intent, null);

		BluetoothDevice dev = null;
		if (intent != null) {
			dev = intent.getParcelableExtra("device");
		}
		if (dev != null) {
			// connect to specific device
			cancelConnections();
			connect(dev, true);
		} else {
			connectBondedDevices();
		}
	}

	public static boolean hasBondedLeicaDevice(BluetoothAdapter adapter) {
		if (adapter == null) {
			return false;
		}
		for (final BluetoothDevice b : adapter.getBondedDevices()) {
			if (BluetoothPermissions.isSupportedDevice(b, null)) {
				return true;
			}
		}
		return false;
	}

	private void cancelConnections() {
		// Iterates a copy because disconnect can call back onDisconnected, which removes the meter
		// from connections.
		for (DistanceMeter c : new ArrayList<DistanceMeter>(connections)) {
			c.disconnect();
		}
		connections.clear();
	}

	private void connectBondedDevices() {
		// Does nothing while a meter is connected, so repeated start commands do not tear down a
		// working link.
		if (isConnected()) {
			return;
		}

		cancelConnections();
		connected = false;

		if (!BluetoothPermissions.hasBluetoothPermissions(this)) {
			return;
		}

		final BluetoothAdapter adapter = BluetoothService.getEnabledAdapter(this);
		if (adapter == null) {
			return;
		}

		Set<BluetoothDevice> devices = adapter.getBondedDevices();

		for (final BluetoothDevice b : devices) {
			if (b == null) {
				continue;
			}
			if (BluetoothPermissions.isSupportedDevice(b, null)) {
				// reportErrors is false here, so failed automatic attempts stay silent while
				// several devices are tried.
				connect(b, false);
			}
		}
	}

	void connect(final BluetoothDevice device, boolean reportErrors) {
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		if (a != null) {
			// Discovery is cancelled first because it slows Bluetooth connection attempts.
			a.cancelDiscovery();
		}

		boolean isClassic = true, isLe = false;
		// Before API 18 getType is unavailable, so every device is treated as classic only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isClassic = device.getType() != BluetoothDevice.DEVICE_TYPE_LE;
			isLe = device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL;
		}
		boolean hasPermissions = BluetoothPermissions.hasAccess(this);
		// A pure LE device cannot be reached without access. Dual-mode devices still fall through
		// to a classic meter.
		if (!hasPermissions && isLe && !isClassic) {
			// can't access device
			return;
		}

		// The first matching rule picks the meter class: a name-matched model, then a UART name,
		// then any LE device with access, then one specific name, and otherwise a plain RFCOMM
		// meter.
		if (LaserMeterConnection.getModelName(device) != null) {
			connections.add(new LaserMeterConnection(device, listener, reportErrors));
		} else if (UartGattMeter.matchDeviceName(device) != null) {
			connections.add(new UartGattMeter(device, this, listener, reportErrors));
		} else if (isLe && hasPermissions) {
			connections.add(new DistoGattMeter(device, this, listener, reportErrors));
		} else if ("iLDM-150".equalsIgnoreCase(device.getName())) {
			connections.add(new LeicaBluetoothDevice(device, listener, reportErrors));
		} else {
			connections.add(new RfcommMeter(device, listener, reportErrors));
		}
	}

	public boolean isConnected() {
		return connected;
	}
}
