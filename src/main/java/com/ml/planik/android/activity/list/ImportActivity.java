/*
 * Imports a plan into the app from a file path or a content/file URI carried by the launching
 * intent, using a background AsyncTask that shows progress. readProjectData parses the project
 * format: an optional block of length-prefixed image blobs written to temporary files, then JSON
 * whose "images" array renames those files and whose "data" and "modified" fields give the plan
 * and its date. readEncodedFile instead Base64-encodes the bytes of a .fpb file. The resulting
 * string goes into PlanDatabase via importPlan, and onPostExecute opens the new project, or the
 * list when only images were imported.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.android.BitmapUtils;
import com.ml.planik.android.PermissionHelper;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.StreamUtils;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Project;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportActivity extends Activity {
    /**
     * Set in onCreate before startImport runs, so the background task can rely on it.
     */
    private PlanDatabase store;
    /**
     * Created in startImport before the task starts; onProgressUpdate writes to it on the UI
     * thread.
     */
    private ProgressBar progressBar;

    /**
     * Reads a project file from the specified input stream, storing any embedded images in the image directory.
     * 
     * @param task
     *            task to report progress to, can be {@code null}
     * @param foundDate
     *            used to return modification date from project file, can be {@code null}
     * @param imageResult
     *            used to return the number of embedded images, can be {@code null}
     * @return project data, or {@code null} if the file contains none or is invalid.
     */
    public static String readProjectData(DataInputStream dataInput, final ImportTask task, final Date[] foundDate, final int[] imageResult) throws IOException, ParseException, JSONException {
        final StringBuilder jsonData = new StringBuilder();
        // The first byte picks the format: '{' means the stream is JSON only and the brace is
        // kept, while any other value is dropped as a marker and an image block follows.
        final char read = (char) dataInput.readByte();
        String[] imageFiles = null;
        if ('{' == read) {
            jsonData.append("{");
        } else {
            // Temporary names share one millisecond timestamp prefix and get the image index
            // appended, giving prefix + "0", prefix + "1" and so on.
            String imgDir = BitmapUtils.getImageDir().getPath() + File.separatorChar
                    + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
            final int imageCount = dataInput.readInt();
            // Counts outside 0..10000 mark the file as corrupt, and the method returns null
            // without reading further.
            if (imageCount > 10000 || imageCount < 0) {
                return null;
            }
            if (imageResult != null) {
                imageResult[0] = imageCount;
            }
            imageFiles = new String[imageCount];
            for (int i = 0; i < imageCount; i++) {
                final long size = dataInput.readLong();
                // Sizes outside 0..100,000,000 bytes reject the file; otherwise the size is passed
                // to copyLimited as the bound for this image.
                if (size > 100 * 1000 * 1000 || size < 0) {
                    return null;
                }
                FileOutputStream target = null;
                try {
                    imageFiles[i] = imgDir + i;
                    target = new FileOutputStream(imageFiles[i]);
                    StreamUtils.copyLimited(dataInput, target, size);
                    target.flush();
                } catch (Exception e) {
                    // Any copy failure is rethrown as IOException so the caller sees one failure
                    // type; the finally block still closes the file.
                    throw new IOException(e);
                } finally {
                    if (target != null) {
                        try {
                            target.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (task != null) {
                    // Images fill 0..95 of the bar and leave the rest for the database step; with
                    // 4 images, the second reports 2*95/4 = 47.
                    task.updateProgress((i + 1) * 95 / imageCount);
                }
            }
        }
        // Everything after the image block is read as text line by line, and each line gets its
        // newline back so the JSON parser sees the content with only line endings normalised.
        final Reader reader = new InputStreamReader(dataInput);
        final BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            jsonData.append(line);
            jsonData.append("\n");
        }
        final String jsonRaw = jsonData.toString();
        final JSONObject jsonObject = new JSONObject(jsonRaw);
        final JSONArray images = jsonObject.optJSONArray("images");
        if (images != null) {
            // Without an image block no temporary files exist, so the names in the array are
            // ignored.
            if (imageFiles != null) {
                // move the temporary image files to their final names
                for (int i = 0; i < images.length(); i++) {
                    // Entry i of "images" names the file written for blob i, so the array order
                    // must match the blob order.
                    final File oldFile = new File(imageFiles[i]);
                    final File newFile = new File(BitmapUtils.getImageDir().getPath() + File.separatorChar + images.getString(i));
                    // Names that resolve outside the image directory, such as ones climbing out
                    // with "..", are skipped, and that temporary file keeps its timestamp name.
                    if (!isInsideDir(BitmapUtils.getImageDir(), newFile)) {
                        continue;
                    }
                    // An existing file of the same name is deleted only when the temporary file
                    // exists and is readable, so a missing blob does not cost the old image.
                    if (newFile.exists()) {
                        if ((oldFile.exists()) && oldFile.canRead()) {
                            newFile.delete();
                        }
                    }
                    oldFile.renameTo(newFile);
                }
            }
        }
        Project.trimCache();

        if (foundDate != null) {
            // A value that is present but malformed throws ParseException out of this method.
            final String modified = jsonObject.optString("modified", null);
            if (modified != null) {
                foundDate[0] = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(modified);
            }
        }
        // Null when the JSON has no "data" key, as in an images-only file; the caller then decides
        // success from imageResult.
        return jsonObject.optString("data", null);
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling directory whose name merely starts with the same
        // letters from matching, and keeps the directory itself from counting as inside.
        final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Reads the remaining file content and returns it Base64-encoded.
     * 
     * @param dataInput
     *            stream to read from.
     * @param fileName
     *            original filename of the stream.
     * @return encoded data, or {@code null} if the file is not supported.
     */
    public static String readEncodedFile(DataInputStream dataInput, String fileName) throws IOException {
        // Decided from the file name alone, so unsupported names return before the stream is read.
        if (new ProjectSource.PolygonProject(fileName, null, null).isUnsupported()) {
            return null;
        }

        final int pos = ProjectSource.FileProject.readDataOffset(fileName);
        // A positive offset skips that many leading bytes; zero or a negative value reads from the
        // current position.
        if (pos > 0) {
            dataInput.skipBytes(pos);
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // NO_WRAP keeps the encoded text on a single line with no line breaks.
        final Base64OutputStream output64 = new Base64OutputStream(buffer, Base64.NO_WRAP);
        StreamUtils.copy(dataInput, output64);
        output64.flush();
        // Closing the Base64 stream writes the final padded block, so the buffer must be read only
        // afterwards.
        output64.close();
        return buffer.toString();
    }

    private void startImport() {
        // When ensurePermission returns false nothing starts here; onRequestPermissionsResult
        // calls this method again once the helper reports IMPORT.
        if (PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.IMPORT)) {
            final Uri dataUri = getIntent().getData();
            final String filePath = getIntent().getStringExtra("file");
            if (dataUri != null || filePath != null) {
                setContentView(R.layout.import_activity);
                progressBar = (ProgressBar) findViewById(R.id.import_progress);
                progressBar.setMax(100);
    
                // clear the import source from the intent
                getIntent().setData(null);
                getIntent().putExtra("file", (String) null);
                new ImportTask(dataUri, filePath).execute();
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before startImport, because the task uses store in the background.
        store = PlanDatabase.getInstance(this);

        startImport();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NONE closes the activity; any other result leaves it open as it is.
        switch (PermissionHelper.handlePermissionResult(this, findViewById(R.id.coordinatorLayout), requestCode, grantResults)) {
        case IMPORT:
            startImport();
            break;
        case NONE:
            this.finish();
            break;
        default:
            break;
        }
    }

    /** Import file task. */
    public class ImportTask extends AsyncTask<Void, Integer, Boolean> {
        private final Uri uri;
        private String filePath;
        /**
         * Stays 0 unless importPlan ran; onPostExecute uses this to tell a project import from an
         * images-only one.
         */
        private long projectId;

        /**
         * Creates new import task.
         * 
         * @param uri
         *            content or file uri to import from, used when {@code filePath} is {@code null}
         * @param filePath
         *            path of the file to import, can be {@code null}
         */
        private ImportTask(final Uri uri, String filePath) {
            super();
            this.uri = uri;
            this.filePath = filePath;
        }

        /** Runs in background. */
        @Override
        protected Boolean doInBackground(final Void... params) {
            try {
                // A file path takes precedence over the URI; URIs with a scheme other than content
                // or file fall through to false.
                if (filePath != null) {
                    return importStream(new FileInputStream(filePath), filePath);
                }
                String scheme = uri.getScheme();
                if ("content".equals(scheme) || "file".equals(scheme)) {
                    return importStream(getContentResolver().openInputStream(uri), null);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        private boolean importStream(InputStream inputStream, String inputFileName) {
            try {
                if (inputStream == null) {
                    return Boolean.FALSE;
                }
                final DataInputStream dataInput = new DataInputStream(inputStream);
                String data;
                Date date;
                int[] imageResult = new int[1];
                // .fpb is matched case-insensitively and only for path imports, since URI imports
                // pass a null name and always take the project-format route.
                if (inputFileName != null && inputFileName.toLowerCase().endsWith(".fpb")) {
                    // .fpb plan file
                    data = readEncodedFile(dataInput, inputFileName);
                    // These files carry no modification date, so the import time is used.
                    date = new Date();
                } else {
                    final Date[] foundDate = { null };
                    data = readProjectData(dataInput, this, foundDate, imageResult);
                    date = foundDate[0];
                }
                if (data != null) {
                    projectId = store.openDatabase().importPlan(data, date, new IdGenerator());
                    store.endSession();
                    publishProgress(100);
                    return true;
                } else {
                    // With no plan data, success means at least one image was stored; an
                    // images-only file with 3 blobs returns true while projectId stays 0.
                    return imageResult[0] > 0;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed here on every outcome, including exceptions thrown by the
                // readers.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /** Runs in UI thread after the background processing is complete. */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                if (projectId > 0) {
                    Toast.makeText(ImportActivity.this, "Project imported sucessfully", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ImportActivity.this, PlanMieszkaniaActivity.class);
                    intent.putExtra("projectId", projectId);
                    startActivity(intent);
                } else {
                    Toast.makeText(ImportActivity.this, "Images imported sucessfully", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(ImportActivity.this, ListActivity.class));
                }
                ImportActivity.this.finish();
            } else {
                // On failure the activity stays open on the progress layout and shows the error
                // toast.
                Toast.makeText(ImportActivity.this, "Error loading project file", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Gives the static readProjectData a way to reach the protected publishProgress.
         */
        private void updateProgress(int i) {
            publishProgress(i);
        }

        /** Runs in UI thread to update progress bar. */
        @Override
        protected void onProgressUpdate(final Integer... values) {
            progressBar.setProgress(values[0]);
        }
    }
}
