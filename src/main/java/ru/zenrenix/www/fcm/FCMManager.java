/*
 * Turns a push message into a saved object, a notification, a sound and, for messages that ask for
 * it, an opened screen. A message is recognised in launch extras by its type key.
 * messageSpecialReceived handles a launch from a tapped push and messageReceived one that arrives
 * while the app runs; both go through show. The single instance is created lazily, with
 * double-checked locking on a volatile field.
 */
package ru.zenrenix.www.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.media.SoundWrapper;

/**
 * Push messages. They reach the app as the launcher intent's extras (see FCMMessage), which
 * MainAct hands to Core.
 */
public class FCMManager {
	private static final String CHANNEL_ID = "push";
	private static volatile FCMManager instance;

	/** id последнего уведомления; 1 - уведомление службы */
	private int notificationId = 1;

	public static FCMManager getInstance() {
		// Copied into a local, so the fast path reads the volatile field only once.
		FCMManager manager = instance;
		if (manager == null) {
			synchronized (FCMManager.class) {
				manager = instance;
				if (manager == null)
					instance = manager = new FCMManager();
			}
		}
		return manager;
	}

	/** есть ли в данных запуска push-сообщение: у него всегда есть тип */
	public boolean isContainsMessage(Bundle bundle) {
		return bundle != null && bundle.containsKey("type");
	}

	/** приложение запущено нажатием на push-сообщение */
	public void messageSpecialReceived(Activity activity, Bundle bundle) {
		FCMMessage message = new FCMMessage(bundle, true);
		show(activity, message, true);
		// новость открывается с кнопкой запуска приложения, прочее запускает его следом:
		// Core.startService останавливает сеть сразу после этого вызова
		if (!message.isStartActivity())
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Core.startAppAndConnect();
				}
			});
	}

	/** push-сообщение, пока приложение работает */
	public void messageReceived(Context context, Bundle bundle) {
		show(context, new FCMMessage(bundle), false);
	}

	private void show(Context context, FCMMessage message, boolean isKilledApp) {
		Core.saveFCMObject(message.getObject());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.s_new_message), NotificationManager.IMPORTANCE_DEFAULT));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon1)
				.setContentTitle(message.getTitle(context))
				.setContentText(message.getNotificationBody())
				.setAutoCancel(true)
				.setContentIntent(message.getPendingIntent(context, isKilledApp, true));
		// Pre-increment gives each push its own id, starting at 2, so notices don't replace each
		// other or the service notice with id 1.
		manager.notify(++notificationId, builder.build());
		SoundWrapper.getInstance().playEvent(message.getSound());
		if (message.isStartActivity())
			context.startActivity(message.getIntent(context));
	}
}
