/*
 * Application start-up: hands itself to Core, records the wall-clock base, and registers receivers
 * for clock changes and screen on/off. A lifecycle callback counts started activities. Together
 * with the screen flag, that count answers whether the app is in the background, and the first
 * start after none closes the floating StandOut windows. The receivers stay registered until the
 * unregister methods run; these null the field, so a second call does nothing.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.utils.Logger;

/**
 * Loads Core on the main thread, tracks whether any screen of the app is visible, and keeps
 * the server clock right when the device time is changed.
 */
public class TMDriverApplication extends Application {
	/**
	 * Started minus stopped activities; 0 when no screen of the app is in front.
	 */
	private int startedActivities = 0;
	private boolean screenOn = true;
	/** разница между часами устройства и временем с загрузки: меняется только при смене времени */
	private long wallClockBase;

	private BroadcastReceiver changeTimeOrDateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// часы устройства переведены: сдвигаем поправку, чтобы время сервера осталось прежним
			long base = System.currentTimeMillis() - SystemClock.elapsedRealtime();
			// Example: the user moves the clock forward 60,000 ms, so base grows by 60,000 and the
			// delta shrinks by 60,000. A server time counted as device time plus delta therefore
			// stays put, and elapsedRealtime is unaffected by the change.
			Core.setServerTimeDelta(Core.getServerTimeDelta() - (base - wallClockBase));
			wallClockBase = base;
		}
	};

	private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action but SCREEN_ON, which here means SCREEN_OFF, clears the flag.
			screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Core.setApplication(this);
		// Taken before the receiver is registered, so the first clock change is measured against
		// it.
		wallClockBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();

		IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
		registerReceiver(changeTimeOrDateReceiver, timeFilter);

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOnOffReceiver, screenFilter);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				// приложение снова на виду: окна поверх других приложений больше не нужны
				if (startedActivities++ == 0)
					StandOutWrapper.closeAll();
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** ни один экран приложения не виден водителю (или экран устройства погашен) */
	public boolean isApplicationBroughtToBackground() {
		return startedActivities <= 0 || !screenOn;
	}

	public void unregisterChangeTimeOrDateReceiver() {
		unregister(changeTimeOrDateReceiver);
		// After nulling, a repeated call stops at the null check in unregister.
		changeTimeOrDateReceiver = null;
	}

	public void unregisterScreenOnOffReceiver() {
		unregister(screenOnOffReceiver);
		screenOnOffReceiver = null;
	}

	private void unregister(BroadcastReceiver receiver) {
		if (receiver == null)
			return;
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Logger.error(e);
		}
	}
}
