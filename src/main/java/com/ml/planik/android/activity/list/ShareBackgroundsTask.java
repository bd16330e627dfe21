/*
 * Decodes each Base64 level string, collects the image names used as backgrounds, writes those
 * images plus a JSON index into a share file, and returns an email chooser for it. Progress runs
 * from 0 to 50 while the levels are parsed and from 50 to 100 while the images are written. The
 * cancelled flag is set by onCancelled and read by the loop and the write callback. It is also set
 * by the worker itself when there is no activity or file, so launchIntent stays silent in those
 * cases.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import com.ml.planik.android.ProgressAsyncTask;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Shape;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a share intent for backgrounds.
 */
public class ShareBackgroundsTask extends ProgressAsyncTask<List<String>, Integer, Intent> {

    /**
     * 0 means written, 1 means an exception while writing, and 2 means no background images were
     * found.
     */
    private int resultCode;
    /**
     * Kept so that a dialog created later starts at the current progress.
     */
    private int progress = 0;
    private boolean cancelled = false;

    public ShareBackgroundsTask(Activity activity) {
        super(activity, "Exporting...", false, true);
    }

    @Override
    protected void onProgressDialogCreated(ProgressDialog dialog) {
        dialog.setProgress(progress);
    }

    protected Intent createBackgroundsIntent(List<String>... data) {
        // Determine used backgrounds
        final Set<String> imagesUsed = new HashSet<>();
        Model model = new Model();
        int count = 1;
        for (String string : data[0]) {
            if (cancelled) {
                return null;
            }
            // Flag 0 is Base64.DEFAULT.
            byte[] decoded = Base64.decode(string, 0);
            LevelLoader.readLevel(new ByteArrayInputStream(decoded), model, new IdGenerator());
            for (Level level : model.getLevels()) {
                for (Shape shape : level.items.getAll()) {
                    if (shape.isBackground() && shape instanceof ImageSymbol) {
                        String imageName = ((ImageSymbol) shape).getImageName();
                        // The set keeps each image name once, so an image used several times is
                        // written once.
                        imagesUsed.add(imageName);
                    }
                }
                // the image that BackgroundImageCommand sets is kept apart from the level's shapes
                if (level.items.background != null) {
                    imagesUsed.add(level.items.background.getImageName());
                }
            }
            // With 4 strings this publishes 12, 25, 37 and 50 in turn; an empty list skips the
            // loop and ends with resultCode 2.
            publishProgress(count++ * 50 / data[0].size());
        }

        if (imagesUsed.isEmpty()) {
            resultCode = 2;
            return null;
        }

        final Activity activity = getActivity();
        // A missing activity or share file counts as cancellation, so no error toast is shown.
        if (activity == null) {
            cancelled = true;
            return null;
        }

        // Get file to share
        File file = ShareHelper.getShareFile(activity, "data.fpc");
        if (file == null) {
            cancelled = true;
            return null;
        }

        // Write to the file
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(new FileOutputStream(file));
            // A one-element array lets the anonymous callback advance the counter.
            final int[] currentProgress = new int[] {1};
            JSONArray bitmaps = EmailAttachmentTask.writeFiles(imagesUsed, stream, new EmailAttachmentTask.CancelCheck() {

                @Override
                public boolean isCancelled() {
                    // Each check advances progress; with 2 images the first call gives 1*50/2+50 =
                    // 75 and the second gives 100.
                    publishProgress(currentProgress[0]++ * 50 / imagesUsed.size() + 50);
                    return cancelled;
                }
            });
            // When bitmaps is null, no index is appended, yet resultCode is still 0.
            if (bitmaps != null) {
                JSONObject json = new JSONObject();
                json.put("images", bitmaps);
                // getBytes() here uses the platform default charset, not an explicit UTF-8.
                stream.write(json.toString().getBytes());
                stream.flush();
            }
            resultCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            resultCode =1;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The partly written file is removed on cancellation or error.
        if (cancelled || resultCode > 0) {
            file.delete();
            return null;
        }

        return Intent.createChooser(
                ShareHelper.createEmailIntent(file, "Backgrounds", activity),
                "Email backgrounds using...");
    }

    @Override
    protected Intent doInBackground(List<String>... data) {
        return createBackgroundsIntent(data);
    }

    protected void updateProgress(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress = values[0]);
        }
    }

    protected void markCancelled(Intent result) {
        cancelled = true;
    }

    /**
     * A null intent shows one of two toasts: resultCode 2 gives "nothing to export", and any other
     * code gives an error unless the task was cancelled.
     */
    protected void launchIntent(Intent intent, Activity activity) {
        if (activity != null) {
            if (intent != null) {
                activity.startActivity(intent);
            } else {
                if (resultCode == 2) {
                    Toast.makeText(activity, "No backgrounds to export", Toast.LENGTH_LONG).show();
                } else if (!cancelled) {
                    Toast.makeText(activity, "Problem exporting backgrounds", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onCancelled(Intent result) {
        markCancelled(result);
    }

    @Override
    protected void onResult(Intent result, Activity activity) {
        launchIntent(result, activity);
    }
}
