/*
 * Keeps the foreground notification of TMService. showMain builds an ongoing, low-importance
 * notification whose small icon the caller chooses. Its text shows whether Network currently
 * reports a server connection, and tapping it opens the app's launch activity. Every call posts
 * under the same id, so calling showMain again with another icon or after a connection change
 * updates the one notification instead of adding a new one. closeAll removes every notification of
 * the app.
 */
package ru.zenrenix.www.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.service.TMService;

/** The ongoing notification of TMService: its icon shows the server connection. */
public class TMNotification {
	private static final int MAIN_ID = 1;
	private static final String CHANNEL_ID = "main";

	/** показывает или обновляет уведомление службы; без службы ничего не делает */
	public static void showMain(TMService service, int iconRes) {
		if (service == null)
			return;
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O. Creating a channel that already exists does not
		// create a second one, so doing this on every call is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Intent intent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
				.setSmallIcon(iconRes)
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(service.getString(Network.getInstance().isConnectionServer() ? R.string.connected : R.string.no_connecting))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// startForeground with the same MAIN_ID replaces the earlier notification and keeps the
		// service in the foreground.
		service.startForeground(MAIN_ID, builder.build());
	}

	public static void closeAll(Context context) {
		if (context == null)
			return;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
