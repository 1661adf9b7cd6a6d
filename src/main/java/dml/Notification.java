/*
 * Schedules and cancels local notifications through AlarmManager, obtains a push registration id,
 * and hands tapped-notification payloads to the game as JSON. OverrideActivity passes each payload
 * to fireNotification. Until setup stores a listener name, payloads are queued in two lists, and
 * setup replays them, so a tap that launched the app before the game started is still delivered.
 * schedule and cancel both build their intent with setupIntent, so cancel matches the alarm that
 * schedule created.
 */
package dml;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification
{
	public static final String TAG = "Notification";
	/**
	 * Action of alarm intents sent to NotificationReceiver. cancel matches only if it equals the
	 * action used by schedule.
	 */
	public static final String NOTIFY_ACTION = "dml.notification.Notify";

	/**
	 * Name of the game object that receives notification events. It is null until setup runs, and
	 * while null fireNotification queues payloads instead of sending them.
	 */
	static String listener;
	/**
	 * JSON payloads received before setup, split by local and remote. The lists are created
	 * lazily, so null means nothing was queued. setup sends every entry but does not clear the
	 * lists.
	 */
	static ArrayList<String> local_notification, remote_notification;

	public static String getListener() {
		return listener;
	}

	/**
	 * Stores the listener first, so the registration callback and the replayed events have a
	 * target. It then starts remote registration only when remote is true, and sends the queued
	 * local and remote payloads in arrival order.
	 */
	public static void setup(String listener_, boolean remote, String sender_id)
	{
		listener = listener_;

		if(remote) {
			queryDeviceToken(sender_id);
		}

		if(local_notification != null) {
			for(String json : local_notification) {
				UnityPlayer.UnitySendMessage(listener, "EventLocalNotification", json);
			}
		}
		if(remote_notification != null) {
			for(String json : remote_notification) {
				UnityPlayer.UnitySendMessage(listener, "EventRemoteNotification", json);
			}
		}
	}

	/**
	 * Fires a local notification time seconds from now. If data is non-empty, it must be a JSON
	 * object; its string, int, boolean, double and long values become intent extras, other value
	 * types are skipped, and a parse error keeps only the extras added before it.
	 */
	public static void schedule(String key, int time, String msg, String data)
	{
		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent intent = setupIntent(context, key);
		if(data.length() > 0) {
			try {
				JSONObject jo = new JSONObject(data);
				Iterator<String> i = jo.keys();
				while (i.hasNext()){
					String k = i.next();
					Object v = jo.get(k);
					if(v instanceof String) {
						intent.putExtra(k, jo.getString(k));
					}
					else if(v instanceof Integer) {
						intent.putExtra(k, jo.getInt(k));
					}
					else if(v instanceof Boolean) {
						intent.putExtra(k, jo.getBoolean(k));
					}
					else if(v instanceof Double) {
						intent.putExtra(k, jo.getDouble(k));
					}
					else if(v instanceof Long) {
						intent.putExtra(k, jo.getLong(k));
					}
				}
			} catch(JSONException e) {}
		}
		intent.putExtra(NotificationReceiver.EXTRA_MESSAGE, msg);
		intent.putExtra(NotificationReceiver.EXTRA_MODE, NotificationReceiver.MODE_LOCAL);
		// Key is part of the intent data URI, so each key gets its own PendingIntent and
		// scheduling the same key again replaces it, extras included.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The 1000L makes the multiplication long; for example, time 3000000 would exceed the int
		// range as milliseconds. Elapsed realtime ignores wall-clock changes.
		long fire = SystemClock.elapsedRealtime() + time * 1000L;
		// setExact on KitKat and later, where set may be deferred and batched.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, fire, pi);
		}
		else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, fire, pi);
		}
	}

	public static void cancel(String key)
	{
		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent intent = setupIntent(context, key);
		// The rebuilt intent has the same action, data URI and target class as in schedule.
		// PendingIntent matching compares these and ignores extras, so the scheduled alarm is
		// found and cancelled.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * Turns every extra except the mode into a JSON field; the mode only picks the event, and any
	 * value other than local counts as remote. For example, extras {_mode: local, _msg: Hi, level:
	 * 3} give a JSON object with _msg and level, sent as EventLocalNotification.
	 */
	public static void fireNotification(Intent intent)
	{
		Bundle extra = intent.getExtras();
		if(extra != null) {
			boolean local = false;
			JSONObject jo = new JSONObject();
			try {
				for(String k : extra.keySet()) {
					if(k.equals(NotificationReceiver.EXTRA_MODE)) {
						if(extra.getString(k).equals(NotificationReceiver.MODE_LOCAL)) {
							local = true;
						}
					}
					else {
						jo.put(k, extra.get(k));
					}
				}
			} catch(JSONException e) {
			}

			String json = jo.toString();
			if(listener == null) {
				if(local) {
					if(local_notification == null) {
						local_notification = new ArrayList<String>();
					}
					local_notification.add(json);
				}
				else {
					if(remote_notification == null) {
						remote_notification = new ArrayList<String>();
					}
					remote_notification.add(json);
				}
			}
			else {
				if(local) {
					UnityPlayer.UnitySendMessage(listener, "EventLocalNotification", json);
				}
				else {
					UnityPlayer.UnitySendMessage(listener, "EventRemoteNotification", json);
				}
			}
		}
	}

	private static void queryDeviceToken(String sender_id)
	{
		final Activity activity = UnityPlayer.currentActivity;
		final Context context = activity.getApplicationContext();
		new AsyncTask<Void,Void,Void>()
		{
			@Override
			protected Void doInBackground(Void... args) {
				GoogleCloudMessaging gcm = null;
				// Retries registration on IOException without limit, waiting 1 s, then 2 s, then 4
				// s, doubling each time. An interrupted sleep just moves on to the next attempt.
				for (int time = 1000; ; time = time * 2) {
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(context);
						}
						final String regid = gcm.register(sender_id);
						// Delivers the registration id to the game on the UI thread as
						// EventRemoteNotificationReady.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(listener, "EventRemoteNotificationReady", regid);
							}
						});
						return null;
					}
					catch (IOException ex) {
						try {
							Thread.sleep(time);
						}
						catch(InterruptedException ie) {
						}
					}
				}
			}
		}.execute(null, null, null);
	}


	private static Intent setupIntent(Context context, String key) {
		Intent intent = new Intent(NOTIFY_ACTION, Uri.parse("custom://notification/" + key));
		intent.setClass(context, NotificationReceiver.class);
		return intent;
	}

}
