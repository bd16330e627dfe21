package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Implementations report through Listener. RfcommMeter calls it from its own reader thread, so
 * callbacks can arrive off the UI thread.
 */
public interface DistanceMeter {

    public interface Listener {
        void onStatusChanged(DistanceMeter meter, int statusIcon, int titleResId, int messageResId, BluetoothDevice device);

        void onMeasurement(double value);

        void onConnected(DistanceMeter meter2, String name, boolean reconnect);

        void onStopped(DistanceMeter meter);

        void onError(DistanceMeter meter, int resId);

        void onDisconnected(DistanceMeter meter);
    }

    /**
     * Trigger measurement, if supported.
     *
     * @return true if device can handle trigger commands (might still not have any effect)
     */
    boolean trigger();

    void disconnect();
}
