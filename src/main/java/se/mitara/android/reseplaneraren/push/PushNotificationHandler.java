/*
 * Turns incoming push messages into notifications that open MainActivity with the message text.
 * onReceive reads the text from the "message" extra or, failing that, "msg", and does nothing when
 * both are missing. showNotification posts nothing while AppConfig.isPushEnabled() is false. Each
 * notification takes a fresh id from IdGenerator, used as both the notification id and the
 * PendingIntent request code.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.concurrent.atomic.AtomicInteger;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.MainActivity;
import se.cytatia.bim.R;

public class PushNotificationHandler extends NotificationsHandler {
	public static class IdGenerator {

		/**
		 * Starts at 0, so the first id is 1. The count lives only as long as the process.
		 */
		private static final AtomicInteger counter = new AtomicInteger(0);

		public static int nextId() {
			return counter.incrementAndGet();
		}
	}

	private Context context;

	@Override
	public void onReceive(Context context, Bundle bundle) {
		// Stored for showNotification, which reads the field rather than taking a parameter.
		this.context = context;
		String message = bundle.getString("message");
		if (message == null) {
			message = bundle.getString("msg");
		}

		if (message != null) {
			showNotification(message);
		}
	}

	private void showNotification(String message) {
		if (AppConfig.isPushEnabled()) {
			int id = IdGenerator.nextId();

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			final Intent mainActivityIntent = new Intent();
			mainActivityIntent.setClass(context, MainActivity.class);
			mainActivityIntent.putExtra("message", message);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(mainActivityIntent);

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.icon)
					.setAutoCancel(true)
					.setContentTitle(context.getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message);

			// A distinct request code per notification keeps each PendingIntent separate.
			// FLAG_UPDATE_CURRENT would otherwise replace the earlier intent's message extra with
			// the newest one.
			builder.setContentIntent(stackBuilder.getPendingIntent(id,
					PendingIntent.FLAG_UPDATE_CURRENT));

			final Notification notification = builder.build();

			if (AppConfig.isSoundEnabled()) {
				// Sound and vibration are OR-ed into defaults after build, each following its own
				// setting.
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (AppConfig.isVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			// A new id each time makes notifications stack instead of replacing one another.
			notificationManager.notify(id, notification);
		}
	}
}
