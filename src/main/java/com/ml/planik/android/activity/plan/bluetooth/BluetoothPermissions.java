/*
 * Static helpers shared by the Bluetooth meter code: checks for adapter state, permissions,
 * location access and LE support, a matcher that asks each meter type whether it recognises a
 * device, prompts for enabling or pairing Bluetooth, a notification sound read from preferences,
 * and a builder for the status notification. The helpers keep no state of their own; each call
 * reads the Context or system service it is given. NotificationBuilder stores the resource ids and
 * target of one notification so it can be rebuilt later for a given ProjectSource. Its static
 * build turns a ConnectTarget mode into the intent the notification opens.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.ProjectSource;

public class BluetoothPermissions {

    public static void playNotificationSound(Context c) {
        try {
            // The ringtone URI comes from the "bluetoothNotificationRingtone" preference and falls
            // back to the system default notification sound when the key was never set.
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
            String uri = p.getString("bluetoothNotificationRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            Ringtone ringtone = SettingsActivity.loadRingtone(uri, c);

            // loadRingtone can give null, in which case nothing plays.
            if (ringtone != null)
                ringtone.play();
        } catch (Exception e) {
            // Any failure while loading or playing is printed and swallowed, so a sound problem
            // never reaches the caller.
            e.printStackTrace();
            // ignore
        }
    }

    public static void openBluetoothSettings(final Context context, boolean pairedDevice) {
        // With false the system prompt to switch Bluetooth on opens; with true a dialog offers the
        // system Bluetooth settings, the help page, or cancel.
        if (pairedDevice == false) {
            try {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that is not an
                // Activity, such as a service.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(intent);
            } catch (Exception ex) {
                // If no activity can handle the intent or starting it fails, the user only sees a
                // toast.
                Toast.makeText(context, "Cannot open bluetooth settings", Toast.LENGTH_LONG).show();
            }
        } else {
            // The dialog needs a Context that can show windows, and its buttons reuse the same
            // context to start their activities.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.bt_dialog_nodevice_title)
                    .setMessage(R.string.bt_dialog_nodevice)
                    .setPositiveButton(R.string.bt_dialog_find, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(context, "Cannot open bluetooth settings", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNeutralButton(R.string.bt_dialog_help,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The help activity receives the page to show through the "page"
                            // extra.
                            context.startActivity(new Intent(context, HelpActivity.class)
                                    .putExtra("page", "bluetooth.html"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        }
    }

    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled
        // here.
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        return ba != null && ba.isEnabled();
    }

    static boolean isSupportedDevice(BluetoothDevice device, byte[] scanRecord) {
        // The checks run in order and stop at the first matcher that returns a name. Only the
        // DistoGattMeter matcher looks at the scan record, so a null scanRecord still leaves the
        // other three name checks working.
        return device != null && (LaserMeterConnection.getModelName(device) != null || UartGattMeter.matchDeviceName(device) != null || DistoGattMeter.matchDeviceName(device, scanRecord) != null || LeicaBluetoothDevice.getSupportedName(device) != null);
    }

    public static boolean hasBluetoothPermissions(Context c) {
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; either one alone gives false.
        return ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Connecting to a Bluetooth LE meter needs location access (API 23 and up).
     */
    public static boolean hasAccess(Context c) {
        // Either coarse or fine location is enough; before API 23 the result is true without any
        // check.
        return Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A service cannot ask for the permission itself, so it tells the user that LE meters stay
     * out of reach without location access.
     */
    static void ensureAccess(Context c) {
        if (!hasAccess(c)) {
            // Shows a long toast and returns; with access already granted nothing happens.
            Toast.makeText(c, R.string.permission_ble_location_denied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A reconnect is offered only while Bluetooth is on.
     */
    static boolean isConnectionAllowed() {
        return isBluetoothEnabled();
    }

    static boolean hasBleSupport(Context c) {
        // Both must hold: API 18 or newer and a package manager that reports the LE feature.
        return Build.VERSION.SDK_INT >= 18 && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Holds the fixed parts of one notification so the same notification can be rebuilt later with
     * the current ProjectSource.
     */
    static class NotificationBuilder {
        private final int messageResId, titleResId, tickerResId;
        private final int iconResId;
        /**
         * Decides which activity, if any, the notification opens when tapped.
         */
        public final ConnectTarget mode;

        NotificationBuilder(int messageResId, int titleResId, int tickerResId, int iconResId, ConnectTarget mode) {
            this.messageResId = messageResId;
            this.titleResId = titleResId;
            this.tickerResId = tickerResId;
            this.iconResId = iconResId;
            this.mode = mode;
        }

        static Notification build(Context c, ProjectSource source, int messageResId, int titleResId,
                                  int tickerResId, String tickerTxt, int iconResId, ConnectTarget mode) {
            Intent intent;
            // NONE gives an empty intent, so the pending intent names no activity.
            if (mode.mode == ConnectTarget.ConnectMode.NONE) {
                intent = new Intent();
            } else if (mode.mode == ConnectTarget.ConnectMode.RECONNECT) {
                intent = new Intent(c, PlanMieszkaniaActivity.class);
                // RECONNECT hands the device and the current project to PlanMieszkaniaActivity
                // through the intent extras.
                intent.putExtra("device", mode.device);
                source.writeToIntent(intent);
                // SINGLE_TOP reuses an instance already at the top of the stack instead of
                // starting a second one, and that instance receives this intent as a new intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                // Any other mode opens the system Bluetooth settings when it is BLUETOOTH and the
                // help activity otherwise.
                intent = mode.mode == ConnectTarget.ConnectMode.BLUETOOTH ? new Intent(Settings.ACTION_BLUETOOTH_SETTINGS) : new Intent(c, HelpActivity.class);
            }
            Resources r = c.getResources();
            // The string is the channel id the notification is filed under, and the ticker comes
            // from messageResId, not tickerResId. The pending intent uses request code 0 with
            // FLAG_UPDATE_CURRENT, so a matching pending intent made earlier has its extras
            // replaced by the new ones.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "pl.planmieszkania.android.channel.bluetooth")
                    .setSmallIcon(iconResId)
                    .setTicker(r.getString(messageResId)).setWhen(System.currentTimeMillis())
                    .setContentTitle(r.getString(titleResId))
                    .setColor(Color.WHITE)
                    .setContentIntent(PendingIntent.getActivity(c.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // A tickerResId of 0 means no resource, and tickerTxt supplies the content text
            // instead.
            if (tickerResId != 0) {
                builder.setContentText(r.getString(tickerResId));
            } else {
                builder.setContentText(tickerTxt);
            }
            return builder.build();
        }

        Notification build(Context c, ProjectSource source) {
            // Passes null as tickerTxt, so with a tickerResId of 0 the notification has no content
            // text.
            return build(c, source, messageResId, titleResId, tickerResId, null, iconResId, mode);
        }
    }
}
