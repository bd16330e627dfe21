/*
 * Stores floor plans and a user library of saved items in a local SQLite database, reached through
 * one lazily created shared instance whose open() must run before any query, because the database
 * handle and the precompiled statements are only set there. Plans are kept as encoded model text,
 * with an optional encoded thumbnail in the image column and decoded bitmaps held in an LRU cache
 * keyed by local plan id. Syncing with a remote copy relies on three columns: id_remote, version
 * and version_remote. Local edits raise version above version_remote, and upsertRemotePlan only
 * overwrites rows where the two are equal. When an incoming change can't be applied, it comes back
 * as a PendingPlan, which applySyncChanges later writes in one transaction. beginTransaction and
 * endTransaction also set a flag that renderPreview checks before it stores a thumbnail.
 */
package com.ml.planik.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.Base64;

import com.ml.planik.android.activity.list.ListMenuAdapter;
import com.ml.planik.android.export.ImageExporter;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.command.SaveCommand;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Model;
import com.ml.planik.model.Model.Unit;
import com.ml.planik.view.DisplayMode.NoGridMode;
import com.ml.planik.GeometryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PlanDatabase {

	/**
	 * Created on first use by getInstance; the constructor only keeps the context, so callers
	 * still have to call open() before any query.
	 */
	private static PlanDatabase instance;

	/**
	 * Used to build the database helper, to read the list sort settings from the default shared
	 * preferences, and to build image exporters for previews.
	 */
	private Context context;
	/**
	 * The capacity is one sixteenth of the maximum heap in kilobytes, the same unit that sizeOf
	 * returns. For example, a 256 MB heap gives 262144 / 16 = 16384 KB.
	 */
	public final LruCache<Long, Bitmap> bitmapCache = new LruCache<Long, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {

		// Size of a cached bitmap in kilobytes
		@Override
		protected int sizeOf(Long key, Bitmap value) {
			// Counts four bytes per pixel, and integer division rounds down: a 16x16 bitmap gives
			// 1024 / 1024 = 1 KB, while any bitmap under 256 pixels counts as 0.
			return (value.getWidth() * value.getHeight() * 4) / 1024;
		}
	};

	/**
	 * Immutable snapshot of one plan row; which fields carry data depends on the constructor, and
	 * fields that aren't passed stay null, zero or false.
	 */
	public static class PlanRecord {

		public final long id;
		public final String title;
		public final long remoteId;
		public final long version;
		public final long remoteVersion;
		public final long modified;
		public final String model;
		public final boolean deleted;

		/**
		 * Record with an empty title and zeroed sync fields; getPlanSummary returns it when no row
		 * has the id.
		 */
		public PlanRecord(final long id) {
			this(id, "");
		}

		/**
		 * Light record used by listPlanRecords; title and model stay null and modified stays zero,
		 * so only the sync columns are meaningful.
		 */
		PlanRecord(final long id, final long remoteId, final long version,
				final long remoteVersion, final boolean deleted) {
			this(id, null, remoteId, version, remoteVersion, 0L, null, deleted);
		}

		/**
		 * Title-only record; every sync field is zero and the plan counts as not deleted.
		 */
		PlanRecord(final long id, final String title) {
			this(id, title, 0L, 0L, 0L, 0L, null, false);
		}

		PlanRecord(final long id, final String title, final long remoteId,
				final long version, final long remoteVersion,
				final long modified, final String model, final boolean deleted) {
			this.id = id;
			this.title = title;
			this.remoteId = remoteId;
			this.version = version;
			this.remoteVersion = remoteVersion;
			this.modified = modified;
			this.model = model;
			this.deleted = deleted;
		}

		/**
		 * Returns true for every record, whatever its fields hold.
		 */
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * An incoming remote plan that upsertRemotePlan could not write directly. It holds the
	 * incoming column values together with a lazily loaded local row (matched by id_remote) and a
	 * state that decides what applySyncChanges does with it.
	 */
	public static class PendingPlan {
		/**
		 * Incoming column values keyed by column name; applySyncChanges writes them to the row
		 * unchanged when no upload is needed.
		 */
		private final ContentValues values;

		/**
		 * Local plan row that has the same id_remote, read from the plan table on the first call
		 * to a getter that takes the database; null until then.
		 */
		private PlanRecord remoteRecord;
		/**
		 * -1 means not yet decided. loadRemoteRecord sets 1 when the incoming row is newer and 0
		 * otherwise, and setState can override it at any time.
		 */
		private int state = -1;

		PendingPlan(final ContentValues values) {
			this.values = values;
		}

		/**
		 * Opens the shared database if needed and looks up the local row only while it isn't
		 * cached. The state is computed only while it is still -1, so a value passed to setState
		 * earlier is kept.
		 */
		private void loadRemoteRecord(final PlanDatabase db) {
			if (remoteRecord == null) {
				db.openSession();
				remoteRecord = db.getPlanByRemoteId(values
						.getAsLong("id_remote"));
				db.endSession();
			}
			if (state == -1) {
				// Example: incoming modified 2000 against stored 1500 gives state 1; equal times,
				// or an older incoming time, give 0.
				state = (getModified() > remoteRecord.modified) ? 1 : 0;
			}
		}

		public String getModel() {
			return values.getAsString("model");
		}

		public String getRemoteModel(final PlanDatabase db) {
			loadRemoteRecord(db);
			return remoteRecord.model;
		}

		public void setState(final int state) {
			this.state = state;
		}

		public String getTitle() {
			return values.getAsString("title");
		}

		public String getRemoteTitle(final PlanDatabase db) {
			loadRemoteRecord(db);
			return remoteRecord.title;
		}

		public long getModified() {
			return values.getAsLong("modified");
		}

		public long getRemoteModified(final PlanDatabase db) {
			loadRemoteRecord(db);
			return remoteRecord.modified;
		}

		public long getVersion() {
			return values.getAsLong("version");
		}

		public boolean isRemoteDeleted(final PlanDatabase db) {
			loadRemoteRecord(db);
			return remoteRecord.deleted;
		}

		public int getState(final PlanDatabase db) {
			loadRemoteRecord(db);
			return state;
		}

		public long getRemoteId() {
			return values.getAsLong("id_remote");
		}

		/**
		 * Two pending plans are equal when their id_remote values match, whatever their other
		 * columns hold; hashCode uses the same key so they behave consistently in sets and maps.
		 */
		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof PendingPlan)) {
				return false;
			}
			return ((PendingPlan) o).values.getAsLong("id_remote")
					.equals(values.getAsLong("id_remote"));
		}

		/**
		 * True only when the deleted value is the string "1", which is how upsertRemotePlan marks
		 * remote deletions; a null value counts as not deleted.
		 */
		public boolean isDeleted() {
			return "1".equals(values.getAsString("deleted"));
		}

		/**
		 * Reads the state field without loading it, so this stays false while the state is still
		 * -1, that is, until a getter taking the database or setState has run.
		 */
		public boolean needsUpload() {
			return state == 0;
		}

		@Override
		public int hashCode() {
			return values.getAsLong("id_remote").hashCode();
		}
	}

	/**
	 * Opens floorplan.db at schema version 4, creating both tables on first use and adding the
	 * missing parts when an older version is upgraded.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(final Context context) {
			super(context, "floorplan.db", null, 4);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE plan ("
					+ "_id INTEGER PRIMARY KEY," // 0
					+ "id_remote INTEGER," // 1
					+ "version INTEGER," // 2
					+ "version_remote INTEGER," // 3
					+ "title TEXT," // 4
					+ "image TEXT," // 5
					+ "model TEXT," // 6
					+ "modified INTEGER," // 7
					+ "deleted INTEGER" // 8
					+ ");");
			db.execSQL("CREATE TABLE userlib ("
					+ "_id INTEGER PRIMARY KEY," // 0
					+ "model TEXT," // 1
					+ "title TEXT," // 2
					+ "image TEXT," // 3
					+ "tag TEXT," // 4
					+ "pos INTEGER" // 5
					+ ");");
			// Seeds a new database with the default plan. It passes the helper's own db because
			// the database field is still unset while getWritableDatabase is running onCreate.
			insertPlanModel(db, createDefaultPlan());
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// Example: going from 2 to 4 adds the deleted column and creates userlib, while going
			// from 3 to 4 only creates userlib.
			if (newVersion > 2) {
				if (oldVersion == 2) {
					db.execSQL("ALTER TABLE plan ADD COLUMN deleted INTEGER");
				}
			}
			if (newVersion > 3) {
				if (oldVersion <= 3) {
					db.execSQL("CREATE TABLE userlib ("
							+ "_id INTEGER PRIMARY KEY," // 0
							+ "model TEXT," // 1
							+ "title TEXT," // 2
							+ "image TEXT," // 3
							+ "tag TEXT," // 4
							+ "pos INTEGER" // 5
							+ ");");
				}
			}
		}
	}

	/**
	 * Synchronized so two threads can't both create an instance; only the first caller's context
	 * is kept, and later contexts are ignored.
	 */
	public static synchronized PlanDatabase getInstance(final Context context) {
		if (instance == null) {
			instance = new PlanDatabase(context);
		}
		return instance;
	}

	/**
	 * Null until open(); most methods use the database field directly and would fail before open()
	 * has run.
	 */
	private DatabaseHelper helper;

	private SQLiteDatabase database;

	/**
	 * Compiled once in open() and rebound on every use; upsertRemotePlan binds every parameter
	 * again on each call, so values from an earlier plan never carry over.
	 */
	private SQLiteStatement deletedCountStatement;
	private SQLiteStatement insertStatement;
	private SQLiteStatement updateStatement;
	private SQLiteStatement countStatement;

	private PlanDatabase(final Context context) {
		this.context = context;
	}

	/**
	 * Only the first call creates the helper, opens the database and compiles the statements;
	 * later calls return this unchanged, so open and openSession can be called again without harm.
	 */
	public PlanDatabase open() {
		if (helper == null) {
			helper = new DatabaseHelper(context);
			database = helper.getWritableDatabase();

			if (Build.VERSION.SDK_INT >= 11) {
				database.enableWriteAheadLogging();
			}

			// Counts rows for a given local id and remote id that are already marked deleted; a
			// result of 1 lets upsertRemotePlan ignore a remote deletion it has already applied.
			deletedCountStatement = database
					.compileStatement("SELECT COUNT(*) FROM plan WHERE _id=? AND id_remote=? AND deleted=1");
			insertStatement = database
					.compileStatement("INSERT INTO plan (id_remote,title,model,modified,version,version_remote,deleted) "
							+ "VALUES (?,?,?,?,?,?,?)");
			// The version=version_remote condition means the row is overwritten only when it has
			// no unsynced local edits. Image is set to null so a new thumbnail gets rendered.
			// Parameters 1 to 7 are the new values, 8 is the local _id and 9 is the remote id.
			updateStatement = database
					.compileStatement("UPDATE plan SET id_remote=?,title=?,model=?,image=null,modified=?,version=?,version_remote=?,deleted=?"
							+ " WHERE _id=? AND id_remote=? AND version=version_remote");
			countStatement = database.compileStatement("SELECT COUNT(*) FROM plan");
		}
		return this;
	}

	/**
	 * Deletes the row without renumbering pos, so the other items keep their positions and a gap
	 * is left.
	 */
	public void deleteLibraryItem(final long id) {
		database.delete("userlib", "_id=" + id, null);
	}

	/**
	 * Writes a new local plan with version 0 and the current time; id_remote, version_remote and
	 * deleted are left null. SQLiteDatabase.insert returns -1 if the insert fails.
	 */
	private long insertPlanRow(SQLiteDatabase db, String model, String title) {
		final ContentValues content = new ContentValues();
		content.put("model", model);
		content.put("title", title);
		content.put("modified", new Date().getTime());
		content.put("version", 0);

		return (int) db.insert("plan", null, content);
	}

	/**
	 * Serializes the model in compressed form, encodes it as Base64 with DEFAULT flags (which
	 * wraps lines), and takes the title from the model. The database is passed in so onCreate can
	 * call this before the database field is set.
	 */
	public long insertPlanModel(SQLiteDatabase db, final Model floorplan) {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		SaveCommand.writeCompressed(floorplan, output);
		
		return insertPlanRow(db, Base64.encodeToString(output.toByteArray(), 0, output.size(), Base64.DEFAULT),
				floorplan.getTitle());
	}
	
	public long addPlan(final Model fp) {
		return insertPlanModel(database, fp);
	}

	/**
	 * Decodes and parses the plan only to read its title; the encoded text is stored exactly as
	 * given. The caller's date becomes the modified time, and importedIds is handed to the level
	 * loader.
	 */
	public long importPlan(final String encodedPlan, final Date date,
			final IdGenerator importedIds) {
		final Model loadedFp = new Model();

		LevelLoader.readLevel(
				new ByteArrayInputStream(Base64.decode(encodedPlan,
						Base64.DEFAULT)), loadedFp, importedIds);

		final ContentValues values = new ContentValues();
		values.put("model", encodedPlan);
		values.put("title", loadedFp.getTitle());
		values.put("modified", date.getTime());
		values.put("version", 0);
		return (int) database.insert("plan", null, values);
	}

	/**
	 * Reloads the stored model, applies hashString(title) to it and saves it again, so the title
	 * column comes from the model rather than straight from the argument. Unlike updatePlan, this
	 * leaves the image column and the bitmap cache untouched.
	 */
	public void updatePlanTitle(final long planId, final String title) {
		final Model loadedFp = new Model();
		LevelLoader.readLevel(
				new ByteArrayInputStream(Base64.decode(getPlanModel(planId),
						Base64.DEFAULT)), loadedFp, new IdGenerator());
		loadedFp.hashString(title);

		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		SaveCommand.writeCompressed(loadedFp, output);

		beginTransaction();
		final Cursor cursor = database.query("plan", new String[] {
				"version_remote", "id_remote" }, "_id=" + planId, null, null,
				null, null);
		try {
			final boolean exits = cursor.moveToNext();
			// Version is based on version_remote, not on the current version. Example: with
			// version_remote 5, one edit or ten edits both leave version at 6, and that mismatch
			// alone marks the row as unsynced.
			final long version = exits ? cursor.getLong(0) : 0;
			final ContentValues content = new ContentValues();
			content.put("title", loadedFp.getTitle());
			content.put("model", Base64.encodeToString(output.toByteArray(), 0,
					output.size(), Base64.DEFAULT));
			content.put("modified", new Date().getTime());
			// Only plans already linked to a remote id (id_remote > 0) get a version bump;
			// local-only plans keep the version they have.
			if (exits) {
				if (cursor.getLong(1) > 0) {
					content.put("version", version + 1);
				}
			}
			// If no row has this id the update changes nothing, but the transaction still commits.
			database.update("plan", content, "_id=" + planId, null);
			markTransactionSuccessful();
		} finally {
			cursor.close();
			endTransaction();
		}
	}

	/**
	 * Writes the title and model as given and clears the thumbnail. It applies the same version
	 * rule as updatePlanTitle, where version becomes version_remote + 1 for linked plans, and it
	 * always returns null.
	 */
	public String updatePlan(final long planId, final String title,
			final String model) {
		beginTransaction();
		final Cursor cursor = database.query("plan", new String[] {
				"version_remote", "id_remote" }, "_id=" + planId, null, null,
				null, null);
		try {
			// Retrieve remote version, if the record already exists
			final boolean exits = cursor.moveToNext();
			final long version = exits ? cursor.getLong(0) : 0;

			// Overwrite plan record
			final ContentValues content = new ContentValues();
			content.put("title", title);
			content.put("model", model);
			content.putNull("image");
			content.put("modified", new Date().getTime());
			if (exits) {
				if (cursor.getLong(1) > 0) {
					content.put("version", version + 1);
				}
			}
			database.update("plan", content, "_id=" + planId, null);
			markTransactionSuccessful();

			// Must force reloading now that the data changed
			bitmapCache.remove(planId);

			return null;
		} finally {
			cursor.close();
			endTransaction();
		}
	}

	/**
	 * Counts only rows whose deleted column is SQL NULL, so soft-deleted plans (deleted = 1) are
	 * left out; returns 0 if the query gives no row.
	 */
	public int countActivePlans() {
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM plan WHERE deleted is null", null);
		
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	/**
	 * Never returns null: a missing row gives a record with an empty title.
	 */
	public PlanRecord getPlanSummary(final long id) {
		final Cursor cursor = database.query("plan", new String[] { "title" }, "_id=" + id, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return new PlanRecord(id, cursor.getString(0));
			}
			return new PlanRecord(id);
		} finally {
			cursor.close();
		}
	}

	/**
	 * A negative singleId lists every row, soft-deleted ones included, in ascending _id order; any
	 * other value returns at most the one matching row.
	 */
	public List<PlanRecord> listPlanRecords(final long singleId) {
		final List<PlanRecord> result = new ArrayList<PlanRecord>();
		final Cursor cursor;
		if (singleId < 0) {
			cursor = database.query("plan", new String[] { "_id", "id_remote", "version",
					"version_remote", "deleted" }, null, null, null, null, "_id asc");
		} else {
			cursor = database.query("plan", new String[] { "_id", "id_remote", "version",
					"version_remote", "deleted" }, "_id=" + singleId, null, null, null, null);
		}
		try {
			while (cursor.moveToNext()) {
				result.add(new PlanRecord(cursor.getLong(0), cursor.getLong(1), cursor
						.getLong(2), cursor.getLong(3), "1".equals(cursor.getString(4))));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns null when no row has the id; the deleted flag is true only when the column reads as
	 * "1".
	 */
	public PlanRecord getPlanRecord(final long id) {
		final Cursor cursor = database.query("plan", new String[] { "title", "id_remote",
				"version", "version_remote", "modified", "model", "deleted" },
				"_id=" + id, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return new PlanRecord(id, cursor.getString(0), cursor.getLong(1), cursor
						.getLong(2), cursor.getLong(3), cursor.getLong(4),
						cursor.getString(5), "1".equals(cursor.getString(6)));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the Base64 PNG stored by renderPreview, or null when the row is missing or its
	 * thumbnail was cleared by an update.
	 */
	public String getPlanImage(final long id) {
		final Cursor cursor = database.query("plan", new String[] { "image" }, "_id=" + id, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns an empty string, not null, when no row matches.
	 */
	public String getPlanModel(final long id) {
		final Cursor cursor = database.query("plan", new String[] { "model" }, "_id=" + id, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return "";
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns a live cursor that the caller must close. The sort column comes from preferences and
	 * falls back to _id for any other setting, the comparison ignores case, and soft-deleted plans
	 * are left out.
	 */
	public Cursor queryPlans(final String search) {
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String orderBy = "_id";
		switch (ListMenuAdapter.loadOrderBy(sharedPrefs)) {
		case TITLE:
			orderBy = "title";
			break;
		case MODIFICATION:
			orderBy = "modified";
			break;
		}

		// A blank search drops the title filter and passes null arguments; otherwise the text is
		// bound as a LIKE argument wrapped in % signs, so any % or _ the user types still acts as
		// a wildcard.
		final boolean hasSearch = !GeometryUtils.isBlank(search);
		return database
				.query("plan",
						new String[] { "_id", "title", "modified", "version",
								"version_remote", "id_remote" }, "deleted is null"
								+ (hasSearch ? " and title like ?" : ""), hasSearch ? new String[] { "%" + search
										+ "%" }
										: null, null, null, orderBy
										+ " collate nocase "
										+ (ListMenuAdapter.loadAscending(sharedPrefs) ? "asc" : "desc"));
	}

	/**
	 * Builds a model from the embedded encoded level with a fresh id generator; onCreate inserts
	 * the result as the first plan.
	 */
	public static Model createDefaultPlan() {
		final Model fp = new Model();
		LevelLoader.readLevel(
				new ByteArrayInputStream(
						Base64.decode(
								"eJztW1lvI8cR/isEA/iJavV9wJYBO86FGNnAfvAzRQ4lIhS5IGfXUn59qvqY7mH3kJS9AfIQL2CJxenq6jq/qml983JYd7tZv+133cP8h+7lMPu4W+7ns/X25c+Hff8wZ3I+2x+O/fPD/I4Srs189rk7nraHPXxH4cvtvu+O28Px5/3yI5D4fPbrcrf7ZbvGJZLPv/1m133udqf4c7ZdP8y5c/PZc7d9eoYduKLz2anbdau+g+/YPInzl+Ph03492+wOhyOwAZFO/v+ehaR6PntlD3NFHTHKCvhEYbXmxGhp57M3/OQEiCzguw1+mM92r7CAWaKEWAhpiNPGLNKaRbGYlYt3b8jYwSolFpwaopyTi/j1Ij+3+oQKm9+XUpoopQXOzgQhhw8o451G+R0PMpogI4hmtLULo4gwki1YXLLIS4GplIwYw6KEUgrCNNULMBIxVKpFYr3Ie2QR74M+D5/63XbfwS+773a72Qp0vT6BVNJoIuHAizumKLHWukWmSSv8xvAlE/ilKUjSEi61yBQG+oLl1eco/eLOsMijogjYUTBqFneOBq41Ja+SQkb5atIdozYeQxhHnHN2gsYtcbBstLZB4xzdSIosSIuUVzLNiNBSTdAGSfLSiiSoIIKjPQf9VBQuOZHg1sicaONYiyIoERQpYZVtULLvCNgCVzUojLFISkZvkgYHCgfhTVJUXtaxbtMa7jjQ0K/HfmwdYWzkfJyGYJ+kyIVQoARjmhRNibMaGILjO215iyIgap3hC6WYT00NCpcuZJGBwowhDL1ioNwxI4mmXCxijvMeY0AQ6QoSh6zltOIpfYEROeVEC64LEmOccCeBpByRnMvCVIwrYMp0k5Ss7nVM0Z4VZfAeLYh2WjYIyQdTQqsJEIBKg1iRq2pRrIZMS0XO2A1KYgxHBNM716Ik8fKqijKcknOIGgZnuMMUYT0f8H/tA4qC9xqpi2Xgz5IqV1AGY6RKNZiMFSQmNXEMnEcpwpC1sITC3kCAGGA+aBh4iIAvi1VgJiGcyqShPAmggMvqFiWdFv5HlKSiRUlai6tsk+IIBdJCcEYc9dmnplCMQAvlFpYrqloU5qLrD6eoKAKqrA8hARnKh1lNkVDZfSgOu9cUIWBTylw+RU2J5UNmI9YUYcAsUvDsnTVlKENDFqoIMQnViQucDXipIiSBwqnjLUry1WFRRUhr6o3uuKwLEwcsYaUxE7ShMhVrW7S4trWpVYS6MX+Lni/5BC3zH5Y2SJM7cgvBbxQ8Y1FrmJOAIjR3gSI8hRFqvYrBFbSRSILsTjmLJCncouJUbwbgFMzKUxGXCEkgCgVkn0ByUBOgdDvrZQbG4HeeIqGoBZJCNFIzCpv9dDi8nP47YO3/9bGqj/9D6OZ+wOtHdIHww7cagkIbBW3AEBbz0Dn98XDq0SMB+3dbWPoUCBwIr+g6EdCGti18J2hc+zBfy271uMYmbvnom7hT/7br1j/ip7AttlWPTw/z/hi3B3SoOOeBPRgB/Hg++3jcviyPb769Gxo/2KbvXuG3H7efQbCv/sDo11/t+q+Xx2751VP/tT9w2njz6bjf9p+OcPTT8/JjFw8NvP3Hh/lqdzh1vRcCvYBrZbwMkN6Z0Tzvi/3mCjov58zSLOH3w+5wPHnRfg1tK9Z1yrD17Q8f/cf5bLl/wqZUEsO4BIXc+23HwriWME6Bk4qgD8gAACawf3uXMA05oIkycPimHIwOcuyWLx/BPoe+P7xEBqgfKMEQONbL5NMPtq9JJHQGFGljNhtLWyLhE0EiEL8tAhtEOB02S7+rEBoc0wm/K8IdUxjFRT1seLde8aYeXNKDvM0cOIsYqcE3yRbc3fB0cu79dzi5hW5K6qvHT49d0YGodaCohGQUNc8gk3HFXa2Fzm34hBYUB8sLW6sCun/J9IQochClXz7uumAPKQmFRi7IohWm10IWZQCQMn3dPR1og4soEPrz7rD618/bf3f+scFfoVioCelUK24UwF0upQqmsvDB6VI8QJrcsNujhxfRc3dRWXoQ5+PyeOrWRQBpmmIaCowLR/3p0C/7cFifbqBkU8PqeGoIue42W8hqfpr21O2743JHVstHSPD9cAIockrKpF/OJxV8ISGYloIRNSnjVPMUTCK2sfkU+mqi4twUXvluGe2k1mVQOjaEjpkkoEIBi7SFelc4b1sx+NDhvyDx8HuUmLf13n/OTsPbKffMhe+LmtStn7pT+BGLAZr3NUQZtGB8PPD89ps11NdT+BEX8LNEfdhswFTg6b5Cm0E6J4nlSpdu3b+h3n752z9++PCLnz9mrmKCKwOEJZRWA1uA7YC6xI1sZcEJGjGKeOPlrXQHS2tWP3z48BM89zrMIIMS7lFtI+WFqG/rbrbG7ACgSEMNm7dW65BA0iNjVmiUuymr1LzMGa9KkrtalPvoDfeIzkqMxiNGyzPfDNHUFESLI7kJhNatOnMZoUk2QmhQeaW1KsI/Q7RP3pcB2t+3/eq5298AyHgO481xC2oIoQsHltKlqmuYKzKLsgQsIUKwrjT+a6UXPcSkua3+c9coegpaIOaiT0DJowUW08DNYKD58r9ZWdos/7mkoBZvSG0i47HV83IbzBB6PP8WA1MxgYShsygyZtvVitLNpiWFTOhUZiEAtVojJoRgDSGgpdcmYnUN+c3Y3yvCHQBcZdmEDBmRfe72/SmnJt8wvPkygAO9iEmg6AsD5h1k8q+XztwBENTEbgX+2u7/lTdTIT9wBfXPJ9ZXjy4Jc8VWgM2oVBH++ArSxGMWOjxHU9a0+jaHkFWti/JQ37XU9TiKV+AfrSYD5hZU4Uoffm+tFqolvzCgTgytKfHVF5PeKJyf6XeGYY3rMA4Nhx4Vv5sUm385uUdY7la5M3o79Ydfu+zIVoYjUEWksHqQmUrOR2lNOxmRsmHGQ6gL+bVw4ruLctWIrSUMKJDVCjQS/11VIBx335BQZgkvVQDhriL5aP5m0HE4CgSdqqH8FzH/b4Lykl49EuYRpjS7cCT+xY5kHdZTWR5p6hQX4TKPcBkKAXhr6TETcJlPwWXozqE3y3AZJ3vK2huBLZ/Ey1AQQEqRqx/gKOHYJbaT+BZr2uRhPaoUOILSyrUwKVch36ZHxqw8vr1djTofEcot811trm3CKFWf8K8ffvzT5fOZMwlr1FwfcBI1Sx5Hi/Ft102TzXyZYwI2r91l2KzGg00Gzac0EZFD0pFctZDy990aBb8BKasMTx4TAhCcOGHTyAMcbDQr9BbA7nbj/wtxawGcrd2oux26WEagy2Pzd42KlKynZkYTbmUY3AFTzV1jXMiWbZR4fVioVAOoQ5fr223cExyRcqFGwx+tnb6O1AFjS5NC3xQwleJ7pYl5lNItvC4E9McRK1tOrFE1Vp6urm24zjWbyPNqVPQPu2AHixc4gnsLHK3bwjvAd1RwjwGtNiaJ2T3C80mmthC2IYR0oIc4WodqAj2M+lJCZMWcGedi6UDH9C06pHlE4mHqoolzpcuU/Xp4sJEN0UrN7I8YSqs8LIGeld86K8GDtUsKx0C0hb9yfEXm7I189QRfjl29xrMkaRmxyvymSpUsPa1PEZJWs1L5u3TFI2NWvlIxBwjClm34xCQGm59zXgxOCvXdNsSCAmhoaIbPOamAkyDvEC01P+MUpGoybngMltgBeUB1wmRzNgfjRHIqa+37Ydgl3St+JufvqqIJHcarFaMiqieKaLo2URZRlYvo47pbdatLRdTo8dtB4Gd9fg1DOLxHJq8Nn75f9s831lST0XF/2O7S60DA+ACaIuZSkHV1sVER1SJ1lGoiIZo8RHle7tffL0/bfQ5CE+wF2Buyoomly+FMafQ2gAjGcwZUFOfYptF7XarS5uokhSEyj0KgN1NFdXOQAm27sEPKmRqmGFHAgk/79fEtvkmUxNmoWoaOalyxjcIzUFGmTUYHPHDrCxmTIcnpGTrC43fHVShFHBodmgIYNi/vFeP1Dorvh1Mcps8xDm9qt0xz0uGv4yphk4UVJpps4RtbJwCoWg6JAS06qYyL9Q+dGQObEnA6GdsoCsCHVemrSjGaj9dOLQ3ZJj3WYiTGi9ev4TW8oOYGKeQw77Oy9J9ha7zqwVHjrdUqRnl8ZMwqpHNwcuNo1Q7VvHTNCyKUKtcqfRyRBCD0FiMTuwYXru2MGHmZmmxbnOwZp9ouDICh1X7qWhUofGc6NHiQmGxOdxYKluINFHP5Nc1khTHhzOmi4KjCiMtvN8xEm7bSK+66SxUGl44qDKhJiVhhFOB0dq2+/HN5Oi2fuuH6idcO3j+Zvc7wc1hRXUip4tAkt5d4+6TGDpVlTQYx9fMBW5kwEW4stjQNXWm66ZIZoRgG53Dl8HxCCssqRnF60EIc2FZz6tFe5WqWF4AZGJg8SnCwyuILmXePEqwY3B+v2p7JVw47rr9itcVbS83w1p3OwWAIcng3SLPqTL5GeKbvWiIV8xcNFtM0iwSwxVnWmL9MCDUZmNa+PzCvzE+GwGwDMSdaNw6gN4YEFN8DGkGUf9OTgRgAkWL85DE4lUPfoi7BhYsVEruF9QDyxdWQcLToCUQrCoJFm4HpWOkQZsypaC5uEIOfcZp0LXMD/ncyJsj4VyojL+DvuR+I98sel7vVYe9T6oXk7IoZ2jWQ7/ldzrCpdt789t7pa/cInH8L22xeXShn6Ynfc4vA2TGr2pCVHFN2lOmeZ/ojgsvRzKajmRWN3Gq96h5vtKpEBJ+sWltydINz9vwW7tlBE3TRtpKGsNEUmmiurk9x0oO1tuVw5WNyNWMawJdgzdWx4KRHGjOLC5yx96O6zVgO3Wh4T9oIZ7yFjH9kOeUG9/Ha773/Y8r0Ewn+Lzm//Q/tsyRD",
						Base64.NO_WRAP)), fp, new IdGenerator());
		return fp;
	}

	/**
	 * Returns the stored model text of every non-deleted plan, in no order that the query fixes.
	 */
	public List<String> listActiveModels() {
		final List<String> result = new ArrayList<String>();
		final Cursor cursor = database.query("plan", new String[] { "model" }, "deleted is null",
				null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns null when no library item has the id.
	 */
	public String getLibraryTitle(final long id) {
		final Cursor cursor = database.query("userlib", new String[] { "title" }, "_id=" + id, null,
				null, null, null);
		try {
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Cursor over the library in ascending pos, so the oldest or lowest item comes first; the
	 * caller closes it.
	 */
	public Cursor listLibraryEntries() {
		return database.query("userlib",
				new String[] { "model", "title", "tag" }, null, null, null, null, "pos asc");
	}

	/**
	 * Descending pos, so the item with the highest pos (the most recently added, unless reordered)
	 * comes first.
	 */
	public Cursor queryLibrary() {
		return database.query("userlib", new String[] { "_id", "model",
				"title", "image" }, null, null, null, null, "pos desc");
	}

	public Cursor queryLibraryThumbnails() {
		return database.query("userlib",
				new String[] { "_id", "title", "image" }, null, null, null,
				null, "pos desc");
	}

	/**
	 * Moves an item |count| places, toward higher pos when count is positive and toward lower pos
	 * when it is negative, by rotating pos values among the rows it passes. If fewer rows lie in
	 * that direction, it moves only as far as they go. A zero count or an unknown id does nothing.
	 */
	public void moveLibraryItem(final long id, final int count) {
		if (count == 0) {
			return;
		}

		// First we need to know the old index
		final Cursor cursor = database.query("userlib", new String[] { "pos" }, "_id=" + id, null, null,
				null, null);
		long position;
		try {
			if (!cursor.moveToNext()) {
				return;
			}
			position = cursor.getLong(0);
		} finally {
			cursor.close();
		}

		// We have the position, now get a range spanning that + the require
		// moves
		final Cursor rangeCursor = database.query("userlib", new String[] { "_id", "pos" }, "pos"
				+ (count > 0 ? ">=" : "<=") + position, null, null, null, "pos"
						+ (count > 0 ? " asc" : " desc"));
		// Holds the moved item followed by up to |count| neighbours, each as a pair of id and pos.
		final List<long[]> result = new ArrayList<long[]>(Math.abs(count) + 1);
		try {
			int i = Math.abs(count);
			// i counts down from |count| to -1, so at most |count| + 1 rows are collected,
			// starting with the item itself.
			while (rangeCursor.moveToNext() && (i >= 0)) {
				i--; // Beware off by one
				result.add(new long[] { rangeCursor.getLong(0), rangeCursor.getLong(1) });
			}
		} finally {
			rangeCursor.close();
		}

		// Now we update the positions
		final ContentValues values = new ContentValues();
		// Example: A pos 1, B pos 2, C pos 3 and count 2. Reversed, the list is C3, B2, A1.
		// Swapping each entry with the one before it gives C2, B3 and then B1, A3, so the order
		// becomes B, C, A and A has moved two places up.
		Collections.reverse(result);
		long[] previous = null;
		long swapff;
		for (long[] entry : result) {
			if (null != previous) {
				swapff = previous[1];
				previous[1] = entry[1];
				entry[1] = swapff;
			}
			previous = entry;
		}

		// Each row is written separately and no transaction is used, so a failure partway through
		// leaves the positions partly rotated.
		for (long[] entry : result) {
			values.put("pos", entry[1]);
			database.update("userlib", values, "_id=" + entry[0], null);
		}
	}

	/**
	 * Inserts a copy with the same title and thumbnail, version 0 and no remote link. A read-only
	 * source is decoded, has its flag cleared and is encoded again with NO_WRAP. If the source row
	 * is missing, nothing is inserted; the method returns this for chaining.
	 */
	public PlanDatabase duplicatePlan(final long id) {
		final String model = getPlanModel(id);
		final Model mData = LevelLoader.parseEncoded(model);

		String defModel = model;
		if (mData.isReadonly()) {
			final Model lvlData = new Model();
			LevelLoader.readLevel(
					new ByteArrayInputStream(Base64.decode(defModel,
							Base64.DEFAULT)), lvlData, new IdGenerator());
			lvlData.setReadonly(false);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			SaveCommand.writeCompressed(lvlData, out);
			defModel = Base64.encodeToString(out.toByteArray(), 0, out.size(),
					Base64.NO_WRAP);
		}

		final Cursor cursor = database.query("plan", new String[] { "image" }, "_id=" + id, null,
				null, null, null);
		try {
			if (cursor.moveToNext()) {
				final ContentValues values = new ContentValues();
				values.put("title", mData.getTitle());
				values.put("image", cursor.getString(0));
				values.put("model", defModel);
				values.put("modified", new Date().getTime());
				values.put("version", 0);
				database.insert("plan", null, values);
			}
		} finally {
			cursor.close();
		}
		return this;
	}

	/**
	 * A plan with id_remote 0 is removed outright. Any other plan is soft deleted, with deleted
	 * set to 1, its thumbnail cleared and version set to version_remote + 1, so the deletion shows
	 * up as an unsynced change. A missing row falls into the soft-delete branch, where the update
	 * matches nothing.
	 */
	public void deletePlan(final long id) {
		beginTransaction();
		final Cursor cursor = database.query("plan", new String[] {
				"version_remote", "id_remote" }, "_id=" + id, null, null,
				null, null);
		try {
			final boolean exits = cursor.moveToNext();
			if (exits && (cursor.getLong(1) == 0)) {
				// Plan exists on this device only
				database.delete("plan", "_id=" + id, null);
			} else {
				// Overwrite plan record
				final long version = exits ? cursor.getLong(0) : 0;
				final ContentValues content = new ContentValues();
				content.put("version", version + 1);
				content.putNull("image");
				content.put("deleted", 1);
				database.update("plan", content, "_id=" + id, null);
			}
			markTransactionSuccessful();

			bitmapCache.remove(id);
		} finally {
			cursor.close();
			endTransaction();
		}
	}

	public void setLibraryTitle(final long libraryId, final String title) {
		final ContentValues values = new ContentValues();
		values.put("title", title);
		database.update("userlib", values, "_id=" + libraryId, null);
	}

	/**
	 * Inserts the item, then sets its pos to its new row id, so it gets the highest pos and
	 * appears first in the descending library queries.
	 */
	public void addLibraryItem(final String model, final String title, final String image) {
		final ContentValues values = new ContentValues();
		values.put("model", model);
		values.put("title", title);
		values.put("image", image);
		final long lastId = database.insert("userlib", null, values);

		// Put at top of list
		final ContentValues values2 = new ContentValues();
		values2.put("pos", lastId);
		database.update("userlib", values2, "_id=" + lastId, null);
	}

	/**
	 * Renders the plan into a square PNG at quality 100; the exporter fills both the byte stream
	 * and preview[0]. The returned bitmap is not put into bitmapCache here.
	 */
	public Bitmap renderPreview(final Model fp, final long planId, final int size) {
		final Bitmap[] preview = new Bitmap[1];

		final ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
		final ImageExporter imgExporter = new ImageExporter(context, imageOut,
				fp, null, null, new NoGridMode(), "0");
		imgExporter.setup(Unit.CM, false, true, false);
		imgExporter.exportBitmap(size, size, Bitmap.CompressFormat.PNG, 100, preview,
				true);

		final String image = Base64.encodeToString(imageOut.toByteArray(), Base64.NO_WRAP);

		// Only transactions started through beginTransaction set this flag, so a transaction begun
		// directly on the database does not stop the write.
		if (!inTransaction) {
			// Update thumbnail if we're not currently in a db transaction
			final ContentValues values = new ContentValues();
			values.put("image", image);
			database.update("plan", values, "_id=" + planId, null);
		}

		return preview[0];
	}

	/**
	 * Records the remote version; once it equals version, the row counts as in sync and remote
	 * updates may overwrite it.
	 */
	public void setRemoteVersion(final long id, final long remoteVersion) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put("version_remote", remoteVersion);
		database.update("plan", contentValues, "_id=" + id, null);
	}

	/**
	 * For an unknown remote id it inserts a new row with version and version_remote both set to
	 * the remote version, records the new local id in the lookup and returns null. For a known id
	 * it tries the conditional update; if exactly one row changes, it evicts the cached bitmap and
	 * returns null. Otherwise it returns a PendingPlan, unless the change is a deletion that the
	 * local row already has.
	 */
	public PendingPlan upsertRemotePlan(
			Map<Long, Long> remoteToLocalIdLookup, long remoteId, long version, Model model,
			String remoteModel, long remoteModifed, boolean deleted) {

		Long localId = remoteToLocalIdLookup.get(remoteId);
		ContentValues contentValues = null;

		int updated = -1;

		if (localId == null) {
			insertStatement.bindLong(1, remoteId);
			if (model.getTitle() == null) {
				insertStatement.bindNull(2);
			} else {
				insertStatement.bindString(2, model.getTitle());
			}
			insertStatement.bindString(3, remoteModel);
			insertStatement.bindLong(4, remoteModifed);
			insertStatement.bindLong(5, version);
			insertStatement.bindLong(6, version);
			if (deleted) {
				insertStatement.bindString(7, "1");
			} else {
				insertStatement.bindNull(7);
			}
			localId = insertStatement.executeInsert();
			remoteToLocalIdLookup.put(remoteId, localId);
			return null;
		} else {
			// The compiled statement's executeUpdateDelete needs API 11; older devices run the
			// same conditional update through ContentValues.
			if (Build.VERSION.SDK_INT >= 11) {
				updateStatement.bindLong(1, remoteId);
				if (model.getTitle() == null) {
					updateStatement.bindNull(2);
				} else {
					updateStatement.bindString(2, model.getTitle());
				}
				updateStatement.bindString(3, remoteModel);
				updateStatement.bindLong(4, remoteModifed);
				updateStatement.bindLong(5, version);
				updateStatement.bindLong(6, version);
				if (deleted) {
					updateStatement.bindString(7, "1");
				} else {
					updateStatement.bindNull(7);
				}

				updateStatement.bindLong(8, localId);
				updateStatement.bindLong(9, remoteId);
				updated = updateStatement.executeUpdateDelete();
			} else {
				contentValues = new ContentValues();
				contentValues.put("id_remote", remoteId);
				contentValues.put("title", model.getTitle());
				contentValues.put("model", remoteModel);
				contentValues.putNull("image");
				contentValues.put("modified", remoteModifed);
				contentValues.put("version", version);
				contentValues.put("version_remote", version);
				if (deleted) {
					contentValues.put("deleted", "1");
				} else {
					contentValues.putNull("deleted");
				}

				updated = database
						.update("plan",
								contentValues,
								"_id=" + localId + " AND id_remote="
										+ remoteId
										+ " AND version=version_remote", null);
			}

			if (1 == updated) {
				// Must force reloading now that the data changed
				bitmapCache.remove(localId);

				// No need for all of the following
				return null;
			}
		}

		// Reached only for a known local id whose update matched no row, meaning the local row has
		// unsynced edits or doesn't match the remote id.
		if (deleted) {
			deletedCountStatement.bindLong(1, localId);
			deletedCountStatement.bindLong(2, remoteId);
			if (1 == deletedCountStatement.simpleQueryForLong()) {
				return null;
			}
		}

		// On the pre-API-11 path the ContentValues built for the failed update are reused;
		// otherwise a fresh set with the same columns is filled in below.
		PendingPlan pendingPlan = new PendingPlan(
				contentValues != null ? contentValues
						: new ContentValues());
		if (contentValues == null) {
			// Nope, couldn't update an existing record via the statement
			pendingPlan.values.put("id_remote", remoteId);
			pendingPlan.values.put("title", model.getTitle());
			pendingPlan.values.put("model", remoteModel);
			pendingPlan.values.putNull("image");
			pendingPlan.values.put("modified", remoteModifed);
			pendingPlan.values.put("version", version);
			pendingPlan.values.put("version_remote", version);
			if (deleted) {
				pendingPlan.values.put("deleted", "1");
			} else {
				pendingPlan.values.putNull("deleted");
			}
		}

		return pendingPlan;
	}

	/**
	 * Only opens the database; the database is never closed anywhere.
	 */
	public PlanDatabase openSession() {
		return open();
	}

	public void endSession() {
		// Intentionally empty; the database stays open
	}

	/**
	 * Runs all writes in one transaction and matches rows by id_remote. A plan that needs upload
	 * keeps its local content, and version becomes the incoming version + 1. Example: incoming 7
	 * gives version 8 and version_remote 7. Any other plan is overwritten with the incoming
	 * values.
	 */
	public void applySyncChanges(List<PendingPlan> updateResults) {
		beginTransaction();
		try {
			for (final PendingPlan cv : updateResults) {

				if (cv.needsUpload()) {
					// Overwrite plan record
					final ContentValues contentValues = new ContentValues();
					contentValues.put("version", cv.getVersion() + 1);
					contentValues.put("version_remote", cv.getVersion());
					database.update("plan", contentValues,
							"id_remote=" + cv.getRemoteId(), null);
				} else {
					database.update("plan", cv.values,
							"id_remote=" + cv.getRemoteId(), null);
				}
			}
			markTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Looks up the local row by id_remote; the record's id holds the remote id, not the local _id.
	 * Returns null when no row matches.
	 */
	private PlanRecord getPlanByRemoteId(final long remoteId) {
		final Cursor cursor = database.query("plan", new String[] { "title",
				"id_remote", "version", "version_remote", "modified", "model", "deleted" },
				"id_remote=" + remoteId, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return new PlanRecord(remoteId, cursor.getString(0), cursor.getLong(1), cursor
						.getLong(2), cursor.getLong(3), cursor.getLong(4),
						cursor.getString(5), "1".equals(cursor.getString(6)));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Links a local plan to its remote id and resets both versions to 0, so the row counts as in
	 * sync.
	 */
	public void setRemoteId(final long id, final long remoteId) {
		final ContentValues values = new ContentValues();
		values.put("id_remote", remoteId);
		values.put("version", 0);
		values.put("version_remote", 0);
		database.update("plan", values, "_id=" + id, null);
	}

	/**
	 * Sets the flag before starting the transaction; callers pair this with endTransaction in a
	 * finally block.
	 */
	public PlanDatabase beginTransaction() {
		inTransaction = true;
		database.beginTransaction();
		return this;
	}

	public PlanDatabase endTransaction() {
		inTransaction = false;
		database.endTransaction();
		return this;
	}

	/**
	 * True between beginTransaction and endTransaction; renderPreview reads it to skip writing
	 * thumbnails.
	 */
	private boolean inTransaction;

	/**
	 * Unless this runs before endTransaction, the Android database rolls the transaction's changes
	 * back.
	 */
	public PlanDatabase markTransactionSuccessful() {
		database.setTransactionSuccessful();
		return this;
	}

	// Names some callers use for the members above.

	public PlanDatabase openDatabase() {
		// Same as open().
		return open();
	}

	public Cursor queryEntries() {
		// Returns library id, title and image in descending pos.
		return queryLibraryThumbnails();
	}

	public Cursor queryContents() {
		// Returns library model, title and tag in ascending pos.
		return listLibraryEntries();
	}

	public String getTitle(final long libraryId) {
		return getLibraryTitle(libraryId);
	}

	public void move(final long libraryId, final int count) {
		// Same rules as moveLibraryItem: the sign of count gives the direction and zero does
		// nothing.
		moveLibraryItem(libraryId, count);
	}

	public void delete(final long libraryId) {
		deleteLibraryItem(libraryId);
	}

	public void rename(final long libraryId, final String title) {
		setLibraryTitle(libraryId, title);
	}

	public void updateVersion(final long id, final long remoteVersion) {
		// Writes version_remote, not version.
		setRemoteVersion(id, remoteVersion);
	}

}
