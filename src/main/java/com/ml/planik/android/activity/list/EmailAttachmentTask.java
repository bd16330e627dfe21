/*
 * Packs a stored plan and the image files its furniture references into one share file, then
 * offers it through an email chooser. createAttachment decodes the Base64 model to collect
 * ImageSymbol image names. writeFiles then streams a header byte, the image count and each image
 * as a length followed by its bytes. A JSON text follows with the modification stamp, the model
 * text and the names of the images whose bytes were written. onResult starts the chooser, or shows
 * a toast when any step returned no intent.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import com.ml.planik.StreamUtils;
import com.ml.planik.android.BitmapUtils;
import com.ml.planik.android.PlanDatabase;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Creates an email attachment containing a project for the given plan record. */
public final class EmailAttachmentTask extends ProgressAsyncTask {

    /**
     * Plan being exported; when it is null, createAttachment returns null and the user gets the
     * failure toast.
     */
    private final PlanDatabase.PlanRecord project;

    public EmailAttachmentTask(final Activity activity, final PlanDatabase.PlanRecord project) {
        super(activity, "Creating attachment...", true, false);
        this.project = project;
    }

    /**
     * Writes images referenced by the elements to stream.
     *
     * @param imageFiles to write
     * @param stream to write to
     * @param cancelCheck for cancellation requests
     * @return list of image files written, or null if cancelled
     */
    public static JSONArray writeFiles(final Set<String> imageFiles, final DataOutputStream stream, final CancelCheck cancelCheck)
            throws IOException {
        // Holds only names whose bytes were written, so it can be shorter than the count written
        // up front.
        final JSONArray images = new JSONArray();
        stream.writeByte(1); // header byte
        // The count is the full set size, and every entry gets a length record (0 when missing),
        // so a reader can step through entries by count.
        stream.writeInt(imageFiles.size());
        for (String imageFile : imageFiles) {
            final File file = new File(BitmapUtils.getImageDir().getPath() + File.separatorChar + imageFile);
            if (file.exists() && file.canRead()) {
                final long length = file.length();
                // The length comes before the data, so a reader knows how much to consume: a
                // 2048-byte image writes 8 length bytes, then 2048 data bytes.
                stream.writeLong(length);
                if (length > 0) {
                    FileInputStream fileStream = null;
                    try {
                        fileStream = new FileInputStream(file);
                        StreamUtils.copy(fileStream, stream);
                    } finally {
                        if (fileStream != null) {
                            fileStream.close();
                        }
                    }
                    images.put(imageFile);
                }
            } else {
                // file is missing or unreadable
                stream.writeLong(0);
            }
            // Checked after each file, so a cancelled run leaves a partly written stream behind
            // and returns null.
            if (cancelCheck != null) {
                if (cancelCheck.isCancelled()) {
                    return null;
                }
            }
        }
        return images;
    }

    protected Intent createAttachment(final Void... params) {
        if (project == null) {
            return null;
        }

        final Model model = new Model();
        LevelLoader.readLevel(
                        new ByteArrayInputStream(Base64.decode(project.model, 0)),
                        model, new IdGenerator());
        // A set, so an image used by several symbols is written once.
        final Set<String> imageFiles = new HashSet<>();
        for (Level level : model) {
            for (Shape f : level.furniture.items) {
                if (f.hasImage() && f instanceof ImageSymbol) {
                    imageFiles.add(((ImageSymbol) f).getImageName());
                }
            }
        }

        final Activity activity = getActivity();

        // Without an activity there is no share file or intent, so the task ends with null and no
        // toast.
        if (activity == null) {
            return null;
        }

        final File file = ShareHelper.getShareFile(activity, "data.fpc");
        if (file == null) {
            return null;
        }

        boolean error = false;
        DataOutputStream stream = null;
        try {
            try {
                stream = new DataOutputStream(new FileOutputStream(file));
                final JSONObject o = new JSONObject();
                // 14-digit local time stamp; the English locale keeps the digits unlocalized.
                o.put("modified", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(project.modified));
                o.put("data", project.model.trim());
                // Image bytes are written before the JSON text; with no cancel check, every image
                // is processed.
                final JSONArray images = writeFiles(imageFiles, stream, null);
                o.put("images", images);
                stream.write(o.toString().getBytes());
                stream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                error = true;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // An intent is made only when writing raised nothing and the file can still be read.
        if (!error && file.exists() && file.canRead()) {
            return Intent.createChooser(ShareHelper.createEmailIntent(file, project.title, activity), "Email project using...");
        }
        return null;
    }

    protected void launchIntent(Intent intent, Activity activity) {
        if ((activity != null) && (intent != null)) {
            activity.startActivity(intent);
        }
        // A null intent means some step failed, so the user is told instead of nothing happening.
        if ((intent == null) && (activity != null)) {
            Toast.makeText(activity, "Problem creating attachment", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResult(Object result, Activity activity) {
        // doInBackground returns createAttachment's Intent or null, so this cast holds.
        Intent intent = (Intent) result;
        launchIntent(intent, activity);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return createAttachment();
    }

    /**
     * Polled by writeFiles between files; returning true stops the export early.
     */
    public interface CancelCheck {
        boolean isCancelled();
    }

}
