/*
 * Records uncaught crashes and sends them on the next quick restart, fills default unit and grid
 * preferences, migrates a sound setting, creates notification channels, and keeps running
 * ProgressAsyncTasks keyed by activity class name. The crash path spans two runs: the handler set
 * in onCreate writes stack trace, time and version to shared preferences, and the next onCreate
 * sends and clears them. Keying tasks by class name lets attachActivity and detachActivity hand
 * them a new instance of that class or null.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.ml.planik.android.activity.list.ApiRequest;
import com.ml.planik.model.Model.Unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlanikApplication extends Application {

	/**
	 * Version of current application.
	 */
	public static int versionCode;

	/**
	 * Sends one stack trace off the main thread; the version is a parameter because a report from
	 * a previous run carries that run's version.
	 */
	private static class CrashReportTask extends AsyncTask<String, Integer, Void> {
		private final int crashVersion;
		private final Context context;

		private CrashReportTask(int crashVersion, Context ctx) {
			this.crashVersion = crashVersion;
			this.context = ctx;
		}

		@Override
		protected Void doInBackground(String... params) {
			ApiRequest.sendCrash(params[0], crashVersion, context);
			return null;
		}
	}

	/**
	 * Send a crash report.
	 * 
	 * @param stacktrace
	 *            crash stack trace to send.
	 * @param context
	 *            context used to send the report.
	 */
	public static void reportCrash(String stacktrace, final Context context) {
		new CrashReportTask(versionCode, context).execute(stacktrace);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Stays 0 if the lookup throws, and becomes -1 if the info is null.
			versionCode = packageInfo == null ? -1 : packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should not happen, this is own package
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		long crashDate = prefs.getLong("crashDate", 0);
		// Only a crash recorded under 30 seconds ago, in milliseconds, is reported; a missing date
		// reads as 0 and falls far outside. Older records are neither sent nor cleared here.
		if ((new Date()).getTime() - crashDate < 30 * 1000) {
			new CrashReportTask(prefs.getInt("crashVersion", versionCode), this)
					.execute(prefs.getString("crashStacktrace", null));
			// Cleared right after sending starts so the same crash is not reported on a later
			// start.
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove("crashStacktrace");
			ed.remove("crashDate");
			ed.remove("crashVersion");
			ed.apply();
		}

		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// Threads whose name starts with "AdWorker" get no record and are not passed on to
				// the previous handler either.
				if (!t.getName().startsWith("AdWorker")) {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("crashStacktrace", Log.getStackTraceString(e));
					ed.putLong("crashDate", (new Date()).getTime());
					ed.putInt("crashVersion", versionCode);
					// commit writes synchronously, unlike apply, so the record is stored before
					// the previous handler runs.
					ed.commit();

					if (defaultHandler != null)
						defaultHandler.uncaughtException(t, e);
				}
			}
		});

		boolean missingUnits = prefs.getString("units", null) == null;
		// A grid size of 0 counts as unset, since 0 is what a missing key reads back as.
		boolean missingGrid = prefs.getFloat("gridSize", 0) == 0;
		if (missingUnits || missingGrid) {
			// Region sets both defaults, but only missing keys are written, so an existing choice
			// is kept.
			boolean inUsOrUk = EulaActivity.isInUsOrUk(this);

			SharedPreferences.Editor ed = prefs.edit();
			if (missingUnits)
				ed.putString("units", inUsOrUk ? Unit.IMPERIAL.key : Unit.CM.key);

			if (missingGrid)
				ed.putFloat("gridSize", inUsOrUk ? 30.48f : 100);

			ed.apply();
		}

		// migrate bluetoothNotificationSound from boolean to string (ringtone uri)
		if (prefs.contains("bluetoothNotificationSound")) {
			SharedPreferences.Editor editor = prefs.edit();
			// true maps to the system default notification sound URI and false to an empty string;
			// removing the old key makes this run once.
			boolean oldVal = prefs.getBoolean("bluetoothNotificationSound", true);
			editor.remove("bluetoothNotificationSound");
			editor.putString("bluetoothNotificationRingtone", oldVal
					? Settings.System.DEFAULT_NOTIFICATION_URI.toString() : "");
			editor.apply();
		}

		// Create the notification channels (only on API 26+)
		createChannel("pl.planmieszkania.android.channel.bluetooth", "Laser meter connection");
		createChannel("pl.planmieszkania.android.channel.sync", "Cloud synchronization");
		createChannel("pl.planmieszkania.android.channel.news", "News");
	}

	private void createChannel(String channelId, String channelName){
		// NotificationChannel exists only from API 26, so older versions create nothing.
		if (Build.VERSION.SDK_INT >= 26) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

			// Register the channel with the system.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	/** Running tasks registered by activity class name */
	private final Map<String, List<ProgressAsyncTask<?, ?, ?>>> activityListeners = new HashMap<>();

	private boolean enabled = true;

	public PlanikApplication() {
		super();
	}

	/** Detach activity when destroyed. */
	public void detachActivity(Activity activity) {
		synchronized (activityListeners) {
			// Every task registered by any instance of this class is detached, since lookup is by
			// class name.
			List<ProgressAsyncTask<?,?,?>> list = activityListeners.get(activity.getClass().getCanonicalName());
			if (list != null) for (ProgressAsyncTask<?, ?, ?> l : list) {
				l.attachActivity((Activity) null);
			}
		}
	}

	/** Register a running task with activity class for future reference. */
	public void registerActivityListener(Activity activity, ProgressAsyncTask<?, ?, ?> task) {
		synchronized (activityListeners) {
			String activityClassName = activity.getClass().getCanonicalName();
			List<ProgressAsyncTask<?, ?, ?>> list = activityListeners.get(activityClassName);
			if (list == null)
				activityListeners.put(activityClassName, list = new ArrayList<>());
			list.add(task);
		}
	}
	/** Unregister a task when removed. */
	public void unregisterListener(ProgressAsyncTask<?, ?, ?> task) {
		synchronized (activityListeners) {
			Iterator<Map.Entry<String, List<ProgressAsyncTask<?, ?, ?>>>> ai = activityListeners.entrySet().iterator();
			while (ai.hasNext()) {
				List<ProgressAsyncTask<?, ?, ?>> list = ai.next().getValue();
				// Removes the task by identity, at most once per list, and drops lists left empty.
				for (int i = 0; i < list.size(); i++)
					if (list.get(i) == task) {
						list.remove(i);
						break;
					}
				if (list.isEmpty())
					ai.remove();
			}
		}
	}

	/**
	 * Set the enabled flag.
	 */
	public void setEnabled(boolean val) {
		enabled = val;
	}

	/**
	 * See {@link #setEnabled(boolean)}. Default is true.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	/** Assign activity to those tasks when created. */
	public void attachActivity(Activity newActivity) {
		synchronized (activityListeners) {
			// A recreated activity, for example after a configuration change, has the same class
			// name and so gets the tasks its predecessor registered.
			List<ProgressAsyncTask<?,?,?>> list = activityListeners.get(newActivity.getClass().getCanonicalName());
			if (list != null) for (ProgressAsyncTask<?,?,?> task : list)
				task.attachActivity(newActivity);
		}
	}

}
