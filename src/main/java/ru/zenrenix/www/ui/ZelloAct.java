package ru.zenrenix.www.ui;

import android.content.Context;

/** The Zello push-to-talk radio screen. */
public class ZelloAct extends CommonAct {
	public static void show(Context context) {
		throw new UnsupportedOperationException("gap");
	}
}
