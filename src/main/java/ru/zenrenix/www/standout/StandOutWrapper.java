/*
 * Keeps at most one overlay view per kind in a static map that every public call shares. show()
 * first removes any earlier view of the same kind, then inflates a new one, and puts it in the map
 * only after WindowManager has accepted it. close() and closeAll() work through the same map, so
 * each view is removed from the window manager once, and its kind can then be shown again. Timed
 * messages are closed by a handler on the main looper.
 */
package ru.zenrenix.www.standout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.utils.Logger;

/**
 * Floating windows over other apps, shown while the app is in the background: a window of the
 * WindowManager (SYSTEM_ALERT_WINDOW), one of each kind at a time. A tap closes a message; a tap
 * on another driver's alarm or a new order opens the app, which shows them on its screen.
 */
public class StandOutWrapper {
	private static final String MESSAGE = "message";
	private static final String DRIVER_ALARM = "driverAlarm";
	private static final String NEW_ORDER = "newOrder";

	/**
	 * Keyed by kind, and it holds only views that were actually added, so close() never asks the
	 * window manager to remove a view it does not hold.
	 */
	private static final HashMap<String, View> windows = new HashMap<>();
	/**
	 * Tied to the main looper, so the delayed close of a message runs on the UI thread, where the
	 * window views belong.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** showSecond 0: stays until tapped */
	public static void showMessage(String caption, String text, int showSecond) {
		// Any message already on screen is replaced, because show() closes the same kind first.
		final View window = show(MESSAGE, caption, text, false);
		if (window != null && showSecond > 0)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The identity check keeps a newer message open. With showSecond 5 the delay
					// is 5000 ms; if a second message replaces this one at 3 s, this timer fires
					// at 5 s, finds another view in the map, and does nothing.
					if (windows.get(MESSAGE) == window)
						close(MESSAGE);
				}
			}, showSecond * 1000L);
	}

	public static void showDriverAlarm(Bundle bundle) {
		show(DRIVER_ALARM, Core.getString(R.string.driver_alarm), DriverAlarmAct.getAlarmText(Core.getApplication(), bundle), true);
	}

	public static void showNewOrder(boolean show) {
		if (show)
			show(NEW_ORDER, Core.getString(R.string.standout_new_order), Core.getString(R.string.standout_open_app), true);
		else
			close(NEW_ORDER);
	}

	public static void closeAll() {
		// The keys are copied first because close() removes entries from the map; iterating keySet
		// directly while removing would throw ConcurrentModificationException.
		for (String kind : windows.keySet().toArray(new String[0]))
			close(kind);
	}

	private static View show(final String kind, String caption, String text, final boolean openApp) {
		// Closing the kind first is what keeps a single window per kind.
		close(kind);
		Context context = Core.getApplication();
		View window = LayoutInflater.from(context).inflate(R.layout.toast_new_message, null);
		((TextView) window.findViewById(R.id.tv_caption)).setText(caption);
		((TextView) window.findViewById(R.id.tv_text)).setText(text);
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes by kind, not by this view: once a newer window of the kind has replaced
				// this one, this listener's view is no longer attached and cannot be tapped.
				close(kind);
				if (openApp)
					Core.showTMDriver();
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		try {
			getWindowManager().addView(window, params);
		} catch (RuntimeException e) {
			// нет разрешения показывать окна поверх других приложений
			Logger.error(e);
			// Null tells the caller that nothing was shown, so showMessage then schedules no
			// close.
			return null;
		}
		windows.put(kind, window);
		return window;
	}

	private static void close(String kind) {
		// remove() returns null for a kind that is not shown, so closing twice, or closing a kind
		// never shown, does nothing.
		View window = windows.remove(kind);
		if (window != null)
			getWindowManager().removeView(window);
	}

	private static WindowManager getWindowManager() {
		return (WindowManager) Core.getApplication().getSystemService(Context.WINDOW_SERVICE);
	}
}
