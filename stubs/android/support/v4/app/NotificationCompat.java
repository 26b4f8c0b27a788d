// Stand-in for the support library's NotificationCompat (android.support.v4.app), over
// android.app.Notification.Builder; on API 26+ the notification goes to a default channel.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	public static final String CHANNEL_ID = "default";

	public static class Builder {
		private final Notification.Builder b;

		public Builder(Context context) {
			// On API 26+ this class creates and uses a channel with id "default", unlike the
			// support library's NotificationCompat.Builder(Context), which creates no channel and
			// sets no channel id.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通知", NotificationManager.IMPORTANCE_DEFAULT));
				b = new Notification.Builder(context, CHANNEL_ID);
			} else {
				b = new Notification.Builder(context);
			}
		}

		public Builder setContentIntent(PendingIntent intent) {
			b.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			b.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setDefaults(int defaults) {
			b.setDefaults(defaults);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			b.setSmallIcon(icon);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			b.setContentText(text);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			b.setContentTitle(title);
			return this;
		}

		public Builder setWhen(long when) {
			b.setWhen(when);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			b.setOngoing(ongoing);
			return this;
		}

		public Notification build() {
			return b.build();
		}
	}
}
