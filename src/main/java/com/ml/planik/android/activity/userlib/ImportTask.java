/*
 * Reads a compressed user library file chosen by the user, parses it with UserLibraryLoader and
 * adds each entry not already in the library, rendering a thumbnail for it. doInBackground first
 * collects keys of the stored entries. The loader callback then filters duplicates and uses up the
 * free slots granted by UserLibActivity.getRemainingSlots. The fields newerVersion and
 * remainingSlots are written by that callback and read after parsing to choose a result code.
 * onPostExecute maps that code to a listener refresh, a toast or the purchase dialog.
 */
package com.ml.planik.android.activity.userlib;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.baas.tg302.R;
import com.ml.planik.GeometryUtils;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.activity.plan.ToolbarCategoryController;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

final class ImportTask extends AsyncTask<String, Void, Integer> {
	interface ImportListener {
		void onLibraryChanged();
	}
	private final WeakReference<Activity> activityRef;

	private final PlanDatabase library;

	private final ImportListener listener;
	private boolean newerVersion;
	/**
	 * Free entry count; it is decremented once per new entry, including the first rejected one, so
	 * a negative value after parsing means entries were dropped.
	 */
	private int remainingSlots;

	ImportTask(PlanDatabase library, ImportListener listener, Activity activity) {
		this.library = library;
		this.listener = listener;
		this.activityRef = new WeakReference<>(activity);
	}

	// Result codes: 0 = imported, 1 = newer file version, 2 = error, 3 = entry limit reached
	@Override
	protected Integer doInBackground(String... params) {
		final Activity activity = activityRef.get();
		if (activity == null) {
			return 2;
		}
		InflaterInputStream in = null;
		try {
			// Keys of the entries already stored; imported entries are added as well, so
			// duplicates within the file are skipped too.
			Set<EntryKey> existing = new HashSet<EntryKey>();
			Cursor cursor = library.openDatabase().queryContents();
			while (cursor.moveToNext()) {
				existing.add(new EntryKey(cursor));
			}
			cursor.close();

			remainingSlots = UserLibActivity.getRemainingSlots(activity);

			UserLibraryLoader.Listener callback = new UserLibraryLoader.Listener() {
				@Override
				public void onVersion(int version) {
					newerVersion = true;
				}

				@Override
				public void onEntry(String title, String tag, String data) {
					EntryKey entryKey = new EntryKey(data, title, tag);
					if (!existing.contains(entryKey)) {
						// Post-decrement: with 1 slot left, the first new entry sees 1, is added
						// and leaves 0; the next sees 0, is skipped and leaves -1, which later
						// yields code 3.
						if (remainingSlots-- <= 0) {
							return;
						}

						// Generate thumbnail
						Model model = new Model();
						LevelLoader.loadModel(new ByteArrayInputStream(data.getBytes()), model, new IdGenerator());
						String base64Thumb = ToolbarCategoryController.renderThumbnail(model, activity);

						// Save to library
						library.addLibraryItem(data, title, base64Thumb);
						existing.add(entryKey);
					}
				}
			};

			in = new InflaterInputStream(new FileInputStream(params[0]));
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			saxParser.parse(in, new UserLibraryLoader(callback));
			// A newer version takes priority over the slot limit; entries already added in either
			// case stay in the library.
			if (newerVersion) {
				return 1;
			} else if (remainingSlots < 0) {
				return 3;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The library session is ended whether parsing succeeded or failed.
			library.endSession();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Activity activity = activityRef.get();
		if (result == 0) {
			listener.onLibraryChanged();
			if (activity != null) {
				Toast.makeText(activity, R.string.userlib_menu_import_ok, Toast.LENGTH_SHORT).show();
			}
		} else if (result == 1) {
			if (activity != null) {
				Toast.makeText(activity, R.string.userlib_menu_import_version, Toast.LENGTH_LONG).show();
			}
		} else if (result == 3) {
			listener.onLibraryChanged();
			if (activity != null) {
				UserLibActivity.showBuyDialog(activity);
			}
		} else if (result == 2) {
			if (activity != null) {
				Toast.makeText(activity, R.string.userlib_menu_import_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Identity of a library entry for duplicate detection: equal content and equal title, with the
	 * tag ignored; blank content or a blank title only matches another blank one. The cached hash
	 * mixes content and title the same way (for example, blank content always hashes to 0), which
	 * keeps hashCode consistent with equals.
	 */
	private static final class EntryKey {
		private final String title;
		private final String tag;
		private final String content;
		private final int hash;

		private EntryKey(Cursor cursor) {
			this(cursor.getString(0), cursor.getString(1), cursor.getString(2));
		}

		private EntryKey(String content, String title, String tag) {
			super();
			this.content = content;
			this.title = title;
			this.tag = tag;
			this.hash = GeometryUtils.isBlank(content) ? 0 : content.hashCode() * 37 + (GeometryUtils.isBlank(title) ? 0 : title.hashCode());
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof EntryKey)) {
				return false;
			}
			EntryKey other = (EntryKey) o;
			if (GeometryUtils.isBlank(content)) {
				// Two records with empty content are equal
				return GeometryUtils.isBlank(other.content);
			}
			if (!content.equals(other.content)) {
				return false;
			}
			if (GeometryUtils.isBlank(title)) {
				// Two records with empty title are equal
				return GeometryUtils.isBlank(other.title);
			}
			if (!title.equals(other.title)) {
				return false;
			}
			// Tags don't need to be identical
			return true;
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}
}
