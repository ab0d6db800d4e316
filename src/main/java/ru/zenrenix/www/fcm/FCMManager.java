package ru.zenrenix.www.fcm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Push messages. They reach the app as the launcher intent's extras (see FCMMessage), which
 * MainAct hands to Core.
 */
public class FCMManager {
	private static volatile FCMManager instance;

	public static FCMManager getInstance() {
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
		throw new UnsupportedOperationException("gap");
	}

	public void messageReceived(Context context, Bundle bundle) {
		throw new UnsupportedOperationException("gap");
	}
}
