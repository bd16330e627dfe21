/*
 * Fetches a one-line JSON news message in the background at most once every five days, then shows
 * it as a notification on the UI thread if it passes an age check and feature filters.
 * doInBackground throttles with the "notifications_last" preference and returns the first line of
 * an HTTP response. onPostExecute passes that line to showNews, which parses it and checks and
 * records "notifications_id" and "notifications_time". It then filters on FeatureManager features
 * and posts a notification that opens ListActivity. Both steps stop quietly once the Context is
 * gone.
 */
package com.ml.planik.android.activity.list;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.SharedPreferencesStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class FetchNewsTask extends AsyncTask<Void, Void, String> {
	/**
	 * Held weakly so a pending task does not keep the Context alive; each step returns early when
	 * the reference has been cleared.
	 */
	private final WeakReference<Context> contextRef;

	FetchNewsTask(final Context ctx) {
		this.contextRef = new WeakReference<Context>(ctx);
	}

	@Override
	protected String doInBackground(final Void... params) {
		final Context ctx = contextRef.get();
		if (ctx == null)
			return null;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final long now = System.currentTimeMillis();
		// The default of 0 makes the first run always fetch.
		final long lastNotification = prefs.getLong("notifications_last", 0L);
		// 5 days
		if (((now > lastNotification) && (((double)(now - lastNotification)) / 1000.) < 60. * 60. * 24. * 5.))
			return null;

		// Remember the time of this check.
		final SharedPreferences.Editor edit = prefs.edit();
		// Stored before the request, so a failed download still waits out the full five days.
		edit.putLong("notifications_last", now);
		edit.apply();

		BufferedReader reader = null;
		try {
			// the system property "news.example" (host:port) points this at another host
			reader = new BufferedReader(new InputStreamReader(new URL("http://" + System.getProperty("news.example", "news.example") + "/message-play.png").openStream()));
			// Only the first line is used; any exception, including a bad host, yields null and
			// nothing is shown.
			return reader.readLine();
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (final IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		showNews(result);
	}

	protected void showNews(final String result) {
		if (result == null)
			return;
		final Context context = contextRef.get();
		if (context == null)
			return;

		// Get news data.
		int iid;
		String ticker;
		String title;
		String message;
		String action;
		String hasAll;
		String hasAny;
		String notAll;
		String notAny;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			final JSONObject object = new JSONObject(result);
			// id, ticker, title, message and action are required; a missing one throws
			// JSONException and the message is dropped. The four filter lists are optional and
			// stay null when absent.
			iid = object.getInt("id");
			ticker = object.getString("ticker");
			title = object.getString("title");
			message = object.getString("message");
			action = object.getString("action");
			hasAll = object.optString("hasAll", null);
			hasAny = object.optString("hasAny", null);
			notAll = object.optString("notAll", null);
			notAny = object.optString("notAny", null);

			// Check presence and age
			int nid = pref.getInt("notifications_id", -1);
			long time = 0;
			// For a new id, time stays 0, so now - 0 always passes the two-day check; the same id
			// seen within 172800 seconds is suppressed.
			if (nid == iid) {
				time = pref.getLong("notifications_time", 0);
			}

			final long now = System.currentTimeMillis();
			// 2 days
			if (((double)(now - time) / 1000.) < 60. * 60. * 24. * 2.)
				return;

		} catch (final JSONException ex) {
			ex.printStackTrace();
			return;
		}

		try {
			// Update news data
			final SharedPreferences.Editor edit = pref.edit();
			// Recorded before the feature filters run, so a message rejected by a filter still
			// starts a new two-day window for that id.
			edit.putInt("notifications_id", iid);
			edit.putLong("notifications_time", System.currentTimeMillis());
			edit.apply();

			final FeatureManager fm = FeatureManager.fromStore(SharedPreferencesStore.fromPreferences(pref));
			// Lists are comma-separated without trimming: hasAll needs every feature present,
			// hasAny needs one present, notAll needs none present, and notAny needs one absent.
			// For example, hasAny "a,b" with only b present is accepted.
			if (hasAll != null) {
				for (final String feature : hasAll.split(",")) {
					if (!fm.hasFeature(feature)) {
						return;
					}
				}
			}
			if (hasAny != null) {
				boolean accept = false;
				for (final String feature : hasAny.split(",")) {
					accept = fm.hasFeature(feature);
					if (accept)
						break;
				}
				if (!accept) {
					return;
				}
			}
			if (notAll != null) {
				for (final String feature : notAll.split(",")) {
					if (fm.hasFeature(feature)) {
						return;
					}
				}
			}
			if (notAny != null) {
				boolean accept = false;
				for (final String feature : notAny.split(",")) {
					accept = !fm.hasFeature(feature);
					if (accept)
						break;
				}
				if (!accept) {
					return;
				}
			}

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pl.planmieszkania.android.channel.news")
			.setAutoCancel(true)
			.setTicker(ticker)
			.setSmallIcon(R.drawable.ic_stat_home)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(title).setContentText(message)
			.setColor(-1);

			final Intent detailsIntent = new Intent(context, ListActivity.class);
			// The stack builder object will contain an artificial back stack
			// for
			// the
			// started Activity.
			// This ensures that navigating backward from the Activity leads
			// out
			// of
			// your application to the Home screen.
			final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(ListActivity.class);
			// Adds the Intent that starts the Activity to the top of the
			// stack
			stackBuilder.addNextIntent(detailsIntent);
			// The action string travels as the "notificationAction" extra on the first intent of
			// the built stack.
			stackBuilder.editIntentAt(0).putExtra("notificationAction", action);
			builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

			// Display notification by ID.
			final NotificationManager notifyMga = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null != notifyMga) {
				// Fixed id 0, so a newer news notification replaces the previous one.
				notifyMga.notify(0, builder.build());
			}
		} catch (final RuntimeException ex) {
			ex.printStackTrace();
			return;
		}

	}
}
