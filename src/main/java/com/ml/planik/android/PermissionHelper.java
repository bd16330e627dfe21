/*
 * Asks for Android runtime permissions tied to app actions and reacts to the user's answer. Each
 * PermissionType holds a permission string, a request code and optional message resources.
 * ensurePermission checks or requests the permission, sometimes after a rationale dialog, and
 * returns false while the answer is pending. The request code it sends comes back through the
 * activity's permission result, where handlePermissionResult maps it to the same type, shows a
 * denial message with a shortcut to the app's settings, and returns the granted type or NONE.
 * isLocationEnabled combines the device location setting with the location permission state.
 */
package com.ml.planik.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.baas.tg302.R;

public class PermissionHelper {

    /**
     * Each constant binds an action to the permission it needs. A resource id of 0 means that
     * message is never shown, so CAMERA and LOCATION are requested without a rationale dialog and
     * NONE never shows a denial message.
     */
    public enum PermissionType {
        NONE(0, null, 0, 0, false),
        SHARE(1, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_share, R.string.permission_share_denied, true),
        SAVE(2, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_save, R.string.permission_save_denied, false),
        IMPORT_BACKGROUND(3, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_import_background, R.string.permission_import_background_denied, false),
        CAMERA(4, android.Manifest.permission.CAMERA, 0, R.string.permission_camera_denied, false),
        SEND_VIA_EMAIL(5, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_send_via_email, R.string.permission_send_via_email_denied, true),
        SHARE_BACKGROUNDS(6, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_send_via_email, R.string.permission_send_via_email_denied, true),
        IMPORT(7, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_import, R.string.permission_import_denied, false),
        LOCATION(8, android.Manifest.permission.ACCESS_COARSE_LOCATION, 0, R.string.permission_ble_location_denied, false),
        FILE_OPEN(9, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_load, R.string.permission_load_denied, false);

        /**
         * Passed to requestPermissions as the request code and matched back by fromCode, so codes
         * must stay distinct across the constants.
         */
        public final int code;
        public final String permission;
        private final int rationaleRes;
        private final int deniedRes;
        // Share and send operations work without permissions on AndroidN and upwards, store in internal memory
        private final boolean skipOnApi24;

        PermissionType(int code, String permission, int rationaleRes, int deniedRes, boolean skipOnApi24) {
            this.code = code;
            this.permission = permission;
            this.rationaleRes = rationaleRes;
            this.deniedRes = deniedRes;
            this.skipOnApi24 = skipOnApi24;
        }

        /**
         * Searches the constants in order; a code that matches none falls back to NONE, which has
         * no messages.
         */
        private static PermissionType fromCode(int code) {
            for (PermissionType pt : values()) {
                if (pt.code == code) {
                    return pt;
                }
            }
            return NONE;
        }
    }

    /**
     * Expects the request code and grant array from the activity's permission result callback.
     * Only the first grant result is checked, which matches the single permission ensurePermission
     * requests. An empty array, as delivered when the request is interrupted, counts as a denial.
     * Returns the granted type so the caller can rerun its action, or NONE on denial.
     */
    public static PermissionType handlePermissionResult(final Activity activity,
                                                        final View view, int requestCode, int[] grantResults) {
        PermissionType permissionType = PermissionType.fromCode(requestCode);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Do nothing, action will be run by user
        } else {
            if (permissionType.deniedRes != 0) {
                // With no view to anchor a Snackbar, a dialog with a settings button is shown
                // instead.
                if (view == null) {
                    new AlertDialog.Builder(activity)
                            .setMessage(permissionType.deniedRes)
                            .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings(activity);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // The Snackbar's action opens the same settings page as the dialog's positive
                    // button.
                    final Snackbar snackbar = Snackbar.make(view, permissionType.deniedRes, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.permission_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppSettings(activity);
                                }
                            }
                    );
                    snackbar.show();
                }
            }
            // A denial is reported as NONE so callers do not run the action.
            permissionType = PermissionType.NONE;
        }
        return permissionType;
    }

    /**
     * Returns true when the action may proceed now. False means a permission request or rationale
     * dialog is under way, and the answer arrives later through handlePermissionResult. Types with
     * skipOnApi24 pass at once on API 24 and up, with no check at all.
     */
    public static boolean ensurePermission(final Activity activity, final PermissionType permissionType) {
        if (permissionType.skipOnApi24 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        if (!hasPermission(activity, permissionType.permission)) {
            // The system asks for a rationale only after an earlier denial. When it does not, or
            // the type has no rationale text, the permission is requested directly.
            if (permissionType.rationaleRes == 0 || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionType.permission)) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionType.permission}, permissionType.code);
            } else {
                if (permissionType.rationaleRes != 0) {
                    // The dialog has no cancel button; the permission is requested only when OK is
                    // pressed.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.permission_title)
                            .setMessage(permissionType.rationaleRes)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity, new String[]{permissionType.permission}, permissionType.code);
                                }
                            })
                            .show();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * True only when location is switched on and at least one of coarse or fine location is
     * granted. The permissions are checked directly rather than through a PermissionType.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean locationOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // If the LOCATION_MODE setting is missing, the mode stays 0, which equals
            // LOCATION_MODE_OFF, so location counts as off.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            locationOn = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat the setting is a list of allowed providers; a null or empty string
            // means none is enabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationOn = !TextUtils.isEmpty(locationProviders);
        }

        boolean coarseLocationAllowed = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean fineLocationAllowed = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return locationOn && (coarseLocationAllowed || fineLocationAllowed);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system app-details page for this package, where the user can still grant a
     * permission after denying it. NEW_TASK is added so that a context which is not an activity
     * can start it.
     */
    private static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
