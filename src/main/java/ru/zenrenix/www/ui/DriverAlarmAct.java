package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;

/** Another driver's alarm (SOS), as the server sent it. */
public class DriverAlarmAct extends CommonAct {
	public static void show(Activity activity, Bundle bundle) {
		throw new UnsupportedOperationException("gap");
	}
}
