/*
 * Sends app messages to android.util.Log under one fixed tag. String.valueOf turns a null text or
 * a null exception message into "null", so Log always gets a message.
 */
package ru.zenrenix.www.utils;

import android.util.Log;

/** Application log, written to logcat under one tag. */
public class Logger {
	private static final String TAG = "TMDriver";

	public static void debug(String text) {
		Log.d(TAG, String.valueOf(text));
	}

	public static void info(String text) {
		Log.i(TAG, String.valueOf(text));
	}

	public static void error(String text) {
		Log.e(TAG, String.valueOf(text));
	}

	public static void error(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
