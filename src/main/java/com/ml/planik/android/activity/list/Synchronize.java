/*
 * Runs plan synchronization with a server as an IntentService, in repeated request/response
 * rounds. onHandleIntent marks the service busy, hashes the password and calls runSync, then
 * broadcasts the outcome on the SYNC_RESPONSE action. Each request lists local plan records from
 * collectChanges, adds the feature profile on the first round only, and includes the records the
 * server asked for in its previous response. Each response brings remote plans to merge, plus id
 * and version updates written to PlanDatabase. Conflicting plans go to CollisionResolverActivity
 * through its static conflicts field. SyncBinder lets a bound client set the targetProject field
 * that decides how conflicts are presented.
 */
package com.ml.planik.android.activity.list;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.baas.tg302.R;
import com.ml.planik.FeatureManager;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.PlanDatabase.PendingPlan;
import com.ml.planik.android.PlanDatabase.PlanRecord;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.SharedPreferencesStore;
import com.ml.planik.android.activity.collision.CollisionResolverActivity;
import com.ml.planik.command.LevelLoader;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.furniture.Shape;
import com.ml.planik.platform.Platform;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that takes care of synchronization with the server.
 */
public final class Synchronize extends IntentService {

	private enum SyncResult {
		OK,
		ERROR
	}

	/**
	 * True only while onHandleIntent runs; broadcastState reports it as "iconState".
	 */
	private boolean busy = false;
	private PlanDatabase database;
	private JSONObject profile;
	/**
	 * Written only through SyncBinder; runSync reads this field, not its own parameter, to choose
	 * between a notification and opening the resolver.
	 */
	private long targetProject;

	/**
	 * Construct the service.
	 */
	public Synchronize() {
		super("sync");
	}

	/**
	 * Build a notification.
	 * @param res Resources
	 * @param msgId message ID
	 * @param msgTickerId Message ID for immediate display.
	 * @param activityClazz activity view class.
	 * @param icon Icon ID.
	 * @param notifyId Notification ID passed to the activity, -1 for none.
	 * @param numOfItems num of notifications to display along the icon.
	 * @return the notification
	 */
	@SuppressWarnings("rawtypes")
	private Notification buildNotification(final Resources res, final int msgId, final int msgTickerId, final Class activityClazz,
			final int icon, final int notifyId, final int numOfItems) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pl.planmieszkania.android.channel.sync")
		.setTicker(res.getString(msgTickerId))
		.setSmallIcon(icon)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(res.getString(R.string.app_name))
		.setContentText(res.getString(msgId))
		.setColor(-1);
		// The count badge is set only for positive values; 0 leaves the notification unnumbered.
		if (numOfItems > 0) {
			builder.setNumber(numOfItems);
		}

