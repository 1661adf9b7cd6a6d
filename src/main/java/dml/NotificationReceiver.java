/*
 * Handles alarm broadcasts from local scheduling and incoming push messages, and posts a
 * status-bar notification for each. Most options are looked up first in the intent extras, then in
 * application manifest meta-data, then fall back to a default, so one payload can override
 * app-wide settings. Tapping the notification either opens the payload's URL or starts the game
 * activity with all extras copied. When a picture URL is present, the notification is posted from
 * a background task after the download.
 */
package dml;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

public class NotificationReceiver extends BroadcastReceiver
{
	// intent extras
	public static final String EXTRA_MESSAGE = "_msg";
	public static final String EXTRA_MODE = "_mode";
	/**
	 * Notification id, default 0. A new notification with the same id replaces the shown one.
	 */
	public static final String EXTRA_NOTIFY_ID = "_nid";
	public static final String EXTRA_ICON = "_icon";
	public static final String EXTRA_TITLE = "_title";
	public static final String EXTRA_COLOR = "_color";
	public static final String EXTRA_VIBRATE = "_vibrate";
	public static final String EXTRA_SOUND = "_sound";
	public static final String EXTRA_PRIORITY = "_priority";
	public static final String EXTRA_VISIBILITY = "_visibility";
	/**
	 * When present, tapping opens this URL instead of the app.
	 */
	public static final String EXTRA_URL = "_url";
	/**
	 * Image URL downloaded and set as the large icon.
	 */
	public static final String EXTRA_PICTURE = "_picture";

	// meta-data
	public static final String META_ACTIVITY = "dml.notify.activity";
	public static final String META_ICON = "dml.notify.icon";
	public static final String META_COLOR = "dml.notify.color";
	public static final String META_VIBRATE = "dml.notify.vibrate";
	public static final String META_SOUND = "dml.notify.sound";
	public static final String META_PRIORITY = "dml.notify.priority";
	public static final String META_VISIBILITY = "dml.notify.visibility";
	/**
	 * LED lights are set only when the color key exists; the on and off times fall back to 500 and
	 * 4500 ms.
	 */
	public static final String META_LED_COLOR = "dml.notify.led.color";
	public static final String META_LED_ON = "dml.notify.led.on";
	public static final String META_LED_OFF = "dml.notify.led.off";
	public static final String META_PICTURE = "dml.notify.picture";

