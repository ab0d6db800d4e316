package ru.zenrenix.www.ui;

import android.app.Activity;

/** The on-board computer (OBD adapter) screen: connecting it and what it reports. */
public class OnBoardAct extends CommonAct {
	public static void show(Activity activity) {
		throw new UnsupportedOperationException("gap");
	}
}
