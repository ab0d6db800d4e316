package ru.zenrenix.www.standout;

import android.os.Bundle;

/** Floating windows over other apps, shown while the app is in the background. */
public class StandOutWrapper {
	public static void showMessage(String caption, String text, int showSecond) {
		throw new UnsupportedOperationException("gap");
	}

	public static void showDriverAlarm(Bundle bundle) {
		throw new UnsupportedOperationException("gap");
	}

	public static void showNewOrder(boolean show) {
		throw new UnsupportedOperationException("gap");
	}

	public static void closeAll() {
		throw new UnsupportedOperationException("gap");
	}
}