	/**
	 * Values of EXTRA_MODE. schedule sets local; anything else or a missing mode is checked as a
	 * push message and relabelled remote.
	 */
	public static final String MODE_LOCAL = "local";
	public static final String MODE_REMOTE = "remote";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Non-local intents are treated as push messages. Types other than a plain message, such
		// as deleted-messages notices, post nothing.
		String mode = intent.getStringExtra(EXTRA_MODE);
		if(mode == null || !mode.equals(MODE_LOCAL)) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			final String mt = gcm.getMessageType(intent);
			if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(mt)) {
				return;
			}
			// Setting the mode here means the extras copied into the content intent always carry a
			// mode, which is what OverrideActivity checks before forwarding them.
			intent.putExtra(EXTRA_MODE, MODE_REMOTE);
		}
		ApplicationInfo ai = context.getApplicationInfo();
		Resources r = context.getResources();
		String packageName = ai.packageName;

		Bundle meta = null;
		try {
			meta = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
		} catch(PackageManager.NameNotFoundException e) {
		}
		// An empty bundle replaces a missing one, so every later containsKey check falls through
		// to the defaults.
		if(meta == null) {
			meta = new Bundle();
		}

		final Bundle params = intent.getExtras();
		final int notifyId = params.getInt(EXTRA_NOTIFY_ID, 0);
		final String title = params.getString(EXTRA_TITLE, context.getString(ai.labelRes));
		final String text = intent.getStringExtra(EXTRA_MESSAGE);
		// The icon is looked up by drawable name from the extra, then from meta-data, then falls
		// back to the app icon. getIdentifier returns 0 for an unknown name, which moves on to the
		// next source; for example, an _icon naming no drawable falls to the meta-data name.
		int iconRes = 0;
		if (params.containsKey(EXTRA_ICON)) {
			String name = params.getString(EXTRA_ICON);
			iconRes = r.getIdentifier(name, "drawable", packageName);
		}
		if (iconRes == 0 && meta.containsKey(META_ICON)) {
			String name = meta.getString(META_ICON);
			iconRes = r.getIdentifier(name, "drawable", packageName);
		}
		if (iconRes == 0) {
			iconRes = ai.icon;
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(iconRes);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setAutoCancel(true);

		if (params.containsKey(EXTRA_COLOR)) {
			builder.setColor(params.getInt(EXTRA_COLOR));
		}
		else if (meta.containsKey(META_COLOR)) {
			builder.setColor(meta.getInt(META_COLOR));
		}

		// Big-text style lets a long message expand when the notification is opened out.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		if (meta.containsKey(META_LED_COLOR)) {
			builder.setLights(
					meta.getInt(META_LED_COLOR, Color.RED),
					meta.getInt(META_LED_ON, 500),
					meta.getInt(META_LED_OFF, 4500)
			);
		}

		if (params.containsKey(EXTRA_PRIORITY)) {
			builder.setPriority(params.getInt(EXTRA_PRIORITY, 0));
		}
		else if (meta.containsKey(META_PRIORITY)) {
			builder.setPriority(meta.getInt(META_PRIORITY, 0));
		}

		// Collects DEFAULT_SOUND and DEFAULT_VIBRATE bits. setDefaults is called only when a bit
		// is set, so a custom sound without vibration leaves defaults unset.
		int defaults = 0;

		int sound_res_id = 0;
		// Sound uses the same lookup order with raw resources. A found id becomes an
		// android.resource URI; otherwise the default sound bit is set.
		if (params.containsKey(EXTRA_SOUND)) {
			String name = params.getString(EXTRA_SOUND);
			sound_res_id = r.getIdentifier(name, "raw", packageName);
		}
		if (sound_res_id == 0 && meta.containsKey(META_SOUND)) {
			String name = meta.getString(META_SOUND);
			sound_res_id = r.getIdentifier(name, "raw", packageName);
		}
		if (sound_res_id != 0) {
			Uri sound = Uri.parse("android.resource://" + packageName + "/" + sound_res_id);
			builder.setSound(sound, AudioManager.STREAM_NOTIFICATION);
		}
		else {
			defaults |= android.app.Notification.DEFAULT_SOUND;
		}

		boolean vibrate = false;
		// The extra decides even when it is 0, so _vibrate 0 turns vibration off although
		// meta-data enables it.
		if (params.containsKey(EXTRA_VIBRATE)) {
			if (params.getInt(EXTRA_VIBRATE, 0) != 0) {
				vibrate = true;
			}
		}
		else if (meta.containsKey(META_VIBRATE)) {
			if (meta.getInt(META_VIBRATE, 0) != 0) {
				vibrate = true;
			}
		}
		if (vibrate) {
			defaults |= android.app.Notification.DEFAULT_VIBRATE;
		}

		if (defaults != 0) {
			builder.setDefaults(defaults);
		}

		final String link_url = params.getString(EXTRA_URL);
		Intent contentIntent;
		if (link_url != null) {
			contentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
		}
		else {
			contentIntent = new Intent(Intent.CATEGORY_LAUNCHER);
			// The activity class comes from meta-data and defaults to dml.OverrideActivity.
			contentIntent.setClassName(context, meta.getString(META_ACTIVITY, "dml.OverrideActivity"));

			// pass all extra parameters to the main activity to be processed
			contentIntent.putExtras(intent);
		}

		// Launcher intents differ only in extras, which PendingIntent matching ignores, so they
		// share one PendingIntent; FLAG_UPDATE_CURRENT gives it the newest payload's extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi);

		String picture = params.getString(EXTRA_PICTURE);
		if (picture == null) {
			picture = meta.getString(META_PICTURE);
		}
		final String picture_ = picture;

		final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (picture_ == null) {
			manager.notify(notifyId, builder.build());
		}
		else {
			// notify once the image is loaded to be displayed in the notification
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... v) {
					// Any failure to open or decode leaves bitmap null, and the notification is
					// still posted without a large icon. The stream is closed even if decoding
					// throws.
					Bitmap bitmap = null;
					try {
						URL url = new URL(picture_);
						InputStream in = url.openStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						}
						finally {
							in.close();
						}
					}
					catch (Exception e) {
					}

					// if the image was loaded, add it as the large icon
					if (bitmap != null) {
						builder.setLargeIcon(bitmap);
					}

					manager.notify(notifyId, builder.build());
					return null;
				}
			}.execute();
		}
	}
}
