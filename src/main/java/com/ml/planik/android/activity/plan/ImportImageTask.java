/*
 * Copies a chosen image into the image directory and turns it into a BackgroundImageCommand that
 * carries the image's pixel size. The image comes from the camera file, from a content URI in the
 * chooser result, or from a file path passed as the first parameter. createChooserIntent builds
 * the picker by targeting one copy of a gallery or content intent and one copy of a camera intent
 * at each app that resolves them. doInBackground converts its parameters to strings and runs
 * importImage. onResult then passes the command to the plan activity to execute. Images that are
 * not from the camera are renamed to their SHA-1 sum, so identical images share one stored file.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.ml.planik.StreamUtils;
import com.ml.planik.android.BitmapUtils;
import com.ml.planik.android.ProgressAsyncTask;
import com.ml.planik.android.ShareHelper;
import com.ml.planik.command.BackgroundImageCommand;
import com.ml.planik.command.Tool;
import com.ml.planik.model.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Async task to import an image as a background.
 */
public class ImportImageTask extends ProgressAsyncTask {
	/** Request code of the image chooser; the result goes to new ImportImageTask(data, activity). */
	public static final int REQUEST_CODE = 1005;

	/**
	 * Result intent from the chooser; its data URI, when present and not pointing at the camera
	 * file, is the picked content.
	 */
	private final Intent intent;

    ImportImageTask(Intent intent, Activity activity) {
        super(activity, "Importing image...", true, false);
		this.intent = intent;
    }

	/**
	 * Creates a chooser intent to pick an image or take one with the camera.
	 */
	public static Intent createChooserIntent(Context context, int titleId) {
		final List<Intent> actions = new ArrayList<Intent>();
		Intent getContent;
		// Below API 19 the image is picked with ACTION_PICK on external media images; from 19 on,
		// ACTION_GET_CONTENT with an image MIME type lets any content provider supply it.
		if(Build.VERSION.SDK_INT < 19) {
			getContent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			getContent = new Intent(Intent.ACTION_GET_CONTENT);
			getContent.setType("image/*");
		}

		// also put camera
		final Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePicture.putExtra("return-data", true);
		ShareHelper.attachOutputUri(context, takePicture);

		// Both calls append to the same `actions` list, so content targets come first and camera
		// targets last.
		List<Intent> fullIntentList = addResolvedIntents(context, actions, getContent);
		fullIntentList = addResolvedIntents(context, fullIntentList, takePicture);
		Intent cooser;
		if(fullIntentList.size() > 0) {
			// The last targeted intent becomes the chooser's main intent and the rest go into
			// EXTRA_INITIAL_INTENTS, so each app shows as its own entry; with 2 gallery apps and 1
			// camera app, the camera intent is the main one.
			cooser = Intent.createChooser(fullIntentList.remove(fullIntentList.size() - 1), context.getString(titleId));
			cooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, fullIntentList.toArray(new Parcelable[]{}));
		} else {
			// Neither intent resolves to any app, so callers receive null.
			cooser = null;
		}
		return cooser;
	}
	/**
	 * Appends one copy of the intent per resolving activity, restricted to that activity's
	 * package, and returns the same list; a package with two matching activities yields two
	 * copies.
	 */
	private static List<Intent> addResolvedIntents(Context context, final List<Intent> actions,
												   Intent intent) {
		final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo inf : resolveList) {
			final String packageName = inf.activityInfo.packageName;
			Intent targetedIntent = new Intent(intent);
			targetedIntent.setPackage(packageName);
			actions.add(targetedIntent);
		}
		return actions;
	}

	/**
	 * Returns null when the activity is gone, no camera file is available, or copying fails.
	 */
	protected Tool importImage(String... params) {
		final Activity activity = getActivity();
		if(activity == null) {
			return null;
		}
		// Fetched even for picked content, because the picked URI is compared against this file's
		// path.
		final File camera = ShareHelper.getCameraFile(activity);
		if(camera == null) {
			return null;
		}
		// A path given as the first parameter takes priority over the intent.
		String path = params != null && params.length > 0 ? params[0] : null;
		// without a given path or picked content the image comes from the camera
		boolean fromCamera = path == null && (intent == null || intent.getData() == null ||
				intent.getData().toString().contains(camera.toString()));
		// A timestamp name down to milliseconds, used until a SHA-1 name replaces it.
		String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
		final File newFile = new File(BitmapUtils.getImageDir().getPath(), fileName);
		if(fromCamera) {
			// When the camera file already sits in the image directory it is just renamed;
			// otherwise its bytes are copied and the camera file stays where it is.
			if(camera.getParentFile().equals(BitmapUtils.getImageDir())) {
				// camera dir? rename is cheapest
				// noinspection ResultOfMethodCallIgnored
				camera.renameTo(newFile);
			} else {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(camera);
					out = new FileOutputStream(newFile);
					StreamUtils.copy(in, out);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					if(out != null) {
						try {
							out.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if(in != null) {
						try {
							in.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		} else {
			InputStream in = null;
			OutputStream out = null;
			String sha1Sum = null;
			try {
				// With no path, the picked URI is read through the ContentResolver; otherwise the
				// file is opened directly.
				if(path == null) {
					in = activity.getContentResolver().openInputStream(intent.getData());
				} else {
					in = new FileInputStream(path);
				}
				out = new FileOutputStream(newFile);
				// Computes the SHA-1 of the bytes while copying them; the sum becomes the
				// content-based name.
				sha1Sum = StreamUtils.copyWithSha1(in, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if(in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			// If no file with the SHA-1 name exists, the fresh copy is renamed to it. If one
			// exists with the same length, the fresh copy is deleted as a duplicate. In both cases
			// fileName becomes the sum; when the lengths differ, the timestamp name stays.
			if(sha1Sum != null) {
				// got sha1Sum, check if we have the file
				final File foundFile = new File(
						BitmapUtils.getImageDir().getPath() + File.separatorChar + sha1Sum);
				if(!foundFile.exists()) {
					// move
					// noinspection ResultOfMethodCallIgnored
					newFile.renameTo(foundFile);
					fileName = sha1Sum;
				} else if(foundFile.length() == newFile.length()) {
					// same file already stored
					// noinspection ResultOfMethodCallIgnored
					newFile.delete();
					fileName = sha1Sum;
				}
			}
		}
		// Only the image bounds are decoded, which is enough to give the command its width and
		// height.
		BitmapFactory.Options dime = BitmapUtils.readImageBounds(BitmapUtils.getImagePath(fileName));
		Project.hashString(fileName);
		return new BackgroundImageCommand(fileName, dime.outWidth, dime.outHeight);
	}

	/**
	 * Casts to PlanMieszkaniaActivity, so the task has to be started from that activity.
	 */
	protected void showResult(Tool result, Activity activity) {
		if(activity == null || result == null) {
			return;
		}
		((PlanMieszkaniaActivity) activity).executeCommand(result);
	}

	@Override
	protected void onResult(Object result, Activity activity) {
		showResult((Tool)result, activity);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Converts Object[] to String[]; an element that is not a String throws
		// ArrayStoreException.
		return importImage(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

}
