/*
 * Lets the user pick a project or library file from external storage and returns the chosen path
 * to the caller. A background FileScanTask walks the storage tree and collects files whose names
 * end with one of the type's extensions. It hands them in batches to FileListAdapter on the UI
 * thread. Each row asks an ImageLoader for a thumbnail, which PreviewLoader builds by parsing the
 * file into a Model and exporting it to a bitmap. The file type arrives as an int code in the
 * launching intent, and the scan starts only once the import permission is held.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baas.tg302.R;
import com.ml.planik.StreamUtils;
import com.ml.planik.android.activity.plan.ProjectSource;
import com.ml.planik.android.activity.userlib.UserLibraryLoader;
import com.ml.planik.android.export.ImageExporter;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.view.BoundingBox;
import com.ml.planik.view.DisplayMode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;

public class FilePickerActivity extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Each type carries the int code sent through the intent extra, a title string resource and
	 * the file-name suffixes it accepts.
	 */
	public enum FileType {
		PROJECT(0, R.string.import_type_project, ".fpc", ".fpb"), 
		LIBRARY(1, R.string.import_type_library, ".fpl");
		private final int code;
		private final String[] extensions;
		private final int labelRes;

		private FileType(int code, int labelRes, String... extensions) {
			this.code = code;
			this.extensions = extensions;
			this.labelRes = labelRes;
		}

		/**
		 * The name is lowercased before comparing, so "Plan.FPC" matches ".fpc"; this only works
		 * because every extension listed above is lowercase.
		 */
		private boolean accepts(File file) {
			for (String ext : extensions) {
				if (file.getName().toLowerCase().endsWith(ext)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Unknown codes fall back to PROJECT, which covers the -1 default that onCreate uses when
		 * the extra is absent.
		 */
		private static FileType fromCode(int code) {
			for (FileType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return PROJECT;
		}
	}

	/**
	 * Ids come from a static counter, so each entry gets a distinct id for the life of the
	 * process. The adapter reports these as stable ids, onItemClick resolves rows by them, and
	 * rows pass them to the thumbnail loader.
	 */
	private static class FileEntry {
		private final long id;
		private static long nextId = 0;
		private final Date modified;
		private final String path;
		private final String name;

		private FileEntry(File file, int rootLength) {
			id = nextId++;
			modified = new Date(file.lastModified());
			path = file.getAbsolutePath();
			// rootLength is the root path length plus one, so the separator is dropped as well.
			// For a 19-character root, rootLength is 20, and "<root>/plans/a.fpc" is shown as
			// "plans/a.fpc".
			name = path.substring(rootLength);
		}
	}

	private static class FileListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final List<FileEntry> entries = new ArrayList<>();
		private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		private final ImageLoader<String> thumbnails = new ImageLoader<String>();
		private final PreviewLoader previewLoader;

		private FileListAdapter(Context context, PreviewLoader previewLoader) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.previewLoader = previewLoader;
		}

		/**
		 * A linear search that returns null when no entry has the id.
		 */
		private FileEntry findById(long id) {
			for (FileEntry fileEntry : entries) {
				if (fileEntry.id == id) {
					return fileEntry;
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return entries.get(position).id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Recycled row views are reused, and a thumbnail load is requested on every bind with the
		 * entry's id and path.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FileEntry f = entries.get(position);
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.filepicker_row, parent, false);
			}

			ImageView preview = (ImageView) view.findViewById(R.id.filepicker_preview);
			TextView file = (TextView) view.findViewById(R.id.filepicker_file);
			TextView date = (TextView) view.findViewById(R.id.filepicker_date);
			file.setText(f.name);
			date.setText(dateFormat.format(f.modified));
			thumbnails.load(f.id, f.path, preview, previewLoader);
			return view;
		}
	}

	/**
	 * Matches are staged in pending under its own lock by the background thread. They are moved
	 * into adapter.entries only in onProgressUpdate and onPostExecute, so the adapter's list
	 * changes on the UI thread.
	 */
	private static class FileScanTask extends AsyncTask<Void, Void, Void> {
		private int rootPrefixLength;
		private final List<FileEntry> pending = new ArrayList<FileEntry>();
		private final FileType type;
		private final FileListAdapter adapter;
		private long lastPublishTime;

		private FileScanTask(FileType type, FileListAdapter adapter) {
			this.type = type;
			this.adapter = adapter;
		}

		/**
		 * Recurses through subdirectories. A directory whose listFiles() returns null is skipped,
		 * and every plain file is tested against the type's extensions.
		 */
		private void scanDirectory(File dir) {
			if (dir == null)
				return;
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						scanDirectory(file);
					}
				}
			} else {
				if (type.accepts(dir)) {
					synchronized (pending) {
						pending.add(new FileEntry(dir, rootPrefixLength));
					}
					// lastPublishTime starts at 0, so the elapsed-time test passes for the first
					// accepted file and it is published at once. After that, a publish happens at
					// most once per 500 ms, checked only when another file is accepted.
					if ((lastPublishTime == 0 && pending.size() > 20) || System.currentTimeMillis() - lastPublishTime > 500) {
						publishProgress();
						lastPublishTime = System.currentTimeMillis();
					}
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			File root = Environment.getExternalStorageDirectory();
			// The +1 covers the separator after the root path, so entry names come out relative to
			// the root.
			rootPrefixLength = root.getAbsolutePath().length() + 1;
			scanDirectory(root);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			synchronized (pending) {
				adapter.entries.addAll(pending);
				pending.clear();
			}
			adapter.notifyDataSetChanged();
		}

		/**
		 * Flushes entries found after the last progress update, so the final batch is not lost.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (!pending.isEmpty()) {
				adapter.entries.addAll(pending);
				pending.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Supplies bitmaps to ImageLoader. It returns null when a file cannot be read or rendered, so
	 * that row gets no preview, and onError ignores failures.
	 */
	private static class PreviewLoader implements ImageLoader.LoadCallback<String> {
		private final FileType type;
		private final ValueCaptureListener listener = new ValueCaptureListener();
		/**
		 * The same listener instance is shared by every library parse; load resets its value
		 * before each one.
		 */
		private UserLibraryLoader loader = new UserLibraryLoader(listener);
		private final Context context;
		private final int previewSize;

		private PreviewLoader(FileType type, Context context) {
			super();
			this.type = type;
			this.context = context;
			previewSize = context.getResources().getDimensionPixelSize(R.dimen.previewSize);
		}

		@Override
		public void onError(Exception e) {
		}

		/**
		 * Exports the model with its longer side at twice previewSize and the aspect ratio clamped
		 * to [0.333, 3]. With previewSize 100, aspect 5 is clamped to 3, giving 200x66. Aspect 0.5
		 * gives 100x200, and an empty model uses aspect 1, giving 200x200.
		 */
		private Bitmap renderPreview(Model m) {
			ImageExporter exp = new ImageExporter(context, null, m, null, null, new DisplayMode.NoGridMode(), "0");
			BoundingBox bounds = exp.setup(Model.Unit.CM, true, true, false);
			double aspect;
			if (bounds.isEmpty()) {
				aspect = 1;
			} else {
				aspect = bounds.inflateIfDegenerate().getAspectRatio();
			}

			double minAspect = 0.333;
			double maxAspect = 3;

			int w;
			int h;
			if (aspect > 1) {
				if (aspect > maxAspect) {
					aspect = maxAspect;
				}
				w = previewSize * 2;
				h = (int) (w / aspect);
			} else {
				if (aspect < minAspect) {
					aspect = minAspect;
				}
				h = previewSize * 2;
				w = (int) (h * aspect);
			}

			// A one-element array used as an out-parameter that exportBitmap fills in.
			Bitmap[] image = new Bitmap[1];
			exp.exportBitmap(w, h, null, 100, image, true);

			return image[0];
		}

		@Override
		public Bitmap load(String path) {
			switch (type) {
			case PROJECT:
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new FileInputStream(path));
					// .fpb files keep level data after a header; readDataOffset gives its position
					// and the stream is skipped there before reading the level.
					if (path.toLowerCase().endsWith(".fpb")) {
						int fpbDataOffset = ProjectSource.FileProject.readDataOffset(path);
						if (fpbDataOffset > 0) {
							dis.skip(fpbDataOffset);
						}
						Model m = new Model();
						LevelLoader.readLevel(dis, m, new IdGenerator());
						return renderPreview(m);
					} else {
						StringBuilder json = new StringBuilder();
						byte[] thumbnailData = null;
						if ('{' == (char) dis.readByte()) {
							json.append("{");
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int len = dis.readInt();
							for (int i = 0; i < len; i++) {
								long size = dis.readLong();
								if (size > 0) {
									if (thumbnailData == null) {
										StreamUtils.copyLimited(dis, baos, size);
										baos.flush();
										thumbnailData = baos.toByteArray();
									} else {
										dis.skipBytes((int) size);
									}
								}
							}
						}

						// read json
						BufferedReader reader = new BufferedReader(new InputStreamReader(dis));
						String line;
						while ((line = reader.readLine()) != null) {
							json.append(line).append("\n");
						}
						JSONObject obj = new JSONObject(json.toString());
						// Base64 level data in "data" is preferred and rendered as a plan; the
						// embedded thumbnail is used only when that field is missing.
						String base64Build = obj.optString("data", null);

						if (base64Build != null) {
							Model m = new Model();
							LevelLoader.readLevel(new Base64InputStream(new ByteArrayInputStream(base64Build.getBytes()), Base64.NO_WRAP), m, new IdGenerator());
							return renderPreview(m);
						} else if (thumbnailData != null) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// A bounds-only decode reads the size, then the longer side is scaled
							// to previewSize. For example, 800x600 with previewSize 100 gives
							// 100x75, and inSampleSize shrinks the decode before the final scale.
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length, opts);
							if (opts.outWidth <= 0 || opts.outHeight <= 0)
								return null;
							int w, h;
							if (opts.outWidth > opts.outHeight) {
								w = previewSize;
								h = previewSize * opts.outHeight / opts.outWidth;
							} else {
								w = previewSize * opts.outWidth / opts.outHeight;
								h = previewSize;
							}
							opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, w, h);
							opts.inJustDecodeBounds = false;
							return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length, opts), w, h, true);
						}
					}
					return null;
				} catch (Throwable x) {
					x.printStackTrace();
				} finally {
					try {
						if (dis != null)
							dis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			// Library files are deflate-compressed XML. The SAX parse feeds UserLibraryLoader, the
			// listener keeps the first entry's data, and that data is loaded as a model.
			case LIBRARY:
				InflaterInputStream iis = null;
				try {
					iis = new InflaterInputStream(new FileInputStream(path));
					// Cleared before each parse so the previous file's data does not carry over.
					listener.value = null;
					SAXParserFactory.newInstance().newSAXParser().parse(iis, loader);
					Model m = new Model();
					LevelLoader.loadModel(new ByteArrayInputStream(listener.value.getBytes()), m, new IdGenerator());
					return renderPreview(m);
				} catch (Exception x) {
					x.printStackTrace();
				} finally {
					try {
						if (iis != null)
							iis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			default:
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Keeps only the data of the first entry reported; later entries and the version number are
	 * ignored.
	 */
	private static class ValueCaptureListener implements UserLibraryLoader.Listener {
		private String value;

		@Override
		public void onEntry(String title, String tag, String data) {
			if (value == null) {
				value = data;
			}
		}

		@Override
		public void onVersion(int version) {
		}
	}

	private static final String EXTRA_TYPE = "type";
	private FileListAdapter adapter;
	private FileScanTask scanTask;

	/**
	 * The code written here is read back in onCreate through FileType.fromCode.
	 */
	public static Intent createIntent(Context context, FileType type) {
		Intent intent = new Intent(context, FilePickerActivity.class);
		intent.putExtra(EXTRA_TYPE, type.code);
		return intent;
	}

	/**
	 * An AsyncTask can be executed only once, so this must run at most once per scanTask.
	 */
	private void startScan() {
		scanTask.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.filepicker);
		FileType type = FileType.fromCode(getIntent().getIntExtra(EXTRA_TYPE, -1));
		setTitle(type.labelRes);

		ListView list = (ListView) findViewById(R.id.filepicker_list);
		adapter = new FileListAdapter(this, new PreviewLoader(type, this));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		scanTask = new FileScanTask(type, adapter);
		// If the permission is not yet granted, the scan waits for onRequestPermissionsResult.
		if (PermissionHelper.ensurePermission(this, PermissionHelper.PermissionType.IMPORT)) {
			startScan();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Resolves by stable id rather than position. Nothing is returned if the id is not found.
		FileEntry entry = adapter.findById(id);
		if (entry != null) {
			Intent intent = new Intent();
			intent.putExtra("file", entry.path);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
		// The menu event is reported as handled for every item, not just Up.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a result mapped to IMPORT starts the deferred scan; other results are ignored.
		switch (PermissionHelper.handlePermissionResult(this, findViewById(R.id.coordinatorLayout), requestCode, grantResults)) {
		case IMPORT:
			startScan();
			break;
		default:
			break;
		}
	}

}