		final Intent detailsIntent = new Intent(this, activityClazz);
		if (notifyId != -1) {
			detailsIntent.putExtra("notifiId", notifyId);
		}
		// The stack builder object will contain an artificial back stack for the started Activity.
		// This ensures that navigating backward from the Activity leads out of your application to the Home screen.
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(activityClazz);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(detailsIntent);
		if (notifyId != -1) {
			stackBuilder.editIntentAt(0).putExtra("notifiId", notifyId);
		}
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		return builder.build();
	}

	@SuppressWarnings("boxing")
	private SyncResult runSync(final String username, final String passwordMd5, final long targetProject) {
		final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Foreground notification id 1 is removed by stopForeground(true) on the no-conflict and
		// exception paths.
		startForeground(1, buildNotification(getResources(), R.string.sync_notify_started, R.string.sync_notify_started_ticker,
				ListActivity.class, android.R.drawable.stat_notify_sync, -1, 0));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Synchronize.this);
		// check whether the background presence message has not been shown yet.
		final boolean isFirstSync = !prefs.getBoolean("bgPresentMessage", false);
		// Maps remote id to local id; filled by collectChanges and by the "ids" response, and
		// passed to upsertRemotePlan for merging.
		final Map<Long, Long> idMap = new HashMap<Long, Long>(500);
		boolean bgPresenceUpdated = false;

		try {
			final Set<PendingPlan> pending = new HashSet<PendingPlan>();
			JSONArray changesUp = new JSONArray();
			boolean firstSend = true;
			int recordCount = 0;
			do {
				final JSONObject reqObject = broadcastPayload(username,
						passwordMd5).put("plans", collectChanges(targetProject, idMap));
				if (firstSend) {
					reqObject.put("p", profile);
					firstSend = false;
				}
				if (targetProject >= 0) {
					reqObject.put("single", "1");
				}
				if (changesUp.length() > 0) {
					reqObject.put("up", changesUp);
				}
				final JSONObject resObject = ApiRequest.sync(reqObject, this);
				final String status = resObject.getString("status");
				// A non-OK status is broadcast as "message" and ends the loop, yet runSync still
				// returns OK.
				if (!"OK".equals(status)) {
					broadcastMessage(status);
					break;
				}
				// if more records are present on the server, this value will be true.
				final boolean more = resObject.getBoolean("more");

				// The progress denominator is the server's count plus records already merged; for
				// example, 300 done with a count of 250 gives 550.
				final int syncCount = resObject.getInt("count") + recordCount;

				// This is delivery of changes from elsewhere.
				// If there is no transaction, insert will take a lot of time.

				database.openDatabase();
				try {
				final Model model = new Model();
				final JSONArray jsonArray = resObject.optJSONArray("down");
				database.beginTransaction();
				try {
					if (jsonArray != null) {
						for (int index = 0; index < jsonArray.length(); index++) {
							final String l = jsonArray.getString(index);
							// Limit 5 keeps any further colons inside the last field. Field 2 is
							// Base64 plan data, field 3 is seconds multiplied into milliseconds,
							// and field 4 is "1" for true.
							final String[] split = l.split(":", 5);
							// test decoding
							final String contents = split[2];
							// Decoding runs before the merge, so a malformed plan throws before
							// upsertRemotePlan. The transaction then ends unmarked, and the whole
							// sync falls to the catch and returns ERROR.
							LevelLoader.readLevel(new ByteArrayInputStream(Base64.decode(
									contents, 0)), model, new IdGenerator());

							// merge update
							final PendingPlan p = database.upsertRemotePlan(idMap,
									Long.valueOf(split[0]).longValue(), Long.valueOf(split[1]).longValue(), model,
									split[2], 1000 * Long.valueOf(split[3]).longValue(), "1".equals(split[4]));
							// Non-null results are gathered in a set and reported as conflicts
							// after the loop.
							if (p != null) {
								pending.add(p);
							}

							final int done = recordCount + 1;
							// Progress is sent when recordCount is 0, 100, 200 and so on; with
							// recordCount 100 and syncCount 400 it sends 101*100/400 = 25.
							if (recordCount % 100 == 0) {
								broadcastProgress(done * 100 / syncCount);
							}
							recordCount = done;

						}
					}

					database.markTransactionSuccessful();
				} finally {
					database.endTransaction();
				}

				// Changes requested by the server; they are sent with the next request.
				changesUp = new JSONArray();
				final JSONArray deliveredUp = resObject.optJSONArray("up");

				if (deliveredUp != null) {
					for (int i = 0; i < deliveredUp.length(); i++) {
						final long id = deliveredUp.getLong(i);
						final PlanRecord change = database.getPlanRecord(id);
						changesUp.put(new JSONObject()
						.put("id", change.id)
						.put("idr", change.remoteId)
						.put("v", change.version)
						.put("vr", change.remoteVersion)
						.put("m", change.modified)
						.put("mo", change.model)
						.put("del", change.deleted ? "1" : ""));

						// Check for background mark
						if (isFirstSync && containsFlag(change.model)) {
							bgPresenceUpdated = true;
						}
					}
				}

				// Synchronize IDs.
				final JSONObject ids = resObject.optJSONObject("ids");
				if (ids != null) {
					database.beginTransaction();
					try {
						final Iterator<String> keys = ids.keys();
						while (keys.hasNext()) {
							final String localIds = keys.next();
							// Keys are local ids as strings and values are remote ids; idMap is
							// updated too, so later rounds in this run map the new remote ids.
							final Long localId = Long.valueOf(localIds);
							final Long remoteId = ids.getLong(localIds);

							database.setRemoteId(localId.longValue(), remoteId.longValue());
							idMap.put(remoteId, localId);
						}
						database.markTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}

				// Synchronize versions.
				final JSONObject versions = resObject.optJSONObject("versions");
				if (versions != null) {
					database.beginTransaction();
					try {
						final Iterator<String> keys = versions.keys();
						while (keys.hasNext()) {
							final String key = keys.next();
							database.updateVersion(Long.valueOf(key).longValue(), versions.getLong(key));
						}
						database.markTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
				} finally {
					// Closes the session opened by openDatabase even when a merge throws.
					database.endSession();
				}

				// repeat while there are changes to send or more records to receive.
				if (changesUp.length() <= 0 && !more) {
					break;
				}
			} while (true);

			if (!pending.isEmpty()) {
				CollisionResolverActivity.conflicts = new ArrayList<PlanDatabase.PendingPlan>(pending);
				// Field value 0 or more posts notification 2 with the conflict count; otherwise
				// the resolver starts at once. It needs FLAG_ACTIVITY_NEW_TASK because a service
				// has no task of its own.
				if (this.targetProject >= 0) {
					nm.notify(2, buildNotification(getResources(), R.string.sync_notify_conflict,
							R.string.sync_notify_conflict_ticker, CollisionResolverActivity.class,
							android.R.drawable.stat_notify_more, 2, pending.size()));
				} else {
					final Intent colisionIntent = new Intent(Synchronize.this, CollisionResolverActivity.class);
					colisionIntent.putExtra("project", targetProject);
					colisionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(colisionIntent);
				}
			} else {
				stopForeground(true);
			}
		} catch (final Exception ex) {
			// Any exception, including JSON and decoding errors, is reported with the encoded
			// username and turns into ERROR.
			ApiRequest.sendCrash("SYNC:" + Platform.byteCodec.encode(username.getBytes()) + ": " + Log.getStackTraceString(ex),
					PlanikApplication.versionCode, this);
			stopForeground(true);
			return SyncResult.ERROR;
		} finally {
			// Notify listeners about background presence.
			if (bgPresenceUpdated) {
				final Intent monitorServiceIntent = new Intent();
				monitorServiceIntent.setAction("pl.planmieszkania.pl.intent.action.SYNC_RESPONSE");
				monitorServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
				monitorServiceIntent.putExtra("bgPresent", 1);
				sendBroadcast(monitorServiceIntent);
			}
		}

		return SyncResult.OK;
	}

	/**
	 * Returns lowercase hex SHA-1 of the given string; any exception, including a null input,
	 * returns the input unchanged.
	 */
	private static String sha1(final String passwordMd5) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(passwordMd5.getBytes("UTF8"), 0, passwordMd5.length());
			return toHex(md.digest());
		} catch (final Exception ex) {
		}

		return passwordMd5;
	}

	private static String toHex(final byte[] digest) {
		final StringBuilder sb = new StringBuilder();
		for (final byte bRaw : digest) {
			// Each byte becomes two lowercase hex digits, high nibble first; byte 0x3C gives "3"
			// then "c".
			int b = (bRaw >>> 4) & 0xF;
			int i = 0;
			while (true) {
				if (b < 0 || b > 9) {
					b = b - 10 + 'a';
				} else {
					b += '0';
				}
				sb.append((char)b);

				b = bRaw & 0xF;
				i++;
				if (i > 1)
					break;
			}

		}
		return sb.toString();
	}

	/**
	 * Each record becomes "id:remoteId:version:remoteVersion:deleted" with deleted as 1 or 0, and
	 * its remote id is mapped back to its local id.
	 */
	private JSONArray collectChanges(final long targetProject, final Map<Long, Long> reverseIdMap) {
		database.open();
		final List<PlanRecord> changes = database.listPlanRecords(targetProject);
		database.endSession();
		final StringBuilder sb = new StringBuilder();
		final JSONArray array = new JSONArray();

		for (final PlanRecord change : changes) {
			sb.setLength(0);
			sb.append(change.id).append(':');
			sb.append(change.remoteId).append(':');
			sb.append(change.version).append(':');
			sb.append(change.remoteVersion).append(':');
			sb.append(change.deleted ? "1" : "0");
			array.put(sb.toString());
			reverseIdMap.put(Long.valueOf(change.remoteId), Long.valueOf(change.id));
		}
		return array;
	}

	private static JSONObject broadcastPayload(final String username, final String passwordMd5) throws JSONException {
		return new JSONObject()
		.put("apkversion", 122)
		.put("email", username)
		.put("pass", passwordMd5);
	}

	private void broadcastState() {
		final Intent intent = new Intent();
		intent.setAction("pl.planmieszkania.pl.intent.action.SYNC_RESPONSE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("icon", "1");
		// Receivers tell these state broadcasts apart by the "icon" extra set to "1".
		intent.putExtra("iconState", this.busy);
		sendBroadcast(intent);
	}

	private void broadcastProgress(final int progress) {
		final Intent intent = new Intent();
		intent.setAction("pl.planmieszkania.pl.intent.action.SYNC_RESPONSE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}

	/**
	 * Checks whether the background presence marker is present in the plan.
	 */
	private static boolean containsFlag(final String planContents) {
		final Model model = new Model();
		LevelLoader.readLevel(new ByteArrayInputStream(Base64.decode(planContents, 0)), model, new IdGenerator());
		for (final Level l : model.getLevels()) {
			for (final Shape item : l.items.getAll()) {
				if (item.isBackground()) {
					return true;
				}
			}
		}
		return false;
	}

	private void broadcastMessage(final String statusError) {
		final Intent intent = new Intent();
		intent.setAction("pl.planmieszkania.pl.intent.action.SYNC_RESPONSE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("message", statusError);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new SyncBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		database = PlanDatabase.getInstance(this);
		try {
			// If serializing fails, profile stays null for the first request.
			profile = FeatureManager.fromStore(SharedPreferencesStore.getInstance(this)).toJson();
		} catch (final JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		busy = true;
		broadcastState();

		final Intent intent2 = new Intent();
		intent2.setAction("pl.planmieszkania.pl.intent.action.SYNC_RESPONSE");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);

		// The "project" extra defaults to -1, which sends no "single" flag and lists records with
		// -1.
		final SyncResult success = runSync(intent.getStringExtra("email"),
				sha1(intent.getStringExtra("pass")), intent.getLongExtra("project", -1));
		// OK asks receivers to reload; ERROR sends the connection-error string resource id.
		if (success == SyncResult.OK)
			intent2.putExtra("reload", "1");
		else if (success == SyncResult.ERROR)
			intent2.putExtra("messageResource", R.string.sync_error_connect);
		sendBroadcast(intent2);

		try {
			// Short pause before clearing busy; an interrupt just ends the wait early.
			Thread.sleep(200);
		} catch (final InterruptedException e) {
		}

		busy = false;
		broadcastState();
	}

	public class SyncBinder extends Binder {
		/**
		 * Set the target project. While it is 0 or more, conflicts are reported
		 * by a notification instead of opening the resolver.
		 */
		void setTarget(final long projectId) {
			targetProject = projectId;
		}

		/**
		 * Reset the target project to -1 and broadcast the current state.
		 */
		void clearTarget() {
			targetProject = -1;
			broadcastState();
		}
	}
}
