/*
 * Chooses where files to be shared or photographed are stored and builds the intents that hand
 * them to other apps. On API 24 and up, files sit in app-private storage and are passed as
 * FileProvider content URIs with a read or write grant flag. Below API 24 they sit on external
 * storage and are passed as file URIs.
 */
package com.ml.planik.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.baas.tg302.R;

import java.io.File;

public class ShareHelper {

    public static Intent createSendIntent(File file, String mimeType, final Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        Uri uri;
        // From API 24, a file URI sent in an intent raises an exception, hence the content URI.
        // The authority string must match the FileProvider the app declares, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, "pl.planmieszkania.android.fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    public static File getCameraFile(final Context context) {
        // On API 24 and up a null context yields null; otherwise the file is named camera under
        // the app's files directory.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? (context == null ? null : new File(context.getFilesDir(), "camera"))
                : new File(BitmapUtils.getImageDir(), "camera");
    }

    public static void attachOutputUri(final Context context, Intent intent) {
        File file = ShareHelper.getCameraFile(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any flags already on the intent, leaving only the write grant the
            // camera app needs to fill the file.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    android.support.v4.content.FileProvider.getUriForFile(context,
                            "pl.planmieszkania.android.fileprovider", file));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(file));
        }
    }

    static public Intent createEmailIntent(File file, String subject, final Context context) {
        Intent intent = createSendIntent(file, "message/rfc822", context);
        // The recipient list holds a single empty address and the body is empty, so the user fills
        // in both in the mail app.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        return intent;
    }

    /**
     * Notifies the media scanner about the file so it is shown in
     * Android's MediaStore.
     */
    static public void scanMediaFile(File file, final Context activity) {
        // Any exception while building or sending the broadcast is swallowed, so a file that fails
        // to be scanned gives no sign.
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
        }
    }

    /**
     * On API 24 and up, unless sdcard is set, the file goes in app-private storage; otherwise it
     * goes in a FloorPlanCreator folder on external storage. Returns null, after a toast, when
     * external storage is not mounted.
     */
    public static File resolveShareFile(final Context context, final String filename, final boolean sdcard) {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !sdcard) {
            file = new File(context.getFilesDir(), filename);
        } else {
            if (!"mounted".equals(Environment.getExternalStorageState())) {
                Toast.makeText(context, R.string.plan_share_sd_unavailable, Toast.LENGTH_LONG).show();
                return null;
            }
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getPath(), "FloorPlanCreator");
            // Creates the folder on first use; mkdir makes only this one level.
            if (!dir.exists()) {
                dir.mkdir();
            }
            file = new File(dir, filename);
        }
        return file;
    }

    /**
     * Always resolves with sdcard false, so API 24 and up use private storage.
     */
    public static File getShareFile(final Context context, final String filename) {
        return resolveShareFile(context, filename, false);
    }
}
