// Stand-in for the support library's NotificationCompat (the only support-v4 served here lacks what
// NotificationReceiver calls): each call is handed on to the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat
{
	public static class BigTextStyle
	{
		final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text)
		{
			style.bigText(text);
			return this;
		}
	}

	@SuppressWarnings("deprecation")
	public static class Builder
	{
		final Notification.Builder builder;

		public Builder(Context context)
		{
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
		public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
		public Builder setTicker(CharSequence text) { builder.setTicker(text); return this; }
		public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
		public Builder setColor(int argb) { builder.setColor(argb); return this; }
		/**
		 * This stub's setStyle takes only BigTextStyle, unlike the support library, whose setStyle
		 * takes any NotificationCompat.Style.
		 */
		public Builder setStyle(BigTextStyle style) { builder.setStyle(style.style); return this; }
		public Builder setLights(int argb, int onMs, int offMs) { builder.setLights(argb, onMs, offMs); return this; }
		public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
		public Builder setSound(Uri sound, int streamType) { builder.setSound(sound, streamType); return this; }
		public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }
		public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
		public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }

		public Notification build()
		{
			return builder.build();
		}
	}
}
