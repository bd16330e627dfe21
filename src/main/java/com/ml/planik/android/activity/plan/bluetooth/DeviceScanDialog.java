/*
 * Shows a dialog listing supported meters found nearby and hands the device the user taps to
 * BluetoothService through its LocalBinder. show builds the list and runs an LE scan for six
 * seconds, then falls back to classic discovery, whose results arrive through receiver. Without
 * BLE support it starts classic discovery straight away. The discovering flag gates both the
 * receiver and the fallback. close clears that flag, unregisters the receiver, stops both scans
 * and dismisses the dialog, so later results are ignored.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baas.tg302.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * show nearby bluetooth devices, allow user to select
 */
public class DeviceScanDialog {
	private static class FoundDevice {
		private final BluetoothDevice device;
		private final String name;

		FoundDevice(BluetoothDevice dev, String name) {
			device = dev;
			this.name = name;
		}
	}

	private class DeviceListAdapter extends BaseAdapter {
		/**
		 * Newest entries first, with each device listed at most once.
		 */
		private final List<FoundDevice> items = new ArrayList<DeviceScanDialog.FoundDevice>(5);

		private void clearItems() {
			items.clear();
			notifyDataSetChanged();
		}

		private void addItem(final FoundDevice s) {
			// Example: blank names are skipped. The same device seen as "abc" and then "ABC" keeps
			// one entry. Seen under a different name, the old entry is removed and the new one
			// goes to the top.
			if (s == null || s.name == null || s.name.trim().length() == 0) {
				return;
			}
			for (FoundDevice old : items) {
				if (old.device.equals(s.device)) {
					if (old.name.equalsIgnoreCase(s.name)) {
						return;
					}
					items.remove(old);
					break;
				}
			}
			items.add(0, s);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(final int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			if (view == null) {
				// Recycled rows are reused as they are; only new rows are inflated from the
				// platform's one-line layout.
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
			}

			((TextView) view).setText(items.get(position).name);

			return view;
		}

	}

	private final Activity activity;
	private final DeviceListAdapter adapter;
	private final BluetoothService.LocalBinder service;
	private ProgressBar progressBar;
	/**
	 * Guards unregisterReceiver, which throws when the receiver is not registered.
	 */
	private boolean receiverRegistered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts that arrive after close, or after discovery has finished, are ignored.
			if (!DeviceScanDialog.this.discovering) {
				return;
			}

			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null) {
					return;
				}
				if (BluetoothPermissions.isSupportedDevice(device, null)) {
					DeviceScanDialog.this.adapter.addItem(new FoundDevice(device, device.getName()));
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Hides the spinner when classic discovery ends; the list keeps what was found.
				discovering = false;
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Null until an LE scan starts, and cast back to LeScanCallback wherever it is used.
	 */
	private Object scanCallback;

	/**
	 * Bound to the looper of the thread that builds the dialog; it runs the delayed LE stop.
	 */
	private final Handler handler = new Handler();

	private AlertDialog dialog;

	public DeviceScanDialog(final Activity activity, final BluetoothService.LocalBinder service) {
		this.activity = activity;
		adapter = new DeviceListAdapter();
		this.service = service;
	}

	public static boolean hasBleSupport(Context context) {
		// LE scanning needs API 18 and the platform's Bluetooth LE feature.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	private boolean discovering = false;

	private void startLeScan() {
		receiverRegistered = true;
		// One receiver is registered for two actions, and a single unregisterReceiver in close
		// removes both.
		activity.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		activity.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		discovering = true;

		if (!hasBleSupport(activity)) {
			startClassicDiscovery();
		} else {
			scanCallback = new LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
					String scanRecStr = new String(scanRecord);
					scanRecStr = scanRecStr.toLowerCase(Locale.ENGLISH);
					// Each matcher is tried in turn, and the first non-null name marks the device
					// as supported.
					String name = DistoGattMeter.matchDeviceName(device, scanRecord);
					if (name == null) {
						name = LaserMeterConnection.getModelName(device);
					}
					if (name == null) {
						name = UartGattMeter.matchDeviceName(device);
					}
					if (name == null) {
						name = LeicaBluetoothDevice.getSupportedName(device);
					}
					if (name != null) {
						final String text = name;
						// LE callbacks run off the UI thread, while the list adapter must be
						// changed on it.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Example: a device named "X" that matches as "X" shows "X"; if it
								// matches as "Y" it shows "X Y".
								String displayName = device.getName() + (text.equals(device.getName()) ? "" : " " + text);
								adapter.addItem(new FoundDevice(device, displayName));
							}
						});
					}
				}

			};

			final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

			// After 6 s the LE scan stops, and classic discovery takes over unless close has
			// already run.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					defaultAdapter.stopLeScan((LeScanCallback) scanCallback);

					if (discovering) {
						startClassicDiscovery();
					}
				}
			}, 6 * 1000);
			defaultAdapter.startLeScan((LeScanCallback) scanCallback);
		}
	}

	private void startClassicDiscovery() {
		if (!discovering) {
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A scan already running is kept, and its results are received as they arrive.
		if (!adapter.isDiscovering()) {
			adapter.startDiscovery();
		}
	}

	public void show() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.bt_scan, null);
		// Clears entries from an earlier show, because the adapter outlives each dialog.
		adapter.clearItems();
		progressBar = (ProgressBar) v.findViewById(com.baas.tg302.R.id.btProgress);
		progressBar.setVisibility(View.VISIBLE);
		ListView list = (ListView) v.findViewById(com.baas.tg302.R.id.btList);
		list.setAdapter(adapter);

		AlertDialog.Builder adb = new AlertDialog.Builder(activity)
				.setTitle(com.baas.tg302.R.string.bt_scan_title).setView(v).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						close(true);
					}
				})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						close(true);
					}
				});

		dialog = adb.show();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getting values from selected ListItem
				close(false);

				// close runs first so scanning stops before the service starts connecting;
				// connectTo then drops any pending attempts.
				service.connectTo(DeviceScanDialog.this.adapter.items.get(position).device);
			}
		});

		startLeScan();
	}

	/**
	 * @param cancel
	 *            <code>true</code> when the dialog was cancelled
	 */
	public void close(boolean cancel) {
		if (receiverRegistered) {
			activity.unregisterReceiver(receiver);
		}
		receiverRegistered = false;
		// Stops the receiver and the LE fallback from acting on later results.
		discovering = false;

		final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter == null) {
			return;
		}
		// stopLeScan is called only where the API exists and a scan was started.
		if (hasBleSupport(activity)) {
			if (scanCallback != null) {
				defaultAdapter.stopLeScan((LeScanCallback) scanCallback);
			}
		}

		if (defaultAdapter.isDiscovering()) {
			defaultAdapter.cancelDiscovery();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}
}
